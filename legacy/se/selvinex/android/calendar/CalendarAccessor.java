/*
 * Chooses and keeps a single calendar backend: the first getInstance call picks the subclass from
 * the SDK level, loads it by class name and stores it, and later calls return that stored object.
 */
package se.selvinex.android.calendar;

import android.database.Cursor;

import java.util.List;

public abstract class CalendarAccessor {
	private static CalendarAccessor sInstance;
	
	public static CalendarAccessor getInstance()
	{
		if(sInstance == null)
		{
			String className;
			
			if(SmoothCalendarSupport.getSDK() < 14)
				className = "se.selvinex.android.calendar.CalendarAccessorSDK1_13";
			else
				className = "se.selvinex.android.calendar.CalendarAccessorSDK14";
			
	        try {
	        	// Neither subclass is referenced directly here; a missing class or a failing
	        	// constructor is rethrown as IllegalStateException.
	        	Class<? extends CalendarAccessor> clazz = Class.forName(className).asSubclass(CalendarAccessor.class);
	        	sInstance = clazz.newInstance();
	        } catch (Exception e) {
	        	throw new IllegalStateException(e);
	        }
		}
		
		return sInstance;
	}

	
	public abstract Cursor getCalendars();
	public abstract List<CalendarEvent> getEvents(Integer widgetId);
}
