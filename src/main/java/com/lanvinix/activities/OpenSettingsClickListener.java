/*
 * Sends an analytics event, then opens the settings screen. Below API level 11 this is the plain
 * preference activity; from 11 on it is the fragment-based one.
 */
package com.lanvinix.activities;

import android.content.Intent;
import android.view.View;

import com.lanvinix.core.Analytics;

class OpenSettingsClickListener implements android.view.View.OnClickListener {
	final BaseActivity activity;

	OpenSettingsClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Analytics.sendEvent("UX", "SettingsImageView", "SOpen");
		if (activity.sdkVersion < 11) {
			Intent openPreferences = new Intent(activity,
					SettingsActivityPA.class);
			activity.startActivity(openPreferences);
		} else {
			Intent openFragmentPreferences = new Intent(activity,
					SettingsFragmentActivity.class);
			activity.startActivity(openFragmentPreferences);
		}
		// Records on the activity that settings were opened from this click.
		activity.returnFromSettings = true;
	}
}
