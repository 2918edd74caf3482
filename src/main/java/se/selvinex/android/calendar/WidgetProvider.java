package se.selvinex.android.calendar;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.TransactionTooLargeException;
import android.provider.CalendarContract;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import se.selvinex.android.calendar.data.UpdateJobService;
import se.selvinex.android.calendar.data.UpdateService;
import se.selvinex.android.calendar.data.models.Settings;
import se.selvinex.android.calendar.data.repository.SettingsRepository;
import se.selvinex.android.calendar.ui.CalendarIcon;
import se.selvinex.android.calendar.ui.activity.ConfigureActivity;

/**
 * The widget: a frame with the calendar icon and a list whose rows WidgetFactory builds, or, in menu
 * mode, three buttons.
 */
@SuppressLint("NewApi")
public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Static, so it lasts only as long as the process. After a restart it is null again and
	 * setMidnightAlarm skips the explicit cancel.
	 */
	private static PendingIntent alarmIntent;

	/**
	 * The widgets that show their menu. Kept in memory only, so a new process shows every widget
	 * without it.
	 */
	private static final Set<Integer> menuMode = new HashSet<>();

	public WidgetProvider() {
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			new SettingsRepository(context).delete(appWidgetId);
			menuMode.remove(appWidgetId);
		}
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
	 * Full rebuild. It also tells the list to reload its rows, because buildWidget only attaches
	 * the adapter.
	 */
	private void updateWidget(Context context, int appWidgetId) {
		Debug.log("updateWidget " + appWidgetId);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		buildWidget(context, appWidgetId);
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
	}

	/**
	 * A broadcast to this provider with the given action for one widget. The widget id is also the
	 * request code and the last segment of the data URI, so different widgets get separate
	 * broadcasts.
	 */
	private static PendingIntent widgetIntent(Context context, String action, int appWidgetId, int flags) {
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(Uri.withAppendedPath(Uri.parse(Util.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | flags);
	}

	private void buildWidget(Context context, int appWidgetId) {
		Debug.log("buildWidget " + appWidgetId);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		Settings settings = new SettingsRepository(context).get(appWidgetId);
		RemoteViews rv;
		if (menuMode.contains(appWidgetId)) {
			rv = new RemoteViews(context.getPackageName(), R.layout.widget_menu);
			rv.setOnClickPendingIntent(R.id.button_calendar, widgetIntent(context, Util.ACTION_WIDGET_CALENDAR, appWidgetId, PendingIntent.FLAG_IMMUTABLE));
			rv.setOnClickPendingIntent(R.id.button_config, widgetIntent(context, Util.ACTION_WIDGET_CONFIG, appWidgetId, PendingIntent.FLAG_IMMUTABLE));
			rv.setOnClickPendingIntent(R.id.button_refresh, widgetIntent(context, Util.ACTION_WIDGET_MENU, appWidgetId, PendingIntent.FLAG_IMMUTABLE));
		} else {
			rv = new RemoteViews(context.getPackageName(), R.layout.widget);
			rv.setViewPadding(R.id.widget, settings.getPaddingLeft(), settings.getPaddingTop(), settings.getPaddingRight(), settings.getPaddingBottom());
			// 0 is no icon, 1 is left, 2 is right; the other side is hidden.
			int icon = settings.getIconPosition() == 1 ? R.id.calendar_icon_left : settings.getIconPosition() == 2 ? R.id.calendar_icon_right : 0;
			for (int side : new int[] { R.id.calendar_icon_left, R.id.calendar_icon_right }) {
				rv.setViewVisibility(side, side == icon ? View.VISIBLE : View.GONE);
			}
			if (icon != 0) {
				Bitmap bitmap = CalendarIcon.Companion.renderIcon(context, settings);
				rv.setImageViewBitmap(icon, bitmap);
				int padding = settings.getIconPadding();
				rv.setViewPadding(icon, padding, padding, padding, padding);
			}
			Intent serviceIntent = new Intent(context, ListWidgetService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Intent matching ignores extras, so the widget id is also written into the data
			// URI. This keeps the service intents of different widgets distinct.
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
			rv.setRemoteAdapter(R.id.list_view, serviceIntent);
			// Click => open the menu or the calendar
			String action = settings.getShowMenu() ? Util.ACTION_WIDGET_MENU : Util.ACTION_WIDGET_CALENDAR;
			rv.setOnClickPendingIntent(R.id.widget, widgetIntent(context, action, appWidgetId, PendingIntent.FLAG_IMMUTABLE));
			// List item clicks go to the menu when it is shown and goEvent is off; otherwise
			// they go to the calendar action. The rows' fill-in intents add the event id, which
			// needs a mutable template.
			String itemAction = settings.getShowMenu() && !settings.getGoEvent() ? Util.ACTION_WIDGET_MENU : Util.ACTION_WIDGET_CALENDAR;
			rv.setPendingIntentTemplate(R.id.list_view, widgetIntent(context, itemAction, appWidgetId, PendingIntent.FLAG_MUTABLE));
		}
		rv.setInt(R.id.widget, "setBackgroundColor", settings.getBackgroundColor());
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
		int appWidgetId;
		// Each custom action is tested on its own. A broadcast with no action (the alarm of
		// Calendar.setNextUpdate) is an UPDATE. Without an appWidgetId extra, UPDATE applies to
		// every widget of this provider.
		String action = intent.getAction() == null ? Util.ACTION_WIDGET_UPDATE : intent.getAction();
		if (action.equals(Util.ACTION_WIDGET_UPDATE)) {
			if (intent.hasExtra("appWidgetId")) {
				// A missing value in a present extra reads as 0.
				appWidgetId = intent.getExtras().getInt("appWidgetId", 0);
				updateWidget(context, appWidgetId);
			} else {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
				for (int i = 0; i < appWidgetIds.length; i++) {
					updateWidget(context, appWidgetIds[i]);
				}
			}
		}
		if (action.equals(Util.ACTION_WIDGET_MENU)) {
			if (intent.hasExtra("appWidgetId")) {
				appWidgetId = intent.getExtras().getInt("appWidgetId", 0);
				if (!menuMode.remove(appWidgetId)) {
					menuMode.add(appWidgetId);
				}
				buildWidget(context, appWidgetId);
			}
		}
		if (action.equals(Util.ACTION_WIDGET_CONFIG)) {
			if (intent.hasExtra("appWidgetId")) {
				appWidgetId = intent.getExtras().getInt("appWidgetId", 0);
				// The menu is hidden before the configure screen opens, and the widget is
				// rebuilt so the change shows.
				menuMode.remove(appWidgetId);
				Intent configureIntent = new Intent(context, ConfigureActivity.class);
				configureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				configureIntent.putExtra("appWidgetId", appWidgetId);
				context.startActivity(configureIntent);
				buildWidget(context, appWidgetId);
			}
		}
		if (action.equals(Util.ACTION_WIDGET_CALENDAR)) {
			if (intent.hasExtra("appWidgetId")) {
				appWidgetId = intent.getExtras().getInt("appWidgetId", 0);
				Settings settings = new SettingsRepository(context).get(appWidgetId);
				menuMode.remove(appWidgetId);
				Debug.log("goEvent=" + settings.getGoEvent());
				// Opens the tapped event directly when its id was passed. If that launch
				// throws, it falls back to the general calendar intent below.
				if (settings.getGoEvent() && intent.hasExtra(Util.EXTRA_CALENDAR_ID)) {
					Debug.log("is direct");
					long eventId = intent.getExtras().getLong(Util.EXTRA_CALENDAR_ID);
					Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
					Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
					calendarIntent.setData(uri);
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
					// The calendar app's view of the current time.
					Intent calendarIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("content://com.android.calendar/time/" + System.currentTimeMillis()));
					calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(calendarIntent);
					buildWidget(context, appWidgetId);
				} catch (Exception e) {
					Debug.log("Failed to launch application");
				}
			}
		}
		// Passes standard widget broadcasts on to onUpdate, onDeleted and the other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Every update restarts both services, re-arms the midnight alarm and schedules the
		// calendar change job again (a content trigger fires once) before building each widget.
		context.startService(new Intent(context, UpdateService.class));
		context.startService(new Intent(context, ConfigurationService.class));
		setMidnightAlarm(context);
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		jobScheduler.schedule(new JobInfo.Builder(Util.UPDATE_JOB_ID, new ComponentName(context, UpdateJobService.class))
				.addTriggerContentUri(new JobInfo.TriggerContentUri(Util.INSTANCE.getCONTENT_URI(),
						JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
				.build());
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
		
		// Same target, request code 0 and flags, so this matches any earlier intent
		// for UpdateReceiver. setRepeating then replaces that alarm rather than adding a second
		// one.
		alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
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
