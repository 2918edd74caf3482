/*
 * Reads calendars and event instances through the CalendarContract provider. Both public methods
 * first call havePermission, which on SDK 23 and above posts a notification when calendar read
 * access is missing. getEvents uses getCalendars to build a comma-separated list of calendar ids
 * the widget excludes, then queries Instances up to the end of the configured span, filtering by
 * time, declined status and that id list. Each row becomes a CalendarEvent; failures are reported
 * through ACRA only when Debug.show is set and Debug.isDebug is not.
 */
package se.selvinex.android.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.joda.time.DateTime;

@SuppressLint("NewApi")
public class CalendarAccessorSDK14 extends CalendarAccessor{
	/**
	 * Returns false only on SDK 23 and above when READ_CALENDAR is not granted; each such call
	 * re-posts notification id 1, replacing the earlier one rather than stacking, and tapping it
	 * opens PermissionActivity and dismisses it.
	 */
	private boolean havePermission()
	{
		//since SDK23 asking for permissions
		boolean result=true;
		if (Build.VERSION.SDK_INT >= 23 && MyApplication.getAppContext().checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED){
			result=false;

			//notification
			Notification.Builder mBuilder = new Notification.Builder(MyApplication.getAppContext())
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle("Smooth Calendar")
					.setContentText("Smooth Calendar needs permission to read the calendar storage");

			//open permission checker activity
			Intent resultIntent = new Intent(MyApplication.getAppContext(), PermissionActivity.class);

			// Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one
			// PendingIntent.
			PendingIntent resultPendingIntent =
					PendingIntent.getActivity(
							MyApplication.getAppContext(),
							0,
							resultIntent,
							PendingIntent.FLAG_UPDATE_CURRENT
					);
			mBuilder.setContentIntent(resultPendingIntent);

			//Register notification
			int mNotificationId = 1;
			NotificationManager mNotifyMgr = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.notify(mNotificationId, mBuilder.build());
		}
		return result;
	}

	
	/**
	 * Returns null when permission is missing or the query throws; otherwise columns are 0 id, 1
	 * account name, 2 display name, and the caller must close the cursor.
	 */
	public Cursor getCalendars() {
		Cursor cursor=null;
		if(havePermission()){
			final String[] CALENDAR_PROJECTION = new String[] {
					Calendars._ID,
					Calendars.ACCOUNT_NAME, 
					Calendars.CALENDAR_DISPLAY_NAME
			};
			try {
				cursor = MyApplication.getAppContext().getContentResolver()
						.query(
							Calendars.CONTENT_URI, 
							CALENDAR_PROJECTION, 
							null,
							null,
							null
							);
			} catch (Exception e) {
				if(Debug.show && !Debug.isDebug){
					ACRA.getErrorReporter().handleException(e);
				}
			}
		}
		return cursor;
	}
	
    public List<CalendarEvent> getEvents(Integer widgetId)
    {
    	List<CalendarEvent> result;
    	if(!havePermission())
			result = new ArrayList<CalendarEvent>();
		else
		{
			//get settings
	    	Settings settings = MyApplication.getSettings(widgetId);
	    	
	    	
	    	//get hidden calendars
	    	Cursor cals;
			String ignoreTheseCalendars = "";
			cals = getCalendars();
			if(cals != null) {
				while (cals.moveToNext()) {
					//calendar shared preferences key
					boolean ignore_this = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean(cals.getString(0) + "cal" + widgetId, true);
					// The key is the calendar id, "cal", then the widget id, defaulting to true;
					// only calendars stored as false are excluded. Example: ids 3 and 7 stored
					// false for widget 12 give "3,7".
					if (!ignore_this)
					{
						if(!ignoreTheseCalendars.equals(""))
							ignoreTheseCalendars += ",";
						ignoreTheseCalendars += cals.getString(0);
					}
				}
				cals.close();
			}
	    	
	    	
	    	// The window end is the start of the day span+1 days after one second before now: at
	    	// 10:00 with span 2 it is midnight three days ahead, while at exactly 00:00 the
	    	// subtracted second moves it one day earlier.
	    	result = new ArrayList<CalendarEvent>();
			
	    	//get instances
	        DateTime dt = new DateTime();
			//from days span to millisecs span
			long span = dt.minusSeconds(1).plusDays(settings.span() + 1).toLocalDate().toDateTimeAtStartOfDay(dt.getZone()).getMillis();

			// Events are kept while their end (removeOnEnd) or begin is later than 24 hours ago,
			// minus declined invitations and excluded calendars.
			String filter;
			if(settings.removeOnEnd())
				filter = Instances.END + " > " + dt.minusDays(1).getMillis() + " AND " + Instances.SELF_ATTENDEE_STATUS + "!="+Attendees.ATTENDEE_STATUS_DECLINED + " AND "+Instances.CALENDAR_ID +" NOT IN(" + ignoreTheseCalendars+")";
			else
				filter = Instances.BEGIN + " > " + dt.minusDays(1).getMillis() + " AND " + Instances.SELF_ATTENDEE_STATUS + "!="+Attendees.ATTENDEE_STATUS_DECLINED + " AND "+Instances.CALENDAR_ID +" NOT IN(" + ignoreTheseCalendars+")";
			
			
			final String[] INSTANCE_PROJECTION = new String[] {
				Instances.EVENT_ID,     	  // 0
				Instances.TITLE,              // 1
			    Instances.EVENT_LOCATION,     // 2
			    Instances.BEGIN,              // 3
			    Instances.END,                // 4
			    Instances.ALL_DAY,			  // 5
				Instances.CALENDAR_COLOR,	  // 6
				Instances.EVENT_TIMEZONE,	  // 7
				Instances.EVENT_COLOR,		  // 8
				Instances.DESCRIPTION		  // 9
			};

			// Instances needs a begin and an end path segment; begin 0 leaves the lower cutoff to
			// the selection.
			Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		    ContentUris.appendId(builder, 0);
		    ContentUris.appendId(builder, span);

		    Cursor cur;
			try {
				cur = MyApplication.getAppContext().getContentResolver().query(builder.build(), INSTANCE_PROJECTION, filter, null, "startDay ASC, startMinute ASC");
				
				if(cur != null){
					while (cur.moveToNext()) 
					{
						// A failing row, such as a null all-day value throwing in equals, is
						// skipped so the remaining rows still load.
						try{
							// A non-zero per-event color overrides the calendar color.
							Integer color = cur.getInt(6);
							if(cur.getInt(8) != 0)
								color = cur.getInt(8);
							result.add(
								new CalendarEvent(
									cur.getLong(0), 
									cur.getString(1), 
									cur.getString(2), 
									cur.getLong(3), 
									cur.getLong(4), 
									cur.getString(5).equals("1"),
									color,
									cur.getString(7),
									cur.getString(9)
								)
							);
						}catch(Exception e2){
							if(Debug.show && !Debug.isDebug){
								ACRA.getErrorReporter().handleException(e2);
							}
						}
					}
					cur.close();
				}
			} catch (Exception e) {
				if(Debug.show && !Debug.isDebug){
					ACRA.getErrorReporter().handleException(e);
				}
			}
	    }
		return result;
    }
}
