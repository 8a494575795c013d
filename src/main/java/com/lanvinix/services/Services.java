/*
 * Runs as a started service that shows one floating toggle widget over other apps and can keep
 * battery and screen receivers registered. onCreate sizes everything from the display, builds the
 * widget, dim overlay and close icon, and hands their layouts to the widget's touch listener,
 * which reads and writes the drag and snap fields here. Each onStartCommand queues a message so
 * ServiceHandler registers the flagged receivers on a background thread, and may move the service
 * to the foreground. onDestroy and stopService unregister those receivers and clear their flags;
 * onDestroy also removes whichever widget is still shown.
 */
package com.lanvinix.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanvinix.activities.ActivityScheduleList;
import com.lanvinix.core.LogDatabase;
import com.lanvinix.java.CellularSwitcher;
import com.lanvinix.java.MobileDataManager;
import com.lanvinix.receivers.BatteryLevelReceiver;
import com.lanvinix.toggleIt.R;

public class Services extends Service
{
	ConnectivityManager connectivityManager;
	NetworkInfo activeNetworkInfo;
	/**
	 * Created in onCreate and registered by ServiceHandler; unregistering needs this same
	 * instance.
	 */
	BatteryLevelReceiver batteryReceiver;
	
	BroadcastReceiver screenReceiver;
	
	LogDatabase logger;
	
	private ServiceHandler serviceHandler;
	
	/**
	 * MOVE events in the current gesture; a release after at most five counts as a tap, and each
	 * release or cancel resets it.
	 */
	int moveCount = 0;
	
	/**
	 * At most one of the three widgets is created per onCreate; the others stay null, which
	 * onDestroy checks.
	 */
	ImageView widget2g3g = null;
	ImageView widgetMobileData = null;
	ImageView widgetWifiMobile = null;
	CellularSwitcher cellularSwitcher = new CellularSwitcher();
	MobileDataManager mobileDataController = new MobileDataManager();
	ImageView closeIcon = null;
	View dimOverlay = null;
	
	boolean isConnected;
	
	boolean isSnapped = false;
	boolean isDragging;
	
	WindowManager windowManager;
	
	private int baseX = 0,	baseY = 0;
	int screenWidth, screenHeight;
	/**
	 * Pixel distance from the dragged widget to the close icon, updated on each MOVE and read on
	 * release.
	 */
	double distance;
	// Distance from the close icon within which the widget snaps to it
	double snapThreshold = 0;
	
	/**
	 * The notification opens ActivityScheduleList, bringing an existing instance to the top
	 * instead of stacking a new one; both branches build the same content with the same id, the
	 * compat builder serving releases before Jelly Bean.
	 */
	private void showForegroundNotification()
	{
		PendingIntent pendingIntent;
		Intent notificationIntent = new Intent(Services.this, ActivityScheduleList.class);
		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 
		pendingIntent = PendingIntent.getActivity(Services.this, 0, notificationIntent, 0);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{	
			Notification notification  = new NotificationCompat.Builder(this)
					.setContentTitle(getString(R.string.start_foreground_title))
					.setContentText(getString(R.string.start_foreground_content))
					.setSmallIcon(R.drawable.ic_launcher_popup)
					.setTicker(getString(R.string.start_foreground_ticker))
					.setFullScreenIntent(pendingIntent, true)
		            .setContentIntent(pendingIntent)
					.build();
			
			startForeground(1234, notification);
		}
		else
		{
			Notification notification  = new Notification.Builder(this)
					.setContentTitle(getString(R.string.start_foreground_title))
					.setContentText(getString(R.string.start_foreground_content))
					.setSmallIcon(R.drawable.ic_launcher_popup)
					.setTicker(getString(R.string.start_foreground_ticker))
					.setFullScreenIntent(pendingIntent, true)
		            .setContentIntent(pendingIntent)
		            .build();
			
			startForeground(1234, notification);
		}
	}
	
	/**
	 * All flags but the foreground one live in the private "Settings" file (mode 0), and missing
	 * keys read as false.
	 */
	public void saveBatteryReceiverFlag(boolean isEdit)
	{
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("let_battery_receiver_edit", isEdit);
		// apply writes to disk in the background, but later reads in this process see the new
		// value at once.
		editor.apply();
	}
	
	public boolean isPopUp2g3gEnabled()
	{
		SharedPreferences setting = getSharedPreferences("Settings", 0);
		return setting.getBoolean("pop_up_2g_3g", false);
	}
	
	public void saveScreenReceiverFlag(boolean isEdit)
	{
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("let_screen_onoff_receiver_edit", isEdit);
		editor.apply();
	}
	
	public boolean isMobileNetworkPopUpEnabled()
	{
		SharedPreferences setting = getSharedPreferences("Settings", 0);
		return setting.getBoolean("pop_up_mobile_network_on_off", false);
	}
	
	public void savePopUp2g3gEnabled(boolean prefValue)
	{
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pop_up_2g_3g", prefValue);
		editor.apply();
	}
	
	public boolean isForegroundPreferenceEnabled()
	{
		// Unlike the other flags, this one comes from the default preferences under a key held in
		// string resources.
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		return setting.getBoolean(getString(R.string.start_foreground_preferences_key_value), false);
	}
	
