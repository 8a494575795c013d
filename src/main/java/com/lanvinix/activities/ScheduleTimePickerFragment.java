/*
 * Time picker for the schedule screen. It opens at the hour and minute of ScheduleActivity's
 * static selectedCalendar, in 12- or 24-hour mode following the device setting. The chosen time is
 * written back with seconds zeroed, shown in timeInfoView, and the status icon is refreshed.
 */
package com.lanvinix.activities;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class ScheduleTimePickerFragment extends DialogFragment implements
		TimePickerDialog.OnTimeSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = ScheduleActivity.selectedCalendar;
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		TimePickerDialog dialog = new TimePickerDialog(getActivity(), this,
				hour, minute, DateFormat.is24HourFormat(getActivity()));

		return dialog;
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		ScheduleActivity.selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		ScheduleActivity.selectedCalendar.set(Calendar.MINUTE, minute);
		// Seconds are zeroed so that picking 14:30 lands on exactly 14:30:00; the date fields are
		// left unchanged.
		ScheduleActivity.selectedCalendar.set(Calendar.SECOND, 0);

		ScheduleActivity.timeInfoView.setText(ScheduleActivity.timeFormat.format(
				ScheduleActivity.selectedCalendar.getTime()));
		ScheduleActivity.refreshStatusIcon();
	}
}
