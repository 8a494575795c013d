/*
 * Static helpers for preferences, date formatting, app-version tracking and alarm scheduling.
 * armAlarm picks an alarm code not yet in ScheduleDatabase, stores a new row, reads back its id,
 * and sets an AlarmManager broadcast to AlarmReceiver carrying that id, code and action. The
 * version methods read appContext, so setAppContext must run before hasVersionChanged.
 */
package com.lanvinix.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanvinix.model.ScheduleEntry;
import com.lanvinix.receivers.AlarmReceiver;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class ScheduleUtils {

    public static Context appContext;
    public static String appVersion;


    /**
     * Returns an empty string when the key is absent, so on a first run hasVersionChanged sees no
     * saved version and reports a change.
     */
    public static String readPreference(Context context, String key, String fileName) {
        return context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Formats the millisecond timestamp with the device's long-date and time formats, joined by "
     * - ".
     */
    public static String formatDateTime(Long dateLong, Context context) {
        DateFormat weekDay = android.text.format.DateFormat.getLongDateFormat(context);
        DateFormat timeOfDay = android.text.format.DateFormat.getTimeFormat(context);
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date(dateLong));
        return weekDay.format(cal.getTime())
                + " - " + timeOfDay.format(cal.getTime());
    }

    public static Date toDate(Long dateLong) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date(dateLong));
        return cal.getTime();
    }

    public static void setAppContext(Context app) {
        appContext = app;
    }

    public static void scheduleAlarm(ScheduleEntry scheduleEntry, Context context) {
        if (scheduleEntry != null) {
            //Get the current calendar instance
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Adds repeatInterval hours to now. For example, an interval of 6 set at 09:00 arms
            // the alarm for 15:00, and the calendar rolls into the next day when needed.
            calendar.add(Calendar.HOUR_OF_DAY, scheduleEntry.getRepeatInterval());
            armAlarm(scheduleEntry, calendar, context);
            // The passed entry's row is deleted only after armAlarm has stored its replacement
            // under a different, unused code, so the new row is kept.
            ScheduleDatabase.getInstance(context).deleteByAlarmCode(String.valueOf(scheduleEntry.getAlarmCode()));
        }
    }

    /**
     * Stores a new row with scheduleEntry's action and repeat interval under a fresh alarm code,
     * executed at calendar's time, and arms a wake-up broadcast for it.
     */
    public static void armAlarm(ScheduleEntry scheduleEntry, Calendar calendar, Context context) {
        ScheduleDatabase scheduleDatabase = ScheduleDatabase.getInstance(context);
        Integer alarmCode;
        // Draws codes in 0..9999 until one is unused. The code is also the PendingIntent request
        // code, so distinct codes keep alarms from replacing each other.
        do {
            alarmCode = new Random().nextInt(10000);
        } while (scheduleDatabase.containsAlarmCode(alarmCode));

        ScheduleEntry newScheduleEntry = new ScheduleEntry();
        newScheduleEntry.setAction(scheduleEntry.getAction());
        newScheduleEntry.setRepeatInterval(scheduleEntry.getRepeatInterval());
        newScheduleEntry.setAlarmCode(alarmCode);
        newScheduleEntry.setDate(System.currentTimeMillis());
        newScheduleEntry.setExecutionDate(calendar.getTimeInMillis());
        newScheduleEntry.setStatus(Constants.STATUS_SCHEDULED);
        scheduleDatabase.insert(newScheduleEntry);
        // The id comes from MAX(schedule_id), so this relies on no other insert running between
        // insert and this call.
        Integer recentId = scheduleDatabase.getLastId();
        Intent in = new Intent(context, AlarmReceiver.class);
        in.putExtra("schedule_id", recentId);
        in.putExtra("intent_id", alarmCode);
        in.putExtra("schedule_action", newScheduleEntry.getAction());
        // RTC_WAKEUP fires at wall-clock time and wakes the device. FLAG_UPDATE_CURRENT replaces
        // the extras of an existing PendingIntent with the same code.
        in.putExtra("id", 9000);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        PendingIntent.getBroadcast(context, alarmCode,
                                in, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static void saveVersion(String version) {
        savePreference(appContext, "version", version,
                "ApplicationInformation");
    }

    private static String getSavedVersion() {
        return readPreference(appContext, "version", "ApplicationInformation");
    }

    /**
     * The stored value is read before it is overwritten, so the comparison is against the previous
     * run. The method returns true on a first run, after an update, and when the package lookup
     * fails; "error" has no comma, so it never equals a saved value, and it is not saved.
     */
    public static boolean hasVersionChanged() {
        String savedVersion = getSavedVersion();
        try {
            appVersion = getAppVersion();
            saveVersion(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "error";
            e.printStackTrace();
        }
        return !savedVersion.equals(appVersion);
    }

    public static boolean savePreference(Context context, String property,
                                         String value, String fileName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                fileName, Context.MODE_PRIVATE).edit();
        editor.putString(property, value);
        editor.commit();

        return true;
    }

    public static boolean isInFuture(GregorianCalendar cal) {
        return cal.getTimeInMillis() > System.currentTimeMillis();
    }

    private static String getAppVersion() throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(
                appContext.getPackageName(), 0);
        // For example, versionName "1.2" with versionCode 5 gives "1.2,5".
        return pInfo.versionName + "," + pInfo.versionCode;
    }
}
