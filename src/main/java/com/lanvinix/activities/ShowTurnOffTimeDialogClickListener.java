/*
 * Click handler for the turn-off time button: it marks the turn-off side, applies the quick timer,
 * then opens dialog 998 through the activity.
 */
package com.lanvinix.activities;

import android.view.View;

class ShowTurnOffTimeDialogClickListener implements android.view.View.OnClickListener {
	final BaseActivity activity;

	ShowTurnOffTimeDialogClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Must be set before showDialog, because the time callback reads this code to update the
		// turn-off side.
		activity.quickTimerCode = 998;
		activity.applyQuickTimer();
		activity.showDialog(998);
	}
}
