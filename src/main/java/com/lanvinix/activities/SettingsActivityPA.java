/*
 * Builds the preference list from R.xml.preferences and wires its entries. The screen-off switch
 * gets its own listener, the battery-low switch goes to this class's onPreferenceChange, and the
 * logs and show_ad entries get click listeners. onCreate opens the log database and starts loading
 * an interstitial ad before showPreferences, which a subclass overrides to host the same list in a
 * fragment. Each switch change writes a flag into the "Settings" preferences and starts or stops
 * Services.
 */
package com.lanvinix.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lanvinix.core.LogDatabase;
import com.lanvinix.services.Services;
import com.lanvinix.toggleIt.R;

/**
 * The settings screen below API 11/14. SettingsFragmentActivity shows the same preferences from a
 * fragment and binds them through bindPreferences.
 */
public class SettingsActivityPA extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	CheckBoxPreference turnOffWhenScreenOffPref;
	Intent serviceIntent;
	LogDatabase logDatabase;
	InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logDatabase = new LogDatabase(this);
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// Loading begins at creation, because an interstitial can be shown only after it has
		// loaded; the emulator is registered as a test device.
		interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
		// Called after the fields are set, so a listener bound there that reads them finds them
		// assigned.
		showPreferences();
	}

	@SuppressWarnings("deprecation")
	protected void showPreferences() {
		addPreferencesFromResource(R.xml.preferences);
		bindPreferences(getPreferenceScreen());
	}

	void bindPreferences(PreferenceScreen screen) {
		// findPreference returns null for an unknown key, so every key used here must exist in
		// R.xml.preferences or the next call throws NullPointerException.
		turnOffWhenScreenOffPref = (CheckBoxPreference) screen.findPreference("turn_off_when_screen_off");
		turnOffWhenScreenOffPref.setOnPreferenceChangeListener(new ScreenOffPreferenceListener(this));
		screen.findPreference("turn_off_when_battery_low").setOnPreferenceChangeListener(this);
		screen.findPreference("logs").setOnPreferenceClickListener(new OpenLogsPreferenceListener(this));
		screen.findPreference("show_ad").setOnPreferenceClickListener(new ShowAdPreferenceListener(this));
	}

	/** The flag in "Settings" under which Services registers ScreenOnOffReceiver. */
	public void saveLetScreenReceiverEdit(boolean edit) {
		// Mode 0 is Context.MODE_PRIVATE; apply writes in the background, and readers of the same
		// preferences object see the value at once.
		SharedPreferences.Editor editor = getSharedPreferences("Settings", 0).edit();
		editor.putBoolean("let_screen_onoff_receiver_edit", edit);
		editor.apply();
	}

	/**
	 * The battery-low switch. As with the screen-off switch, the flag is set in both branches:
	 * Services registers BatteryLevelReceiver under it, and its onDestroy unregisters the receiver
	 * and clears the flag.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		SharedPreferences.Editor editor = getSharedPreferences("Settings", 0).edit();
		editor.putBoolean("let_battery_receiver_edit", true);
		editor.apply();
		serviceIntent = new Intent(getApplicationContext(), Services.class);
		// newValue is the checkbox's new state; checked starts Services and unchecked stops it.
		if ((Boolean) newValue) {
			startService(serviceIntent);
		} else {
			stopService(serviceIntent);
		}
		// Returning true lets the preference store its new value.
		return true;
	}
}
