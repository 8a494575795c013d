/*
 * Keeps the two mobile-data widgets' icons in step with connectivity: onReceive reads the active
 * network from ConnectivityManager and maps it to one of three states, then updateWidgets sets
 * each widget's image for that state and pushes it to every placed instance of both providers.
 * Both methods read the state codes from the instance fields.
 */
package com.lanvinix.java;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RemoteViews;

import com.lanvinix.toggleIt.R;
import com.lanvinix.widgets.SwitchMobileDataWidget;
import com.lanvinix.widgets.SwitchMobileDataWifiWidget;

public class ConnectionState extends BroadcastReceiver {
	
	int STATE_WIFI = 2;
	int STATE_NONE = 0;
	int STATE_MOBILE = 1;
	
	/**
	 * The update goes through each provider's ComponentName, so all placed copies of a widget show
	 * the same icon.
	 */
	public void updateWidgets(Intent intent, Context context, int state)
	{
		AppWidgetManager mobileDataWidgetManager;   
		RemoteViews mobileDataViews;
		ComponentName mobileDataWidget;
		 
		AppWidgetManager mobileDataWifiWidgetManager;  
		RemoteViews mobileDataWifiViews;
		ComponentName mobileDataWifiWidget;
		
		mobileDataWidgetManager = AppWidgetManager.getInstance(context);
		mobileDataViews = new RemoteViews( context.getPackageName(), R.layout.mobile_data_widget_);
		mobileDataWidget = new ComponentName(context, SwitchMobileDataWidget.class);
		
		mobileDataWifiWidgetManager = mobileDataWidgetManager;
		mobileDataWifiViews = new RemoteViews( context.getPackageName(), R.layout.mobile_data_wifi_widget_);
		mobileDataWifiWidget = new ComponentName(context, SwitchMobileDataWifiWidget.class);
		
		// State 2 gives mobile off and Wi-Fi on, state 0 gives both off, and state 1 gives mobile
		// on and Wi-Fi off. Any other value sets no image, but both views are still sent.
		if(state == STATE_NONE || state == STATE_WIFI)
		{
			mobileDataViews.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_off);
			if(state == STATE_WIFI)	
				mobileDataWifiViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_on_mobile_off);
			else
				mobileDataWifiViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_off_mobile_off);
		}
		else if(state == STATE_MOBILE)
		{
			mobileDataViews.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_on);
			mobileDataWifiViews.setImageViewResource(R.id.mobileDataWifiImgBtn, R.drawable.wifi_off_mobile_on);
		}
		
		mobileDataWidgetManager.updateAppWidget(mobileDataWidget, mobileDataViews);
		mobileDataWifiWidgetManager.updateAppWidget(mobileDataWifiWidget, mobileDataWifiViews);

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		int state = STATE_NONE;
		
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		    
		// An active network that is connected or connecting first marks the state as not none. Its
		// type, checked below, then picks the icon.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())   
			state = STATE_MOBILE;

		try{
			// An active network that is neither Wi-Fi nor mobile leads to no widget update at all.
			if(state == STATE_NONE)
			{
				updateWidgets(intent, context, STATE_NONE);
			}
			else if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			{
				updateWidgets(intent, context, STATE_WIFI);
			}
			else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				updateWidgets(intent, context, STATE_MOBILE);
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
