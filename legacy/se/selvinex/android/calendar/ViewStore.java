/*
 * Caches built RemoteViews per widget id and variant name, with the time each was stored. get only
 * returns a view stored on the current day, so a view from an earlier day forces a rebuild. clear
 * drops every widget, or all variants of one widget.
 */
package se.selvinex.android.calendar;

import android.annotation.SuppressLint;
import android.widget.RemoteViews;

import java.util.HashMap;

import org.joda.time.DateTime;

@SuppressLint("UseSparseArrays")
public class ViewStore {
	private class Item {
		RemoteViews remoteViews;
		long created;
	}
	
	/**
	 * The outer key is the widget id and the inner key is the variant.
	 */
	HashMap<Integer, HashMap<String, Item>> outerMap = new HashMap<Integer, HashMap<String, Item>>();
	
	public void put(Integer widgetId, String variant, RemoteViews remoteViews) {
		Debug.log(widgetId + " added a " + variant);
		Item item = new Item();
		item.remoteViews = remoteViews;
		// Creation time in millis, which get compares against today for the same-day check.
		item.created = new DateTime().getMillis();
		// The widget's other variants stay cached.
		HashMap<String, Item> innerMap = outerMap.get(widgetId);
		if (innerMap == null) {
			innerMap = new HashMap<String, Item>();
			outerMap.put(widgetId, innerMap);
		}
		innerMap.put(variant, item);
	}
	
	/**
	 * Returns null when the cached view was created on a different day than now. This forces a
	 * regenerate after midnight. A widget that was never stored also gives null.
	 */
	public RemoteViews get(Integer widgetId, String variant) {
		RemoteViews remoteViews;
		HashMap<String, Item> innerMap = outerMap.get(widgetId);
		Item item = innerMap == null ? null : innerMap.get(variant);
		if (item != null) {
			Debug.log(widgetId + " read " + variant);
			DateTime dt = new DateTime();
			// Start of today in the default zone, which isSameDay compares with the creation time.
			long today = dt.toLocalDate().toDateTimeAtStartOfDay(dt.getZone()).getMillis();
			if (SmoothCalendarSupport.isSameDay(today, item.created)) {
				remoteViews = item.remoteViews;
			} else {
				Debug.log(widgetId + " was stale, regenerate");
				remoteViews = null;	
			}			
		}
		else {
			remoteViews = null;
			Debug.log(widgetId + " not found for " + variant);
		}
		return remoteViews;
	}

	public void clear() {
		Debug.log("widget store cleared");
		outerMap = new HashMap<Integer, HashMap<String, Item>>();
	}

	public void clear(Integer widgetId) {
		Debug.log("widget store cleared for " + widgetId);
		// Replaces the widget's entry with an empty map, so later gets for it return null until
		// put is called again.
		HashMap<String, Item> innerMap = new HashMap<String, Item>();
		outerMap.put(widgetId, innerMap);
	}
}
