/*
 * Starts the log screen when the preference is clicked. Returning false reports the click as not
 * handled, so the preference's default click handling still runs.
 */
package com.lanvinix.activities;

import android.content.Intent;
import android.preference.Preference;

class OpenLogsPreferenceListener implements Preference.OnPreferenceClickListener {
	final SettingsActivityPA activity;

	OpenLogsPreferenceListener(SettingsActivityPA activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent openLogs = new Intent(activity, ActivityLogs.class);
		activity.startActivity(openLogs);
		return false;
	}
}
