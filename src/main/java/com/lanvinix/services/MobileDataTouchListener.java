/*
 * Drives the floating mobile data widget through one gesture at a time, reading and writing drag
 * state kept in the Services instance that built it. A press brightens the widget and shows the
 * dim overlay and close icon. Moves drag the widget by the finger's offset and pin it onto the
 * close icon when within snapThreshold, and a release hides both again. Releasing on the close
 * icon removes the widget, clears its flag and stops the service, while a release after at most
 * five moves turns Wi-Fi off and switches mobile data. Every release schedules the fade.
 */
package com.lanvinix.services;

import android.annotation.SuppressLint;
import android.content.Context;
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

class MobileDataTouchListener implements OnTouchListener
{
	final Services service;
	final WindowManager.LayoutParams normalParams;
	final WindowManager.LayoutParams overlayParams;
	final WindowManager.LayoutParams closeParams;
	
	/**
	 * Same object as normalParams; each MOVE writes the new x and y into it before
	 * updateViewLayout.
	 */
	private WindowManager.LayoutParams currentParams;
	/**
	 * Raw touch point and widget offset captured on DOWN; each MOVE measures from these, not from
	 * the previous move.
	 */
	private float initialTouchX, initialTouchY;
    private int initialX, initialY;
	
	MobileDataTouchListener(Services service, WindowManager.LayoutParams normalParams,
			WindowManager.LayoutParams overlayParams, WindowManager.LayoutParams closeParams)
	{
		this.service = service;
		this.normalParams = normalParams;
		this.overlayParams = overlayParams;
		this.closeParams = closeParams;
		this.currentParams = this.normalParams;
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
					// Raised to 0.9 while touched; the integer overload below API 11 takes 0 to
					// 255, where 230 is the same level.
					service.widgetMobileData.setAlpha(0.9f);
				}
				else
				{
					service.widgetMobileData.setAlpha(230);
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
				
				// distance still holds what the last MOVE left, possibly in an earlier gesture, or
				// snapThreshold + 1 from onCreate when no move has come yet.
				if (service.distance <= service.snapThreshold)
				{
					// The widget is removed here, and clearing its flag keeps onDestroy from
					// removing it a second time after stopSelf.
					service.windowManager.removeView(service.widgetMobileData);
					
					service.saveMobileNetworkPopUpEnabled(false);
					service.stopSelf();
				}
				
				service.isDragging = true;
				
				// Only a few move events count as a tap, and not a drop that closed the widget
				if (service.isDragging && service.moveCount <= 5 && service.distance > service.snapThreshold)
				{
					WifiManager wifiManager = (WifiManager) service.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(false);
					
					// The icon follows the state before the toggle: connected now means the off
					// icon and an off log entry.
					if (service.mobileDataController.isMobileDataConnected(service.getApplicationContext()))
					{
						service.widgetMobileData.setImageResource(R.drawable.mobile_data_off);
						service.mobileDataController.toggleMobileData(service.getApplicationContext());
						
						service.logger.insertLog(new LogEntry(
								service.getString(R.string.log_mobile_data_off_widget),
								service.getString(R.string.log_type_user), 
								"-",
								service.getString(R.string.log_mobile_data_switch_floating_widget), 
								new Date()));
					}
					else
					{
						service.widgetMobileData.setImageResource(R.drawable.mobile_data_on);
						service.mobileDataController.toggleMobileData(service.getApplicationContext());
						
						service.logger.insertLog(new LogEntry(
								service.getString(R.string.log_mobile_data_on_widget),
								service.getString(R.string.log_type_user), 
								"-",
								service.getString(R.string.log_mobile_data_switch_floating_widget), 
								new Date()));
					}
										
					service.isDragging = false;
				}
				service.moveCount = 0;
				
				// onTouch runs on the main thread, so the fade goes to its looper and fires five
				// seconds on even if a new press came since.
				Handler handler = new Handler();
				handler.postDelayed(new MobileDataFadeRunnable(this), 5 * 1000);
				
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
				
				service.distance = Math.sqrt(Math.pow((currentParams.x-closeParams.x),2)
						+ Math.pow((currentParams.y-closeParams.y),2));

				Log.i("", "Dist : " + service.distance + "\n" + "Params.x : " + closeParams.x + " Params.y : " + closeParams.y + "\n"
	        	+ "Widget X : " + currentParams.x + " widget Y : " + currentParams.y + "\n"
	        	+ "event.getRawX() : " + event.getRawX() + " event.getRawY() : " + event.getRawY() + "\n"
	        	+ "Dist Param : " + service.snapThreshold + "\n");
				
				// Inside the radius the widget sits exactly on the close icon's offset (0,
				// screenHeight / 8 * 3), the same place closeParams got in onCreate.
				if (service.distance <= service.snapThreshold)
				{
					currentParams.y = service.screenHeight / 8 * 3;
					currentParams.x = 0;
					
					service.isSnapped = true;
				}
				
				service.windowManager.updateViewLayout(service.widgetMobileData,  currentParams);
				
				service.moveCount++;
				break;
				
			default:
				break;
		}
		
		return false;
	}
}
