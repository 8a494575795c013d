/*
 * Exercises the floating widgets that the Services service draws over other apps. Buttons on the
 * list screen first ask for overlay permission and record the answer, then set a flag for each
 * widget and start Services, whose windowManager holds the widget, close-icon and dim-overlay
 * views. Touch events sent straight to those views toggle mobile data and Wi-Fi or open network
 * settings. Dragging a widget onto the close point removes it, clears its flag and stops the
 * service. The settings and the shadowed system state persist for the whole test, so each step
 * depends on the ones before it. The tests also cover the foreground notification and which boot
 * broadcasts start the service.
 */
package com.lanvinix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanvinix.AppTestBase;
import com.lanvinix.activities.ActivityScheduleList;
import com.lanvinix.toggleIt.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

public class FloatingWidgetsTest extends AppTestBase {

    private static ActivityScheduleList launchList() {
        // Unlike the service helper, nothing is idled after setup, so the tests read the screen
        // straight after it resumes.
        return Robolectric.buildActivity(ActivityScheduleList.class).setup().get();
    }

    private static Services startService() {
        // Robolectric only records services that the app starts, so the test builds the service
        // itself. startCommand(0, 1) runs onStartCommand with no flags and start id 1, and
        // idleServiceThread lets that work settle before the caller reads the widget views.
        ServiceController<Services> controller = Robolectric.buildService(Services.class).create().startCommand(0, 1);
        idleServiceThread();
        return controller.get();
    }

    private static List<View> windows(Services service) {
        // The views attached to the service's own window manager. contains() on this list is how
        // the tests tell whether a widget, the close icon or the dim overlay is on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    private static void touch(View widget, int action, float x, float y) {
        // Down time, event time and meta state are all 0. Each call delivers one event, so a
        // gesture is a series of calls made in order.
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View widget) {
        // A down and an up at the same point with no move between them: the tests treat this as a
        // click on the widget.
        touch(widget, MotionEvent.ACTION_DOWN, 0, 0);
        touch(widget, MotionEvent.ACTION_UP, 0, 0);
    }

