/*
 * Toggles the alarm that turns mobile internet on, mirroring the turn-off listener but under
 * request code 1030. Starting computes the delay to the activity's calendar time, moves a past
 * time to tomorrow, and schedules a one-time or inexact daily RTC_WAKEUP broadcast to
 * AlarmReceiver. It then stores the flags, logs the change and refreshes the display. Stopping
 * cancels the broadcast and writes its log entry before clearing the daily and active flags.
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

class AutoInternetOnClickListener implements android.view.View.OnClickListener {
	final BaseActivity activity;

	AutoInternetOnClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!activity.turnOnActive) {
			activity.resetTurnOnCalendar();
			Intent intent = new Intent(activity.getApplicationContext(),
					AlarmReceiver.class);
			// Negative when the chosen time of day is already behind the current clock.
			activity.turnOnTimeMillis =
					activity.calendar.getTimeInMillis() 
					- Calendar.getInstance().getTimeInMillis();
			// a time already past today is moved to the same time tomorrow
			if (activity.turnOnTimeMillis < -1000) {
				// Example: target 06:30 and now 06:45 gives -900,000; adding 86,400,000 gives
				// 85,500,000, which is 23 hours 45 minutes from now.
				activity.turnOnTimeMillis = (AlarmManager.INTERVAL_DAY + activity.turnOnTimeMillis);
			}

			if (!activity.turnOnRepeatBox.isChecked()) {
				Analytics.sendEvent("UX", "InternetTurnOn", "StartAlarm");
				intent.putExtra("id", 1030);
				long time = Calendar.getInstance().getTimeInMillis()
						+ activity.turnOnTimeMillis;
				activity.alarmManager.set(AlarmManager.RTC_WAKEUP, time,
						PendingIntent.getBroadcast(activity.getApplicationContext(),
								1030, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				Analytics.sendEvent("UX", "InternetTurnOn", "StartAlarmDaily");
				intent.putExtra("id", 1031);
				long time = Calendar.getInstance().getTimeInMillis()
						+ activity.turnOnTimeMillis;
				activity.setRepeatDailyTurnOn(true);
				// Request code 1030 is shared with the one-time alarm, so a single cancel covers
				// both modes.
				activity.alarmManager.setInexactRepeating(
						AlarmManager.RTC_WAKEUP, time,
						AlarmManager.INTERVAL_DAY,
						PendingIntent.getBroadcast(activity.getApplicationContext(),
								1030, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				activity.setTurnOnInternetDaily(true);
			}
			if (!activity.turnOnRepeatBox.isChecked()) {
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_one_time_auto_internet_on_enabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_mobile_internet), new Date()));
			} else {
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_daily_auto_internet_on_enabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_mobile_internet), new Date()));
			}
			activity.turnOnActive = true;
			activity.setTurnOnInternetActive(activity.turnOnActive);
			activity.refreshAlarmState();
		} else {
			Analytics.sendEvent("UX", "InternetTurnOn", "StopAlarm");
			Intent intent = new Intent(activity.getApplicationContext(),
					AlarmReceiver.class);
			if (activity.alarmManager != null) {
				// Built with the same receiver class and request code as at scheduling time, which
				// is what lets cancel find the alarm.
				activity.alarmManager.cancel(PendingIntent.getBroadcast(activity
						.getApplicationContext(), 1030, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
			}
			if (!activity.turnOnRepeatBox.isChecked()) {
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_one_time_auto_internet_on_disabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_mobile_internet), new Date()));
			} else {
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_daily_auto_internet_on_disabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_mobile_internet), new Date()));
			}
			// Flags are cleared only after the log entry, so the log choice above still sees the
			// checkbox as the user left it.
			activity.setRepeatDailyTurnOn(false);
			activity.setTurnOnInternetDaily(false);
			activity.turnOnActive = false;
			activity.setTurnOnInternetActive(activity.turnOnActive);
			activity.refreshAlarmState();
		}
	}
}
