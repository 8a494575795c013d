/*
 * Countdown that, when it runs out, marks the turn-off alarm inactive through the activity's
 * setter, refreshes the alarm display and writes an info log line. Ticks do nothing.
 */
package com.lanvinix.activities;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.util.Log;

class TurnOffCountdownTimer extends CountDownTimer {
	final BaseActivity activity;

	TurnOffCountdownTimer(BaseActivity activity, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onFinish() {
		activity.setTurnOffInternetActive(false);
		activity.refreshAlarmState();
		Log.i("toggleIt", "Turn Off Properties");
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onTick(long millisUntilFinished) {
	}
}
