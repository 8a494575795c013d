/*
 * Ties a repeating broadcast to the widget's lifetime. When the first instance is placed,
 * onEnabled schedules an alarm that sends AlarmReceiver a broadcast every 1000 ms, logs the event
 * and initializes analytics. When the last instance goes, onDisabled cancels that alarm and logs
 * it. Cancelling works only because both methods build the same PendingIntent through
 * createAlarmIntent. onUpdate does nothing, so this class never pushes views.
 */
package com.lanvinix.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.lanvinix.core.Analytics;
import com.lanvinix.core.LogDatabase;
import com.lanvinix.model.LogEntry;
import com.lanvinix.receivers.AlarmReceiver;
import com.lanvinix.toggleIt.R;

import java.util.Date;

/**
 * Mobile/WiFi speed widget, refreshed by a repeating alarm.
 */
public class InternetSpeedWidget extends AppWidgetProvider {

    /**
     * Created in onEnabled, or on demand in onDisabled, because the instance handling one
     * broadcast need not be the one that handled the other.
     */
    private LogDatabase logger = null;
    
    /**
     * Every call uses the same component, request code 3252 and flag, so the system treats the
     * results as equal and cancel() finds the scheduled alarm. The id extra plays no part in that
     * match.
     */
    private PendingIntent createAlarmIntent(Context context) {
        Intent serviceIntent = new Intent(context, AlarmReceiver.class);
        serviceIntent.putExtra("id", 3252);
        return PendingIntent.getBroadcast(context, 3252, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (logger == null)
            logger = new LogDatabase(context);
        // stop alarm
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmIntent(context));
        logger.insertLog(new LogEntry(context.getString(R.string.log_mobile_wifi_speed_widget_disabled), context.getString(R.string.log_type_user), "-", context.getString(R.string.log_mobile_wifi_speed_widget), new Date()));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        logger = new LogDatabase(context);
        // start alarm
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC runs on wall-clock time and does not wake a sleeping device; the first broadcast is
        // one second from now.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000, 1000, createAlarmIntent(context));
        logger.insertLog(new LogEntry(context.getString(R.string.log_mobile_wifi_speed_widget_enabled), context.getString(R.string.log_type_user), "-", context.getString(R.string.log_mobile_wifi_speed_widget), new Date()));
        // init the analytics for the current context.
        Analytics.initialize(context.getApplicationContext());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // simply empty.
    }

}
