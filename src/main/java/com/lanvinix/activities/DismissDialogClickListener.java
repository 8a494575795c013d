/*
 * Closes the dialog it was built with when the view is clicked, leaving the activity untouched.
 */
package com.lanvinix.activities;

import android.app.Dialog;
import android.view.View;

class DismissDialogClickListener implements android.view.View.OnClickListener {
	final BaseActivity activity;
	final Dialog dialog;

	DismissDialogClickListener(BaseActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
