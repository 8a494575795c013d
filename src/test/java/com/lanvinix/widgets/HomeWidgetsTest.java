/*
 * Exercises the home-screen widgets through Robolectric's ShadowAppWidgetManager. createWidget
 * places a widget and runs its provider's update. Clicks arrive either as the provider's own
 * broadcast or as a tap on views rebuilt from the last update. The assertions read back drawables,
 * texts, the recorded mobile-data requests and log lines. The tests also cover redraws on a
 * connectivity change, the speed widget's repeating alarm and readings, and the configuration
 * activity that a placed data switch opens. Network state set through setNetworks stays in force
 * until the next call, so the steps of a test build on one another.
 */
package com.lanvinix.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvinix.AppTestBase;
import com.lanvinix.java.WidgetConfig;
import com.lanvinix.toggleIt.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import org.xmlpull.v1.XmlPullParser;

import java.util.List;

public class HomeWidgetsTest extends AppTestBase {

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    private static int icon(int widgetId, int viewId) {
        // getViewFor gives a view built from the widget's current remote views, so the icon
        // reflects the most recent update.
        ImageView view = widgets().getViewFor(widgetId).findViewById(viewId);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** What a tap on a placed widget sends: the provider's click broadcast with the widget's id. */
    private static void click(int widgetId, Class<?> provider) {
        // The intent names the provider but sets no action; the test expects the provider to treat
        // the widget id extra alone as a click.
        app().sendBroadcast(new Intent(app(), provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        idle();
    }

    /** A tap on the widget as the launcher shows it again from its last views, after a rotation. */
    private static void tapAfterRotation(int widgetId, int viewId) {
        // Rebuilding re-applies only the most recent remote views, so the tap works only if the
        // latest update still set the click intent, not just the first one.
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        widgets().getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
    }

    private static boolean wifiEnabled() {
        return ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    private static void widgetBroadcast(Class<?> provider, String action) {
        // An explicit intent with an action, used for the ENABLED and DISABLED lifecycle
        // broadcasts.
        app().sendBroadcast(new Intent(action).setClass(app(), provider));
        idle();
    }

    @Test
    public void theMobileDataSwitchTogglesDataAndItsIcon() throws Exception {
        setNetworks(true, false);
        int id = widgets().createWidget(SwitchMobileDataWidget.class, R.layout.mobile_data_widget_);
        assertEquals(R.drawable.mobile_data_on, icon(id, R.id.mobileDataImgBtn));
        // Data is on (first argument), so the click records "disable" and swaps in the off icon.
        click(id, SwitchMobileDataWidget.class);
        assertEquals(List.of("disable"), svcRequests());
        assertEquals(R.drawable.mobile_data_off, icon(id, R.id.mobileDataImgBtn));
        assertEquals(text(R.string.log_mobile_data_off_widget), lastLog());

        setNetworks(false, true);
        // Wi-Fi is on and data is off: the click turns Wi-Fi off and requests "enable".
        click(id, SwitchMobileDataWidget.class);
        assertFalse(wifiEnabled());
        assertEquals(List.of("disable", "enable"), svcRequests());
        assertEquals(R.drawable.mobile_data_on, icon(id, R.id.mobileDataImgBtn));

        setNetworks(true, false);
        tapAfterRotation(id, R.id.mobileDataImgBtn);
        // A third request after the rebuild shows the click survives the views being rebuilt.
        assertEquals(List.of("disable", "enable", "disable"), svcRequests());
    }

    @Test
    public void theWifiMobileSwitchStepsThroughItsCycle() throws Exception {
        setNetworks(false, true);
        int id = widgets().createWidget(SwitchMobileDataWifiWidget.class, R.layout.mobile_data_wifi_widget_);
        assertEquals(R.drawable.wifi_on_mobile_off, icon(id, R.id.mobileDataWifiImgBtn));
        // The cycle runs Wi-Fi only, then mobile only, then neither, then back to Wi-Fi only; each
        // click acts on the state set just before it.
        click(id, SwitchMobileDataWifiWidget.class);
        assertFalse(wifiEnabled());
        assertEquals(List.of("enable"), svcRequests());
        assertEquals(R.drawable.wifi_off_mobile_on, icon(id, R.id.mobileDataWifiImgBtn));

        setNetworks(true, false);
        click(id, SwitchMobileDataWifiWidget.class);
        assertEquals(List.of("enable", "disable"), svcRequests());
        assertEquals(R.drawable.wifi_off_mobile_off, icon(id, R.id.mobileDataWifiImgBtn));

        setNetworks(false, false);
        // From neither, the click turns Wi-Fi on and adds no mobile request.
        click(id, SwitchMobileDataWifiWidget.class);
        assertTrue(wifiEnabled());
        assertEquals(R.drawable.wifi_on_mobile_off, icon(id, R.id.mobileDataWifiImgBtn));
        assertEquals(text(R.string.log_mobile_data_off_wifi_on_widget), lastLog());

        setNetworks(true, false);
        tapAfterRotation(id, R.id.mobileDataWifiImgBtn);
        // With data on, the rebuilt view's click gives the "neither" step's "disable" again.
        assertEquals(List.of("enable", "disable", "disable"), svcRequests());
    }

    @Test
    public void theNetworkWidgetOpensTheNetworkSettings() throws Exception {
        int id = widgets().createWidget(OpenMobileNetworkWidget.class, R.layout.mobile_network_open_widget);
        click(id, OpenMobileNetworkWidget.class);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals(text(R.string.log_2g3g_switch_widget_action), lastLog());

        // The rebuilt view must carry the same click that opens the network settings.
        tapAfterRotation(id, R.id.openMobileNetworkImgBtn);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void aConnectivityChangeRedrawsBothDataWidgets() {
        setNetworks(true, false);
        int data = widgets().createWidget(SwitchMobileDataWidget.class, R.layout.mobile_data_widget_);
        int both = widgets().createWidget(SwitchMobileDataWifiWidget.class, R.layout.mobile_data_wifi_widget_);

        setNetworks(false, true);
        // No click is involved: the broadcast alone redraws both widgets from the current network
        // state.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(R.drawable.mobile_data_off, icon(data, R.id.mobileDataImgBtn));
        assertEquals(R.drawable.wifi_on_mobile_off, icon(both, R.id.mobileDataWifiImgBtn));

        setNetworks(true, false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(R.drawable.mobile_data_on, icon(data, R.id.mobileDataImgBtn));
        assertEquals(R.drawable.wifi_off_mobile_on, icon(both, R.id.mobileDataWifiImgBtn));
    }

    private static String speedText(int id, int viewId) {
        return ((TextView) widgets().getViewFor(id).findViewById(viewId)).getText().toString();
    }

    @Test
    public void theSpeedWidgetShowsNetworkTypeAndTheLastMeasuredSpeeds() throws Exception {
        int id = widgets().createWidget(InternetSpeedWidget.class, R.layout.wifi_3g_internet_speed_widget);
        // Enabling the first speed widget schedules a repeating RTC alarm every 1000 ms. The
        // assertion pins that alarm's intent extra "id" at 3252.
        widgetBroadcast(InternetSpeedWidget.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(1000, alarm.interval);
        assertEquals(3252, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1));
        assertEquals(text(R.string.log_mobile_wifi_speed_widget_enabled), lastLog());

        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        setNetworks(true, false);
        // The stored reading is split at "-": "1.5 Mbps-200 Kbps" shows "1.5 Mbps" as download and
        // "200 Kbps" as upload.
        settings().edit().putString("internet_speed", "1.5 Mbps-200 Kbps").commit();
        // Sending the alarm's pending intent stands in for the alarm firing.
        alarm.operation.send();
        idle();
        // HSPA with data on is labeled "3G" followed by a newline.
        assertEquals("3G\n", speedText(id, R.id.wifi3GInternetSpeedNetworkTypeTxt));
        assertEquals("1.5 Mbps", speedText(id, R.id.wifi3GInternetSpeedDownloadTxt));
        assertEquals("200 Kbps", speedText(id, R.id.wifi3GInternetSpeedUploadTxt));
        // Polls for up to 50 × 100 ms, 5 seconds, until internet_speed no longer starts with
        // "1.5", meaning a new measurement was written. The format check that follows accepts
        // values like "2,4 Mbps-310 Kbps".
        for (int wait = 0; wait < 50 && settings().getString("internet_speed", "").startsWith("1.5"); wait++) {
            Thread.sleep(100);
        }
        assertTrue(settings().getString("internet_speed", "").matches("[0-9.,]+ [KM]bps-[0-9.,]+ [KM]bps"));

        setNetworks(false, true);
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        alarm.operation.send();
        idle();
        // With the screen off, the label still reads "3G\n" even though only Wi-Fi is now on.
        assertEquals("3G\n", speedText(id, R.id.wifi3GInternetSpeedNetworkTypeTxt));

        // A Wi-Fi-only tablet has no mobile network at all.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
        // Removing the mobile network info, with the screen back on, makes the next alarm label
        // the widget "WiFi".
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        alarm.operation.send();
        idle();
        assertEquals("WiFi\n", speedText(id, R.id.wifi3GInternetSpeedNetworkTypeTxt));

        widgetBroadcast(InternetSpeedWidget.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // Disabling the last widget leaves no alarm scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(text(R.string.log_mobile_wifi_speed_widget_disabled), lastLog());
    }

    @Test
    public void placingTheDataSwitchOpensWidgetConfigWhichKeepsItAndGivesItItsClick() throws Exception {
        setNetworks(false, false);
        ComponentName provider = new ComponentName(app(), SwitchMobileDataWidget.class);
        int id = 7;
        // Binding the id without createWidget places the widget without running any update, as a
        // launcher does before its configuration activity finishes.
        widgets().bindAppWidgetId(id, provider);
        PackageManager packages = app().getPackageManager();
        XmlResourceParser info = packages.getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .loadXmlMetaData(packages, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips ahead to the first start tag, the root appwidget-provider element that carries the
        // configure attribute.
        while (info.next() != XmlPullParser.START_TAG) {
        }
        String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app().getPackageName());
        // The activity named in the provider XML must also be the one the package resolves for the
        // CONFIGURE action, so the manifest and the XML agree.
        assertEquals(configure, packages.resolveActivity(intent, 0).activityInfo.name);

        ActivityController<WidgetConfig> config = Robolectric.buildActivity(WidgetConfig.class,
                intent.setClassName(app(), configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        setNetworks(true, false);
        // The network is switched on just before the click, so the config screen draws the widget
        // with the on icon.
        config.get().findViewById(R.id.mobileDataImgBtn).performClick();
        assertEquals(R.drawable.mobile_data_on, icon(id, R.id.mobileDataImgBtn));
        config.pause().stop().destroy();
        // The result is read after destroy and must be RESULT_OK carrying the same widget id,
        // which tells the launcher to keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
        assertEquals(id, shadowOf(config.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        widgets().getViewFor(id).findViewById(R.id.mobileDataImgBtn).performClick();
        idle();
        // The placed widget's own view now sends the click: data is on, so it records "disable".
        assertEquals(List.of("disable"), svcRequests());
    }
}
