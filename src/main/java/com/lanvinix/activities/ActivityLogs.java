/*
 * Shows the stored log entries in one text view, newest first, under a banner ad. onCreate loads
 * the ad, reads every entry from LogDatabase, then appends each entry's text, tag, type and
 * formatted date.
 */
package com.lanvinix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvinix.core.LogDatabase;
import com.lanvinix.model.LogEntry;
import com.lanvinix.toggleIt.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityLogs extends Activity {

    private TextView logsText;
    // Stays empty when the logs cannot be read.
    private List logs = new ArrayList();
    private LogDatabase logStore = new LogDatabase(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logs);

        logsText = (TextView) findViewById(R.id.tvLogs);

        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.adViewLogsBanner);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("A54FFE1A99C233B1884869FC60E88869")
                .addTestDevice("8A3E28CC32DF63D726259C573DB3F588")
                .build();
        // The ad load and the log read share one try, so if loadAd throws, getLogs is skipped and
        // the screen stays empty.
        try{
            adView.loadAd(adRequest);
            logs = logStore.getLogs();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        logsText.setText("");
        // Counts down from the last index, so the store's last entry is printed first; for an
        // empty list the start is -1 and nothing is appended.
        for(int i = logs.size()-1; i >= 0; i-- ){

                // Each entry becomes four lines followed by a blank line.
                logsText.append( ((LogEntry) logs.get(i)).getText() + "   \n" +
                                        ((LogEntry) logs.get(i)).getTag() + "   \n" +
                                        ((LogEntry) logs.get(i)).getType() + "   \n" +
                                        new SimpleDateFormat("dd-MM-yyy HH:mm:ss").format( ((LogEntry) logs.get(i)).getDate()) + "\n\n");

        }


    }
}
