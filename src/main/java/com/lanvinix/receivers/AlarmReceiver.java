/*
 * Handles alarm broadcasts for mobile data and picks the work by the int extra "id". Id 9000 runs
 * a stored schedule entry: it checks the current data state, then either toggles data or reports
 * that data was already in that state, logs the outcome, and updates or reschedules the entry in
 * ScheduleDatabase. Ids 1030/1020 and 1031/1021 do the same checks without a schedule entry and
 * log under the one-time and daily log strings. Ids 1050/1051 switch data off or on silently for
 * the screen timers, and 3252 refreshes the speed widget. All notifications share one id, so each
 * new one replaces the last.
 */
package com.lanvinix.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lanvinix.core.Constants;
import com.lanvinix.core.LogDatabase;
import com.lanvinix.core.ScheduleDatabase;
import com.lanvinix.core.ScheduleUtils;
import com.lanvinix.java.MobileDataManager;
import com.lanvinix.java.TrafficMonitor;
import com.lanvinix.model.LogEntry;
import com.lanvinix.model.ScheduleEntry;
import com.lanvinix.toggleIt.R;
import com.lanvinix.widgets.InternetSpeedWidget;

import java.util.Date;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    private MobileDataManager mobileDataHelper;
    /**
     * Package-visible so InternetSpeedThread can read it. It stays null until the 3252 branch
     * assigns a new TrafficMonitor just before starting that thread.
     */
    TrafficMonitor speedMeter;
    /**
     * Every notification from this receiver is posted with this id, so a new one replaces the
     * previous one. BatteryLevelReceiver posts with the same value, so its notification and these
     * replace each other too.
     */
    private int notificationId = 1337;

    public AlarmReceiver() {
        mobileDataHelper = new MobileDataManager();
    }

    // Toggles mobile data first, then shows the notification matching the action code
    private void showToggleNotification(Context context, int toggleAction) {
        // notification_state is read from the default preferences, unlike the Settings file used
        // elsewhere in this class. A missing key counts as on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean notificationStateIsOn = prefs.getBoolean("notification_state", true);

        // The toggle runs before the notification gate and ignores it, so data flips even when
        // notifications are off or the API level is 11 or lower. Toggling flips whatever state is
        // current, which is why every caller checks isMobileDataConnected first.
        mobileDataHelper.toggleMobileData(context);
        if(notificationStateIsOn && Constants.apiLevel > 11) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis());

            // Codes 9001 and 9002 come from one-time schedule entries and get the plain on/off
            // tickers.
            if(toggleAction == 9001) {
                builder.setContentTitle(context.getString(R.string.MobileInternetToggleNotificationTitle)).setContentText(context.getString(R.string.MobileInternetTurnedOnNotificationContent))
                        .setSmallIcon(R.drawable.ic_launcher_popup).setTicker(context.getString(R.string.MobileInternetTurnedOnByTimeNotificationTicker));
            }else if(toggleAction == 9002){
                builder.setContentTitle(context.getString(R.string.MobileInternetToggleNotificationTitle)).setContentText(context.getString(R.string.MobileInternetTurnedOffNotificationContent))
                        .setSmallIcon(R.drawable.ic_launcher_popup).setTicker(context.getString(R.string.MobileInternetTurnedOffByTimeNotificationTicker));
            }

            // All the code values are distinct, so only one branch across both chains sets the
            // content. 9011/9012 (repeating schedule entries) and 1031/1021 use the daily tickers,
            // while 1030/1020 use the plain ones.
            if(toggleAction == 9011) {
                builder.setContentTitle(context.getString(R.string.MobileInternetToggleNotificationTitle)).setContentText(context.getString(R.string.MobileInternetTurnedOnNotificationContent))
                        .setSmallIcon(R.drawable.ic_launcher_popup).setTicker(context.getString(R.string.MobileInternetTurnedOnByTimeNotificationTickerDaily));
            }else if(toggleAction == 9012){
                builder.setContentTitle(context.getString(R.string.MobileInternetToggleNotificationTitle)).setContentText(context.getString(R.string.MobileInternetTurnedOffNotificationContent))
                        .setSmallIcon(R.drawable.ic_launcher_popup).setTicker(context.getString(R.string.MobileInternetTurnedOffByTimeNotificationTickerDaily));
            }else if(toggleAction == 1021){
                builder.setContentTitle(context.getString(R.string.MobileInternetToggleNotificationTitle)).setContentText(context.getString(R.string.MobileInternetTurnedOffNotificationContent))
                        .setSmallIcon(R.drawable.ic_launcher_popup).setTicker(context.getString(R.string.MobileInternetTurnedOffByTimeNotificationTickerDaily));
            }else if(toggleAction == 1031){
                builder.setContentTitle(context.getString(R.string.MobileInternetToggleNotificationTitle)).setContentText(context.getString(R.string.MobileInternetTurnedOnNotificationContent))
                        .setSmallIcon(R.drawable.ic_launcher_popup).setTicker(context.getString(R.string.MobileInternetTurnedOnByTimeNotificationTickerDaily));
            }else if(toggleAction == 1020){
                builder.setContentTitle(context.getString(R.string.MobileInternetToggleNotificationTitle)).setContentText(context.getString(R.string.MobileInternetTurnedOffNotificationContent))
                        .setSmallIcon(R.drawable.ic_launcher_popup).setTicker(context.getString(R.string.MobileInternetTurnedOffByTimeNotificationTicker));
            }else if(toggleAction == 1030){
                builder.setContentTitle(context.getString(R.string.MobileInternetToggleNotificationTitle)).setContentText(context.getString(R.string.MobileInternetTurnedOnNotificationContent))
                        .setSmallIcon(R.drawable.ic_launcher_popup).setTicker(context.getString(R.string.MobileInternetTurnedOnByTimeNotificationTicker));
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, builder.build());
        }
    }

    /**
     * Posts a notification with text supplied by the caller, under the same preference and API
     * gate as showToggleNotification, but changes no data state. The "already on/off" failure
     * paths use it, passing the same string as both text and ticker.
     */
    private void showNotification(Context context, String title, String text, String ticker){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean notificationStateIsOn = prefs.getBoolean("notification_state", true);

        if(notificationStateIsOn && Constants.apiLevel > 11) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setWhen(System.currentTimeMillis());

            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setSmallIcon(R.drawable.ic_launcher_popup);
            builder.setTicker(ticker);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, builder.build());
        }
    }

    /**
     * Returns the stored "internet_speed" string from the Settings file, or "" when none is
     * stored. The widget branch splits this value on '-'.
     */
    public String getInternetSpeed(Context context){
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getString("internet_speed", "");
    }

    /**
     * Writes the turn-on flag in the Settings file. onReceive writes false once alarm 1030 has
     * run, whether the turn-on succeeded or not.
     */
    public void setTurnOnActive(boolean active, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("turn_on_internet_is_active", active);
        editor.apply();
    }

    /**
     * Writes the turn-off flag in the Settings file. onReceive writes false once alarm 1020 has
     * run, whatever the outcome.
     */
    public void setTurnOffActive(boolean active, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("turn_off_internet_is_active", active);
        editor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new LogDatabase is opened for every broadcast. Each branch that logs writes one
        // LogEntry with the system log type, "-" and the mobile-internet category.
        LogDatabase logDb = new LogDatabase(context);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Only the widget branch (id 3252) uses this value, but the screen state is read up front
        // for every broadcast.
        boolean isDeviceOn = powerManager.isScreenOn();

        // Id 9000 marks an alarm for a schedule entry. The "intent_id", "schedule_id" and
        // "schedule_action" extras are read only on this branch.
        if (intent.getIntExtra("id", -1) == 9000) {
            ScheduleDatabase scheduleDb = ScheduleDatabase.getInstance(context);
            List<Integer> alarmCodes = scheduleDb.getAlarmCodes();
            // The intent's "intent_id" must equal one of the stored alarm codes; if none matches,
            // the loop ends and nothing is done. On the first match every path below returns, so
            // later codes are never examined.
            for (int i = 0; i < alarmCodes.size(); i++) {
                if (intent.getIntExtra("intent_id", -1) == alarmCodes.get(i)) {
                    // Both extras default to -1 when absent. An action of -1 matches neither
                    // action constant and falls to the plain return below.
                    int scheduleId = intent.getIntExtra("schedule_id", -1);
                    int scheduleAction = intent.getIntExtra("schedule_action", -1);

                    try{
                        // Turning on while data is already connected counts as a failure: the user
                        // is told, the failure is logged and the entry gets statusTurnOnFailed.
                        // That path schedules no next alarm, whether the entry repeats or not.
                        if(scheduleAction == Constants.turnOnAction){
                            if(mobileDataHelper.isMobileDataConnected(context)){
                                showNotification(context,
                                        context.getString(R.string.MobileInternetToggleNotificationTitle),
                                        context.getString(R.string.mobileInternetAldreadyOnCouldntTurnOn),
                                        context.getString(R.string.mobileInternetAldreadyOnCouldntTurnOn));

                                logDb.insertLog(new LogEntry(context.getString(R.string.log_one_time_auto_mobile_data_on_failed), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));
                                scheduleDb.updateStatus(scheduleId, Constants.statusTurnOnFailed);
                            }else{
                                // An entry that cannot be found is treated as one-time, so it gets
                                // the plain ticker and is marked done.
                                ScheduleEntry entry = scheduleDb.getById(scheduleId);
                                if(entry != null && entry.getRepeatInterval() != 0 ){
                                    showToggleNotification(context, 9011);
                                }else{
                                    showToggleNotification(context, 9001);
                                }
                                logDb.insertLog(new LogEntry(context.getString(R.string.log_one_time_auto_mobile_data_on_success), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));

                                // One-time entries (repeat interval 0, or missing) are marked
                                // done. Repeating entries keep their status and get their next
                                // alarm from ScheduleUtils.scheduleAlarm. For example, an entry
                                // with a repeat interval of 1 that succeeds shows ticker 9011 and
                                // is rescheduled.
                                if(entry == null || entry.getRepeatInterval() == 0)
                                    scheduleDb.updateStatus(scheduleId, Constants.statusDone);
                                else
                                    ScheduleUtils.scheduleAlarm(entry, context);
                            }

                            return;
                        }
                        else if(scheduleAction == Constants.turnOffAction){
                            // Mirrors the turn-on path: turning off while data is already
                            // disconnected is a failure and sets statusTurnOffFailed.
                            if(!mobileDataHelper.isMobileDataConnected(context)){
                                showNotification(context,
                                        context.getString(R.string.MobileInternetToggleNotificationTitle),
                                        context.getString(R.string.mobileInternetAldreadyOffCouldntTurnOff),
                                        context.getString(R.string.mobileInternetAldreadyOffCouldntTurnOff));

                                logDb.insertLog(new LogEntry(context.getString(R.string.log_one_time_auto_mobile_data_off_failed), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));
                                scheduleDb.updateStatus(scheduleId, Constants.statusTurnOffFailed);
                            }else{
                                ScheduleEntry entry = scheduleDb.getById(scheduleId);
                                if(entry != null && entry.getRepeatInterval() != 0 ){
                                    showToggleNotification(context, 9012);
                                }else{
                                    showToggleNotification(context, 9002);
                                }
                                logDb.insertLog(new LogEntry(context.getString(R.string.log_one_time_auto_mobile_data_off_success), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));

                                // Same completion rule as the turn-on path: done for one-time
                                // entries, rescheduled for repeating ones.
                                if(entry == null || entry.getRepeatInterval() == 0)
                                    scheduleDb.updateStatus(scheduleId, Constants.statusDone);
                                else
                                    ScheduleUtils.scheduleAlarm(entry, context);
                            }

                            return;
                        }
                        // An action that is neither turnOnAction nor turnOffAction leaves both the
                        // entry and the data state unchanged.
                        return;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        scheduleDb.updateStatus(scheduleId, Constants.statusError);
                        return;
                    }
                }
            }
        }
        else if(intent.getIntExtra("id", -1) == 1050){
            if(mobileDataHelper.isMobileDataConnected(context))
                mobileDataHelper.toggleMobileData(context);
        }
        else if(intent.getIntExtra("id", -1) == 1051){
            if(!mobileDataHelper.isMobileDataConnected(context))
                mobileDataHelper.toggleMobileData(context);
        }

        else if(intent.getIntExtra("id", -1) == 1030){
            if(mobileDataHelper.isMobileDataConnected(context)){
                showNotification(context,
                        context.getString(R.string.MobileInternetToggleNotificationTitle),
                        context.getString(R.string.mobileInternetAldreadyOnCouldntTurnOn),
                        context.getString(R.string.mobileInternetAldreadyOnCouldntTurnOn));

                logDb.insertLog(new LogEntry(context.getString(R.string.log_one_time_auto_mobile_data_on_failed), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));
            }else{
                showToggleNotification(context, 1030);
                logDb.insertLog(new LogEntry(context.getString(R.string.log_one_time_auto_mobile_data_on_success), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));
            }
            setTurnOnActive(false, context);
        }else if(intent.getIntExtra("id", -1) == 1020){
            if(!mobileDataHelper.isMobileDataConnected(context)){
                showNotification(context,
                        context.getString(R.string.MobileInternetToggleNotificationTitle),
                        context.getString(R.string.mobileInternetAldreadyOffCouldntTurnOff),
                        context.getString(R.string.mobileInternetAldreadyOffCouldntTurnOff));

                logDb.insertLog(new LogEntry(context.getString(R.string.log_one_time_auto_mobile_data_off_failed), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));
            }else{
                showToggleNotification(context, 1020);
                logDb.insertLog(new LogEntry(context.getString(R.string.log_one_time_auto_mobile_data_off_success), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));
            }
            setTurnOffActive(false, context);
        } else if(intent.getIntExtra("id", -1) == 1031){
            if(mobileDataHelper.isMobileDataConnected(context)){
                showNotification(context,
                        context.getString(R.string.MobileInternetToggleNotificationTitle),
                        context.getString(R.string.mobileInternetAldreadyOnCouldntTurnOn),
                        context.getString(R.string.mobileInternetAldreadyOnCouldntTurnOn));

                logDb.insertLog(new LogEntry(context.getString(R.string.log_daily_auto_mobile_data_on_failed), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));
            }else{
                showToggleNotification(context, 1031);
                logDb.insertLog(new LogEntry(context.getString(R.string.log_daily_auto_mobile_data_on_success), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));
            }
        }else if(intent.getIntExtra("id", -1) == 1021){
            if(!mobileDataHelper.isMobileDataConnected(context)){
                showNotification(context,
                        context.getString(R.string.MobileInternetToggleNotificationTitle),
                        context.getString(R.string.mobileInternetAldreadyOffCouldntTurnOff),
                        context.getString(R.string.mobileInternetAldreadyOffCouldntTurnOff));

                logDb.insertLog(new LogEntry(context.getString(R.string.log_daily_auto_mobile_data_off_failed), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));
            }else{
                showToggleNotification(context, 1021);
                logDb.insertLog(new LogEntry(context.getString(R.string.log_daily_auto_mobile_data_off_success), context.getString(R.string.log_type_system), "-", context.getString(R.string.log_mobile_internet), new Date()));
            }
        }
        else if(intent.getIntExtra("id", -1) == 3252){
            if(isDeviceOn){
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.wifi_3g_internet_speed_widget);

                // A fresh TrafficMonitor is stored in the field before the thread starts, because
                // the thread reads it through this receiver when it runs.
                speedMeter = new TrafficMonitor();

                String text = "";
                // Maps the value from getActiveNetworkType to a label with a trailing newline: 2,
                // 3 and 4 become "2G", "3G" and "4G", and 0 becomes "WiFi". Any other value sets
                // ".-." with no newline.
                switch (mobileDataHelper.getActiveNetworkType(context)) {

                    case 3:
                        text += "3G\n";
                        break;

                    case 4:
                        text += "4G\n";
                        break;

                    case 2:
                        text += "2G\n";
                        break;

                    case 0:
                        text += "WiFi\n";
                        break;

                    default:
                        text = ".-.";
                        break;
                }
                remoteViews.setTextViewText(R.id.wifi3GInternetSpeedNetworkTypeTxt, text);

                // The measurement runs on its own thread and this method does not wait for it. The
                // speed text below comes from whatever is stored in preferences at this moment.
                InternetSpeedThread speedMeasurementThread = new InternetSpeedThread(this, context);
                speedMeasurementThread.start();

                try{
                    String speedTxt = getInternetSpeed(context);
                    // Splits on '-', and the speed texts are set only when there are exactly two
                    // parts. A stored "12-3" sets download "12" and upload "3". An empty string
                    // gives one part, so neither speed text is set.
                    String[] speedArray = speedTxt.split("[-]");

                    if(speedArray.length == 2){
                        remoteViews.setTextViewText(R.id.wifi3GInternetSpeedDownloadTxt, speedArray[0]);
                        remoteViews.setTextViewText(R.id.wifi3GInternetSpeedUploadTxt, speedArray[1]);
                    }
                }catch(NullPointerException ex){
                    ex.printStackTrace();
                }

                // Updating by ComponentName applies these RemoteViews to every placed instance of
                // InternetSpeedWidget.
                ComponentName theWidget = new ComponentName(context, InternetSpeedWidget.class);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);

                manager.updateAppWidget(theWidget, remoteViews);
            }
        }
    }
}
