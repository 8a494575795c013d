/*
 * Switches mobile data off when the battery falls to or below a chosen level while the device is
 * on neither AC nor USB power. The "close_internet_choice" setting picks the mode. Mode 2 switches
 * data off silently each time the condition holds. Mode 1 switches data off with a notification
 * and then disarms the "internet_off_option" latch in the Settings file. A charging broadcast
 * above the threshold re-arms the latch, so mode 1 acts again only after that.
 */
package com.lanvinix.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.lanvinix.core.Constants;
import com.lanvinix.java.MobileDataManager;
import com.lanvinix.toggleIt.R;

public class BatteryLevelReceiver extends BroadcastReceiver {
    MobileDataManager mobileDataHelper;

    public BatteryLevelReceiver() {
        mobileDataHelper = new MobileDataManager();
    }

    /**
     * Writes the latch in the Settings file; mode 1 acts only while it is true.
     */
    public void setInternetOffOption(boolean close, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("internet_off_option", close);
        editor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, and level 0 takes neither branch below, so such a broadcast
        // changes nothing.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Only AC and USB count as charging. Any other value is treated as running on battery.
        boolean deviceIsInAcCharging = (plug == BatteryManager.BATTERY_PLUGGED_AC);
        boolean deviceIsInUsbCharging = (plug == BatteryManager.BATTERY_PLUGGED_USB);

        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // The threshold defaults to 20 and the latch defaults to armed. The mode is stored as a
        // string in the default preferences, parsed to an int, and defaults to "1". A mode other
        // than 1 or 2 does nothing.
        int chosenBatLevel = prefs.getInt("chosen_battery_level", 20);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int closeInternetChoice = Integer.valueOf(defaultPrefs.getString("close_internet_choice", "1"));
        boolean closeInternetOptionIsOn = prefs.getBoolean("internet_off_option", true);
        boolean notificationStateIsOn = defaultPrefs.getBoolean("notification_state", true);

        if (!deviceIsInAcCharging && !deviceIsInUsbCharging && level != 0) {
            if (closeInternetChoice == 2) {
                // Example: with threshold 20, level 18 and data on, data is switched off with no
                // notification and the latch is set armed.
                if (chosenBatLevel >= level && mobileDataHelper.isMobileDataConnected(context)) {
                    mobileDataHelper.toggleMobileData(context);
                    setInternetOffOption(true, context);
                }
            } else if (closeInternetChoice == 1) {
                // Unlike mode 2, this also needs the latch armed. After one switch-off, a later
                // drop does nothing until the latch is re-armed, even if data was turned back on.
                if (chosenBatLevel >= level && mobileDataHelper.isMobileDataConnected(context)
                        && closeInternetOptionIsOn) {
                    mobileDataHelper.toggleMobileData(context);

                    // Posted under the same id as AlarmReceiver's notifications, so it replaces
                    // any of theirs still shown. It is gated on notification_state and an API
                    // level of at least 11.
                    if(notificationStateIsOn && Constants.apiLevel >= 11) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis());
                        builder.setContentTitle(context.getString(R.string.MobileInternetToggleNotificationTitle)).setContentText(context.getString(R.string.MobileInternetTurnedOffNotificationContent))
                                .setSmallIcon(R.drawable.ic_launcher_popup).setTicker(context.getString(R.string.MobileInternetTurnedOffByBatteryLevelNotificationTicker));
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(1337, builder.build());
                    }

                    // The latch is disarmed only after a switch-off has happened.
                    setInternetOffOption(false, context);
                }
            }
        }
        else if(!closeInternetOptionIsOn && (deviceIsInAcCharging || deviceIsInUsbCharging) && level != 0 && level > chosenBatLevel){
            setInternetOffOption(true, context);
        }
    }
}
