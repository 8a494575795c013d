/*
 * Sends an analytics event on preference click and shows the interstitial ad only if it has
 * finished loading. Returning false leaves the click reported as not handled.
 */
package com.lanvinix.activities;

import android.preference.Preference;

import com.lanvinix.core.Analytics;

class ShowAdPreferenceListener implements Preference.OnPreferenceClickListener {
	final SettingsActivityPA activity;

	ShowAdPreferenceListener(SettingsActivityPA activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Analytics.sendEvent("InterstitialAdView", "Clicked", "show_PA");
		if (activity.interstitialAd.isLoaded()) {
			activity.interstitialAd.show();
		}
		return false;
	}
}
