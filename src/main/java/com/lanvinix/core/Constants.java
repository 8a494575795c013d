/*
 * Shared integer codes: the device's SDK level, the two schedule actions and five statuses, each
 * equal to its position in the matching string array, and the request code the schedule screen is
 * started with.
 */
package com.lanvinix.core;

import android.os.Build;

public class Constants {

	/** The device's SDK level. */
	public static final int apiLevel = Build.VERSION.SDK_INT;

	/** Schedule actions; the values index R.array.schedule_actions. */
	public static final int turnOffAction = 0;
	public static final int turnOnAction = 1;

	/** Schedule statuses; the values index R.array.schedule_statuses. */
	public static final int STATUS_SCHEDULED = 0;
	public static final int statusDone = 1;
	public static final int statusTurnOnFailed = 2;
	public static final int statusTurnOffFailed = 3;
	public static final int statusError = 4;

	/** Request code of the schedule screen; ActivityScheduleList reloads its list on return. */
	public static final int scheduleRequestCode = 100;
}
