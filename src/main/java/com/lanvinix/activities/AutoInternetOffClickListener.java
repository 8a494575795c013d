/*
 * Toggles the alarm that turns mobile internet off, one-time or daily, each time its button is
 * clicked. When no alarm is active, it works out the delay from now to the time held in the
 * activity's calendar. It then schedules an RTC_WAKEUP broadcast to AlarmReceiver under request
 * code 1020, saves the daily and active flags, writes a user log entry and refreshes the alarm
 * display. When an alarm is active, it cancels that broadcast, clears the flags and logs the
 * disabling. All state is read and written directly on the shared BaseActivity.
 */
package com.lanvinix.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;

import com.lanvinix.core.Analytics;
import com.lanvinix.model.LogEntry;
import com.lanvinix.receivers.AlarmReceiver;
import com.lanvinix.toggleIt.R;

import java.util.Calendar;
import java.util.Date;

class AutoInternetOffClickListener implements android.view.View.OnClickListener {
	final BaseActivity activity;

	AutoInternetOffClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!activity.turnOffActive) {
			// Runs before the calendar is read below, so the delay is measured from whatever time
			// this call leaves in activity.calendar.
			activity.resetTurnOffCalendar();
			Intent intent = new Intent(activity.getApplicationContext(),
					AlarmReceiver.class);
			// Delay in milliseconds from now to the calendar time; it is negative when that time
			// of day has already passed.
			activity.turnOffTimeMillis =
					activity.calendar.getTimeInMillis()
					- Calendar.getInstance().getTimeInMillis();
			// a time already past today is moved to the same time tomorrow
			if (activity.turnOffTimeMillis < -1000) {
				// Example: target 07:00 and now 09:00 gives -7,200,000; adding INTERVAL_DAY
				// (86,400,000) gives 79,200,000, which is 22 hours. A delay within one second
				// before now is left unchanged by the -1000 margin.
				activity.turnOffTimeMillis = (AlarmManager.INTERVAL_DAY + activity.turnOffTimeMillis);
			}

			if (!activity.turnOffRepeatBox.isChecked()) {
				Analytics.sendEvent("UX", "InternetTurnOff", "StartAlarm");
				intent.putExtra("id", 1020);
				long time = Calendar.getInstance().getTimeInMillis()
						+ activity.turnOffTimeMillis;

				// With request code 1020 and FLAG_UPDATE_CURRENT, the same PendingIntent is
				// reused, so set replaces an earlier pending alarm instead of adding a second one.
				activity.alarmManager.set(
						AlarmManager.RTC_WAKEUP, time,
						PendingIntent.getBroadcast(
								activity.getApplicationContext(),
								1020, intent,
								PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				Analytics.sendEvent("UX", "InternetTurnOff", "StartAlarmDaily");
				activity.setRepeatDailyTurnOff(true);
				intent.putExtra("id", 1021);

				long time = Calendar.getInstance().getTimeInMillis()
						+ activity.turnOffTimeMillis;

				// The daily alarm also uses request code 1020, so the single cancel in the stop
				// branch matches either mode. setInexactRepeating lets the system shift delivery,
				// so the daily time is approximate.
				activity.alarmManager.setInexactRepeating(
						AlarmManager.RTC_WAKEUP, time,
						AlarmManager.INTERVAL_DAY,
						PendingIntent.getBroadcast(
								activity.getApplicationContext(),
								1020, intent,
								PendingIntent.FLAG_UPDATE_CURRENT));

				activity.setTurnOffInternetDaily(true);
			}
			if (!activity.turnOffRepeatBox.isChecked()) {
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_one_time_auto_internet_off_enabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_mobile_internet), new Date()));
			} else {
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_daily_auto_internet_off_enabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_mobile_internet), new Date()));
			}
			// The flag flips only after scheduling and logging, so the next click takes the stop
			// branch.
			activity.turnOffActive = true;
			activity.setTurnOffInternetActive(activity.turnOffActive);
			activity.refreshAlarmState();
		} else {
			Analytics.sendEvent("UX", "InternetTurnOff", "StopAlarm");

			Intent intent = new Intent(
					activity.getApplicationContext(), AlarmReceiver.class);
			// The matching PendingIntent is rebuilt from the same receiver class and request code;
			// intent extras play no part in that match.
			if (activity.alarmManager != null) {
				activity.alarmManager
						.cancel(PendingIntent.getBroadcast(
								activity.getApplicationContext(), 1020, intent,
								PendingIntent.FLAG_UPDATE_CURRENT));
			}
			activity.setRepeatDailyTurnOff(false);
			activity.setTurnOffInternetDaily(false);
			activity.turnOffActive = false;
			activity.setTurnOffInternetActive(activity.turnOffActive);
			activity.refreshAlarmState();
			// Which log text is written depends on the checkbox's state now, not on the mode the
			// alarm was scheduled in.
			if (!activity.turnOffRepeatBox.isChecked()) {
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_one_time_auto_internet_off_disabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_mobile_internet), new Date()));
			} else {
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_daily_auto_internet_off_disabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_mobile_internet), new Date()));
			}
		}
	}
}
