/*
 * Handles gestures on the floating Wi-Fi/mobile widget through drag and snap state kept in
 * Services. A press shows the dim overlay and close icon. Moves drag the widget and pin it to the
 * close icon within snapThreshold, and a release hides them, closing the widget and the service if
 * it ends on the icon. A release after at most five moves is a tap that steps the connection
 * through Wi-Fi only, mobile data only and both off, going by the icons it sets. Each release
 * schedules the fade.
 */
package com.lanvinix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;

import com.lanvinix.model.LogEntry;
import com.lanvinix.toggleIt.R;

import java.util.Date;

class WifiMobileTouchListener implements OnTouchListener
{
	final Services service;
	final WindowManager.LayoutParams normalParams;
	final WindowManager.LayoutParams overlayParams;
	final WindowManager.LayoutParams closeParams;
	
	/**
	 * Same object as normalParams; dragging edits it in place.
	 */
	private WindowManager.LayoutParams currentParams;
	private float initialTouchX, initialTouchY;
    private int initialX, initialY;
	
	WifiMobileTouchListener(Services service, WindowManager.LayoutParams normalParams,
			WindowManager.LayoutParams overlayParams, WindowManager.LayoutParams closeParams)
	{
		this.service = service;
		this.normalParams = normalParams;
		this.overlayParams = overlayParams;
		this.closeParams = closeParams;
		
		currentParams = this.normalParams;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			
				if (android.os.Build.VERSION.SDK_INT >= 11)
				{
					// 0.9 opacity while touched, or 230 of 255 before API 11.
					service.widgetWifiMobile.setAlpha(0.9f);
				}
				else
				{
					service.widgetWifiMobile.setAlpha(230);
				}
			
				// Overlay and close icon added here are removed on UP or CANCEL; a second DOWN
				// before either would add them twice.
				service.windowManager.addView(service.dimOverlay, overlayParams);
		
				service.windowManager.addView(service.closeIcon, closeParams);
				
				initialX = currentParams.x;
				initialY = currentParams.y;
				initialTouchX = event.getRawX();
				initialTouchY = event.getRawY();
				
				break;
			
			case MotionEvent.ACTION_UP:
				
				service.windowManager.removeView(service.closeIcon);
				service.windowManager.removeView(service.dimOverlay);
				
				// distance comes from the last MOVE, possibly of an earlier gesture, or is
				// snapThreshold + 1 from onCreate.
				if (service.distance <= service.snapThreshold)
				{
					service.windowManager.removeView(service.widgetWifiMobile);
					
					// Clearing the flag before stopSelf makes onDestroy skip a second removeView.
					service.saveWifiMobileSwitchPopUpEnabled(false);
					service.stopSelf();
				}
				
				service.isDragging = true;
				
				// Only a few move events count as a tap, and not a drop that closed the widget
				if (service.isDragging && service.moveCount <= 5 && service.distance > service.snapThreshold)
				{
					// The network is queried again here, not taken from onCreate, since it may
					// have changed since the widget was built.
					service.connectivityManager = (ConnectivityManager)
			        		service.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					service.activeNetworkInfo = service.connectivityManager.getActiveNetworkInfo();
					service.isConnected = service.activeNetworkInfo != null
							&& service.activeNetworkInfo.isConnectedOrConnecting();
					
					Log.i("toggleIt", "Touched");
					Log.i("toggleIt", "isConnected : " + service.isConnected);
					
					// On Wi-Fi with mobile data not connected, Wi-Fi goes off and toggleMobileData
					// is called, showing wifi_off_mobile_on; with both connected the tap changes
					// nothing.
					if (service.isConnected
							&&
							service.activeNetworkInfo != null
							&&
							service.activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
						if (!service.mobileDataController.isMobileDataConnected(service.getApplicationContext()))
						{
							WifiManager wifiManager = (WifiManager) service.getApplicationContext()
									.getSystemService(Context.WIFI_SERVICE);
							wifiManager.setWifiEnabled(false);
							
							service.mobileDataController.toggleMobileData(service.getApplicationContext());
							service.widgetWifiMobile.setImageResource(R.drawable.wifi_off_mobile_on);
							
							service.logger.insertLog(new LogEntry(
									service.getString(R.string.log_mobile_data_on_wifi_off_widget),
									service.getString(R.string.log_type_user), 
									"-",
									service.getString(R.string.log_mobile_data_wifi_switch_floating_widget), 
									new Date()));
						}
					}
					else
					{
						// Off Wi-Fi, connected mobile data is toggled and both-off shown,
						// otherwise Wi-Fi is enabled and wifi_on_mobile_off shown; if each call
						// takes effect, taps cycle from Wi-Fi to mobile, to both off, and back to
						// Wi-Fi.
						if (service.mobileDataController.isMobileDataConnected(service.getApplicationContext()))
						{
							service.mobileDataController.toggleMobileData(service.getApplicationContext());
							service.widgetWifiMobile.setImageResource(R.drawable.wifi_off_mobile_off);
							
							service.logger.insertLog(new LogEntry(
									service.getString(R.string.log_mobile_data_off_wifi_off_widget),
									service.getString(R.string.log_type_user), 
									"-",
									service.getString(R.string.log_mobile_data_wifi_switch_floating_widget), 
									new Date()));
						}
						else
						{
							WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							wifiManager.setWifiEnabled(true);
							service.widgetWifiMobile.setImageResource(R.drawable.wifi_on_mobile_off);
									
							service.logger.insertLog(new LogEntry(
									service.getString(R.string.log_mobile_data_off_wifi_on_widget),
									service.getString(R.string.log_type_user), 
									"-",
									service.getString(R.string.log_mobile_data_wifi_switch_floating_widget), 
									new Date()));
						}
					}
					service.isDragging = false;
				}
				service.moveCount = 0;
				
				// Posted on the main looper; dims the widget five seconds after this release.
				Handler handler = new Handler();
				handler.postDelayed(new WifiMobileFadeRunnable(this), 5 * 1000);
				
				break;
			
			case MotionEvent.ACTION_CANCEL:
				
				// The system took the gesture: the overlay and close icon go as on UP, with no tap.
				service.windowManager.removeView(service.closeIcon);
				service.windowManager.removeView(service.dimOverlay);
				service.moveCount = 0;
				break;
			
			case MotionEvent.ACTION_MOVE:
				
				//Snap drag feature implementation
				
				if (service.isSnapped)
				{
					currentParams.x = 0;
					currentParams.y = service.screenHeight / 8 * 3;
					
					service.isSnapped = false;
				}
				
				service.isDragging = false;
				
				// Offset from the DOWN snapshot: with the widget at (-540, -720) and the press at
				// raw (50, 100), a move to (80, 130) gives (-510, -690).
				currentParams.x = initialX + (int) (event.getRawX() - initialTouchX);
				currentParams.y = initialY + (int) (event.getRawY() - initialTouchY);
				
				// Distance in the centre-based offsets both windows share; (100, 650) against the
				// close icon at (0, 720) gives sqrt(100² + 70²) ≈ 122.1.
				service.distance = Math.sqrt(Math.pow((currentParams.x-closeParams.x),2)
						+ Math.pow((currentParams.y-closeParams.y),2));

				Log.i("", "Dist : " + service.distance + "\n" + "Params.x : " + closeParams.x + " Params.y : " + closeParams.y + "\n"
	        	+ "Widget X : " + currentParams.x + " widget Y : " + currentParams.y + "\n"
	        	+ "event.getRawX() : " + event.getRawX() + " event.getRawY() : " + event.getRawY() + "\n"
	        	+ "Dist Param : " + service.snapThreshold + "\n");
				
				// Within the radius, 153.6 pixels on a 1080 x 1920 display, the widget is pinned
				// to the close icon's offset and isSnapped is set.
				if (service.distance <= service.snapThreshold)
				{
					currentParams.y = service.screenHeight / 8 * 3;
					currentParams.x = 0;
					
					service.isSnapped = true;
				}
				
				service.windowManager.updateViewLayout(service.widgetWifiMobile,  currentParams);
				
				service.moveCount++;
				break;
				
			default:
				break;
		}
		
		return false;
	}
}