	public void saveMobileNetworkPopUpEnabled(boolean prefValue)
	{
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pop_up_mobile_network_on_off", prefValue);
		editor.apply();
	}
	
	public boolean isWifiMobileSwitchPopUpEnabled()
	{
		SharedPreferences setting = getSharedPreferences("Settings", 0);
		return setting.getBoolean("pop_up_wifi_mobile_switch", false);
	}
	
	public void saveWifiMobileSwitchPopUpEnabled(boolean prefValue)
	{
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pop_up_wifi_mobile_switch", prefValue);
		editor.apply();
	}
	
  @Override
  public IBinder onBind(Intent intent)
  {
      // No binding: the service is only started, and the listeners reach its state through package
      // fields.
      return null;
  }
  
  @Override
  public void onCreate()
  {
      logger = new LogDatabase(getApplicationContext());
      // Its looper runs ServiceHandler, so receiver registration stays off the main thread;
      // onDestroy quits it.
      HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      batteryReceiver = new BatteryLevelReceiver();
      
      Looper serviceLooper = thread.getLooper();
      serviceHandler = new ServiceHandler(Services.this, serviceLooper);
      
      // Not focusable, so key input keeps going to the app below the widget.
      final WindowManager.LayoutParams paramsWidgetPopUp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
      
      // A full-screen window for the dim overlay and a wrap-content one for the close icon, added
      // only while a finger is down.
      final WindowManager.LayoutParams paramsDimContainer = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
    		  WindowManager.LayoutParams.MATCH_PARENT,
    		  WindowManager.LayoutParams.TYPE_PHONE,
    		  0, PixelFormat.TRANSLUCENT);
      
