/*
 * Both methods end in the same place: the system's data roaming settings screen is started from
 * the given context in a new task.
 */
package com.lanvinix.java;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * An app cannot set the preferred network type itself, so switching between 2G and 3G opens the
 * phone's own selection screen.
 */
public class CellularSwitcher {

	public void switchNetworkMode(Context context) {
		openNetworkSettings(context);
	}

	// Callers are services and receivers, which have no task of their own.
	public void openNetworkSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// startActivity throws ActivityNotFoundException when no installed screen handles this
		// action.
		context.startActivity(intent);
	}
}
