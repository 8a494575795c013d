/*
 * Runs TrafficMonitor.measureInternetSpeed on a separate thread. It reads the receiver's
 * speedMeter when run starts, so AlarmReceiver assigns that field before calling start.
 */
package com.lanvinix.receivers;

import android.content.Context;

class InternetSpeedThread extends Thread {
    final AlarmReceiver receiver;
    final Context context;

    InternetSpeedThread(AlarmReceiver alarmReceiver, Context context) {
        this.receiver = alarmReceiver;
        this.context = context;
    }

    @Override
    public void run() {
        this.receiver.speedMeter.measureInternetSpeed(this.context);
    }
}
