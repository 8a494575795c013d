/*
 * Click handler for the turn-on time button: it marks the turn-on side, applies the quick timer,
 * then opens dialog 999 through the activity.
 */
package com.lanvinix.activities;

import android.view.View;

class ShowTurnOnTimeDialogClickListener implements android.view.View.OnClickListener {
	final BaseActivity activity;

	ShowTurnOnTimeDialogClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Must be set before showDialog, because the time callback reads this code to update the
		// turn-on side.
		activity.quickTimerCode = 999;
		activity.applyQuickTimer();
		activity.showDialog(999);
	}
}