    private static int icon(ImageView view) {
        // The drawable's source resource id, which can be compared directly with R.drawable
        // constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static boolean wifiEnabled() {
        return ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    @Test
    public void the2G3GWidgetAsksForOverlayPermissionOpensNetworkSettingsAndClosesOnTheCross() throws Exception {
        ActivityScheduleList list = launchList();
        list.findViewById(R.id.imageViewPopUp2G3G).performClick();
        // With no permission yet, the click only asks for it through a request for a result.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The permission is granted before the result is delivered, so the result handler finds
        // overlays allowed and stores true.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(settings().getBoolean("overlay_permission", false));

        list.findViewById(R.id.imageViewPopUp2G3G).performClick();
        assertTrue(settings().getBoolean("pop_up_2g_3g", false));
        assertEquals(Services.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // The click above only recorded a start of Services; the service is created here so its
        // windows can be inspected.
        Services service = startService();
        assertTrue(windows(service).contains(service.widget2g3g));

        tap(service.widget2g3g);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals(text(R.string.log_2g3g_switch_widget_action), lastLog());
        // A plain tap opens settings without leaving the close icon behind.
        assertFalse(windows(service).contains(service.closeIcon));
        touch(service.widget2g3g, MotionEvent.ACTION_DOWN, 0, 0);
        touch(service.widget2g3g, MotionEvent.ACTION_CANCEL, 0, 0);
        assertFalse(windows(service).contains(service.closeIcon));
        assertFalse(windows(service).contains(service.dimOverlay));
        shadowOf(app()).clearNextStartedActivities();

        touch(service.widget2g3g, MotionEvent.ACTION_DOWN, 0, 0);
        assertTrue(windows(service).contains(service.closeIcon));
        // The close point: for a 1080×1920 screen it is (540, 1440). Dropping the widget here
        // removes it, clears its flag and makes the service stop itself.
        touch(service.widget2g3g, MotionEvent.ACTION_MOVE, service.screenWidth / 4 * 2, service.screenHeight / 8 * 3 * 2);
        touch(service.widget2g3g, MotionEvent.ACTION_UP, service.screenWidth / 4 * 2, service.screenHeight / 8 * 3 * 2);
        assertFalse(windows(service).contains(service.widget2g3g));
        assertFalse(windows(service).contains(service.closeIcon));
        assertFalse(settings().getBoolean("pop_up_2g_3g", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionTheAnswerIsStoredAsRefused() {
        ActivityScheduleList list = launchList();
        list.findViewById(R.id.imageViewPopUpMobileDataOnOff).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        // Overlays were never allowed in this test, so a canceled result is stored as refused and
        // no service starts.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(settings().getBoolean("overlay_permission", true));
        assertEquals(text(R.string.overlay_permission_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void theMobileDataWidgetTogglesDataRefusesBesideAnotherWidgetAndSnapsOnlyNearTheCross() throws Exception {
        // The 2G/3G widget is already marked as active, which is the case the first click must
        // refuse.
        settings().edit().putBoolean("overlay_permission", true).putBoolean("pop_up_2g_3g", true).commit();
        ActivityScheduleList list = launchList();
        list.findViewById(R.id.imageViewPopUpMobileDataOnOff).performClick();
        // Refused: the mobile data flag stays false, a warning toast is shown and a failed-load
        // log line is written.
        assertFalse(settings().getBoolean("pop_up_mobile_network_on_off", false));
        assertEquals(text(R.string.activeWidgetWarning), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.log_internet_on_off_widget_failed_load), lastLog());

        settings().edit().putBoolean("pop_up_2g_3g", false).commit();
        // Granted once, as the stored flag says, then revoked in the system's settings.
        list.findViewById(R.id.imageViewPopUpMobileDataOnOff).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(list).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app()).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        list.findViewById(R.id.imageViewPopUpMobileDataOnOff).performClick();
        assertTrue(settings().getBoolean("pop_up_mobile_network_on_off", false));
        // Judging by the icons asserted, the first argument is mobile data and the second is
        // Wi-Fi; this state stays in place until the next call.
        setNetworks(true, false);
        Services service = startService();
        assertEquals(R.drawable.mobile_data_on, icon(service.widgetMobileData));

        tap(service.widgetMobileData);
        // With data on, a tap records a single "disable" request. The test then sets the network
        // state itself before the next tap.
        assertEquals(List.of("disable"), svcRequests());
        assertEquals(R.drawable.mobile_data_off, icon(service.widgetMobileData));
        assertEquals(text(R.string.log_mobile_data_off_widget), lastLog());
        setNetworks(false, false);
        tap(service.widgetMobileData);
        assertEquals(List.of("disable", "enable"), svcRequests());
        assertEquals(R.drawable.mobile_data_on, icon(service.widgetMobileData));

        // snapThreshold plus 15 pixels: with a threshold of 60, outside is 75, a point just out of
        // reach of the close point.
        int outside = (int) service.snapThreshold + 15;
        touch(service.widgetMobileData, MotionEvent.ACTION_DOWN, 0, 0);
        touch(service.widgetMobileData, MotionEvent.ACTION_MOVE, service.screenWidth / 4 * 2 + outside, service.screenHeight / 8 * 3 * 2);
        // The layout x equals the horizontal distance from the close point, so the widget follows
        // the finger and does not snap.
        assertEquals(outside, ((WindowManager.LayoutParams) service.widgetMobileData.getLayoutParams()).x);
        touch(service.widgetMobileData, MotionEvent.ACTION_UP, service.screenWidth / 4 * 2 + outside, service.screenHeight / 8 * 3 * 2);
        assertTrue(windows(service).contains(service.widgetMobileData));
        assertTrue(settings().getBoolean("pop_up_mobile_network_on_off", false));

        int requests = svcRequests().size();
        touch(service.widgetMobileData, MotionEvent.ACTION_DOWN, 0, 0);
        touch(service.widgetMobileData, MotionEvent.ACTION_MOVE, -outside, 0);
        touch(service.widgetMobileData, MotionEvent.ACTION_UP, -outside, 0);
        // The widget is gone from the window manager after this drag to (-outside, 0).
        assertFalse(windows(service).contains(service.widgetMobileData));
        assertEquals(requests, svcRequests().size());
    }

    @Test
    public void theWifiMobileWidgetStepsThroughItsCycle() throws Exception {
        // Only the widget flag is set: the service is built directly, so no permission step comes
        // into it.
        settings().edit().putBoolean("pop_up_wifi_mobile_switch", true).commit();
        setNetworks(false, true);
        Services service = startService();
        assertEquals(R.drawable.wifi_on_mobile_off, icon(service.widgetWifiMobile));

        // Wi-Fi only becomes mobile only: Wi-Fi is turned off and an "enable" request is recorded.
        tap(service.widgetWifiMobile);
        assertFalse(wifiEnabled());
        assertEquals(List.of("enable"), svcRequests());
        assertEquals(R.drawable.wifi_off_mobile_on, icon(service.widgetWifiMobile));
        assertEquals(text(R.string.log_mobile_data_on_wifi_off_widget), lastLog());

        setNetworks(true, false);
        // Mobile only becomes neither: one "disable" request is recorded.
        tap(service.widgetWifiMobile);
        assertEquals(List.of("enable", "disable"), svcRequests());
        assertEquals(R.drawable.wifi_off_mobile_off, icon(service.widgetWifiMobile));

        setNetworks(false, false);
        tap(service.widgetWifiMobile);
        assertTrue(wifiEnabled());
        // Neither becomes Wi-Fi only: Wi-Fi is turned on and no mobile data request is added, so
        // the count stays at 2.
        assertEquals(2, svcRequests().size());
        assertEquals(R.drawable.wifi_on_mobile_off, icon(service.widgetWifiMobile));
        assertEquals(text(R.string.log_mobile_data_off_wifi_on_widget), lastLog());

        touch(service.widgetWifiMobile, MotionEvent.ACTION_DOWN, 0, 0);
        touch(service.widgetWifiMobile, MotionEvent.ACTION_CANCEL, 0, 0);
        assertFalse(windows(service).contains(service.closeIcon));
        tap(service.widgetWifiMobile);
        assertFalse(windows(service).contains(service.dimOverlay));
    }

    @Test
    public void theForegroundPreferencePostsANotificationThatOpensTheList() {
        // The foreground switch goes to the default shared preferences under a key taken from a
        // string resource, while the widget flag goes through settings().
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(text(R.string.start_foreground_preferences_key_value), true).commit();
        settings().edit().putBoolean("pop_up_2g_3g", true).commit();
        Services service = startService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification is posted with id 1234, and tapping it opens the list screen through
        // its content intent.
        assertEquals(1234, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ActivityScheduleList.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceOnlyForAWidgetOrTheScreenOffOrBatteryLowFeature() {
        // With no feature flag set, the boot broadcast starts nothing.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app()).getNextStartedService());

        settings().edit().putBoolean("let_screen_onoff_receiver_edit", true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // getNextStartedService removes what it returns, so each assertion sees only the start
        // caused by the broadcast just before it.
        assertEquals(Services.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        settings().edit().putBoolean("let_screen_onoff_receiver_edit", false).putBoolean("let_battery_receiver_edit", true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Services.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
