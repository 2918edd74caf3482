/*
 * Serves the same role for older devices using raw column names and two content URIs: the
 * com.android.calendar authority first, then the bare calendar authority. getEvents excludes
 * calendars by the same preference key but checks no permission, treats status 2 as declined and
 * reads a single color column. Failures are printed or dropped silently, so an error yields an
 * empty or partial list instead of an exception.
 */
package se.selvinex.android.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CalendarAccessorSDK1_13 extends CalendarAccessor{
	
	public Cursor getCalendars() {
		Debug.log("getCalendars");
		Cursor cursor = null;	
		try {
			// Columns are 0 _id, 1 _sync_account, 2 displayName, sorted by account; the second
			// authority is tried when this one throws or returns null, and null comes back if both
			// fail.
			cursor = MyApplication.getAppContext().getContentResolver().query(
					Uri.parse("content://com.android.calendar/calendars"), 
					new String[]{ "_id", "_sync_account", "displayName" },
					null,
					null,
					"_sync_account");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(cursor == null)
		{
			try {
				cursor = MyApplication.getAppContext().getContentResolver().query(
						Uri.parse("content://calendar/calendars"), 
						new String[]{ "_id", "_sync_account", "displayName" },
						null,
						null,
						"_sync_account");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return cursor;
	}
	
	
    public List<CalendarEvent> getEvents(Integer widgetId)
    {
    	//get settings
    	Settings settings = MyApplication.getSettings(widgetId);
    	
    	//get hidden calendars
    	Cursor cals;
		String ignoreTheseCalendars = "";
		// An exception while reading calendars is swallowed, keeping the ids collected before it.
		try{
			cals = this.getCalendars();

			if(cals != null) {
				while (cals.moveToNext()) 
				{
					//calendar shared preferences key
					boolean ignore_this = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean(cals.getString(0) + "cal" + widgetId, true);

					if (!ignore_this)
					{
						if(!ignoreTheseCalendars.equals(""))
							ignoreTheseCalendars += ",";
						ignoreTheseCalendars += cals.getString(0);
					}
				}
				cals.close();
			}
		}catch(Exception e1){}
    	
		Debug.log("getEvents");
    	List<CalendarEvent> result = new ArrayList<CalendarEvent>();
		try
		{
	    	Cursor cur;
			ContentResolver cr = MyApplication.getAppContext().getContentResolver();
			String selection;
			// There is no event id column, so indices run one lower than in the SDK 14 projection:
			// title 0 through description 7.
			String[] projection = new String[] {
				"title", 
			    "eventLocation",
			    "begin",
			    "end",
			    "allDay",
			    "color",
			    "eventTimezone",
			    "description"
			};
			
			
			//get instances
	        DateTime dt = new DateTime();
			//from days span to millisecs span
			long span = dt.minusSeconds(1).plusDays(settings.span() + 1).toLocalDate().toDateTimeAtStartOfDay(dt.getZone()).getMillis();

			if(settings.removeOnEnd())
				selection = "end > " + dt.minusDays(1).getMillis() + " AND selfAttendeeStatus!=2 AND Calendars._id NOT IN("+ignoreTheseCalendars+")";
			else
				selection = "begin > " + dt.minusDays(1).getMillis() + " AND selfAttendeeStatus!=2 AND Calendars._id NOT IN("+ignoreTheseCalendars+")";
			Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
		    ContentUris.appendId(builder, 0);
		    ContentUris.appendId(builder, span);
			cur = cr.query(
					builder.build(), 
					projection, 
					selection, 
					null, 
					"startDay ASC, startMinute ASC"
				);
			
			// Only a null result reaches this fallback; an exception from the first query jumps to
			// the outer catch and returns the list empty.
			if(cur == null)
			{
				builder = Uri.parse("content://calendar/instances/when").buildUpon();
			    ContentUris.appendId(builder, 0);
			    ContentUris.appendId(builder, span);
				cur = cr.query(
						builder.build(), 
						projection, 
						selection, 
						null, 
						"startDay ASC, startMinute ASC"
					);
			}
			
			//add instances
			if(cur != null){
				while (cur.moveToNext()) 
				{
					try{
						Integer color = cur.getInt(5);
						// Every event gets id 0, and a row that throws, such as one with a null
						// allDay value, is dropped silently.
						result.add(
							new CalendarEvent(
								0, 
								cur.getString(0), 
								cur.getString(1), 
								cur.getLong(2), 
								cur.getLong(3), 
								cur.getString(4).equals("1"),
								color,
								cur.getString(6), 
								cur.getString(7)
							)
						);
					}catch(Exception e2){}
				}
				cur.close();
			}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
		return result;
    }
}
