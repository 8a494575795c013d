/*
 * Countdown that, on finishing, marks the turn-on alarm inactive through the activity's setter,
 * refreshes the alarm display and logs an info line. Ticks do nothing.
 */
package com.lanvinix.activities;

import android.os.CountDownTimer;
import android.util.Log;

class TurnOnCountdownTimer extends CountDownTimer {
	final BaseActivity activity;

	TurnOnCountdownTimer(BaseActivity activity, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onFinish() {
		activity.setTurnOnInternetActive(false);
		activity.refreshAlarmState();
		Log.i("toggleIt", "Turn On Properties");
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
}
