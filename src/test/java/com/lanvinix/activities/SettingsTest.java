/*
 * Robolectric tests open the settings screen from the schedule list and drive its preferences by
 * calling their listeners directly. They then check the side effects: stored preference flags, the
 * Services service starting or stopping, receivers registered on the application, data toggle
 * requests, alarms, notifications and log lines. The screen-off and battery tests feed system
 * broadcasts and advance the main looper clock to see when data is turned off and back on. Other
 * tests cover the log viewer, silent toggling when notifications are off, and the ad entry.
 */
package com.lanvinix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lanvinix.AppTestBase;
import com.lanvinix.core.LogDatabase;
import com.lanvinix.model.LogEntry;
import com.lanvinix.receivers.AlarmReceiver;
import com.lanvinix.receivers.BatteryLevelReceiver;
import com.lanvinix.receivers.ScreenOnOffReceiver;
import com.lanvinix.services.Services;
import com.lanvinix.toggleIt.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SettingsTest extends AppTestBase {

    /**
     * Keys that every preference screen must expose. Both the fragment activity and
     * SettingsActivityPA are checked against this same list.
     */
    private static final String[] KEYS = {"notification_state", "start_foreground", "turn_off_when_screen_off",
            "turn_off_when_battery_low", "close_internet_choice", "logs", "show_ad"};

    /** Opens settings from the schedule list's settings button, as the user does. */
    private static SettingsFragmentActivity openSettings() {
        ActivityScheduleList list = Robolectric.buildActivity(ActivityScheduleList.class).setup().get();
        list.findViewById(R.id.imageViewSettings).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingsFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsFragmentActivity.class, intent).setup().get();
    }

    private static Preference preference(SettingsFragmentActivity settings, String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** What the framework does when the user flips a switch. */
    private static void flip(Preference preference, boolean on) {
        // Only the listener runs here, so any checked state or stored flag the test sees
        // afterwards was set by the listener itself.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, on);
    }

    private static void click(Preference preference) {
        // Invokes the click listener directly, so the preference must have one; otherwise the call
        // throws NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Flipping a feature on must have asked to start Services. The test then creates and starts
     * the service itself and waits for the service thread, so its receivers are registered before
     * any assertions.
     */
    private static ServiceController<Services> runStartedService() {
        assertEquals(Services.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ServiceController<Services> service = Robolectric.buildService(Services.class).create().startCommand(0, 1);
        idleServiceThread();
        return service;
    }

    /**
     * Looks for a receiver of the given class among those registered on the application context;
     * subclasses also match.
     */
    private static boolean registered(Class<? extends BroadcastReceiver> receiverClass) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (receiverClass.isInstance(wrapper.getBroadcastReceiver())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSettingsButtonOpensThePreferences() {
        SettingsFragmentActivity settings = openSettings();
        for (String key : KEYS) {
            assertNotNull(key, preference(settings, key));
        }
        // The screen-off switch must carry a ScreenOffPreferenceListener specifically.
        assertTrue(settings.turnOffWhenScreenOffPref.getOnPreferenceChangeListener() instanceof ScreenOffPreferenceListener);

        SettingsActivityPA preferenceActivity = Robolectric.buildActivity(SettingsActivityPA.class).setup().get();
        for (String key : KEYS) {
            assertNotNull(key, preferenceActivity.findPreference(key));
        }
    }

    @Test
    public void theScreenOffFeatureTurnsDataOffAfterTheScreenGoesOffAndBackOnWithIt() throws Exception {
        SettingsFragmentActivity settings = openSettings();
        flip(settings.turnOffWhenScreenOffPref, true);
        assertTrue(settings.turnOffWhenScreenOffPref.isChecked());
        assertTrue(settings().getBoolean("let_screen_onoff_receiver_edit", false));
        assertEquals(text(R.string.log_screen_state_mobile_data_on_off_enabled), lastLog());
        ServiceController<Services> service = runStartedService();
        assertTrue(registered(ScreenOnOffReceiver.class));

        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // On LTE, the screen-off broadcast should arm nothing, even after 10 minutes of main
        // looper time.
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        setNetworks(true, false);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // On UMTS, the off alarm is armed exactly at the 10-minute mark: nothing exists after 9
        // minutes, and one alarm with id 1050 appears after one more minute.
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        PendingIntent off = alarms().getNextScheduledAlarm().operation;
        assertEquals(1050, shadowOf(off).getSavedIntent().getIntExtra("id", -1));
        // Firing that alarm sends one disable request. Ten more minutes leave alarms with ids 1050
        // and 1051, which the test reads by taking the next alarm twice.
        off.send();
        idle();
        assertEquals(List.of("disable"), svcRequests());
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertEquals(Set.of(1050, 1051), Set.of(shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("id", -1),
                shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("id", -1)));

        // Turning the screen on while data is reported off brings data back with one enable
        // request, and no alarm remains after another 30 minutes.
        setNetworks(false, false);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(List.of("disable", "enable"), svcRequests());
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Switching the feature off requests a stop of Services and clears the stored flag. The
        // test calls destroy() itself because the stop request is only recorded; afterwards the
        // receiver is no longer registered.
        flip(settings.turnOffWhenScreenOffPref, false);
        assertFalse(settings.turnOffWhenScreenOffPref.isChecked());
        assertEquals(Services.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(settings().getBoolean("let_screen_onoff_receiver_edit", true));
        assertFalse(registered(ScreenOnOffReceiver.class));
    }

    /**
     * Delivers a battery broadcast with level and plug state as extras, then idles so the
     * receiver's work completes.
     */
    private static void batteryReport(int level, int plugged) {
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle();
    }

    @Test
    public void theBatteryLowFeatureTurnsDataOffOnceUntilCharged() throws Exception {
        SettingsFragmentActivity settings = openSettings();
        flip(preference(settings, "turn_off_when_battery_low"), true);
        assertTrue(settings().getBoolean("let_battery_receiver_edit", false));
        ServiceController<Services> service = runStartedService();
        assertTrue(registered(BatteryLevelReceiver.class));
        setNetworks(true, false);

        // The threshold is 20: level 21 does nothing, level 20 disables data once and posts one
        // notification, and level 15 while still unplugged adds no second request.
        batteryReport(21, 0);
        assertTrue(svcRequests().isEmpty());
        batteryReport(20, 0);
        assertEquals(List.of("disable"), svcRequests());
        assertEquals(1, shadowOf(notifications()).size());
        batteryReport(15, 0);
        assertEquals(1, svcRequests().size());

        // Plugging in at 15 does not disable data. Charging to 30 on AC resets the one-shot, so
        // dropping to 18 unplugged disables data again.
        batteryReport(15, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(1, svcRequests().size());
        batteryReport(30, BatteryManager.BATTERY_PLUGGED_AC);
        batteryReport(18, 0);
        assertEquals(List.of("disable", "disable"), svcRequests());

        flip(preference(settings, "turn_off_when_battery_low"), false);
        // The worker thread is taken from the service's serviceHandler field before destroy, so
        // the test can join it and check that it ends within 5 seconds.
        Thread worker = ((Handler) ReflectionHelpers.getField(service.get(), "serviceHandler")).getLooper().getThread();
        service.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertFalse(registered(BatteryLevelReceiver.class));
        assertFalse(settings().getBoolean("let_battery_receiver_edit", true));
    }

    @Test
    public void choiceTwoTurnsDataOffSilentlyEachTime() throws Exception {
        // With close_internet_choice set to "2", the receiver is called directly with level 10 and
        // no plug extra. It must disable data on every report and never post a notification.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("close_internet_choice", "2").commit();
        setNetworks(true, false);
        BatteryLevelReceiver receiver = new BatteryLevelReceiver();
        for (int i = 0; i < 2; i++) {
            receiver.onReceive(app(), new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10));
        }
        assertEquals(List.of("disable", "disable"), svcRequests());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void theLogScreenListsEntriesNewestFirst() throws Exception {
        LogDatabase logs = new LogDatabase(app());
        // One entry is an hour old and one is current, inserted oldest first, so the screen must
        // reverse their order.
        Date earlier = new Date(System.currentTimeMillis() - 3600000);
        logs.insertLog(new LogEntry("first entry", "User", "-", "Settings", earlier));
        logs.insertLog(new LogEntry("second entry", "System", "-", "Mobile internet", new Date()));
        SettingsFragmentActivity settings = openSettings();
        click(preference(settings, "logs"));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityLogs.class.getName(), intent.getComponent().getClassName());

        ActivityLogs screen = Robolectric.buildActivity(ActivityLogs.class, intent).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.tvLogs)).getText().toString();
        assertTrue(shown.indexOf("second entry") < shown.indexOf("first entry"));
        // Each entry shows its text, then "Mobile internet", then "System", each padded with three
        // spaces and ended by a newline.
        assertTrue(shown.contains("second entry   \nMobile internet   \nSystem   \n"));
        // The earlier entry's time must appear in exactly this pattern's formatting.
        assertTrue(shown.contains(new SimpleDateFormat("dd-MM-yyy HH:mm").format(earlier)));

        // A row whose log_date is not a date is inserted straight into the logs table. With that
        // row present, the screen shows empty text rather than the earlier entries.
        ContentValues unreadable = new ContentValues();
        unreadable.put("log_text", "third entry");
        unreadable.put("log_date", "yesterday");
        logs.getWritableDatabase().insert("logs", null, unreadable);
        screen = Robolectric.buildActivity(ActivityLogs.class, intent).setup().get();
        assertEquals("", ((TextView) screen.findViewById(R.id.tvLogs)).getText().toString());
    }

    @Test
    public void withNotificationsOffTheAlarmsToggleSilently() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notification_state", false).commit();
        setNetworks(false, false);
        // An explicit broadcast to AlarmReceiver with id 1030 must enable data without posting a
        // notification while notification_state is false.
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class).putExtra("id", 1030));
        idle();
        assertEquals(List.of("enable"), svcRequests());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void theAdEntrySendsItsEventAndShowsALoadedAdOnly() {
        SettingsFragmentActivity settings = openSettings();
        click(preference(settings, "show_ad"));
        // The first click records the analytics event and shows the ad once. A second click leaves
        // the show count at 1.
        assertEquals("InterstitialAdView/Clicked/show_PA", lastEvent());
        assertEquals(1, settings.interstitialAd.shown);
        click(preference(settings, "show_ad"));
        assertEquals(1, settings.interstitialAd.shown);
    }
}
