/*
 * Dims the mobile data widget to about 45% opacity, as 0.45f from API 11 or 114 of 255 before;
 * each release schedules it five seconds later.
 */
package com.lanvinix.services;

import android.annotation.SuppressLint;

class MobileDataFadeRunnable implements Runnable
{
	final MobileDataTouchListener listener;
	MobileDataFadeRunnable(MobileDataTouchListener listener)
	{
		this.listener = listener;
	}

	@SuppressLint("NewApi")
	@Override
	public void run()
	{
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			listener.service.widgetMobileData.setAlpha(0.45f);
		}
		else
		{
			listener.service.widgetMobileData.setAlpha(114);
		}
	}
}
