/*
 * Date picker for the schedule screen. It opens on the date in ScheduleActivity's static
 * selectedCalendar and writes the chosen date back into it. It then shows that date in
 * dateInfoView and refreshes the status icon.
 */
package com.lanvinix.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class ScheduleDatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = ScheduleActivity.selectedCalendar;
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
				year, month, day);
		// The minimum is now minus one second, so today stays selectable while earlier days are
		// blocked.
		dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

		return dialog;
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Only year, month and day change; the hour, minute and second already in the calendar are
		// kept.
		ScheduleActivity.selectedCalendar.set(year, month, day);
		ScheduleActivity.dateInfoView.setText(ScheduleActivity.dateFormat.format(
				ScheduleActivity.selectedCalendar.getTime()));
		ScheduleActivity.refreshStatusIcon();
	}
}
