/*
 * Toggles the floating 2G/3G switch widget. The three floating widgets exclude one another: this
 * one can change only while the mobile-data and wifi/mobile widgets are both off. Otherwise a
 * failed-load entry is logged and a warning toast is shown. Turning it on saves its flag and then
 * starts the shared Services service; turning it off stops that service. Each path writes a user
 * log entry tagged as coming from the floating widget.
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

class Popup2G3GClickListener implements android.view.View.OnClickListener {
	final BaseActivity activity;

	Popup2G3GClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Analytics.sendEvent("UX", "PopUp2G3GButton", "PopUp2G3G");

		// Only the other two flags are checked, so a click while this widget is on still reaches
		// the turn-off branch.
		if (!activity.isPopUpMobileNetworkOnOff() && !activity.isPopUpWifiMobileSwitch()) {
			if (!activity.isPopUp2g3g()) {
				// The flag is saved before the service starts.
				activity.setPopUp2g3g(true);
				activity.startService(new Intent(activity.getApplicationContext(),
						Services.class));
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_2g3g_switch_enabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_floating_widget), new Date()));
			} else {
				activity.stopService(new Intent(activity
						.getApplicationContext(), Services.class));
				activity.helper.insertLog(new LogEntry(
						activity.getString(R.string.log_2g3g_switch_disabled),
						activity.getString(R.string.log_type_user), "-",
						activity.getString(R.string.log_floating_widget), new Date()));
			}
		} else {
			activity.helper.insertLog(new LogEntry(
					activity.getString(R.string.log_2g3g_switch_failed_load),
					activity.getString(R.string.log_type_user), "-",
					activity.getString(R.string.log_floating_widget), new Date()));
			Toast.makeText(
					activity.getApplicationContext(),
					activity.getApplicationContext().getString(
							R.string.activeWidgetWarning), Toast.LENGTH_LONG).show();
		}
	}
}
