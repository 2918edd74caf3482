package se.selvinex.android.calendar;

import android.util.Log;

/**
 * Debug output of the widget's classes.
 */
public class Debug {
	public static void log(String message) {
		Log.d("CalendarWidget", message);
	}
}
