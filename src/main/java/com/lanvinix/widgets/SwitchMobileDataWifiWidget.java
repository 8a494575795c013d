package com.lanvinix.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.lanvinix.core.LogDatabase;
import com.lanvinix.java.MobileDataManager;
import com.lanvinix.model.LogEntry;
import com.lanvinix.toggleIt.R;

import java.util.Date;

/**
 * This widget switch both Wifi and Mobile data.
 *
 */
public class SwitchMobileDataWifiWidget extends AppWidgetProvider {

    private MobileDataManager mobileDataSwitcher = new MobileDataManager();
    private LogDatabase logger = null;
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        logger = new LogDatabase(context);
        // check whether the device is connected to a network.
        final ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network activeNetwork is null. It is read below only when isConnected is true.
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        // States are checked in this order: active Wi-Fi, then mobile data, else neither. Wi-Fi
        // wins even if mobile data also reports connected.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mobile_data_wifi_widget_);
        // this means only wifi is active and mobile is off.
        if (isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            remoteViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_on_mobile_off);
        } else if (mobileDataSwitcher.isMobileDataConnected(context)) {
            remoteViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_off_mobile_on);
        } else {
            // update the UI.
            remoteViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_off_mobile_off);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // check whether the device is connected to a network.
        final ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        // make sure we are logging.
        if (logger == null) {
            // Each broadcast may reach a new provider instance, so the logger from onEnabled may
            // be absent.
            logger = new LogDatabase(context);
        }
        String action = intent.getAction();
        // Only action-less intents with extras are clicks. System widget broadcasts carry an
        // action and stop after super.
        if (action == null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mobile_data_wifi_widget_);                
                // this means only wifi is active and mobile is off -> turn on mobile.
                if (isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
                    // only act if the mobile data is not on.
                    if (!mobileDataSwitcher.isMobileDataConnected(context)) {
                        // Each click moves one step through a cycle, based on the state read
                        // before it. Wi-Fi becomes mobile data (Wi-Fi off, data on), mobile data
                        // becomes neither (data off), and neither becomes Wi-Fi (Wi-Fi on).
                        final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                        // turn off the wifi
                        wifi.setWifiEnabled(false);
                        // turn on the mobile data.
                        mobileDataSwitcher.toggleMobileData(context);
                        // update the UI.
                        remoteViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_off_mobile_on);
                        // log the touch.
                        logger.insertLog(new LogEntry(context.getString(R.string.log_mobile_data_on_wifi_off_widget), context.getString(R.string.log_type_user), "-", context.getString(R.string.log_mobile_data_wifi_switch_widget), new Date()));
                    } else {
                        remoteViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_on_mobile_off);
                    }
                } else if (mobileDataSwitcher.isMobileDataConnected(context)) {
                    // turn off the mobile data.
                    mobileDataSwitcher.toggleMobileData(context);
                    // update the UI.
                    remoteViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_off_mobile_off);
                    // log the touch.
                    logger.insertLog(new LogEntry(context.getString(R.string.log_mobile_data_off_wifi_off_widget), context.getString(R.string.log_type_user), "-", context.getString(R.string.log_mobile_data_wifi_switch_widget), new Date()));
                } else {
                    // turn on the wifi
                    final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                    // Mobile data is already off on this path, so only Wi-Fi is switched. The icon
                    // is set before Wi-Fi connects, and the next onUpdate redraws it from the
                    // actual state.
                    wifi.setWifiEnabled(true); 
                    // now set the UI.
                    remoteViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_on_mobile_off);
                    // log the touch.
                    logger.insertLog(new LogEntry(context.getString(R.string.log_mobile_data_off_wifi_on_widget), context.getString(R.string.log_type_user), "-", context.getString(R.string.log_mobile_data_wifi_switch_widget), new Date()));
                }
                // On Wi-Fi with mobile data already up, nothing is switched and the icon stays Wi-Fi.
                // These views replace the widget's, so they carry the click again.
                remoteViews.setOnClickPendingIntent(R.id.mobileDataWifiImgBtn, PendingIntent.getBroadcast(context, appWidgetId,
                        new Intent(context, SwitchMobileDataWifiWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        ComponentName componentName = new ComponentName(context, SwitchMobileDataWifiWidget.class);
        // The given ids are replaced by every placed instance of this provider, so all of them are
        // redrawn.
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        // check whether the device is connected to a network.
        final ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is read once before the loop, so every instance shows the same state.
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mobile_data_wifi_widget_);
            // create an intent.
            Intent serviceIntent = new Intent(context, SwitchMobileDataWifiWidget.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id is the request code, so each instance keeps its own extra. A shared
            // code would make FLAG_UPDATE_CURRENT overwrite it and every click would report the
            // last widget's id.
            remoteViews.setOnClickPendingIntent(R.id.mobileDataWifiImgBtn, PendingIntent.getBroadcast(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // update the widget
            serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // make sure the current state of the widget is as expected.
            // this means only wifi is active and mobile is off.
            if (isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                remoteViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_on_mobile_off);
            } else if (mobileDataSwitcher.isMobileDataConnected(context)) {
                remoteViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_off_mobile_on);
            } else {
                // no wifi no mobile.
                remoteViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_off_mobile_off);
            }
            // The second push sends the views with both the click intent and the icon for the
            // current state.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
    
}
