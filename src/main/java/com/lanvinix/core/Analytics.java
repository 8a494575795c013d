/*
 * Keeps one process-wide analytics tracker in static fields and sends event hits through it.
 * initialize must run before sendEvent, because sendEvent calls tracker directly.
 */
package com.lanvinix.core;

import android.content.Context;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

	public static Tracker tracker = null;
	public static GoogleAnalytics googleAnalytics = null;

	public static void initialize(Context context) {
		// Both objects are rebuilt if either is still null, so later calls after a successful
		// setup do nothing.
		if (googleAnalytics == null || tracker == null) {
			googleAnalytics = GoogleAnalytics.getInstance(context);
			tracker = googleAnalytics.newTracker("UA-XXXXXXXX-X");
		}
	}

	public static boolean sendEvent(String eventCategory, String label,
			String action) {
		try {
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(eventCategory).setLabel(label)
					.setAction(action).build());
		} catch (WindowManager.BadTokenException ex) {
			return false;
		}
		return true;
	}
}
