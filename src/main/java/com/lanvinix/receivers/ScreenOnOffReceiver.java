/*
 * Drives a screen-off data cycle when the "let_screen_onoff_receiver_edit" setting is true. Screen
 * off calls startTimers, which picks the off duration and on period for the current network
 * generation and starts a ScreenOffCountdownTimer. That timer and TurnOnPeriodCountdownTimer then
 * alternate, switching data through alarms to AlarmReceiver. Screen on cancels both timers and
 * turns data on if it is off. The timers and cycle state are fields of this instance, so screen on
 * cancels only timers that this same instance started.
 */
package com.lanvinix.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;

import com.lanvinix.java.MobileDataManager;

public class ScreenOnOffReceiver extends BroadcastReceiver {
    private CountDownTimer offTimer;
    CountDownTimer onTimer;
    /**
     * Null until a generation 2 or 3 network has been seen. While it is null, startTimers starts
     * no countdown.
     */
    private Long offDurationMillis;
    Long onPeriodMillis;
    private MobileDataManager dataHelper;
    private MobileDataManager networkHelper;

    /**
     * Set true by the first finished off timer. From then on, each finished off timer also runs an
     * on period.
     */
    boolean cycleStarted = false;

    /**
     * Assigned at the start of every onReceive. The timers use it, and they only start after that
     * assignment.
     */
    AlarmManager alarmManager;

    public ScreenOnOffReceiver(){
        dataHelper = new MobileDataManager();
        networkHelper = new MobileDataManager();
    }

    final void startTimers(Context context){

        // Only generations 2 and 3 set the durations. Any other generation keeps the values from
        // an earlier call, and starts no countdown while there is none.
        int activeNetwork = networkHelper.getNetworkGeneration(context);
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        // Both branches read the same keys and give the same result. For example, a stored 10
        // minutes on a 2G network gives 10 * 60 * 1000 = 600000 ms.
        if(cycleStarted){
            if(activeNetwork == 2){
                int minute = prefs.getInt("chosen_minute_turn_off_Internet_2G", 10);
                offDurationMillis = (long)(minute * 60 * 1000);
            } else if (activeNetwork == 3) {
                int minute = prefs.getInt("chosen_minute_turn_off_Internet_3G", 10);
                offDurationMillis = (long)(minute * 60 * 1000);
            }
        }else{
            if (activeNetwork == 2) {
                int minute = prefs.getInt("chosen_minute_turn_off_Internet_2G", 10);
                offDurationMillis = (long)(minute * 60 * 1000);
            }if (activeNetwork == 3) {
                int minute = prefs.getInt("chosen_minute_turn_off_Internet_3G", 10);
                offDurationMillis = (long)(minute * 60 * 1000);
            }
        }

        // These values are multiplied as seconds, so a stored 10 gives an on period of 10000 ms.
        // The generation is queried again here rather than reusing activeNetwork.
        if (dataHelper.getNetworkGeneration(context) == 2) {
            int second = prefs.getInt("chosen_minute_turn_on_Internet_period_2G", 10);
            onPeriodMillis = (long)(second * 1000);
        }if (dataHelper.getNetworkGeneration(context) == 3) {
            int second = prefs.getInt("chosen_minute_turn_on_Internet_period_3G", 10);
            onPeriodMillis = (long)(second * 1000);
        }

        if (offDurationMillis == null) {
            return;
        }
        // Each call starts a new off timer and keeps only the newest in offTimer, which is the one
        // a later screen-on cancels.
        offTimer = new ScreenOffCountdownTimer(this, offDurationMillis, 1000, context);
        offTimer.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Defaults to false, so without this setting both screen events are ignored.
        boolean canListenEvent = prefs.getBoolean("let_screen_onoff_receiver_edit",false);

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            if(canListenEvent) {
                startTimers(context);
            }
        }else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
            if(canListenEvent) {
                if (offTimer != null)
                    offTimer.cancel();

                if (onTimer != null)
                    onTimer.cancel();

                // Once the timers stop, data is left on. Toggling only when data is disconnected
                // keeps this step from switching it off.
                if (!dataHelper.isMobileDataConnected(context))
                    dataHelper.toggleMobileData(context);
            }
        }
    }
}
