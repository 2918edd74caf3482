/*
 * Holds one event instance, derives display flags when built, and later renders its preformatted
 * date and time strings, title, location and notes as one line. The constructor keeps the raw
 * inputs in beginNoTZ and endNoTZ, shifts all-day times to local wall-clock midnight and leaves
 * timed instants as they are. multiDay, isToday, isTomorrow and active reflect the clock at
 * construction only.
 */
package se.selvinex.android.calendar;

import android.widget.RemoteViews;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;

public class CalendarEvent implements Comparable<CalendarEvent>{
	/**
	 * Sorts by begin descending: the event beginning later compares lower and comes first; equal
	 * begins compare as 0.
	 */
	public int compareTo(CalendarEvent other) {
		if(begin > other.begin)
			return -1;
		else if(begin < other.begin)
			return 1;
		return 0;
	}
	
	public CalendarEvent(long id, String title, String location, long begin, long end, boolean allDay, int color, String timezone, String description)
	{
		//setup todays and tomorrows day start in local TZ
		DateTime dt = new DateTime();
		long today = dt.toLocalDate().toDateTimeAtStartOfDay(dt.getZone()).getMillis();
		long tomorrow = dt.plusDays(1).toLocalDate().toDateTimeAtStartOfDay(dt.getZone()).getMillis();
		this._id = id;
		this.title = title == null ? "" : title;
		this.location = location == null ? "" : location;
		this.description = description == null ? "" : description;
		this.timezone = timezone == null ? "UTC" : timezone;
		
		//parse begin time, all day events retain their fields in the local TZ
		beginNoTZ = begin;
		// All-day values mark UTC midnight; retaining fields in the default zone turns that into
		// local midnight, so in UTC+2 the millis drop by two hours.
		if(allDay){
			DateTime startTime = new DateTime(begin, DateTimeZone.UTC);
			startTime = startTime.withZoneRetainFields(DateTimeZone.getDefault());
			begin = startTime.getMillis();
		}else{
			// The instant is unchanged, since getMillis ignores the zone, but an unknown timezone
			// id makes forID throw and the constructor fail.
			DateTime startTime = new DateTime(begin, DateTimeZone.forID(this.timezone));
			begin = startTime.getMillis();
		}
		this.begin = begin;
		//parse end time, all day events retain their fields in the local TZ
		endNoTZ = end;
		if(allDay){
			DateTime endTime = new DateTime(end, DateTimeZone.UTC);
			endTime = endTime.withZoneRetainFields(DateTimeZone.getDefault());
			end = endTime.getMillis();
		}else{
			DateTime endTime = new DateTime(end, DateTimeZone.forID(this.timezone));
			end = endTime.getMillis();
		}
		this.end = end;
		//all day events end 1 second earlier
		this.allDay = allDay; if(allDay) this.end -= 1000;
		
		// With the one-second trim, an all-day event ending at the next midnight ends at 23:59:59
		// the same day, so multiDay stays false.
		multiDay = (!SmoothCalendarSupport.isSameDay(this.begin, this.end));
		isToday = SmoothCalendarSupport.isSameDay(this.begin, today);
		isTomorrow = SmoothCalendarSupport.isSameDay(this.begin, tomorrow);
		// active needs now strictly between begin and end.
		if(this.begin < (dt.getMillis()) && this.end > (dt.getMillis()))
			this.active = true;
		this.color = color;
	}

	public boolean allDay = false, multiDay = false, active = false, isToday, isTomorrow;
	
	/* dates
	 * 
	 * begin and end are the adjusted times, all day events reflect the wall clock time in local timezone.
	 * beginNoTZ and endNoTZ are the raw values as read from the calendar.
	 * 
	 */
	
	public String startDate = "", startTime = "", stopDate = "", stopTime = "";
	public long _id, begin, end, beginNoTZ, endNoTZ;
	public String title, description = "", location, timezone;
	public int color, textcolor;	
	public RemoteViews remoteView;
	
	/**
	 * Appends parts in settings.sortOrder order, matching date, title, location and notes
	 * case-insensitively and only when that part is enabled; other entries are ignored, parts are
	 * joined by single spaces, and a JSON error returns what was built so far.
	 */
	public String render(int appWidgetId)
	{
		Settings settings = MyApplication.getSettings(appWidgetId);
		String textline = "";
		try {
			JSONArray order;
			order = settings.sortOrder();
			for(int ii=0; ii<order.length(); ii++)
			{
				String current = order.getString(ii);
	
				//add date
				if(current.equalsIgnoreCase("date") && settings.showDate())
				{
					// Example: startDate "Mon", startTime "10:00", stopTime "11:00" and no
					// stopDate yield "Mon 10:00-11:00".
					if(!textline.equalsIgnoreCase(""))
						textline += " ";
					if(!startDate.equalsIgnoreCase(""))
						textline += startDate;
					if(!startTime.equalsIgnoreCase(""))
					{
						if(!textline.equalsIgnoreCase(""))
							textline += " ";
						textline += startTime;
					}
					if(!stopDate.equalsIgnoreCase("") || !stopTime.equalsIgnoreCase(""))
						textline += "-";
					if(!stopDate.equalsIgnoreCase(""))
					{
						textline += stopDate;
						if(!stopTime.equalsIgnoreCase(""))
							textline += " " + stopTime;
					}
					else if(!stopTime.equalsIgnoreCase(""))
						textline += stopTime;
				}
				
				//add title
				if(current.equalsIgnoreCase("title") && settings.showTitle())
				{
					if(!textline.equalsIgnoreCase(""))
						textline += " ";
					textline += title;
				}
				//add location
				if(current.equalsIgnoreCase("location") && settings.showLocation())
				{
					if(!textline.equalsIgnoreCase(""))
						textline += " ";
					textline += location;
				}
				if(current.equalsIgnoreCase("notes") && settings.showNotes())
				{
					if(!textline.equalsIgnoreCase(""))
						textline += " ";
					textline += description;
				}
			}
		} catch (JSONException e) {
			Debug.log("failed to parse display order");
		}
		return textline;
	}
}
