/*
 * Click handler for the update dialog's Yes button: it records a "YesBtn" analytics event and
 * opens the app's store page through an ACTION_VIEW intent started from the checker's context.
 * Then it closes the dialog.
 */
package com.lanvinix.java;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lanvinix.core.Analytics;

class SuggestionYesListener implements View.OnClickListener {
    final VersionChecker checker;
    final Dialog dialog;

    SuggestionYesListener(VersionChecker checker, Dialog dialog) {
        this.checker = checker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Analytics.sendEvent("Version", "SuggestionToDownload", "YesBtn");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checker.storePageUrl()));
        checker.context.startActivity(intent);
        dialog.dismiss();
    }
}
