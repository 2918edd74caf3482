/*
 * Lets the user reorder a widget's event fields by dragging and switch each one on or off with a
 * checkbox. onCreate takes the widget id from the launching intent and builds one row per name in
 * the stored sort order. MyAdapter sets each checkbox from the widget's show flags, and a click
 * toggles that flag in Settings at once. Each row view carries its name as tag, and saveOrder, run
 * on pause and on destroy, writes those tags in layout order to preferences, then asks the widget
 * to redraw.
 */
package se.selvinex.android.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.terlici.dragndroplist.DragNDropListView;
import com.terlici.dragndroplist.DragNDropSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ItemSort<ItemDragNDropListener> extends Activity {

	private DragNDropListView list;
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@SuppressLint("DefaultLocale")
	private void saveOrder() {
		Settings settings = MyApplication.getSettings(this.appWidgetId);

		JSONArray sortorder = new JSONArray();

		// The order is read from the child views top to bottom, using the name each one was tagged
		// with in getView; names are lowercased, so "Date" is saved as "date".
		for (int i = 0; i < this.list.getChildCount(); i++) {
			sortorder.put(this.list.getChildAt(i).getTag().toString()
					.toLowerCase());
		}

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(MyApplication.getAppContext());
		SharedPreferences.Editor editor = pref.edit();

		// The key joins orientation, "SortOrder" and the widget id, so each widget and orientation
		// keeps its own order; commit writes synchronously, so the stored order is in place before
		// the update broadcast goes out.
		editor.putString(
				settings.orientation() + "SortOrder" + settings.id(),
				sortorder.toString());
		editor.commit();

		Debug.log("sortorder=" + sortorder.toString());

		// An explicit broadcast to SmoothCalendar carrying the widget id, so that widget redraws
		// with the new order and flags.
		Intent updateWidgetIntent = new Intent(this, SmoothCalendar.class);
		updateWidgetIntent
				.setAction(SmoothCalendarSupport.ACTION_WIDGET_UPDATE);
		updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				this.appWidgetId);
		this.sendBroadcast(updateWidgetIntent);
	}

	@Override
	protected void onDestroy() {
		Debug.log("onDestroy()");
		this.saveOrder();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Debug.log("onPause()");
		// Saving here as well as in onDestroy stores the order whenever the activity leaves the
		// foreground.
		this.saveOrder();
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// Without extras the activity is finished and appWidgetId keeps its INVALID_APPWIDGET_ID
		// default.
		if (extras != null) {
			this.appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		} else {
			Debug.log("no widget id specified, exiting");
			this.finish();
		}

		Settings settings = MyApplication.getSettings(this.appWidgetId);

		this.setContentView(R.layout.item_sort);
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Each stored name becomes one row, with "name" and "_id" both holding it; any exception
		// while reading keeps only the rows built so far, possibly none.
		try {
			JSONArray order = settings.sortOrder();
			for (int i = 0; i < order.length(); i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("name", order.get(i).toString());
				item.put("_id", order.get(i).toString());
				items.add(item);
			}
		} catch (Exception e) {
		}
		list = (DragNDropListView) findViewById(android.R.id.list);

		list.setDragNDropAdapter(new MyAdapter(this, items,
				R.layout.item_sort_item, new String[] { "name" },
				new int[] { R.id.text }, R.id.text, this.appWidgetId));
	}

	/**
	 * Builds every row itself so it can wire the checkbox and tags, keeping the widget id to reach
	 * that widget's Settings on each click.
	 */
	static class MyAdapter extends DragNDropSimpleAdapter {

		private LayoutInflater inflater;
		int appWidgetId;

		public MyAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to, int handler,
				int appWidgetId) {
			super(context, data, resource, from, to, handler);
			inflater = LayoutInflater.from(context);
			this.appWidgetId = appWidgetId;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated for every position; convertView is not reused.
			View view = inflater.inflate(R.layout.item_sort_item, null);

			TextView textView = (TextView) view.findViewById(R.id.text);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			// The click reads the row name from the checkbox tag and toggles the matching show
			// flag; a name matching none of the four cases is only logged.
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;

					String name = (String) cb.getTag();
					Settings settings = MyApplication
							.getSettings(appWidgetId);

					if (name.equalsIgnoreCase("date")) {
						settings.toggleShowDate();
					}

					if (name.equalsIgnoreCase("title")) {
						settings.toggleShowTitle();
					}

					if (name.equalsIgnoreCase("location")) {
						settings.toggleShowLocation();
					}

					if (name.equalsIgnoreCase("notes")) {
						settings.toggleShowNotes();
					}

					Debug.log("toggled " + name);
				}
			});

			Settings settings = MyApplication.getSettings(appWidgetId);

			HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

			// Names are compared ignoring case; for any other name the checkbox keeps its layout
			// default.
			checkBox.setTag(item.get("name").toString());

			if (item.get("name").toString().equalsIgnoreCase("date")) {
				checkBox.setChecked(settings.showDate());
			}

			if (item.get("name").toString().equalsIgnoreCase("title")) {
				checkBox.setChecked(settings.showTitle());
			}

			if (item.get("name").toString().equalsIgnoreCase("location")) {
				checkBox.setChecked(settings.showLocation());
			}

			if (item.get("name").toString().equalsIgnoreCase("notes")) {
				checkBox.setChecked(settings.showNotes());
			}

			textView.setText(item.get("name").toString());
			// This tag is what saveOrder reads back to record the dragged order.
			view.setTag(item.get("name").toString());
			return view;

		}
	}
}
