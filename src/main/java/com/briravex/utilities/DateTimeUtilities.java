/*
 * Formats times for display, as a fixed 24-hour clock string, and turns "HH:mm" strings into times
 * through SelectTimeDialog.
 */
package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.briravex.dialogs.SelectTimeDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtilities {
	private static final String TIME_FORMAT = "HH:mm:ss";

	public static String getStringDateTime(Context context, long millis) {
		Date date = new Date(millis);
		// Date and time follow the user's locale and 12- or 24-hour setting, joined by a space.
		return String.format("%s %s", DateFormat.getDateFormat(context).format(date), DateFormat.getTimeFormat(context).format(date));
	}

	public static String getTimeString(long millis) {
		// The US locale and "HH:mm:ss" keep the output the same whatever the device's settings.
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(millis));
	}

	public static String getNowString() {
		return getTimeString(System.currentTimeMillis());
	}

	/**
	 * The next time the clock shows the given "HH:mm": today if still ahead, else tomorrow.
	 */
	public static long getNextDayTimeHour(String time) {
		return SelectTimeDialog.getTimeFromString(time, true);
	}

	/**
	 * The same conversion as getNextDayTimeHour, with the flag set to false.
	 */
	public static long getCurrentDayTimeHour(String time) {
		return SelectTimeDialog.getTimeFromString(time, false);
	}
}
