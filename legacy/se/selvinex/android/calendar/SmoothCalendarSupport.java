/*
 * Builds the RemoteViews for a calendar home-screen widget and schedules its next refresh.
 * createWidget lays out the frame: menu buttons, or padding spacers, icon, background and a click
 * target. renderContent fills the frame's content area with rows built from getEvents, which
 * merges calendar events and tasks, then filters, formats and colors them according to the
 * widget's Settings. While getEvents walks the kept events it calls setNextUpdate, which keeps one
 * RTC alarm to RefreshReceiver at the earliest future time asked for. Locale, SDK level and the
 * pending alarm live in static fields shared by every widget in the process.
 */
package se.selvinex.android.calendar;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Has only static members; the fields below are process-wide state shared by all widgets: the
 * cached locale, the SDK level, and the one pending refresh alarm with its time.
 */
public class SmoothCalendarSupport {
	public static final String URI_SCHEME = "smooth_calendar";
	/**
	 * Intent action strings; createWidget puts the menu, calendar and config ones on its click
	 * intents to SmoothCalendar.
	 */
	public static String ACTION_WIDGET_MENU = "ActionMenuWidget";
	public static String ACTION_WIDGET_CALENDAR = "ActionCalendarWidget";
	public static String ACTION_WIDGET_CONFIG = "ActionConfigWidget";
	public static String ACTION_WIDGET_UPDATE = "ActionWidgetUpdate";
	public static String ACTION_WIDGET_REFRESH = "ActionWidgetRefresh";
	public static String ACTION_WIDGET_BUILD = "ActionWidgetBuild";
	
	public static String EXTRA_CALENDAR_ID = "ExtraCalendarId";
	public static String EXTRA_CALENDAR_BEGIN = "ExtraCalendarBegin";
	public static String EXTRA_CALENDAR_END = "ExtraCalendarEnd";
	
	/**
	 * Null until getSDK reads Build.VERSION.SDK_INT; it stays null if that read fails, so the next
	 * call tries again.
	 */
	private static Integer sdk  = null;
	/**
	 * Null until getLocale first runs; after that the chosen locale is kept for the life of the
	 * process, so a later change of the device locale is not picked up here.
	 */
	private static Locale locale = null;
	
	/**
	 * The refresh broadcast currently scheduled, or null; setNextUpdate cancels it before
	 * scheduling a new one.
	 */
	private static PendingIntent mAlarmSender;
	
	/**
	 * Time in ms of the scheduled refresh, or 0 when none is pending; setNextUpdate only moves it
	 * earlier, or resets it to 0 once it has passed.
	 */
	private static long mNextUpdate = 0;

	
	/**
	 * Formats the abbreviated month name of time 0 in the default locale; if that text parses as
	 * an integer, the locale has no month names and Locale.US is used instead. So "01" gives US,
	 * while "Jan" keeps the default.
	 */
	public static Locale getLocale() {
		if (locale == null) {
			locale = Locale.getDefault();
			Debug.log("Checking the Locale");
			SimpleDateFormat checkLocale = new SimpleDateFormat("MMM", Locale.getDefault());
			Debug.log("It renders as " + checkLocale.format(0).toString());
			Integer badLocale = null;
			try{
				// Only a successful parse sets badLocale; a NumberFormatException leaves it null
				// and keeps the default locale.
				badLocale = Integer.parseInt(checkLocale.format(0));
			} catch (NumberFormatException e) {
			}
			if (badLocale != null) {
				Debug.log("The locale is messed up");
				locale = Locale.US;
			}
			Debug.log("locale=" + locale);
		}
		return locale;
	}
	
	/**
	 * Reads SDK_INT by reflection and caches it; callers compare the result against API levels 14,
	 * 16 and 19 to choose between code paths.
	 */
	public static Integer getSDK() {
		if (sdk == null){
			try{
				Class<?> buildClass = Class.forName("android.os.Build$VERSION");
				Field verField = buildClass.getField("SDK_INT");
				// SDK_INT is a static field, so the object passed to getInt is ignored.
				sdk = verField.getInt(verField);
				
			}catch (Exception e) {
			}
			Debug.log("sdk=" + sdk);
		}
		return sdk;
	}
	
