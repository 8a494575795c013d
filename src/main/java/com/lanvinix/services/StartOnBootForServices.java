package com.lanvinix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Restarts Services from the saved flags whenever this receiver fires.
 */
public class StartOnBootForServices extends BroadcastReceiver
{
	//Flags deciding whether the service is started at boot
	public boolean isPopUp2g3gEnabled(Context context)
	{
		SharedPreferences setting = context.getSharedPreferences("Settings", 0);
		return setting.getBoolean("pop_up_2g_3g", false);
	}
	
	public boolean isMobileNetworkPopUpEnabled(Context context)
	{
		SharedPreferences setting = context.getSharedPreferences("Settings", 0);
		return setting.getBoolean("pop_up_mobile_network_on_off", false);
	}
	
	public boolean isWifiMobileSwitchPopUpEnabled(Context context)
	{
		SharedPreferences setting = context.getSharedPreferences("Settings", 0);
		return setting.getBoolean("pop_up_wifi_mobile_switch", false);
	}
	
	public boolean isScreenReceiverEnabled(Context context)
	{
		SharedPreferences setting = context.getSharedPreferences("Settings", 0);
		return setting.getBoolean("let_screen_onoff_receiver_edit", false);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any intent delivered here starts the service; the action is not checked. Any pop-up flag,
		// the screen receiver flag or the battery receiver flag starts it.
		if (isMobileNetworkPopUpEnabled(context)
				|| isPopUp2g3gEnabled(context)
				||	isWifiMobileSwitchPopUpEnabled(context)
				|| isScreenReceiverEnabled(context)
				|| context.getSharedPreferences("Settings", 0).getBoolean("let_battery_receiver_edit", false))
		{
			Intent startService = new Intent(context, Services.class);
			context.startService(startService);
		}
	}
}
