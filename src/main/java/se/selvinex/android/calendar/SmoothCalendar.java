package se.selvinex.android.calendar;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.TransactionTooLargeException;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The NewApi lint check is suppressed for the whole class; the scroll-list calls below are reached
 * only when SmoothCalendarSupport.getSDK() is 14 or higher.
 */
@SuppressLint("NewApi")
public class SmoothCalendar extends AppWidgetProvider {
	/**
	 * Static, so it lasts only as long as the process. After a restart it is null again and
	 * setMidnightAlarm skips the explicit cancel.
	 */
	private static PendingIntent alarmIntent;

	public SmoothCalendar() {
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * Full rebuild. With a scrolling list it also tells the list to reload its rows, because
	 * buildWidget only attaches the adapter.
	 */
	private void updateWidget(Context context, int appWidgetId) {
		Debug.log("updateWidget " + appWidgetId);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		Settings settings = MyApplication.getSettings(appWidgetId);
		buildWidget(context, appWidgetId);
		if (SmoothCalendarSupport.getSDK().intValue() >= 14 && settings.enableScroll()) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
		}
	}

	/**
	 * Lighter than updateWidget. It does a full rebuild only when the stored orientation differs
	 * from the current one; otherwise it reloads the list rows or re-renders the static content.
	 */
	private void refreshWidget(Context context, int appWidgetId) {
		Debug.log("refreshWidget " + appWidgetId);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		Settings settings = MyApplication.getSettings(appWidgetId);
		if (settings.enableOrientation() && MyApplication.widgetOrientation.get(settings.id()) != settings.orientation()) {
			updateWidget(context, appWidgetId);
		} else if (SmoothCalendarSupport.getSDK().intValue() >= 14 && settings.enableScroll()) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
		} else {
			RemoteViews rv = SmoothCalendarSupport.createWidget(context, appWidgetId, settings.orientation(), settings.menuMode());
			rv = SmoothCalendarSupport.renderContent(context, appWidgetId, rv);
			appWidgetManager.updateAppWidget(appWidgetId, rv);
		}
	}

	@SuppressWarnings("deprecation")
	private void buildWidget(Context context, int appWidgetId) {
		Debug.log("buildWidget " + appWidgetId);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		Settings settings = MyApplication.getSettings(appWidgetId);
		RemoteViews rv = SmoothCalendarSupport.createWidget(context, appWidgetId, settings.orientation(), settings.menuMode());
		if (!settings.menuMode()) {
			// A scrolling list is used only from SDK 14 with enableScroll set; otherwise events
			// are rendered straight into the views.
			if (SmoothCalendarSupport.getSDK().intValue() >= 14 && settings.enableScroll()) {
				Intent serviceIntent = new Intent(context, ListWidgetService.class);
				serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// Intent matching ignores extras, so the widget id is also written into the data
				// URI. This keeps the service intents of different widgets distinct.
				serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
				rv.setRemoteAdapter(R.id.list_view, serviceIntent);
				// List item clicks go to the menu when it is shown and goEvent is off; otherwise
				// they go to the calendar action.
				if (settings.showMenu() && !settings.goEvent()) {
					Intent launchIntent = new Intent();
					launchIntent.setAction(SmoothCalendarSupport.ACTION_WIDGET_MENU);
					launchIntent.setClass(context, SmoothCalendar.class);
					launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setPendingIntentTemplate(R.id.list_view, pi);
				} else {
					Intent launchIntent = new Intent();
					launchIntent.setAction(SmoothCalendarSupport.ACTION_WIDGET_CALENDAR);
					launchIntent.setClass(context, SmoothCalendar.class);
					launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setPendingIntentTemplate(R.id.list_view, pi);
				}
			} else {
				rv = SmoothCalendarSupport.renderContent(context, appWidgetId, rv);
			}
		}
		if (!rv.equals(null)) {
			try {
				appWidgetManager.updateAppWidget(appWidgetId, rv);

			} catch (Exception e) {
				// Only a failure caused by TransactionTooLargeException is logged and dropped; any
				// other failure is rethrown unchecked.
				if (e.getCause() instanceof TransactionTooLargeException) {
					e.printStackTrace();
				} else {
					throw new RuntimeException(e);
				}
			}
		} else {
			Debug.log("remote view is null?!");
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		Debug.log("onReceive " + intent.getAction());
		if (context == null) {
			Debug.log("context is null?!");
			context = MyApplication.getAppContext();
		}
		int appWidgetId;
		// Each custom action is tested on its own. Without an appWidgetId extra, BUILD, REFRESH
		// and UPDATE apply to every widget of this provider.
		if (intent.getAction() != null) {
			if (intent.getAction().equals(SmoothCalendarSupport.ACTION_WIDGET_BUILD)) {
				if (intent.hasExtra("appWidgetId")) {
					// A missing value in a present extra reads as 0.
					appWidgetId = intent.getExtras().getInt("appWidgetId", 0);
					buildWidget(context, appWidgetId);
				} else {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmoothCalendar.class));
					for (int i = 0; i < appWidgetIds.length; i++) {
						buildWidget(context, appWidgetIds[i]);
					}
				}
			}
			if (intent.getAction().equals(SmoothCalendarSupport.ACTION_WIDGET_REFRESH)) {
				if (intent.hasExtra("appWidgetId")) {
					appWidgetId = intent.getExtras().getInt("appWidgetId", 0);					
					refreshWidget(context, appWidgetId);
				} else {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmoothCalendar.class));
					for (int i = 0; i < appWidgetIds.length; i++) {
						refreshWidget(context, appWidgetIds[i]);
					}
				}
			}
			if (intent.getAction().equals(SmoothCalendarSupport.ACTION_WIDGET_UPDATE)) {
				if (intent.hasExtra("appWidgetId")) {
					appWidgetId = intent.getExtras().getInt("appWidgetId", 0);					
					updateWidget(context, appWidgetId);
				} else {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmoothCalendar.class));
					for (int i = 0; i < appWidgetIds.length; i++) {
						updateWidget(context, appWidgetIds[i]);
					}
				}
			}
			if (intent.getAction().equals(SmoothCalendarSupport.ACTION_WIDGET_MENU)) {
				if (intent.hasExtra("appWidgetId")) {
					appWidgetId = intent.getExtras().getInt("appWidgetId", 0);
					Settings settings = MyApplication.getSettings(appWidgetId);
					settings.toggleMenu();
					buildWidget(context, appWidgetId);
				}
			}
			if (intent.getAction().equals(SmoothCalendarSupport.ACTION_WIDGET_CONFIG)) {
				if (intent.hasExtra("appWidgetId")) {
					appWidgetId = intent.getExtras().getInt("appWidgetId", 0);
					Settings settings = MyApplication.getSettings(appWidgetId);
					// The menu is hidden before the configure screen opens, and the widget is
					// rebuilt so the change shows.
					settings.hideMenu();
					Intent configureIntent = new Intent(context, ConfigureActivity.class);
					configureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					configureIntent.putExtra("appWidgetId", appWidgetId);
					context.startActivity(configureIntent);
					buildWidget(context, appWidgetId);
				}
			}
			if (intent.getAction().equals(SmoothCalendarSupport.ACTION_WIDGET_CALENDAR)) {
				if (intent.hasExtra("appWidgetId")) {
					appWidgetId = intent.getExtras().getInt("appWidgetId", 0);
					Settings settings = MyApplication.getSettings(appWidgetId);
					settings.hideMenu();
					Debug.log("goEvent=" + settings.goEvent());
					// Opens the tapped event directly when its id was passed. If that launch
					// throws, it falls back to the general calendar intent below.
					if (settings.goEvent() && intent.hasExtra(SmoothCalendarSupport.EXTRA_CALENDAR_ID)) {
						Debug.log("is direct");
						long calendar_id = intent.getExtras().getLong(SmoothCalendarSupport.EXTRA_CALENDAR_ID);
						// Absent begin or end extras read as 0.
						long calendar_begin = intent.getExtras().getLong(SmoothCalendarSupport.EXTRA_CALENDAR_BEGIN);
						long calendar_end = intent.getExtras().getLong(SmoothCalendarSupport.EXTRA_CALENDAR_END);
						Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendar_id);
						Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
						calendarIntent.setData(uri);
						Debug.log("begin=" + calendar_begin);
						calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendar_begin);
						calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendar_end);
						calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(calendarIntent);
							buildWidget(context, appWidgetId);
							return;
						} catch (Exception e) {
							Debug.log("Couldn't find google calendar intent, falling back to default");
						}
					}
					try {
						Intent calendarIntent = SmoothCalendarSupport.getCalendarIntent(context, settings.id());
						if (calendarIntent != null) {
							calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Nothing is launched or rebuilt when getCalendarIntent returns null.
							context.startActivity(calendarIntent);
							buildWidget(context, appWidgetId);
						}
					} catch (Exception e) {
						Debug.log("Failed to launch application");
					}
				}
			}
		}
		// Passes standard widget broadcasts on to onUpdate, onDeleted and the other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Every update restarts both services and re-arms the midnight alarm before building each
		// widget.
		context.startService(new Intent(context, ObserverService.class));
		context.startService(new Intent(context, ConfigurationService.class));
		setMidnightAlarm(context);
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			Debug.log("updating " + appWidgetId);
			buildWidget(context, appWidgetId);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void setMidnightAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmIntent != null) {
			Debug.log("Midnight alarm canceled");
			alarmMgr.cancel(alarmIntent);
		}
		
		// Same target, request code 0 and FLAG_UPDATE_CURRENT, so this matches any earlier intent
		// for UpdateReceiver. setRepeating then replaces that alarm rather than adding a second
		// one.
		alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Repeat daily, starting at today's midnight
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		// HOUR 0 with AM_PM set to AM gives 00:00:00 of the current day, for example 14:37:12
		// becomes 00:00:00 the same date. That start is already past.
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.AM_PM, Calendar.AM);
		
		alarmMgr.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
		Debug.log("Midnight alarm added at " + DateFormat.getDateTimeInstance().format(calendar.getTimeInMillis()));
	}
	
}