      final WindowManager.LayoutParams paramsCloseIconContainer = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
    		  WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, 
    		  0, PixelFormat.TRANSLUCENT);
	
	  windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
	  
	  dimOverlay = new View(getApplicationContext());
	  // ARGB colour: black at alpha 0x99, about 60% opacity.
	  dimOverlay.setBackgroundColor(0x99000000);
	  dimOverlay.setEnabled(false);
	  
	  DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
  	  screenWidth = dm.widthPixels;
  	  screenHeight = dm.heightPixels;
  	  
  	  // With CENTER gravity x and y are offsets from the screen centre: on a 1080 x 1920 display
  	  // the widget starts at (-540, -720), the left edge 3/8 of the height above centre, and the
  	  // close icon at (0, 720), mirrored below.
  	  paramsWidgetPopUp.gravity = Gravity.CENTER;
  	  paramsWidgetPopUp.x = baseX - screenWidth / 4 * 2;
  	  paramsWidgetPopUp.y = baseY - screenHeight / 8 * 3;
  	  
  	  paramsCloseIconContainer.gravity = Gravity.CENTER;
  	  paramsCloseIconContainer.y = screenHeight / 8 * 3;
  	  paramsCloseIconContainer.x = 0;
		
	  closeIcon = new ImageView(getApplicationContext());
	  closeIcon.setImageResource(R.drawable.close_cross);
		
	  // The snap radius grows with the screen: 1080 * 1920 / (3000 * 4.5) = 153.6 pixels on a 1080
	  // x 1920 display.
	  snapThreshold = screenHeight * screenWidth / ((screenHeight + screenWidth) * 4.5);
	  // Starts just outside the radius, so a release before any move counts as a tap, not as a
	  // drop on the close icon.
	  distance = snapThreshold + 1;
	  
	  // Only the first enabled widget is built, in the order widget2g3g, mobile data,
	  // Wi-Fi/mobile.
	  if (isPopUp2g3gEnabled())
	  {
		  widget2g3g = new ImageView(this);
		  widget2g3g.setImageResource(R.drawable.change_2g3g);
		  windowManager.addView(widget2g3g, paramsWidgetPopUp);
		  
		  try
		  {
			  widget2g3g.setOnTouchListener(
				new Widget2g3gTouchListener(Services.this, paramsWidgetPopUp, paramsDimContainer, paramsCloseIconContainer));
		  }
		  catch (Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
	  else if (isMobileNetworkPopUpEnabled())
	  {
		  widgetMobileData = new ImageView(this);
		  
		  // The first icon shows whether mobile data is connected right now.
		  if (mobileDataController.isMobileDataConnected(getApplicationContext()))
		  {
			  widgetMobileData.setImageResource(R.drawable.mobile_data_on);
		  }
		  else
		  {
			  widgetMobileData.setImageResource(R.drawable.mobile_data_off);
		  }
		  
		  windowManager.addView(widgetMobileData, paramsWidgetPopUp);
		  
		  try
		  {
			  widgetMobileData.setOnTouchListener(
				new MobileDataTouchListener(Services.this, paramsWidgetPopUp, paramsDimContainer, paramsCloseIconContainer));
		  }
		  catch (Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
	  else if (isWifiMobileSwitchPopUpEnabled())
	  {
		  widgetWifiMobile = new ImageView(this);
		  

		  connectivityManager = (ConnectivityManager)
	        		getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		  activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		  // getActiveNetworkInfo is null with no active network, so that check comes first.
		  isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		  
		  // A Wi-Fi connection wins over mobile data; with neither, the both-off icon shows.
		  if (isConnected && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		  {
			  widgetWifiMobile.setImageResource(R.drawable.wifi_on_mobile_off);
		  }
		  else if (mobileDataController.isMobileDataConnected(getApplicationContext()))
		  {
			  widgetWifiMobile.setImageResource(R.drawable.wifi_off_mobile_on);
		  }
		  else
		  {
			  widgetWifiMobile.setImageResource(R.drawable.wifi_off_mobile_off);
		  }
		  windowManager.addView(widgetWifiMobile, paramsWidgetPopUp);
		  
		  try
		  {
			  widgetWifiMobile.setOnTouchListener(
				new WifiMobileTouchListener(Services.this, paramsWidgetPopUp, paramsDimContainer, paramsCloseIconContainer));
		  }
		  catch (Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
  }

  @Override
  public void onDestroy()
  {
	  // Each flag is cleared along with its receiver, so a later start does not register it again.
	  SharedPreferences setting = getSharedPreferences("Settings", 0);
	  boolean isBatteryReceiverEdit = setting.getBoolean("let_battery_receiver_edit", false);
	  boolean isScreenReceiverEdit = setting.getBoolean("let_screen_onoff_receiver_edit", false);
	
	  try
	  {
		  if (isBatteryReceiverEdit)
		  {
			  saveBatteryReceiverFlag(false);
			  // Receivers are registered on the application context
			  getApplicationContext().unregisterReceiver(batteryReceiver);
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
	  
	  // Its own try, so a battery receiver that was not registered does not keep this one.
	  try
	  {
		  if (isScreenReceiverEdit)
		  {
			  saveScreenReceiverFlag(false);
			  getApplicationContext().unregisterReceiver(screenReceiver);
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
	  
	  Log.i("toggleIt", "Mobile Data On Off : " + isMobileNetworkPopUpEnabled());
	  Log.i("toggleIt", "Network Settings : " + isWifiMobileSwitchPopUpEnabled());
	  Log.i("toggleIt", "Wifi Mobile Switch : " + isWifiMobileSwitchPopUpEnabled());
	  
	  // A widget dropped on the close icon was already removed, and its flag cleared, by its
	  // listener before stopSelf, so this flag check keeps it from being removed twice.
	  if (widget2g3g != null &&	isPopUp2g3gEnabled())
	  {
		 // stopForeground(true) also removes the notification; it is called only when the
		 // foreground preference could have started it.
		 if (isForegroundPreferenceEnabled()) stopForeground(true);
		 windowManager.removeView(widget2g3g);  
		 savePopUp2g3gEnabled(false);
	  }
	  else if (widgetMobileData != null && isMobileNetworkPopUpEnabled())
	  {
		 if (isForegroundPreferenceEnabled()) stopForeground(true);
		 windowManager.removeView(widgetMobileData);  
		 saveMobileNetworkPopUpEnabled(false);
	  }
	  else if (widgetWifiMobile != null && isWifiMobileSwitchPopUpEnabled())
	  {
		 if (isForegroundPreferenceEnabled()) stopForeground(true);
		 windowManager.removeView(widgetWifiMobile);  
		 saveWifiMobileSwitchPopUpEnabled(false);
	  }
	  
	  // Ends the background thread that onCreate started.
	  serviceHandler.getLooper().quit();
	  super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
      // One message per start; ServiceHandler registers the receivers on the background thread.
      Message msg = serviceHandler.obtainMessage();
      msg.arg1 = startId;
      
      serviceHandler.sendMessage(msg);
      
      // Foreground only when the preference is on and some widget flag is set, the same flags
      // onCreate uses to build a widget.
      if (isForegroundPreferenceEnabled() &&
    		  (isMobileNetworkPopUpEnabled() || isPopUp2g3gEnabled()
    	        || isWifiMobileSwitchPopUpEnabled()))
      {
      	showForegroundNotification();
      }
      
      // START_STICKY asks the system to recreate the service after it is killed, which reruns
      // onCreate and rebuilds the widget from the saved flags.
      return START_STICKY;
  }
  
  @Override
  public boolean stopService(Intent name)
  {
	  SharedPreferences setting = getSharedPreferences("Settings", 0);
	  boolean isBatteryReceiverEdit = setting.getBoolean("let_battery_receiver_edit", false);
	  boolean isScreenReceiverEdit = setting.getBoolean("let_screen_onoff_receiver_edit", false);
	  
	  try
	  {
		  if (isBatteryReceiverEdit)
		  {
			  saveBatteryReceiverFlag(false);
			  getApplicationContext().unregisterReceiver(batteryReceiver);
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
	  
	  // Its own try, so a battery receiver that was not registered does not keep this one.
	  try
	  {
		  if (isScreenReceiverEdit)
		  {
			  saveScreenReceiverFlag(false);
			  getApplicationContext().unregisterReceiver(screenReceiver);
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
	  
	  return super.stopService(name);
  }
}
