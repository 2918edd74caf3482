/*
 * Supplies a widget's event rows to the collection widget host. onDataSetChanged reloads events
 * for the widget id and schedules the next refresh from the first event; getCount and getViewAt
 * then read that list under the widget's Settings. In detailed view every row is drawn from the
 * first event, one row per enabled field; otherwise each event gets one row, whose RemoteViews is
 * cached on the event and reused until the list is reloaded.
 */
package se.selvinex.android.calendar;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

@SuppressLint({ "InlinedApi", "NewApi" })
class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	// Replaced as a whole by onDataSetChanged and cleared in onDestroy.
	private List<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
	private Context context = null;
	// Read once from the creating intent; INVALID_APPWIDGET_ID if the extra is absent.
	private int mAppWidgetId;

	public ListRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		Debug.log("ListRemoteViewsFactory:create");
	}

	@Override
	public void onDestroy() {
		calendarEvents.clear();
		Debug.log("ListRemoteViewsFactory:destroy");
	}

	@Override
	public int getCount() {
		int result = 0;
		Settings settings = MyApplication.getSettings(this.mAppWidgetId);

		// Detailed view shows one row per enabled field of the first event; with date and title
		// enabled that is 2 rows, and none when there is no event. Otherwise there is one row per
		// event.
		if (settings.detailedView() && this.calendarEvents != null
				&& !this.calendarEvents.isEmpty()) {
			if (settings.showDate()) {
				result++;
			}
			if (settings.showTitle()) {
				result++;
			}
			if (settings.showLocation()) {
				result++;
			}
			if (settings.showNotes()) {
				result++;
			}
		} else {
			if (this.calendarEvents == null) {
				result = 0;
			} else {
				result = this.calendarEvents.size();
			}
		}

		return result;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = null;

		// A position outside getCount returns the plain loading layout instead of throwing.
		if (position < 0 || position >= this.getCount()) {
			Debug.log("Bad postition value");
			
			if (Debug.isDebug) {
				ACRA.getErrorReporter().handleException(
						new Exception("Bad postition value"));
			}
			
			return this.getLoadingView();
		} else {

			rv = new RemoteViews(context.getPackageName(), R.layout.calendar_item);
			Settings settings = MyApplication.getSettings(this.mAppWidgetId);
			CalendarEvent calendarEvent = null;
			try {
				// Detailed view always uses event 0 and passes the position on to
				// renderDetailedView; an empty list or missing index falls back to the loading
				// view.
				if (settings.detailedView()) {
					calendarEvent = this.calendarEvents.get(0);
				} else {
					calendarEvent = this.calendarEvents.get(position);
				}
			} catch (Exception e) {
				Debug.log("Faild to get calendar event");

				e.printStackTrace();

				if (Debug.isDebug) {
					ACRA.getErrorReporter().handleException(e);
				}

				return this.getLoadingView();
			}

			// A cached view is used only in list mode; detailed rows depend on position and are
			// rebuilt on every call.
			if (settings.detailedView() || calendarEvent.remoteView == null) {
				// no universal content

				if (settings.detailedView()) {
					rv = SmoothCalendarSupport.renderDetailedView(this.context,
							calendarEvent, this.mAppWidgetId, position);
				} else {
					// universal content not reusable
					if (settings.showColor()) {
						rv = SmoothCalendarSupport.renderColor(context,
								calendarEvent, settings, rv, this.mAppWidgetId);
					} else {
						rv.setViewVisibility(R.id.color, View.INVISIBLE);
					}
					String event = calendarEvent.render(this.mAppWidgetId);
					SpannableString s = new SpannableString(event);
					rv.setTextColor(R.id.text, calendarEvent.textcolor);
					rv.setFloat(R.id.text, "setTextSize", settings.fontSize());
					// The text style from settings is applied over the whole rendered text, from 0
					// to its length.
					s.setSpan(
							new StyleSpan(settings.textStyle()),
							0,
							event.length(), 0);
					rv.setTextViewText(R.id.text, s);

				}
				// fill in intent
				try {
					Intent fillInIntent = new Intent();

					fillInIntent.putExtra(SmoothCalendarSupport.EXTRA_CALENDAR_ID,
							calendarEvent._id);

					// All-day events pass beginNoTZ/endNoTZ, timed events pass begin/end, as the
					// range sent with the click.
					if (calendarEvent.allDay) {
						fillInIntent.putExtra(
								SmoothCalendarSupport.EXTRA_CALENDAR_BEGIN,
								calendarEvent.beginNoTZ);
						fillInIntent.putExtra(
								SmoothCalendarSupport.EXTRA_CALENDAR_END,
								calendarEvent.endNoTZ);
					} else {
						fillInIntent.putExtra(
								SmoothCalendarSupport.EXTRA_CALENDAR_BEGIN,
								calendarEvent.begin);
						fillInIntent.putExtra(
								SmoothCalendarSupport.EXTRA_CALENDAR_END,
								calendarEvent.end);
					}

					fillInIntent.setData(
							Uri.withAppendedPath(
									Uri.parse("smooth_calendar://widget/id/"),
									String.valueOf(this.mAppWidgetId)));
					// Merged into the list's click template, so tapping this row sends these
					// extras.
					rv.setOnClickFillInIntent(R.id.calendar_item, fillInIntent);
				} catch (Exception e) {
					e.printStackTrace();

					if (Debug.isDebug) {
						ACRA.getErrorReporter().handleException(e);
					}
					
					// A failure while building the intent discards the row for the loading view,
					// and nothing is cached.
					return this.getLoadingView();
				}

				// save
				if (!settings.detailedView()) {
					// The cache lives on the event object, so the next onDataSetChanged, which
					// loads new event objects, drops it.
					calendarEvent.remoteView = rv;
				}
			} else {
				// reuse universal content
				rv = calendarEvent.remoteView;
			}

		}
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		return new RemoteViews(context.getPackageName(), R.layout.list_item);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		Debug.log("onDataSetChanged " + this.mAppWidgetId);

		// The list is swapped before anything else, so later getCount and getViewAt calls see the
		// new events.
		this.calendarEvents = SmoothCalendarSupport.getEvents(this.context, this.mAppWidgetId);
		final Settings settings = MyApplication.getSettings(this.mAppWidgetId);

		try {
			// With no events get(0) throws; the catch skips scheduling and reports only when
			// Debug.show is set and Debug.isDebug is not.
			CalendarEvent calendarEvent = this.calendarEvents.get(0);

			// With removeOnEnd the next refresh is 2000 past the first event's end (end 5000 gives
			// 7000); otherwise it is at the event's begin.
			if (settings.removeOnEnd()) {
				SmoothCalendarSupport.setNextUpdate(this.context, calendarEvent.end + 2000);
			} else {
				SmoothCalendarSupport.setNextUpdate(this.context, calendarEvent.begin);
			}
		} catch (Exception e) {
			if (Debug.show && !Debug.isDebug) {
				ACRA.getErrorReporter().handleException(e);
			}
		}
	}
}
