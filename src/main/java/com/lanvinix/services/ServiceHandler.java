/*
 * Registers the screen on/off and battery broadcast receivers on the service's background thread,
 * each only when its flag in the Settings preferences is set.
 */
package com.lanvinix.services;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvinix.receivers.ScreenOnOffReceiver;

final class ServiceHandler extends Handler
{   
      final Services service;
	
      public ServiceHandler(Services service, Looper looper)
      {
          super(looper);
          this.service = service;
      }
      
      
      @Override
      public void handleMessage(Message message)
      {
    	  SharedPreferences setting = service.getSharedPreferences("Settings", 0);
    	  boolean isBatteryReceiverEdit = setting.getBoolean("let_battery_receiver_edit", false);
    	  boolean isScreenReceiverEdit = setting.getBoolean("let_screen_onoff_receiver_edit", false);
    	  
    	  if (isScreenReceiverEdit)
    	  {
    		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    		
    		// The new receiver is kept in screenReceiver so onDestroy can unregister the instance
    		// registered last.
    		service.screenReceiver = new ScreenOnOffReceiver();
    		service.getApplicationContext().registerReceiver(service.screenReceiver, screenFilter);
    	  }
    	  
    	  if (isBatteryReceiverEdit)
    	  {
    		  IntentFilter batteryLevel = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    		  service.getApplicationContext().registerReceiver(service.batteryReceiver, batteryLevel);
    	  }
    	  
      }
}
