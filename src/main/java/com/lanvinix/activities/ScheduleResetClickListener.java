/*
 * Handles a dialog button press by passing RESULT_CANCELED to the schedule activity's
 * finishWithResult; the dialog itself is not touched here.
 */
package com.lanvinix.activities;

import android.app.Activity;
import android.content.DialogInterface;

class ScheduleResetClickListener implements DialogInterface.OnClickListener {
	final ScheduleActivity activity;

	ScheduleResetClickListener(ScheduleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Ends the schedule screen as cancelled.
		activity.finishWithResult(Activity.RESULT_CANCELED);
	}
}
