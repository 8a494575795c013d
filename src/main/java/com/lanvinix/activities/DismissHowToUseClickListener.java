/*
 * Closes the how-to-use dialog when its OK button is clicked; HowToUseClickListener creates one of
 * these for each dialog it opens.
 */
package com.lanvinix.activities;

import android.app.Dialog;
import android.view.View;

class DismissHowToUseClickListener implements android.view.View.OnClickListener {
	final HowToUseClickListener howToUseListener;
	final Dialog dialog;

	DismissHowToUseClickListener(HowToUseClickListener howToUseListener, Dialog dialog) {
		this.howToUseListener = howToUseListener;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
