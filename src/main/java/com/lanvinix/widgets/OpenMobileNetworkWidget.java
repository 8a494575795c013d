/*
 * Turns a widget tap into opening the mobile network settings. onUpdate gives every placed
 * instance a click PendingIntent that broadcasts back to this class with the instance id as an
 * extra and no action. onReceive treats an action-less intent with extras as that tap. It sends an
 * analytics event, calls openNetworkSettings and writes a log entry, then reinstalls the click
 * intent so the next tap still works. The LogDatabase is created on demand because onEnabled may
 * have run on another instance.
 */
package com.lanvinix.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.lanvinix.core.Analytics;
import com.lanvinix.core.LogDatabase;
import com.lanvinix.java.CellularSwitcher;
import com.lanvinix.model.LogEntry;
import com.lanvinix.toggleIt.R;

import java.util.Date;

/**
 * This widget is used for opening the mobile network settings.
 *
 */
public class OpenMobileNetworkWidget extends AppWidgetProvider {

    private CellularSwitcher networkOpener = new CellularSwitcher();
    private LogDatabase logger = null;
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        logger = new LogDatabase(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (logger == null) {
            logger = new LogDatabase(context);
        }
        String action = intent.getAction();
        // Framework broadcasts such as update or delete carry an action and were already
        // dispatched by super.onReceive; only the tap intents built here have none.
        if (action == null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Without the extra this yields INVALID_APPWIDGET_ID, which is then passed on
                // unchanged as the request code and to updateAppWidget.
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mobile_network_open_widget);

                // Send an event to the analytics.
                Analytics.initialize(context.getApplicationContext());
                Analytics.sendEvent("Widget", "OpenNetworkSettings", "OpenNS");
                networkOpener.openNetworkSettings(context);
                // log the action.
                logger.insertLog(new LogEntry(context.getString(R.string.log_2g3g_switch_widget_action), context.getString(R.string.log_type_user), "-", context.getString(R.string.log_2g3g_switch_widget), new Date()));
                // These views replace the widget's, so they carry the click again.
                remoteViews.setOnClickPendingIntent(R.id.openMobileNetworkImgBtn, PendingIntent.getBroadcast(context, appWidgetId,
                        new Intent(context, OpenMobileNetworkWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        ComponentName componentName = new ComponentName(context, OpenMobileNetworkWidget.class);
        // Replaces the ids the system passed with every id bound to this provider, so each placed
        // instance is rewired, not just those in this update.
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mobile_network_open_widget);
            // Set the pending intent to be able to listen on the user input.
            Intent serviceIntent = new Intent(context, OpenMobileNetworkWidget.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The request code is the widget id because intents that differ only in extras count
            // as equal. If widgets 5 and 9 both used code 0, they would share one PendingIntent.
            // FLAG_UPDATE_CURRENT would overwrite its extra with 9, so a tap on either widget
            // would report 9.
            remoteViews.setOnClickPendingIntent(R.id.openMobileNetworkImgBtn, PendingIntent.getBroadcast(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // update the widget.
            serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