	/**
	 * Returns the pixel height a TextView needs for the text at the given size and style;
	 * renderColor uses it to make the color bar as tall as a row.
	 */
	public static int getTextHeight(Context context, String text, float size, int style) {
		int measuredHeight;
		
		try{
			// fall back to the application context when none is given
			Context context1 = context;
			if (context == null) {
				context1 = MyApplication.getAppContext();
			}
			TextView tv = new TextView(context1);
			tv.setTextSize(size);
			SpannableString s = new SpannableString(text);
			s.setSpan(new StyleSpan(style), 0, text.length(), 0);
			
			tv.setText(s);
			// Measure spec 0 is UNSPECIFIED in both directions, so the view reports the height it
			// wants with no width limit, and a single line does not wrap.
			tv.measure(0, 0);
			
			measuredHeight = tv.getMeasuredHeight();
			
			// Clamped to at least 1 because the height becomes a Bitmap height, and createBitmap
			// rejects zero.
			if (measuredHeight < 1) {
				measuredHeight = 1;
			}
		}catch(Exception e) {
			Debug.log("Failed to use textview for measure, using size*2");
			// The cast binds before the multiplication: size 12.7 becomes 12, giving 24.
			measuredHeight = (int)size*2;
		}
	
		return measuredHeight;
	}
	/**
	 * Compares two epoch-millisecond times by their date fields only, ignoring the time of day.
	 * For example, 09:00 and 23:59 on one date match, while 23:59 and 00:01 on the next day do
	 * not.
	 */
	public static boolean isSameDay(long date1, long date2) {
		DateTimeComparator comparator = DateTimeComparator.getDateOnlyInstance();
		return (comparator.compare(date1, date2) == 0);
	}
	

	
	/**
	 * Finds an activity to open when the widget's calendar is tapped. An empty or "0" setting
	 * tries a fixed list of launcher components in order and keeps the first one that resolves.
	 * "none" returns null, and any other value must be "package,class". The result is null when
	 * the last component tried resolves to no activity.
	 */
	public static Intent getCalendarIntent(Context context, int appWidgetId) {
		Intent intent;
		List<ResolveInfo> list;
		final PackageManager packageManager = context.getPackageManager();
		Settings settings = MyApplication.getSettings(appWidgetId);
		
		Debug.log("Looking for calendar");
		Debug.log("appWidgetId=" + appWidgetId);
		// Use default calendar
		if (settings.calendarApplication().equals("") | settings.calendarApplication().equals("0")) {

			intent = new Intent();
			intent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
			// MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, so
			// an empty list means this explicit intent cannot be launched.
			list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			
			if (list.size() == 0 ) {
				Debug.log("No FroYo Calendar found");
				intent = new Intent();
				intent.setComponent(new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity"));
				list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				
				if (list.size() == 0) {
					Debug.log("No Default Calendar found");
					intent = new Intent();
					intent.setComponent(new ComponentName("com.motorola.calendar","com.android.calendar.AllInOneActivity"));
					list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					
					if (list.size() == 0) {
						Debug.log("No Samsung Calendar found");
						intent = new Intent();
						intent.setComponent(new ComponentName("com.htc.calendar", "com.htc.calendar.LaunchActivity"));  
						list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						
						if (list.size() == 0) {
							Debug.log("No HTC Calendar found");
						}
					}
				}
			} 
		}
		else {
			if(settings.calendarApplication().equals("none")) return null;
			// The stored value must hold the package and class joined by a comma; without a comma
			// TextUtils.split yields a single element and temp[1] throws.
			String[] temp = TextUtils.split(settings.calendarApplication(), ","); // split intent back into a component
			intent = new Intent();
			intent.setComponent(new ComponentName(temp[0], temp[1]));
			list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		}
		// Both branches leave list holding the query result for the last intent tried, so this one
		// check covers the whole fallback chain.
		if (list.size() > 0 ) { 
			return intent;
		} else {
			Debug.log("Failed to find calendar application");

			return null;
		}
	}
	

	/**
	 * Sets the widget_background image from the background code: 0 is a custom image URI (an empty
	 * URI clears it), 1 is none, 2 to 4 are built-in drawables and 5 is a solid color. Any other
	 * code leaves the view as it was. background is unboxed by the switch, and color is unboxed in
	 * case 5, so these must not be null.
	 */
	@SuppressWarnings("deprecation")
	public static void renderBackground(RemoteViews rv, Context context, Integer background, Integer color, String URI) {
		switch (background) {
		case 0:
			if (!"".equals(URI)) {
				Debug.log(URI);
				rv.setImageViewUri(R.id.widget_background, Uri.parse(URI));
			} else {
				// Resource id 0 clears the image.
				rv.setImageViewResource(R.id.widget_background, 0);
			}
			break;
		case 1:
			rv.setImageViewResource(R.id.widget_background, 0);
			break;
		case 2:
			rv.setImageViewResource(R.id.widget_background, R.drawable.old_background);
			break;
		case 3:
			rv.setImageViewResource(R.id.widget_background, R.drawable.appwidget_light_bg);
			break;
		case 4:
			rv.setImageViewResource(R.id.widget_background, R.drawable.appwidget_dark_bg);
			break;
		case 5:
			float scale = context.getResources().getDisplayMetrics().density;
			// A 72 dp square filled entirely with color: at density 2.0 the bitmap is 144 by 144
			// pixels.
			Bitmap bitmap = Bitmap.createBitmap((int)(72*scale), (int)(72*scale), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
	        paint.setColor(color);
			canvas.drawPaint(paint);
			rv.setImageViewBitmap(R.id.widget_background, bitmap);
			break;
		}
	}
	
	/**
	 * Draws the calendar icon into a 72 dp square bitmap. The base is either the blank icon over a
	 * colored band or the old icon. Up to three date labels formatted from the current time go on
	 * top, each with its own pattern, color, size and position; sizes and positions are in dp and
	 * are multiplied by density.
	 */
	public static Bitmap renderIcon(Context context, int appWidgetId, Locale locale) {
		Settings settings = MyApplication.getSettings(appWidgetId);

		// need to make a bitmap (here) of what we want it to look like
		
		Bitmap old_icon;
		float scale = context.getResources().getDisplayMetrics().density;
		Debug.log("scale=" + scale);

		Bitmap icon = Bitmap.createBitmap((int)(72*scale), (int)(72*scale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		Paint paint=new Paint();
		
		if(settings.useNewIcon()) {
			old_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blank_icon);
			paint.setColor(settings.iconColor());
			// The band from (7,9) to (65,29) dp is painted before the icon bitmap, so the icon is
			// drawn over it.
			canvas.drawRect((float)(7*scale), (float)(9*scale), (float)(65*scale), (float)(29*scale), paint);
			paint.setColorFilter(null);
			
			canvas.drawBitmap(old_icon, 0, 0, paint);
		}
		else {
			old_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.old_icon);
			paint.setColorFilter(null);
			canvas.drawBitmap(old_icon, 0, 0, paint);
		}
		
		// define drawing tools
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		// Center alignment makes each label's x the horizontal center of its text; y is the text
		// baseline.
		paint.setTextAlign(Paint.Align.CENTER);
		
		
		for(int i=1;i<=3;i++) {
			
			// A label with an empty format is not drawn.
			if(settings.iconLabelFormat(i).equalsIgnoreCase("")) continue;		
			
			paint.setColor(settings.iconLabelColor(i));
			paint.setTextSize(settings.iconLabelSize(i)*scale);
			SimpleDateFormat labelFormatter;
			try{
				labelFormatter = new SimpleDateFormat(settings.iconLabelFormat(i), locale);
			}catch(IllegalArgumentException e) {
				labelFormatter = new SimpleDateFormat(settings.iconLabelFormat(i), getLocale());
			}
			// Formats the current time, so the labels show today's date, and upper-cases the
			// result with the caller's locale, so "jan" becomes "JAN".
			canvas.drawText(labelFormatter.format(new Date()).toString().toUpperCase(locale), settings.iconLabelX(i)*scale , settings.iconLabelY(i)*scale , paint);
		
		}
		return icon;
	}
	
	/**
	 * Returns the events to show for a widget. It merges calendar events with tasks when the task
	 * provider is installed and orders them in reverse of CalendarEvent's natural order. It keeps
	 * events still upcoming (or still running, with removeOnEnd), drops hidden all-day or
	 * multi-day ones, skips the first calendarOffset of the rest and caps the result at showItems.
	 * Each kept event gets its date, time, end strings and text color filled in, and asks for a
	 * refresh.
	 */
	public static List<CalendarEvent> getEvents(Context context, int appWidgetId) {
		Debug.log("get events started " + System.currentTimeMillis());
		Settings settings = MyApplication.getSettings(appWidgetId);
		CalendarAccessor mCalendarAccessor = CalendarAccessor.getInstance();
		Resources res = context.getResources();
		List<CalendarEvent> items = new ArrayList<CalendarEvent>();
		// Day of the all-day events now held in eventCache. Starting at 0 (the epoch date) means
		// the first kept event normally starts a new day.
		long curDay=0;
		List<CalendarEvent> eventCache = new ArrayList<CalendarEvent>();
		// Number of qualifying events still to skip before any is kept; it counts down in the else
		// branch further on.
		Integer mOffset = settings.calendarOffset();
		// Last non-blank date label shown, for displayDateOnce.
		String lastDate = "";
		DateTime dt = new DateTime();
		
		// Tasks are appended to this list, and it is then sorted in place.
		List<CalendarEvent> calendarEvents = (mCalendarAccessor.getEvents(settings.id()));
		
		
		TaskAccessor mTaskAccessor = new TaskAccessor(context);
		if (mTaskAccessor.isInstalled) {
			calendarEvents.addAll(mTaskAccessor.getTasks(settings.id()));
		}
		
		
		Collections.sort(calendarEvents);
		// Sorting then reversing yields the reverse of CalendarEvent's compareTo order. The loop
		// relies on that order both for the showItems cut-off and for grouping events by day.
		Collections.reverse(calendarEvents);
		
		for (CalendarEvent element : calendarEvents) {
			// With removeOnEnd an event stays until its end has passed, so running events are
			// listed; otherwise it drops out once it has begun.
			if ( 
					(settings.removeOnEnd() && element.end > dt.getMillis()) 
					|| (!settings.removeOnEnd() && element.begin > dt.getMillis())
				) {
				// All-day events pass only when hideAllDay is off, and multi-day ones only when
				// hideMultipleDay is off.
				if ((element.allDay ? !settings.hideAllDay() : true) && !(element.multiDay && settings.hideMultipleDay()  )) {
					// An event is formatted and kept only once the offset has reached 0; before
					// that, each qualifying event just lowers mOffset by one. An offset of 2
					// therefore skips the first two qualifying events.
					if (mOffset == 0) {
						SimpleDateFormat dateFormatter;
						SimpleDateFormat timeFormatter;
						
						// SimpleDateFormat throws IllegalArgumentException if the pattern is 
						// invalid, 
						
						// Initialize the date format and fall back to default if exception was thrown
						if (settings.dateFormat().equals(R.string.dateformat_default) || settings.dateFormat().equals("")) {
							dateFormatter = new SimpleDateFormat(res.getString(R.string.dateformat_default), getLocale());
						} else {
							try{
								dateFormatter = new SimpleDateFormat(settings.dateFormat(), getLocale());
							}catch(IllegalArgumentException e) {
								dateFormatter = new SimpleDateFormat(res.getString(R.string.dateformat_default), getLocale());
							}
							
						}
							
					
						// Initialize the time format and fall back to default if exception was thrown
						if (settings.timeFormat().equals(res.getString(R.string.timeformat_default)) || settings.timeFormat().equals("")) {
							// A default or empty time format is replaced by the am/pm default
							// resource when useAmPm is set, otherwise by the plain default.
							if (settings.useAmPm()) {
								timeFormatter = new SimpleDateFormat(res.getString(R.string.timeformat_default_ampm), getLocale());
							} else {
								timeFormatter = new SimpleDateFormat(res.getString(R.string.timeformat_default), getLocale());
							}
						} else {
							try{
								timeFormatter = new SimpleDateFormat(settings.timeFormat(), getLocale());
							}catch(IllegalArgumentException e) {
								if (settings.useAmPm()) {
									timeFormatter = new SimpleDateFormat(res.getString(R.string.timeformat_default_ampm), getLocale());
								} else {
									timeFormatter = new SimpleDateFormat(res.getString(R.string.timeformat_default), getLocale());
								}
							}
							
						}
						
						// With showMultiToday, an event flagged active is treated as today for the
						// label and the highlight below.
						if (settings.showMultiToday() && element.active) element.isToday = true;
						
						// A date format of "none" leaves startDate untouched. Otherwise the label
						// is the today or tomorrow string when showTodayTomorrow is set and the
						// event's flag says so, else the formatted begin date.
						if (!settings.dateFormat().equalsIgnoreCase("none")) {
							if (settings.showTodayTomorrow()) {
								if (element.isToday) {
									element.startDate = res.getString(R.string.today);
								} else {
									if (element.isTomorrow) {
										element.startDate = res.getString(R.string.tomorrow);
									} else {
										element.startDate = dateFormatter.format(new Date(element.begin));
									}
								}
							} else {
								element.startDate = dateFormatter.format(new Date(element.begin));
							}
							
							// displayDateOnce blanks a label that equals the previous one, so Mon,
							// Mon, Tue renders as Mon, blank, Tue. Blanked labels do not update
							// lastDate.
							if (settings.displayDateOnce() && (element.startDate.equals(lastDate))) {
								element.startDate = "";
							} else {
								lastDate = element.startDate;
							}
						}
						// All-day events get no start or stop time.
						if (!element.allDay && !settings.timeFormat().equalsIgnoreCase("none")) { 
							element.startTime = timeFormatter.format(new Date(element.begin));
						}
						
						// End parts appear only with showEndTime and a nonzero length. The stop
						// date is added only when the event ends on another day, so a 09:00 to
						// 10:00 event adds just the 10:00 stop time.
						if (settings.showEndTime() && (element.begin != element.end)) {
							if (!isSameDay(element.begin, element.end) && !settings.dateFormat().equalsIgnoreCase("none")) { 
								element.stopDate = dateFormatter.format(new Date(element.end));
							}
							if (!element.allDay && !settings.timeFormat().equalsIgnoreCase("none")) {
								element.stopTime = timeFormatter.format(new Date(element.end));
							}
						}
						
						
						// Highlight rules are tried in priority order: active, today, tomorrow,
						// all-day. The first one that is enabled and matches wins; otherwise the
						// text takes the calendar color or the plain text color.
						if (settings.highlightActive() && element.active) {
							element.textcolor = settings.activeColor();
						} else {
							if (settings.highlightToday() && element.isToday) {
								element.textcolor = settings.highlightTodayColor();
							} else {
								if (settings.highlightTomorrow() && element.isTomorrow) {
									element.textcolor = settings.highlightTomorrowColor();
								} else {
									if (settings.highlightAllDay() && element.allDay) {
										element.textcolor = settings.highlightAllDayColor();
									} else { 
										if (settings.textToCalendarColor()) {
											// Rebuilt through Color.rgb, which sets alpha to 255,
											// so a translucent calendar color still gives opaque
											// text.
											element.textcolor = (Color.rgb(Color.red(element.color), Color.green(element.color), Color.blue(element.color)));
										} else {
											element.textcolor = settings.textColor();
										}
									}
								}
							}
						}
						
					if (settings.removeOnEnd()) {
						// Asks for a refresh 2 s after this event ends, or when it begins.
						// setNextUpdate keeps only the earliest future request, so the alarm ends
						// up at the first such time among the events kept.
						setNextUpdate(context, element.end+2000);
					} else {
						setNextUpdate(context, element.begin);
					}
						// With noPrioAllDay, all-day events are held back and added after the
						// timed events of their day; when an event on a new day arrives, the held
						// ones are flushed first. For example, timed A, all-day B and timed C on
						// Monday, then D on Tuesday, give A, C, B, D.
						if (settings.noPrioAllDay()) {
							
							if (!isSameDay(element.begin,curDay)) {
								// take care of all-day events from the  previous day
								Debug.log("new day, add all");
								items.addAll(eventCache);
								// flush cache
								eventCache = new ArrayList<CalendarEvent> ();
								curDay = element.begin;
							}
							if (element.allDay) {
								// If current event is all_day, add to cache
								Debug.log("all day added to cache");
								eventCache.add(element);
							} else {
								// if not all day just add it, works with day change
							items.add(element);
							}
						}else {
							// if list is not sorted, add it no matter what
							items.add(element);
						}
						// Stop as soon as showItems events have been collected. A day's flush of
						// all-day events can step past showItems.
						if (items.size() >= settings.showItems()) {
							break;
						}
					} else {
						// An event that passes the filters but falls within the offset is skipped
						// here, with no formatting and no refresh time.
						mOffset--;
					}
				}
			}
		}
		
		// The all-day events of the last day read are still cached. The list is then cut back to
		// showItems.
		items.addAll(eventCache);
		// Removes items from the end until the list is at most showItems long, so the last-flushed
		// all-day events go first; a showItems of 0 or less empties the list.
		while (items.size() > settings.showItems()) {
			items.remove(items.size() - 1);
		}
		Debug.log("get events finished " + System.currentTimeMillis());
		return items;
	}
	
	/**
	 * Parses a trimmed decimal integer and returns 0 for empty or unparsable text: " 12 " gives
	 * 12, while "12a" and "" give 0. string must not be null, since trim() is called on it.
	 */
	public static Integer parseInt(String string) {
		string = string.trim();
		Integer ret;
		// normalize empty stings to 0, they are invalid and they should be treated equally
		if(string.equalsIgnoreCase("")) {
			ret = 0;
		} else {
			try {
				ret = Integer.parseInt(string);
			} catch (Exception e) {
				ret = 0;
			}
		}
		return ret;
	}

	
	/**
	 * n counts the enabled fields in sortOrder: the row is the n-th enabled field's, so disabled
	 * fields before it are skipped. Returns null when sortOrder has no n-th enabled field.
	 */
	public static RemoteViews renderDetailedView(Context context, CalendarEvent event,int appWidgetId, int n) { 
		Debug.log("renderDetailedView() " + n);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.calendar_item);
		
		
		
		Settings settings = MyApplication.getSettings(appWidgetId);
		// The color bar's height comes from the event's full rendered line (see renderColor), not
		// from this row's text.
		if (settings.showColor()) {
			rv = renderColor(context, event, settings, rv, appWidgetId);
		} else {
			rv.setViewVisibility(R.id.color, View.INVISIBLE);
		}
		
		try {
			JSONArray order = settings.sortOrder();
			Debug.log("sortorder=" + order.toString());
			int i = -1;
			// enabled counts the enabled fields seen so far, so the loop stops with i at the n-th
			// enabled field, counted from zero. For example, with order date, title, location,
			// notes, titles hidden and n = 1: date makes enabled 0, title is skipped and location
			// makes it 1, so i = 2. Running past the end of the array throws JSONException, which
			// leads to the null result.
			for (int enabled = -1; enabled < n;) {
				String field = order.getString(++i);
				if ((field.equalsIgnoreCase("date") && settings.showDate())
						|| (field.equalsIgnoreCase("title") && settings.showTitle())
						|| (field.equalsIgnoreCase("location") && settings.showLocation())
						|| (field.equalsIgnoreCase("notes") && settings.showNotes())) {
					enabled++;
				}
			}
			String current = order.getString(i);
			if (current.equalsIgnoreCase("date") && settings.showDate()) {
				// The date row is the begin date and time, followed by a dash, the end date and
				// the end time only when a stop time was set.
				String str = event.startDate + " " + event.startTime;
				if (!event.stopTime.equalsIgnoreCase("")) {
					str += "-"+event.stopDate+" "+event.stopTime;
				}
				rv.setTextColor(R.id.text, event.textcolor);
				rv.setFloat(R.id.text, "setTextSize", settings.fontSize());
				SpannableString s = new SpannableString(str);
				s.setSpan(new StyleSpan(settings.textStyle()), 0, str.length(), 0);
				rv.setTextViewText(R.id.text, s);
				return rv;
			}
			
			// Title, location and notes rows use the same color, size and style as the date row
			// and differ only in their text.
			if (current.equalsIgnoreCase("title") && settings.showTitle()) {
				rv.setTextColor(R.id.text, event.textcolor);
				rv.setFloat(R.id.text, "setTextSize", settings.fontSize());
				SpannableString s = new SpannableString(event.title);
				s.setSpan(new StyleSpan(settings.textStyle()), 0, event.title.length(), 0);
				rv.setTextViewText(R.id.text, s);
				return rv;
			}
			
			if (current.equalsIgnoreCase("location") && settings.showLocation()) {
				rv.setTextColor(R.id.text, event.textcolor);
				rv.setFloat(R.id.text, "setTextSize", settings.fontSize());
				SpannableString s = new SpannableString(event.location);
				s.setSpan(new StyleSpan(settings.textStyle()), 0, event.location.length(), 0);
				rv.setTextViewText(R.id.text, s);
				return rv;
			}
			
			
			if (current.equalsIgnoreCase("notes") && settings.showNotes()) {
				rv.setTextColor(R.id.text, event.textcolor);
				rv.setFloat(R.id.text, "setTextSize", settings.fontSize());
				SpannableString s = new SpannableString(event.description);
				s.setSpan(new StyleSpan(settings.textStyle()), 0, event.description.length(), 0);
				rv.setTextViewText(R.id.text, s);
				return rv;
			}
			
		} catch (JSONException e) {
			Debug.log("failed to parse display order");
		}
		
		
		return null;
		
	}
	
	/**
	 * Draws a bar in the event's color as the row's color image. The bitmap is paddingBeforeColor
	 * + colorWidth + paddingAfterColor wide and as tall as the event's rendered line; only the
	 * middle part is filled, and the paddings stay transparent. With paddings 2 and 3 and width 4,
	 * it is 9 px wide and filled from x 2 to 6.
	 */
	public static  RemoteViews renderColor(Context context, CalendarEvent event, Settings settings, RemoteViews rv, int appWidgetId) {
		int mColorHeight = getTextHeight(context, event.render(appWidgetId), settings.fontSize(), settings.textStyle());
		int totalWidth = settings.paddingBeforeColor() + settings.colorWidth() + settings.paddingAfterColor();
		if(totalWidth > 0) { // no bitmap unless the total width is positive
			Bitmap bar = Bitmap.createBitmap(totalWidth, mColorHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bar); 
			Paint paint=new Paint();
			// Alpha is forced to 255, as for text colors.
			paint.setColor(Color.rgb(Color.red(event.color), Color.green(event.color), Color.blue(event.color)));
			canvas.drawRect(settings.paddingBeforeColor(), 0, settings.paddingBeforeColor() + settings.colorWidth(), mColorHeight, paint);
			
			rv.setImageViewBitmap(R.id.color, bar);
		} else {
			Debug.log("totalWidth=0");
			rv.setViewVisibility(R.id.color, View.INVISIBLE);
		}
		return rv;
	}
	
	/**
	 * Fills content_area of rv from getEvents and returns the same rv. In detailed view only the
	 * first event is shown, one row per enabled field in sortOrder order; otherwise each event
	 * gets one calendar_item row with its rendered text. When getEvents returns nothing,
	 * content_area is left as it was.
	 */
	public static RemoteViews renderContent(Context context, int appWidgetId, RemoteViews rv) {
		Debug.log("renderContent");
		Settings settings = MyApplication.getSettings(appWidgetId);
		// Fetch and render list view
		List<CalendarEvent> calendarEvents = getEvents(context, settings.id());
		if (!calendarEvents.isEmpty()) {
			Debug.log("Entering loop, " + Integer.toString(calendarEvents.size()) + " items in list");
			if (settings.detailedView()) {
				CalendarEvent event = calendarEvents.get(0);
				// detailed view shows only the first event, one row per enabled field
				rv.removeAllViews(R.id.content_area);
				int count = 0;
				if (settings.showDate()) count++;
				if (settings.showTitle()) count++;
				if (settings.showLocation()) count++;
				if (settings.showNotes()) count++;

				// count is the number of enabled show flags, so the rows ask for enabled fields 0
				// to count-1.
				for(int i=0;i<count;i++) {
					RemoteViews row = renderDetailedView(context, event, appWidgetId, i);
					rv.addView(R.id.content_area, row);
				}
				return rv;
			}
			
			Iterator <CalendarEvent> li = calendarEvents.iterator(); 
			
			// Cleared before adding, so rows from an earlier render are not kept.
			rv.removeAllViews(R.id.content_area);
			while(li.hasNext()) {
				Debug.log("doing line");
				CalendarEvent event = li.next();
		    	RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.calendar_item);
				if (settings.showColor()) {
					
					row = renderColor(context, event, settings, row, appWidgetId);
				} else {
					row.setViewVisibility(R.id.color, View.INVISIBLE);
				}
				

		    	// render text
		    	String text = event.render(appWidgetId);
		    	
		    	row.setTextColor(R.id.text, event.textcolor);
		    	row.setFloat(R.id.text, "setTextSize", settings.fontSize());
		    	
		    	SpannableString s = new SpannableString(text);
				row.setTextColor(R.id.text, event.textcolor);
				row.setFloat(R.id.text, "setTextSize", settings.fontSize());
		    	s.setSpan(new StyleSpan(settings.textStyle()), 0, text.length(), 0);
				row.setTextViewText(R.id.text, s);

		    	
				rv.addView(R.id.content_area, row);
			}
		} else {
			// List was empty
			Debug.log("No calendar found or corrupt data");

		}
		return rv;
	}
	/**
	 * Builds the widget's outer RemoteViews. When settings.menuMode() is set it uses the buttons
	 * layout with refresh, config and calendar buttons. Otherwise it uses the main layout with
	 * padding spacers, an optional icon, the background and a click target on the whole widget.
	 * Event rows are not added here: content_area is only cleared and, for scrolling, given a list
	 * view.
	 */
	public static RemoteViews createWidget(Context context, int appWidgetId, String orientation, boolean menuMode) {

	    Debug.log("create widget started for " +appWidgetId + " at " + System.currentTimeMillis());

		RemoteViews rv;
		
	    Settings settings = MyApplication.getSettings(appWidgetId);
	    
		// render icon and background
		float scale = context.getResources().getDisplayMetrics().density;
		Debug.log("scale=" + scale);
		if (settings.menuMode()) {
			rv = new RemoteViews(context.getPackageName(), R.layout.buttons);
			renderBackground(rv, context, settings.background(), settings.backgroundColor(), settings.backgroundURI());
			
			Intent intentUpdate = new Intent(context, SmoothCalendar.class);
			intentUpdate.setAction(SmoothCalendarSupport.ACTION_WIDGET_MENU);
			intentUpdate.putExtra("appWidgetId", appWidgetId);
			// Each click intent carries a per-widget data URI. Intent equality includes the action
			// and the data, so different widgets and different buttons get separate PendingIntents
			// instead of overwriting one another.
			intentUpdate.setData(Uri.withAppendedPath(Uri.parse("smooth_calendar://widget/id/"), String.valueOf(appWidgetId)));

			// FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so the new extras are
			// the ones delivered.
			PendingIntent pendingIntentUpdate = PendingIntent.getBroadcast(context, appWidgetId, intentUpdate, PendingIntent.FLAG_CANCEL_CURRENT);
			rv.setOnClickPendingIntent(R.id.button_refresh, pendingIntentUpdate);

	    	// Create an Intent to launch the Configuration Activity
	    	Intent configIntent = new Intent(context, SmoothCalendar.class);
	    	configIntent.setAction(SmoothCalendarSupport.ACTION_WIDGET_CONFIG);
	    	configIntent.putExtra("appWidgetId", appWidgetId);
	    	configIntent.setData(Uri.withAppendedPath(Uri.parse("smooth_calendar://widget/id/"), String.valueOf(appWidgetId)));
	    	
	    	pendingIntentUpdate = PendingIntent.getBroadcast(context, appWidgetId, configIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			rv.setOnClickPendingIntent(R.id.button_config, pendingIntentUpdate);
			
	    	// Create an Intent to launch the Calendar
			Intent calendarIntent = new Intent(context, SmoothCalendar.class);
			calendarIntent.setAction(SmoothCalendarSupport.ACTION_WIDGET_CALENDAR);
			calendarIntent.putExtra("appWidgetId", appWidgetId);
			calendarIntent.setData(Uri.withAppendedPath(Uri.parse("smooth_calendar://widget/id/"), String.valueOf(appWidgetId)));
			pendingIntentUpdate = PendingIntent.getBroadcast(context, appWidgetId, calendarIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			rv.setOnClickPendingIntent(R.id.button_calendar, pendingIntentUpdate);
			
		} else {
			rv = new RemoteViews(context.getPackageName(), R.layout.main);
			Bitmap bitmap;
			

			if (settings.paddingLeft() > 0 ) {
				try {
					// A transparent spacer that is paddingLeft raw pixels wide (not scaled by
					// density) and 72 px tall. Any exception, such as one from createBitmap, hides
					// the spacer instead.
					bitmap = Bitmap.createBitmap(settings.paddingLeft(), 72, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawARGB(0, 0, 0, 0);
					rv.setImageViewBitmap(R.id.padding_left, bitmap);
				}catch(Exception e) {
					rv.setViewVisibility(R.id.padding_left, View.INVISIBLE);
				}

			} else {
				rv.setViewVisibility(R.id.padding_left, View.INVISIBLE);
			}
			if (settings.paddingRight() > 0 ) {
				try{
					bitmap = Bitmap.createBitmap(settings.paddingRight(), 72, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawARGB(0, 0, 0, 0);
					rv.setImageViewBitmap(R.id.padding_right, bitmap);
				}catch(Exception e) {
					rv.setViewVisibility(R.id.padding_right, View.INVISIBLE);
				}

			} else {
				rv.setViewVisibility(R.id.padding_right, View.INVISIBLE);
			}
			if (settings.paddingTop() > 0 ) {
				try{
					// Top and bottom spacers are 72 px wide and take the padding as their height.
					bitmap = Bitmap.createBitmap(72, settings.paddingTop(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawARGB(0, 0, 0, 0);
					rv.setImageViewBitmap(R.id.padding_top, bitmap);
				}catch(Exception e) {
					rv.setViewVisibility(R.id.padding_top, View.INVISIBLE);
				}

			} else {
				rv.setViewVisibility(R.id.padding_top, View.INVISIBLE);
			}
			if (settings.paddingBottom() > 0 ) {
				try{
					bitmap = Bitmap.createBitmap(72, settings.paddingBottom(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawARGB(0, 0, 0, 0);
					rv.setImageViewBitmap(R.id.padding_bottom, bitmap);
				}catch(Exception e) {
					rv.setViewVisibility(R.id.padding_bottom, View.INVISIBLE);
				}

			} else {
				rv.setViewVisibility(R.id.padding_bottom, View.INVISIBLE);
			}
			
			// Icon code: 0 is none, 1 is left and 2 is right; any other value leaves both icon
			// views as the layout defines them.
			switch (settings.iconOrientation()) {
			case 0: // no icon
				// From API 16 an unused icon is emptied with a null bitmap; below that it is
				// hidden by setting GONE through setInt.
				if (getSDK() >= 16) {
					rv.setImageViewBitmap(R.id.calendar_icon_right, null); 
					rv.setImageViewBitmap(R.id.calendar_icon_left, null); 
				} else {
					rv.setInt(R.id.calendar_icon_left,  "setVisibility", View.GONE);
					rv.setInt(R.id.calendar_icon_right,  "setVisibility", View.GONE);
				}
				break;
			case 1: // icon to left
				rv.setImageViewBitmap(R.id.calendar_icon_left, renderIcon(context, appWidgetId, getLocale())); 
				if (getSDK() >= 16) {
					rv.setImageViewBitmap(R.id.calendar_icon_right, null); 
				} else {
					rv.setInt(R.id.calendar_icon_right,  "setVisibility", View.GONE);
				}
				break;
			case 2: // icon to right
				rv.setImageViewBitmap(R.id.calendar_icon_right, renderIcon(context, appWidgetId, getLocale())); 
				if (getSDK() >= 16) {
					rv.setImageViewBitmap(R.id.calendar_icon_left, null); 
				} else {
					rv.setInt(R.id.calendar_icon_left,  "setVisibility", View.GONE);
				}
				break;
			}
			
			//  "0=Custom image, 1=No Background, 2=Old Background, 3=Light Background, 4=Dark Background, 5=Custom color"
			renderBackground(rv, context, settings.background(), settings.backgroundColor(), settings.backgroundURI());

				// Fetch and render list view
			rv.removeAllViews(R.id.content_area);
			// Scrolling needs API 14 and enableScroll; the list_view layout is then placed into
			// content_area.
			if(getSDK() >= 14 && settings.enableScroll()) {
				Debug.log("Creating listview");
				RemoteViews listView = new RemoteViews(context.getPackageName(), R.layout.list_view);
	
				rv.addView(R.id.content_area, listView);
			}
				// Click => open the menu or the calendar
				Intent intentUpdate = new Intent(context, SmoothCalendar.class);
				// Tapping the widget opens the menu when showMenu is set, otherwise it sends the
				// calendar action.
				if (settings.showMenu()) {
					intentUpdate.setAction(SmoothCalendarSupport.ACTION_WIDGET_MENU);
				} else {
					intentUpdate.setAction(SmoothCalendarSupport.ACTION_WIDGET_CALENDAR);
				}
				intentUpdate.putExtra("appWidgetId", appWidgetId);
				intentUpdate.setData(Uri.withAppendedPath(Uri.parse("smooth_calendar://widget/id/"), String.valueOf(appWidgetId)));

				PendingIntent pendingIntentUpdate = PendingIntent.getBroadcast(context, appWidgetId, intentUpdate, PendingIntent.FLAG_CANCEL_CURRENT);
				rv.setOnClickPendingIntent(R.id.main, pendingIntentUpdate);
			
			}

	    Debug.log("create widget finished " + System.currentTimeMillis());
		return rv;
	}
	
	/**
	 * Schedules the single refresh alarm at milis if that time is in the future and either no
	 * alarm is pending or milis is earlier than the pending one. For example, with 10:00 pending,
	 * a call for 09:30 replaces it and a call for 10:30 is ignored. A pending time that has
	 * already passed counts as none.
	 */
	@SuppressLint("NewApi")
	public static void setNextUpdate(Context context, long milis) {
		DateTime dt = new DateTime();
		
		if (mNextUpdate < dt.getMillis()) {
			Debug.log("mNextUpdate (" + mNextUpdate + ") is in the past, strange?");
			mNextUpdate = 0;
		}
		
		if(milis > dt.getMillis()) {
			if ( (mNextUpdate > 0 && milis < mNextUpdate) || mNextUpdate == 0) {
				AlarmManager am;
			    am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			    // mAlarmSender is static, so the alarm from any earlier call in this process is
			    // cancelled, whichever widget set it.
			    if (mAlarmSender != null) {
			    	am.cancel(mAlarmSender);
			    }
				mAlarmSender = PendingIntent.getBroadcast(context, 0, new Intent(context, RefreshReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
				// From API 19, set() may be deferred and batched, so setExact keeps the refresh at
				// the requested time; RTC does not wake a sleeping device.
				if (SmoothCalendarSupport.getSDK() >= 19) {
					am.setExact(AlarmManager.RTC, milis, mAlarmSender);
				}else {
					am.set(AlarmManager.RTC, milis, mAlarmSender);				
				}
			    mNextUpdate = milis;
				Debug.log("setNextUpdate=" + mNextUpdate);
			}
		}else {
			Debug.log("Update was in the past, ignoring");
		}
	}
}
