/*
 * Receives the time picked in the dialog and stores hour, minute and zero seconds on the activity.
 * It builds a calendar dated today at that time and formats it as 24-hour HH:mm. Depending on
 * quickTimerCode, it shows the text on the turn-on button (999) or turn-off button (998) and saves
 * the hour and minute through that button's setters.
 */
package com.lanvinix.activities;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class BaseTimeSetListener implements TimePickerDialog.OnTimeSetListener {
	final BaseActivity activity;

	BaseTimeSetListener(BaseActivity activity) {
		this.activity = activity;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) // the callback received when the user "sets" the time in the dialog
	{
		activity.pickedHour = hourOfDay;
		activity.pickedMinute = minute;
		activity.pickedSecond = 0;
		activity.timeFormat = new SimpleDateFormat("HH:mm");
		// A fresh calendar replaces the shared one, so the date is always today; for example,
		// picking 18:05 gives today at 18:05:00 and the text "18:05".
		activity.calendar = Calendar.getInstance(); 
		activity.calendar.set(activity.calendar.get(Calendar.YEAR),
				activity.calendar.get(Calendar.MONTH),
				activity.calendar.get(Calendar.DAY_OF_MONTH), activity.pickedHour,
				activity.pickedMinute, activity.pickedSecond);

		activity.formattedTime = activity.timeFormat.format(activity.calendar
				.getTime());

		// Any other code value updates only the shared fields, not a button or a stored setting.
		if (activity.quickTimerCode == 999) {
			activity.turnOnButton.setText(activity.formattedTime);
			activity.setTurnOnMinute(activity.pickedMinute);
			activity.setTurnOnHour(activity.pickedHour);
		}
		if (activity.quickTimerCode == 998) {
			activity.turnOffButton.setText(activity.formattedTime);
			activity.setTurnOffMinute(activity.pickedMinute);
			activity.setTurnOffHour(activity.pickedHour);
		}
	}
}
