/*
 * Base for the Robolectric tests. Before each test it clears the cached ScheduleDatabase instance,
 * runs AsyncTask work on the calling thread, starts a StorePageServer reporting version 1.0 and
 * deletes the files that record svc requests and su denial. After each test it stops the server.
 * The static helpers read and steer the shared application: settings, looper idling, network
 * state, recorded svc requests, log texts, scheduled alarms, notifications and the last analytics
 * hit.
 */
package com.lanvinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import dalvik.system.CloseGuard;

import com.lanvinix.core.Analytics;
import com.lanvinix.core.LogDatabase;
import com.lanvinix.core.ScheduleDatabase;
import com.lanvinix.model.LogEntry;
import com.lanvinix.stubs.StorePageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What every test shares: a fresh schedule database, the store stand-in behind the setting
 * store_page_url, the version check run in place, and the phone's data state and records.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StorePageServer store;

    @Before
    public void setUpApp() throws Exception {
        // Clears ScheduleDatabase's static "instance" field, so no object made under an earlier
        // test's application stays in it; Robolectric gives each test a new application.
        ReflectionHelpers.setStaticField(ScheduleDatabase.class, "instance", null);
        // The app's database reads leave cursors to the collector, which would report each one.
        CloseGuard.setEnabled(false);
        // With Runnable::run as the executor, an AsyncTask's work runs at once on the calling
        // thread instead of being queued, so its result exists when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startStore("1.0");
        // System.getenv returns null for an unset variable, and new File(null) throws
        // NullPointerException, so SVC_DATA_FILE and SU_DENIED_FILE must be set; deleting a file
        // that does not exist just returns false.
        new File(System.getenv("SVC_DATA_FILE")).delete();
        new File(System.getenv("SU_DENIED_FILE")).delete();
    }

    @After
    public void stopStore() {
        store.stop();
    }

    protected void startStore(String version) throws Exception {
        // A test may restart the server with another version; the running one is stopped first, so
        // only one is ever live.
        if (store != null) {
            store.stop();
        }
        store = new StorePageServer(version);
        // commit writes before returning, so the new address is in the settings before the test
        // goes on.
        settings().edit().putString("store_page_url", store.start()).commit();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences settings() {
        return app().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    protected static void idle() {
        // Runs everything queued on the main looper that is due now, such as sent broadcasts and
        // posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what Services handed to its background thread (registering its receivers). */
    protected static void idleServiceThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only loopers whose thread has this name are idled; if there is none, the loop does
            // nothing.
            if (looper.getThread().getName().equals("ServiceStartArguments")) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The phone's networks: mobile data connected or not, Wi-Fi connected or not. */
    protected static void setNetworks(boolean mobile, boolean wifi) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both infos are built every time, so each type always has an entry, connected or not.
        NetworkInfo mobileInfo = network(ConnectivityManager.TYPE_MOBILE, mobile);
        NetworkInfo wifiInfo = network(ConnectivityManager.TYPE_WIFI, wifi);
        // A null active network clears the others, so it goes first.
        shadowOf(connectivity).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
        // Set after the active network so these per-type entries remain. Example:
        // setNetworks(true, false) makes mobile active and lists Wi-Fi as disconnected.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The arguments are the detailed state, the type, subtype 0, available true, and the plain
        // state that matches the detailed one.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** What the app asked the su/svc stand-in, oldest first: "enable" or "disable". */
    protected static List<String> svcRequests() throws Exception {
        // This is the same file setUpApp deletes, so each test starts with no recorded request.
        File file = new File(System.getenv("SVC_DATA_FILE"));
        // A missing file means no request yet and gives an empty list; otherwise each line is one
        // request.
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }

    protected static List<String> logTexts() throws Exception {
        List<String> texts = new ArrayList<String>();
        // Each call opens a new LogDatabase and reads every entry; the entries come back untyped
        // and are cast to LogEntry.
        for (Object entry : new LogDatabase(app()).getLogs()) {
            texts.add(((LogEntry) entry).getText());
        }
        return texts;
    }

    protected static String lastLog() throws Exception {
        List<String> texts = logTexts();
        // With no log the index is -1, and get throws IndexOutOfBoundsException.
        return texts.get(texts.size() - 1);
    }

    protected static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    protected static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The last analytics event: category, label, action. */
    protected static String lastEvent() {
        // Reads Analytics.tracker.hits directly; with no hit recorded the index is -1 and the
        // lookup fails.
        Map<String, String> hit = Analytics.tracker.hits.get(Analytics.tracker.hits.size() - 1);
        // Example: category UX, label InternetTurnOff and action StartAlarm give
        // "UX/InternetTurnOff/StartAlarm"; a missing key shows as null.
        return hit.get("category") + "/" + hit.get("label") + "/" + hit.get("action");
    }

    protected static String text(int resId) {
        return app().getString(resId);
    }
}
