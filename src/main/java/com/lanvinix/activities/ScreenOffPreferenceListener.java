/*
 * Handles a change to the turn-off-when-screen-off preference by flipping the checkbox itself. If
 * the box is checked, it is cleared and the Services service stopped; otherwise the service is
 * started and the box checked. Both paths call saveLetScreenReceiverEdit(true), send analytics
 * events and write a settings log entry. Returning false tells the framework not to apply
 * newValue, so the state comes only from the setChecked calls here.
 */
package com.lanvinix.activities;

import android.content.Intent;
import android.preference.Preference;

import com.lanvinix.core.Analytics;
import com.lanvinix.model.LogEntry;
import com.lanvinix.services.Services;
import com.lanvinix.toggleIt.R;

import java.util.Date;

class ScreenOffPreferenceListener implements Preference.OnPreferenceChangeListener {
	final SettingsActivityPA activity;

	ScreenOffPreferenceListener(SettingsActivityPA activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
			Analytics.sendEvent("Preferences",
					"chcTurnOffInternetInMinPref", "Check-In/Out");
			// The current checked state picks the branch, not newValue: checked means the user is
			// turning the feature off.
			if (activity.turnOffWhenScreenOffPref.isChecked()) {
				Analytics.sendEvent("Preferences", "ScreenOffEvent",
						"DisableScreenOff");
				activity.turnOffWhenScreenOffPref.setChecked(false);
				activity.saveLetScreenReceiverEdit(true);
				// The intent is kept on the activity in serviceIntent, replacing any earlier one.
				activity.serviceIntent = new Intent(activity.getApplicationContext(),
						Services.class);
				activity.stopService(activity.serviceIntent);
				// add a log
				activity.logDatabase
						.insertLog(new LogEntry(
								activity.getString(R.string.log_screen_state_mobile_data_on_off_disabled),
								activity.getString(R.string.log_type_user),
								"-", activity.getString(R.string.log_settings),
								new Date()));
			} else {
				Analytics.sendEvent("Preferences", "ScreenOffEvent",
						"EnableScreenOff");
				activity.saveLetScreenReceiverEdit(true);
				activity.serviceIntent = new Intent(activity.getApplicationContext(),
						Services.class);
				activity.startService(activity.serviceIntent);
				// set lock state checkbox value to true
				activity.turnOffWhenScreenOffPref.setChecked(true);
				// add a log
				activity.logDatabase
						.insertLog(new LogEntry(
								activity.getString(R.string.log_screen_state_mobile_data_on_off_enabled),
								activity.getString(R.string.log_type_user),
								"-", activity.getString(R.string.log_settings),
								new Date()));
			}
		return false;
	}
}
