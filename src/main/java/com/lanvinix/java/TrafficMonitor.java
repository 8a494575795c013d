/*
 * Estimates current throughput by sampling the device's total received and sent byte counters one
 * second apart and turning the byte differences into rates with a unit. It stores them as one
 * "download-upload" string under "internet_speed" in the "Settings" preferences. The one-second
 * sleep blocks the calling thread.
 */
package com.lanvinix.java;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import java.text.DecimalFormat;

public class TrafficMonitor {

    public void measureInternetSpeed(Context context) {
        long timeBefore = System.currentTimeMillis();
        long downloadBefore = TrafficStats.getTotalRxBytes();
        long uploadBefore = TrafficStats.getTotalTxBytes();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        long downloadAfter = TrafficStats.getTotalRxBytes();
        long uploadAfter = TrafficStats.getTotalTxBytes();

        // Elapsed time is measured rather than assumed, since the sleep may end late or be cut
        // short by an interrupt.
        double timeAfter = System.currentTimeMillis() - timeBefore;

        // The byte count over the elapsed seconds gives bytes per second, which divided by 1024
        // and multiplied by 8 gives Kbps. For example, 131072 bytes in 1000 ms gives 131072 / 1 /
        // 1024 * 8 = 1024 Kbps.
        double downloadSpeed = (downloadAfter - downloadBefore) / (timeAfter / 1000) / 1024 * 8;
        double uploadSpeed = (uploadAfter - uploadBefore) / (timeAfter / 1000) / 1024 * 8;

        String downloadUnit = "";
        String uploadUnit = "";
        DecimalFormat dec = new DecimalFormat("##.##");

        // If neither direction moved any bytes, both are reported as zero. Concatenating a double
        // gives "0.0 Kbps".
        if (downloadAfter - downloadBefore == 0 && uploadAfter - uploadBefore == 0) {
            downloadSpeed = 0;
            uploadSpeed = 0;

            downloadUnit = downloadSpeed + " Kbps";
            uploadUnit = uploadSpeed + " Kbps";
        } else {
            // At 1024 Kbps and above the value is shown in Mbps with up to two decimals, so 1024
            // Kbps prints "1 Mbps".
            if (downloadSpeed < 1024)
                downloadUnit = dec.format(downloadSpeed) + " Kbps";
            if (downloadSpeed >= 1024)
                downloadUnit = dec.format(downloadSpeed / 1024) + " Mbps";
            if (uploadSpeed < 1024)
                uploadUnit = dec.format(uploadSpeed) + " Kbps";
            if (uploadSpeed >= 1024)
                uploadUnit = dec.format(uploadSpeed / 1024) + " Mbps";
        }

        saveInternetSpeed(downloadUnit + "-" + uploadUnit, context);
    }

    public void saveInternetSpeed(String speed, Context context) {
        SharedPreferences sharedPreferencesSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferencesSettings.edit();
        editor.putString("internet_speed", speed);
        editor.apply();
    }

}
