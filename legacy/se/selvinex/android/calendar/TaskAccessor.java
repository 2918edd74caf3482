/*
 * Reads tasks from an installed task app's content provider and turns them into all-day widget
 * events. The constructor picks the package and records it. getTasks walks the lists from
 * getTaskLists and queries each enabled list. Both return nothing unless premium.
 */
package se.selvinex.android.calendar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class TaskAccessor {
	private Context context;
	public boolean isInstalled = false;
	public String packageName = "";
	public TaskAccessor(Context context) {
		this.context = context;

		try {
			// The paid package is tried first, so when both are installed its provider is used.
			context.getPackageManager().getPackageInfo("ch.teamtasks.tasks.paid", PackageManager.GET_ACTIVITIES);
			packageName = "ch.teamtasks.tasks.paid";
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			try {
				context.getPackageManager().getPackageInfo("ch.teamtasks.tasks", PackageManager.GET_ACTIVITIES);
				packageName = "ch.teamtasks.tasks";
				isInstalled = true;
			} catch (PackageManager.NameNotFoundException e1) {
				Debug.log("Tasks are not installed");
			} catch (Exception e2) {
			}
		} catch (Exception e3) {
		}
	}
	public List<CalendarEvent> getTasks(Integer widgetId) {
		List<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
		if (!MyApplication.isPremium) {
			return calendarEvents;
		}
		Settings settings = MyApplication.getSettings(widgetId);
		CalendarEvent event;
		Cursor cursor;
		Cursor tCursor = getTaskLists();
		if (tCursor != null) {
			while (tCursor.moveToNext()) {
				// A list is shown unless the preference keyed by list id, "task" and widget id is
				// false, so new lists default to visible.
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
						tCursor.getString(0) + "task" + widgetId, true)) {
					try {
						cursor = context.getContentResolver().query(Uri.parse("content://" + packageName + ".provider/tasks"),
								null, null, new String[] { tCursor.getString(0) }, "due_date");
						if (cursor != null) {
							while (cursor.moveToNext()) {
								try {
									// Only rows whose sixth column is 0 become events; a row that
									// fails to read is skipped and the loop goes on.
									if (cursor.getInt(5) == 0) {
										// Start and end both come from column 4, giving an all-day
										// UTC event in the widget's task colour.
										event = new CalendarEvent(cursor.getLong(0), cursor.getString(2), "", cursor
												.getLong(4), cursor.getLong(4), true, settings.tasksColor().intValue(), "UTC",
												cursor.getString(3));
										calendarEvents.add(event);
									}
								} catch (Exception e) {
								}
							}
							cursor.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			tCursor.close();
		}
		return calendarEvents;
	}
	/**
	 * Returns null when not premium or when the query throws; callers close a non-null cursor.
	 * isInstalled is not checked here.
	 */
	public Cursor getTaskLists() {
		if (!MyApplication.isPremium) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.parse("content://" + packageName + ".provider/tasklists"),
					null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
}
