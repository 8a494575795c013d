/*
 * Handles gestures on the floating widget2g3g view, using drag and snap state kept in Services. A
 * press brightens it and shows the dim overlay and close icon. Moves drag it and pin it to the
 * close icon within snapThreshold, and a release hides both again. Dropping it on the close icon
 * clears its flag, removes it and stops the service, while a release after at most five moves
 * calls switchNetworkMode and logs it. Each release schedules the fade.
 */
package com.lanvinix.services;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;

import com.lanvinix.java.CellularSwitcher;
import com.lanvinix.model.LogEntry;
import com.lanvinix.toggleIt.R;

import java.util.Date;

class Widget2g3gTouchListener implements OnTouchListener
{
	final Services service;
	final WindowManager.LayoutParams normalParams;
	final WindowManager.LayoutParams overlayParams;
	final WindowManager.LayoutParams closeParams;
	/**
	 * Same object as normalParams, moved in place on each MOVE.
	 */
	private WindowManager.LayoutParams currentParams;
	private float initialTouchX, initialTouchY;
    private int initialX, initialY;
	
	Widget2g3gTouchListener(Services service, WindowManager.LayoutParams normalParams,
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
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			
			if (android.os.Build.VERSION.SDK_INT >= 11)
			{
				// Raised to 0.9 while touched; 230 is the same level on the 0 to 255 scale used
				// below API 11.
				service.widget2g3g.setAlpha(0.9f);
			}
			else
			{
				service.widget2g3g.setAlpha(230);
			}
		
			// DOWN adds the dim overlay and close icon, UP or CANCEL removes them; each DOWN must be
			// matched by one of them before the next, since a view can be added only once.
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
			
			// distance is whatever the last MOVE left, possibly from an earlier gesture, or
			// snapThreshold + 1 from onCreate.
			if (service.distance <= service.snapThreshold)
			{
				// The flag is cleared before stopSelf, so onDestroy skips removing the widget
				// again.
				service.savePopUp2g3gEnabled(false);
				
				service.windowManager.removeView(service.widget2g3g);
				
				service.stopSelf();
			}
			
			service.isDragging = true;
			
			// Only a few move events count as a tap, and not a drop that closed the widget
			if (service.isDragging && service.moveCount <= 5 && service.distance > service.snapThreshold)
			{
				// A new CellularSwitcher replaces the service's instance before each switch.
				service.cellularSwitcher = new CellularSwitcher();
				
				service.cellularSwitcher.switchNetworkMode(service.getApplicationContext());
				service.logger.insertLog(new LogEntry(
						service.getString(R.string.log_2g3g_switch_widget_action),
						service.getString(R.string.log_type_user), 
						"-",
						service.getString(R.string.log_2g3g_switch_floating_widget), 
						new Date()));
									
				service.isDragging = false;
			}
			service.moveCount = 0;
			
			// Posted to the main looper that delivers touches; the fade runs five seconds after
			// this release even if a new press came since.
			Handler handler = new Handler();
			handler.postDelayed(new Widget2g3gFadeRunnable(this), 5 * 1000);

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
			
			// Offset from the DOWN snapshot: with the widget at (-540, -720) and the press at raw
			// (50, 100), a move to (80, 130) gives (-510, -690).
			currentParams.x = initialX + (int) (event.getRawX() - initialTouchX);
			currentParams.y = initialY + (int) (event.getRawY() - initialTouchY);
			
			service.distance = Math.sqrt(Math.pow((currentParams.x-closeParams.x),2)
					+ Math.pow((currentParams.y-closeParams.y),2));

			Log.i("", "Dist : " + service.distance + "\n" + "Params.x : " + closeParams.x + " Params.y : " + closeParams.y + "\n"
        	+ "Widget X : " + currentParams.x + " widget Y : " + currentParams.y + "\n"
        	+ "event.getRawX() : " + event.getRawX() + " event.getRawY() : " + event.getRawY() + "\n"
        	+ "Dist Param : " + service.snapThreshold + "\n");
			
			// On a 1080 x 1920 display the radius is 153.6, so a widget at (100, 650), 122.1 from
			// the icon at (0, 720), snaps onto it.
			if (service.distance <= service.snapThreshold)
			{
				currentParams.y = service.screenHeight / 8 * 3;
				currentParams.x = 0;
				
				service.isSnapped = true;
			}
			
			service.windowManager.updateViewLayout(service.widget2g3g,  currentParams);
			
			service.moveCount++;
			break;
			
		default:
			break;
		}
		
		return false;
	}
}
