/*
 * Hosts the same preference list in a PreferenceFragment placed in the content area instead of
 * loading it directly. The fragment hands its screen back to the activity's bindPreferences, so
 * both screens share one set of listeners.
 */
package com.lanvinix.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lanvinix.toggleIt.R;

/**
 * The settings screen from API 11/14 on: the preferences live in a fragment, bound to this
 * activity's listeners.
 */
public class SettingsFragmentActivity extends SettingsActivityPA {

	@Override
	protected void showPreferences() {
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// getActivity must be a SettingsActivityPA, or the cast on the next line throws.
			addPreferencesFromResource(R.xml.preferences);
			((SettingsActivityPA) getActivity()).bindPreferences(getPreferenceScreen());
		}
	}
}
