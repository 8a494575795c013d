/*
 * Closes the dialog when its button is pressed, without changing the schedule screen.
 */
package com.lanvinix.activities;

import android.content.DialogInterface;

class ScheduleDismissClickListener implements DialogInterface.OnClickListener {
	final ScheduleActivity activity;

	ScheduleDismissClickListener(ScheduleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
