/*
 * Toggles the floating wifi/mobile switch widget, which may change only while the mobile-data and
 * 2G/3G widgets are both off. Otherwise a warning toast is shown and a failed entry is logged.
 * Turning it on saves its flag and then starts Services; turning it off stops Services. Each path
 * writes a user log entry tagged as coming from the floating widget.
 */
package com.lanvinix.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.lanvinix.core.Analytics;
import com.lanvinix.model.LogEntry;
import com.lanvinix.services.Services;
import com.lanvinix.toggleIt.R;

import java.util.Date;

class PopupWifiMobileClickListener implements android.view.View.OnClickListener {
	final BaseActivity activity;

	PopupWifiMobileClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Analytics.sendEvent("UX", "PopUpWifiMobileSwitch", "PopUpWifiMobile");

		// This widget's own flag is not part of the check, so a click while it is on reaches the
		// stop branch.
		if (!activity.isPopUpMobileNetworkOnOff() && !activity.isPopUp2g3g()) {
			if (!activity.isPopUpWifiMobileSwitch()) {
				// The flag is saved before startService is called.
				activity.setPopUpWifiMobileSwitch(true);
				activity.startService(new Intent(activity.getApplicationContext(),
						Services.class));
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_internet_wifi_floating_widget_enabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_floating_widget), new Date()));
			} else {
				activity.stopService(new Intent(activity.getApplicationContext(),
						Services.class));
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_internet_wifi_floating_widget_disabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_floating_widget), new Date()));
			}
		} else {
			Toast.makeText(
					activity.getApplicationContext(),
					activity.getApplicationContext().getString(
							R.string.activeWidgetWarning), Toast.LENGTH_LONG).show();
			activity.helper.insertLog(new LogEntry(
					activity.getString(R.string.log_mobile_wifi_floating_failed),
					activity.getString(R.string.log_type_user), "-",
					activity.getString(R.string.log_floating_widget), new Date()));
		}
	}
}
