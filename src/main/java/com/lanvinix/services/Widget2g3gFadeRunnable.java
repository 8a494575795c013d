/*
 * Dims the widget2g3g view to about 45% opacity, as 0.45f from API 11 or 114 of 255 before; each
 * release schedules it five seconds later.
 */
package com.lanvinix.services;

import android.annotation.SuppressLint;

class Widget2g3gFadeRunnable implements Runnable
{
	final Widget2g3gTouchListener listener;
	Widget2g3gFadeRunnable(Widget2g3gTouchListener listener)
	{
		this.listener = listener;
	}

	@SuppressLint("NewApi")
	@Override
	public void run()
	{
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			listener.service.widget2g3g.setAlpha(0.45f);
		}
		else
		{
			listener.service.widget2g3g.setAlpha(114);
		}
	}
}
