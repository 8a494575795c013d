/*
 * Robolectric tests for the timed on/off screen, each building the activity fresh. They click the
 * real buttons and images and answer the time dialogs. Then they check what the screen shows, the
 * activity's getters, the alarm held by the AlarmManager shadow, the last log text and analytics
 * event, the recorded svc requests, and which service was started or stopped. Alarm broadcasts are
 * either fired from the scheduled PendingIntent or sent straight to AlarmReceiver with an id
 * extra, and the connectivity shadow decides whether mobile data counts as on.
 */
package com.lanvinix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvinix.AppTestBase;
import com.lanvinix.receivers.AlarmReceiver;
import com.lanvinix.services.Services;
import com.lanvinix.toggleIt.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

public class AutoInternetActivityTest extends AppTestBase {

    private static AutoInternetActivity launch() {
        // setup() runs the activity up to resume, so views are bound and listeners set before a
        // test clicks anything.
        return Robolectric.buildActivity(AutoInternetActivity.class).setup().get();
    }

    /** Picks a time in the button's dialog, as the user does. */
    private static void pickTime(AutoInternetActivity screen, int buttonId, int hour, int minute) {
        // The button click opens the time dialog, which must then be the newest dialog
        // ShadowDialog has seen.
        screen.findViewById(buttonId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        // The positive button hands the time to the activity's callback; idle then runs whatever
        // that queued on the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String shown(AutoInternetActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(AutoInternetActivity screen, int id) {
        // Compares resource ids, not drawables: the shadow remembers which resource each drawable
        // was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Today at the given time, or tomorrow when that has passed. */
    private static long next(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Milliseconds are left as they are, which is one reason the tests allow 2000 ms of
        // difference.
        calendar.set(Calendar.SECOND, 0);
        // Example: at 23:00, next(22, 30) lies in the past and moves to tomorrow at 22:30, while
        // next(23, 30) stays today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTimeInMillis();
    }

    @Test
    public void pickedTimesShowOnTheButtonsAndAreStored() {
        AutoInternetActivity screen = launch();
        pickTime(screen, R.id.turnOnButton, 7, 5);
        pickTime(screen, R.id.turnOffButton, 22, 30);

        // The buttons show hours and minutes with two digits each, so 7:05 appears as "07:05".
        assertEquals("07:05", shown(screen, R.id.turnOnButton));
        assertEquals("22:30", shown(screen, R.id.turnOffButton));
        assertEquals(7, screen.getTurnOnHour());
        assertEquals(5, screen.getTurnOnMinute());
        assertEquals(22, screen.getTurnOffHour());
        assertEquals(30, screen.getTurnOffMinute());
    }

    @Test
    public void aOneTimeTurnOffAlarmRunsAndStops() throws Exception {
        AutoInternetActivity screen = launch();
        // The picked clock time passed 61 minutes ago, so its next occurrence is about 22 h 59 min
        // ahead; the check below requires the activity to schedule that occurrence, not the one
        // already passed.
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -61);
        pickTime(screen, R.id.turnOffButton, passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));
        screen.findViewById(R.id.turnOffImage).performClick();

        // getNextScheduledAlarm returns the earliest alarm; a one-time alarm has type RTC_WAKEUP
        // and interval 0.
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(0, alarm.interval);
        long expected = next(passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));
        assertTrue(Math.abs(alarm.triggerAtTime - expected) < 2000);
        // The ids these tests tie to each case: 1020 one-time off, 1021 daily off, 1030 one-time
        // on, 1031 daily on.
        assertEquals(1020, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1));
        // While an alarm is active, its time button and repeat box are disabled and its image
        // becomes the stop button.
        assertEquals(text(R.string.alarmIsActive), shown(screen, R.id.turnOffStatusText));
        assertFalse(screen.findViewById(R.id.turnOffButton).isEnabled());
        assertFalse(screen.findViewById(R.id.turnOffRepeatBox).isEnabled());
        assertEquals(R.drawable.stop_button, image(screen, R.id.turnOffImage));
        assertTrue(screen.isTurnOffInternetActive());
        assertEquals("UX/InternetTurnOff/StartAlarm", lastEvent());
        assertEquals(text(R.string.log_one_time_auto_internet_off_enabled), lastLog());

        // The same image now stops the alarm: it is cancelled, the status text empties and the
        // controls return to their idle state.
        screen.findViewById(R.id.turnOffImage).performClick();
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals("", shown(screen, R.id.turnOffStatusText));
        assertTrue(screen.findViewById(R.id.turnOffButton).isEnabled());
        assertTrue(screen.findViewById(R.id.turnOffRepeatBox).isEnabled());
        assertEquals(R.drawable.play_button, image(screen, R.id.turnOffImage));
        assertFalse(screen.isTurnOffInternetActive());
    }

    @Test
    public void aDailyTurnOnAlarmRepeatsAndStoppingClearsItsOwnDailyFlag() throws Exception {
        AutoInternetActivity screen = launch();
        // Set beforehand so the test can show that stopping the turn-on alarm leaves the turn-off
        // daily flag alone.
        screen.setTurnOffInternetDaily(true);
        pickTime(screen, R.id.turnOnButton, 6, 45);
        ((CheckBox) screen.findViewById(R.id.turnOnRepeatBox)).setChecked(true);
        screen.findViewById(R.id.turnOnImage).performClick();

        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // A daily alarm repeats every AlarmManager.INTERVAL_DAY and still fires first at the next
        // 6:45.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(Math.abs(alarm.triggerAtTime - next(6, 45)) < 2000);
        assertEquals(1031, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1));
        // Starting a daily turn-on sets both of its daily flags; stopping must clear both.
        assertTrue(screen.isTurnOnInternetDaily());
        assertTrue(screen.isRepeatDailyTurnOn());
        assertEquals("UX/InternetTurnOn/StartAlarmDaily", lastEvent());

        screen.findViewById(R.id.turnOnImage).performClick();
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(screen.isTurnOnInternetDaily());
        assertFalse(screen.isRepeatDailyTurnOn());
        // Still true: stopping cleared only the turn-on side's flags.
        assertTrue(screen.isTurnOffInternetDaily());
        assertEquals(text(R.string.log_daily_auto_internet_on_disabled), lastLog());
    }

    @Test
    public void aDailyTurnOffAlarmKeepsItsDailyBoxWhenTheScreenIsOpenedAgain() throws Exception {
        AutoInternetActivity first = launch();
        ((CheckBox) first.findViewById(R.id.turnOffRepeatBox)).setChecked(true);
        first.findViewById(R.id.turnOffImage).performClick();

        // A second launch reads the saved state: the repeat box must come back checked, and
        // stopping must log the daily text rather than the one-time text.
        AutoInternetActivity screen = launch();
        assertTrue(((CheckBox) screen.findViewById(R.id.turnOffRepeatBox)).isChecked());
        screen.findViewById(R.id.turnOffImage).performClick();
        assertEquals(text(R.string.log_daily_auto_internet_off_disabled), lastLog());
    }

    @Test
    public void aOneTimeTurnOnAlarmSendsItsOwnEvent() {
        AutoInternetActivity screen = launch();
        // With no time picked, the turn-on side still arms an alarm, under id 1030.
        screen.findViewById(R.id.turnOnImage).performClick();
        assertEquals("UX/InternetTurnOn/StartAlarm", lastEvent());
        assertEquals(1030, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("id", -1));
    }

    private static void broadcast(int id) {
        // Sends straight to AlarmReceiver with an explicit component, bypassing AlarmManager; idle
        // delivers it.
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class).putExtra("id", id));
        idle();
    }

    private static String notificationText() {
        // Reads the text of notification 1337 from its extras; it throws NullPointerException if
        // no such notification was posted.
        return shadowOf(notifications()).getNotification(1337).extras.getCharSequence("android.text").toString();
    }

    @Test
    public void theAlarmBroadcastsToggleDataOrLogAFailure() throws Exception {
        AutoInternetActivity screen = launch();
        screen.findViewById(R.id.turnOnImage).performClick();
        // Both networks are down, so turning data on goes ahead and "enable" is recorded.
        setNetworks(false, false);
        // Fires the scheduled PendingIntent as the system would at the trigger time.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(List.of("enable"), svcRequests());
        assertEquals(text(R.string.MobileInternetTurnedOnNotificationContent), notificationText());
        assertEquals(text(R.string.log_one_time_auto_mobile_data_on_success), lastLog());
        // A one-time alarm clears its active flag after it has run.
        assertFalse(screen.isTurnOnInternetActive());

        // Marked active by hand, then sent 1020 while data still counts as off: no svc request is
        // added, the notification and log report the failure, and the flag is cleared anyway.
        screen.setTurnOffInternetActive(true);
        broadcast(1020);
        assertEquals(List.of("enable"), svcRequests());
        assertEquals(text(R.string.mobileInternetAldreadyOffCouldntTurnOff), notificationText());
        assertEquals(text(R.string.log_one_time_auto_mobile_data_off_failed), lastLog());
        assertFalse(screen.isTurnOffInternetActive());

        // Mobile now counts as connected: 1021 records "disable" and logs success. The shadow
        // still reports mobile on, so 1031 then only logs that turning on failed.
        setNetworks(true, false);
        broadcast(1021);
        assertEquals(List.of("enable", "disable"), svcRequests());
        assertEquals(text(R.string.log_daily_auto_mobile_data_off_success), lastLog());
        broadcast(1031);
        // Still two requests: the failed turn-on sent nothing.
        assertEquals(2, svcRequests().size());
        assertEquals(text(R.string.log_daily_auto_mobile_data_on_failed), lastLog());
    }

    @Test
    public void thePopupImagesStartTheFloatingWidgetsOneAtATime() throws Exception {
        AutoInternetActivity screen = launch();
        // The 2G/3G image sets its pop-up flag, starts Services and logs the enabling.
        screen.findViewById(R.id.imageViewPopUp2G3G).performClick();
        assertTrue(screen.isPopUp2g3g());
        assertEquals(Services.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(text(R.string.log_2g3g_switch_enabled), lastLog());

        // While one floating widget is on, the other two are refused: their flags stay false, no
        // service starts, a toast warns, and a failure is logged.
        screen.findViewById(R.id.imageViewPopUpMobileDataOnOff).performClick();
        screen.findViewById(R.id.imageViewPopUpWifiMobileSwitch).performClick();
        assertFalse(screen.isPopUpMobileNetworkOnOff());
        assertFalse(screen.isPopUpWifiMobileSwitch());
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(text(R.string.activeWidgetWarning), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.log_mobile_wifi_floating_failed), lastLog());

        // A second click on the 2G/3G image stops Services.
        screen.findViewById(R.id.imageViewPopUp2G3G).performClick();
        assertEquals(Services.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The test clears the flag itself before trying the next image; each image then succeeds
        // once no other pop-up flag is set.
        screen.setPopUp2g3g(false);
        screen.findViewById(R.id.imageViewPopUpMobileDataOnOff).performClick();
        assertTrue(screen.isPopUpMobileNetworkOnOff());
        // Same step for the mobile data pop-up, which leaves the Wi-Fi/mobile image free to start.
        screen.setPopUpMobileNetworkOnOff(false);
        screen.findViewById(R.id.imageViewPopUpWifiMobileSwitch).performClick();
        assertTrue(screen.isPopUpWifiMobileSwitch());
    }
}
