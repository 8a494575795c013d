/*
 * Counts down the off period started by ScreenOnOffReceiver and does its work only in onFinish,
 * sharing the receiver's alarmManager, cycleStarted, onTimer and onPeriodMillis. Each finish
 * queues an id-1050 alarm to AlarmReceiver to switch data off. The first finish of a cycle only
 * marks the cycle started and begins another off countdown. Later finishes also queue id 1051 to
 * switch data on, then start a TurnOnPeriodCountdownTimer for the on period.
 */
package com.lanvinix.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

class ScreenOffCountdownTimer extends CountDownTimer {
    final ScreenOnOffReceiver receiver;
    final Context context;

    ScreenOffCountdownTimer(ScreenOnOffReceiver screenOnOffReceiver, long millisInFuture, long countDownInterval, Context context) {
        super(millisInFuture, countDownInterval);
        this.receiver = screenOnOffReceiver;
        this.context = context;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // A trigger time in the past makes the alarm fire right away
        Intent dataOffIntent = new Intent(this.context, AlarmReceiver.class);
        dataOffIntent.putExtra("id", 1050);
        this.receiver.alarmManager.set(AlarmManager.RTC_WAKEUP, 500, PendingIntent.getBroadcast(this.context, 1050, dataOffIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // After this first pass, the flag sends every later finish on to the turn-on step below.
        if (!this.receiver.cycleStarted) {
            this.receiver.cycleStarted = true;
            this.receiver.startTimers(this.context);
            return;
        }
        Intent dataOnIntent = new Intent(this.context, AlarmReceiver.class);
        dataOnIntent.putExtra("id", 1051);
        // Its own request code, so it does not replace the data-off request above.
        this.receiver.alarmManager.set(AlarmManager.RTC_WAKEUP, 500, PendingIntent.getBroadcast(this.context, 1051, dataOnIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The on-period timer takes this timer as its parent so it can reach the same receiver and
        // context.
        this.receiver.onTimer = new TurnOnPeriodCountdownTimer(this, this.receiver.onPeriodMillis, 1000);
        this.receiver.onTimer.start();
    }
}
