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

import com.lanvinix.core.Analytics;
import com.lanvinix.core.LogDatabase;
import com.lanvinix.java.MobileDataManager;
import com.lanvinix.model.LogEntry;
import com.lanvinix.toggleIt.R;

import java.util.Date;

/**
 * This widget is a switch to switch the mobile data on and off.
 *
 */
public class SwitchMobileDataWidget extends AppWidgetProvider {

    private MobileDataManager mobileDataSwitcher = new MobileDataManager();
    private LogDatabase logger = null;
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // nothing to do here.
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // create a logger instance.
        super.onEnabled(context);
        logger = new LogDatabase(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mobile_data_widget_);
        if (mobileDataSwitcher.isMobileDataConnected(context)) {
            // change the UI
            remoteViews.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_off);
        } else {
            remoteViews.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_on);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // receive the intent.
        super.onReceive(context, intent);
        // check whether the device is connected to a network.
        final ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network activeNetwork is null. It is read below only when isConnected is true.
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());   
        // prepare the analytics.
        Analytics.initialize(context.getApplicationContext());
        // Each broadcast may reach a new provider instance, so the logger from onEnabled may be
        // absent.
        if (logger == null) {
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
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mobile_data_widget_);
                // make sure the logger exists.
                if (logger == null) {
                    logger = new LogDatabase(context);
                }
                // first check if the Wifi is on. If it is on, then turn on the mobile data and turn off the wifi.
                if (isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    // only act if the mobile data is off.
                    if (!mobileDataSwitcher.isMobileDataConnected(context)) {
                        // On Wi-Fi with mobile data off, Wi-Fi is switched off first and the
                        // toggle then turns mobile data on. If mobile data is already up while on
                        // Wi-Fi, nothing is switched.
                        final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                        wifi.setWifiEnabled(false);
                        mobileDataSwitcher.toggleMobileData(context);
                        remoteViews.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_on);
                        // log the touch.
                        logger.insertLog(new LogEntry(context.getString(R.string.log_mobile_data_on_widget), context.getString(R.string.log_type_user), "-", context.getString(R.string.log_mobile_data_switch_widget), new Date()));
                    } else {
                        remoteViews.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_on);
                    }
                } else {
                    // Off Wi-Fi, the toggle flips mobile data. The state read before the toggle
                    // picks the icon, the log text and the analytics label.
                    if (mobileDataSwitcher.isMobileDataConnected(context)) {
                        // log event to the analytics.
                        Analytics.sendEvent("Widget", "ChangeNetworkState", "WidgetTouch-Off");
                        mobileDataSwitcher.toggleMobileData(context);
                        // change UI
                        remoteViews.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_off);
                        // log the touch.
                        logger.insertLog(new LogEntry(context.getString(R.string.log_mobile_data_off_widget), context.getString(R.string.log_type_user), "-", context.getString(R.string.log_mobile_data_switch_widget), new Date()));
                    } else {
                        // turn on the mobile data.
                        mobileDataSwitcher.toggleMobileData(context);
                        // change the UI
                        remoteViews.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_on);
                        // log the touch.
                        logger.insertLog(new LogEntry(context.getString(R.string.log_mobile_data_on_widget), context.getString(R.string.log_type_user), "-", context.getString(R.string.log_mobile_data_switch_widget), new Date()));
                        // log to the analytics.
                        Analytics.sendEvent("Widget", "ChangeNetworkState", "WidgetTouch-On");
                    }
                }
                // Every click path ends here. These views replace the widget's, so they carry the
                // click again.
                remoteViews.setOnClickPendingIntent(R.id.mobileDataImgBtn, PendingIntent.getBroadcast(context, appWidgetId,
                        new Intent(context, SwitchMobileDataWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        ComponentName componentName = new ComponentName(context, SwitchMobileDataWidget.class);
        // The given ids are replaced by every placed instance of this provider, so all of them are
        // redrawn.
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mobile_data_widget_);
            // create an intent.
            Intent serviceIntent = new Intent(context, SwitchMobileDataWidget.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id is the request code, so each instance keeps its own extra. A shared
            // code would make FLAG_UPDATE_CURRENT overwrite it and every click would report the
            // last widget's id.
            remoteViews.setOnClickPendingIntent(R.id.mobileDataImgBtn, PendingIntent.getBroadcast(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // update the widget
            serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // make sure the current state of the widget is as expected.
            if (!mobileDataSwitcher.isMobileDataConnected(context)) {
                // change the UI
                remoteViews.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_off);
            } else {
                // The icon follows the current mobile data state. The push below sends the views
                // again, now with both the click intent and the icon.
                remoteViews.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_on);
            }
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }       
    }
}
