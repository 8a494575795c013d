/*
 * Click handler for the update dialog's No button: it records a "NoBtn" analytics event under
 * "Version" and closes the dialog without opening anything.
 */
package com.lanvinix.java;

import android.app.Dialog;
import android.view.View;

import com.lanvinix.core.Analytics;

class SuggestionNoListener implements View.OnClickListener {
    final VersionChecker checker;
    final Dialog dialog;

    SuggestionNoListener(VersionChecker checker, Dialog dialog) {
        this.checker = checker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Analytics.sendEvent("Version", "SuggestionToDownload", "NoBtn");
        dialog.dismiss();
    }
}
