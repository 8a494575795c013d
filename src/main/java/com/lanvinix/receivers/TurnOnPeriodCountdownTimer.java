/*
 * Counts down the on period of the screen-off cycle and acts only in onFinish. It queues an
 * id-1050 alarm to AlarmReceiver to switch data off, then calls startTimers to begin the next off
 * countdown. It reaches the receiver and context through its parent ScreenOffCountdownTimer.
 */
package com.lanvinix.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.CountDownTimer;

class TurnOnPeriodCountdownTimer extends CountDownTimer {
    final ScreenOffCountdownTimer parentTimer;

    TurnOnPeriodCountdownTimer(ScreenOffCountdownTimer screenOffCountdownTimer, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.parentTimer = screenOffCountdownTimer;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        Intent intent = new Intent(this.parentTimer.context, AlarmReceiver.class);
        intent.putExtra("id", 1050);
        // Request code 1050 with FLAG_UPDATE_CURRENT targets the same pending intent as the off
        // request from ScreenOffCountdownTimer.
        this.parentTimer.receiver.alarmManager.set(AlarmManager.RTC_WAKEUP, 500, PendingIntent.getBroadcast(this.parentTimer.context, 1050, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        this.parentTimer.receiver.startTimers(this.parentTimer.context);
    }
}
