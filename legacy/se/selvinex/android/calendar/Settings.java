/*
 * Wraps the app's default SharedPreferences for one widget instance and builds every key from an
 * optional orientation prefix, a base name and an instance id suffix. The id comes from id() and
 * the prefix from orientation(), so most getters call both on each read. Numeric settings are
 * stored as strings, parsed leniently, and sizes are scaled from dp by the display density. Toggle
 * methods read the current value through its getter and commit the negation. save() dumps all
 * preferences to a text file with this widget's id replaced by a placeholder, and load() reads
 * such a file back with the current id, using the datatypes table to pick the typed put for each
 * key.
 */
package se.selvinex.android.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Settings implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences pref;
	/**
	 * Display density, used as the multiplier that turns dp settings into pixels.
	 */
	private float scale;
	/**
	 * Suffix appended to per-widget keys, unless DisableInstance makes every widget use 0.
	 */
	private Integer widgetId;
	private Resources res;
	/**
	 * Maps a base key, without orientation prefix or id suffix, to "boolean", "integer" or
	 * "string"; only load() reads it to pick the editor put method.
	 */
	private HashMap<String, String> datatypes;

	Settings(Context context, Integer appWidgetId) {
		widgetId = appWidgetId;

		pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.registerOnSharedPreferenceChangeListener(this);

		res = context.getResources();
		// For example 1.5 on a high-density screen, so a setting of 10 dp becomes 15 px.
		scale = res.getDisplayMetrics().density;

		addDataTypes();
	}

	/**
	 * The names here must match the base names the getters use, because load() strips "portrait",
	 * "landscape" and "<id>" from a file key before looking it up; "integer" marks values stored
	 * with putInt (colors), while numeric settings such as FontSize are stored as strings.
	 */
	private void addDataTypes() {
		datatypes = new HashMap<String, String>();
		datatypes.put("DisableInstance", "boolean");
		datatypes.put("EnableOrientation", "boolean");
		datatypes.put("RemoveOnEnd", "boolean");
		datatypes.put("CalendarOffset", "string");
		datatypes.put("ShowItems", "string");
		datatypes.put("EnableScroll", "boolean");
		datatypes.put("HighlightActive", "boolean");
		datatypes.put("HighlightToday", "boolean");
		datatypes.put("HighlightTomorrow", "boolean");
		datatypes.put("HighlightAllDay", "boolean");
		datatypes.put("TextToCalendarColor", "boolean");
		datatypes.put("HideAllDay", "boolean");
		datatypes.put("HideMultiDay", "boolean");
		datatypes.put("ShowTodayTomorrow", "boolean");
		datatypes.put("DisplayDateOnce", "boolean");
		datatypes.put("UseAmPm", "boolean");
		datatypes.put("ShowEndTime", "boolean");
		datatypes.put("ShowLocation", "boolean");
		datatypes.put("ShowNotes", "boolean");
		datatypes.put("ShowMultiToday", "boolean");
		datatypes.put("ActiveColor", "integer");
		datatypes.put("HighlightTodayColor", "integer");
		datatypes.put("HighlightTomorrowColor", "integer");
		datatypes.put("HighlightAllDayColor", "integer");
		datatypes.put("TextColor", "integer");
		datatypes.put("TimeFormat", "string");
		datatypes.put("DateFormat", "string");
		datatypes.put("CalendarApplication", "string");
		datatypes.put("ShowColor", "boolean");
		datatypes.put("DetailedView", "boolean");
		datatypes.put("FontSize", "string");
		datatypes.put("SortOrder", "string");
		datatypes.put("TextStyle", "string");
		datatypes.put("ColorWidth", "string");
		datatypes.put("PaddingBeforeColor", "string");
		datatypes.put("PaddingAfterColor", "string");
		datatypes.put("ShowTitle", "boolean");
		datatypes.put("ShowDate", "boolean");
		datatypes.put("LocationLast", "boolean");
		datatypes.put("NoPrioAllDay", "boolean");
		datatypes.put("TypeFaceURI", "string");
		datatypes.put("BackgroundColor", "integer");
		datatypes.put("Background", "string");
		datatypes.put("PaddingLeft", "string");
		datatypes.put("PaddingRight", "string");
		datatypes.put("PaddingTop", "string");
		datatypes.put("PaddingBottom", "string");
		datatypes.put("BackgroundURI", "string");
		datatypes.put("MenuMode", "boolean");
		datatypes.put("ShowMenu", "boolean");
		datatypes.put("GoEvent", "boolean");
		datatypes.put("CalendarSpan", "string");
		datatypes.put("TasksColor", "integer");
		datatypes.put("acra.enable", "boolean");
		datatypes.put("ShowDebug", "boolean");
		datatypes.put("acra.syslog.enable", "boolean");
		datatypes.put("IconOrientation", "string");
		datatypes.put("IconColor", "integer");
		datatypes.put("UseNewIcon", "boolean");
		datatypes.put("IconLabel1Format", "string");
		datatypes.put("IconLabel1Size", "string");
		datatypes.put("IconLabel1Color", "integer");
		datatypes.put("IconLabel1X", "string");
		datatypes.put("IconLabel1Y", "string");
		datatypes.put("IconLabel2Format", "string");
		datatypes.put("IconLabel2Size", "string");
		datatypes.put("IconLabel2Color", "integer");
		datatypes.put("IconLabel2X", "string");
		datatypes.put("IconLabel2Y", "string");
		datatypes.put("IconLabel3Format", "string");
		datatypes.put("IconLabel3Size", "string");
		datatypes.put("IconLabel3Color", "integer");
		datatypes.put("IconLabel3X", "string");
		datatypes.put("IconLabel3Y", "string");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	/**
	 * Trims surrounding whitespace and falls back to 0 for an empty or non-numeric value: " 14 "
	 * gives 14, "" and "abc" give 0.
	 */
	private Integer parseInt(String num) {
		Integer n;
		String tmp = num.trim();
		if (tmp.equalsIgnoreCase("")) {
			n = Integer.valueOf(0);
		} else {
			try {
				n = Integer.valueOf(Integer.parseInt(tmp));
			} catch (Exception e) {
				n = Integer.valueOf(0);
			}
		}

		return n;
	}

	/**
	 * The result is a key prefix, so with EnableOrientation off every prefixed setting shares the
	 * "portrait" keys whatever the screen orientation.
	 */
	public String orientation() {
		String res = "portrait";

		if (enableOrientation().booleanValue()) {
			if (this.res.getBoolean(R.bool.is_landscape)) {
				res = "landscape";
			}
		}

		return res;
	}

	/* general */
	public Integer id() {
		Integer res;
		// Read without a suffix, so this flag is global; when true all widgets read and write the
		// same keys ending in "0".
		boolean mDisableInstance = pref.getBoolean("DisableInstance", false);

		if (mDisableInstance) {
			res = 0;
		} else {
			res = widgetId;
		}

		return res;
	}

	public Boolean enableOrientation() {
		return pref.getBoolean("EnableOrientation" + id(), false);
	}

	public Boolean removeOnEnd() {
		return pref.getBoolean("RemoveOnEnd" + id(), true);
	}

	/* General */
	public Integer calendarOffset() {
		// Key example for widget 7: "CalendarOffset7", with no orientation prefix.
		return parseInt(pref.getString("CalendarOffset" + id(), "0"));
	}

	public Integer showItems() {
		// Key example: "landscapeShowItems7" when orientation is enabled and the device is in
		// landscape.
		Integer mShowItems = parseInt(pref.getString(orientation() + "ShowItems"
				+ id(), "3"));

		// Without scrolling, or before SDK 14, the count is capped: a stored 55 is returned as 40.
		if (SmoothCalendarSupport.getSDK() < 14 || !enableScroll()) {
			if (mShowItems > 40) {
				mShowItems = 40;
			}
		}

		return mShowItems;
	}

	public Boolean enableScroll() {
		return pref.getBoolean("EnableScroll" + id(), true);
	}

	/* Items */
	public Boolean highlightActive() {
		// Item settings are prefixed with the orientation, so portrait and landscape keep separate
		// values.
		return pref.getBoolean(orientation() + "HighlightActive" + id(), false);
	}

	public Boolean highlightToday() {
		return pref.getBoolean(orientation() + "HighlightToday" + id(), false);
	}

	public Boolean highlightTomorrow() {
		return pref.getBoolean(orientation() + "HighlightTomorrow" + id(),
				false);
	}

	public Boolean highlightAllDay() {
		return pref.getBoolean(orientation() + "HighlightAllDay" + id(), false);
	}

	public Boolean textToCalendarColor() {
		return pref.getBoolean(orientation() + "TextToCalendarColor" + id(),
				false);
	}

	public Boolean hideAllDay() {
		return pref.getBoolean(orientation() + "HideAllDay" + id(), false);
	}

	public Boolean hideMultipleDay() {
		return pref.getBoolean(orientation() + "HideMultiDay" + id(), false);
	}

	public Boolean showTodayTomorrow() {
		return pref.getBoolean(orientation() + "ShowTodayTomorrow" + id(),
				false);
	}

	public Boolean displayDateOnce() {
		return pref.getBoolean(orientation() + "DisplayDateOnce" + id(), false);
	}

	public Boolean useAmPm() {
		return pref.getBoolean(orientation() + "UseAmPm" + id(), false);
	}
	
	public Boolean showEndTime() {
		return pref.getBoolean(orientation() + "ShowEndTime" + id(), false);
	}

	public Boolean showLocation() {
		return pref.getBoolean(orientation() + "ShowLocation" + id(), false);
	}

	public Boolean showNotes() {
		return pref.getBoolean(orientation() + "ShowNotes" + id(), false);
	}

	public Boolean showDate() {
		return pref.getBoolean(orientation() + "ShowDate" + id(), true);
	}

	public Boolean showMultiToday() {
		return pref.getBoolean(orientation() + "ShowMultiToday" + id(), false);
	}

	public Boolean noPrioAllDay() {
		// Unlike the item settings above, this key has no orientation prefix and is shared by both
		// orientations.
		return pref.getBoolean("NoPrioAllDay" + id(), false);
	}

	/* Style */
	public Integer activeColor() {
		// Colors are ARGB ints stored with putInt; this default is opaque yellow.
		return pref.getInt(orientation() + "ActiveColor" + id(), 0xFFFFFF00);
	}

	public Integer highlightTodayColor() {
		return pref.getInt(orientation() + "HighlightTodayColor" + id(),
				0xFFFFFF00);
	}

	public Integer highlightTomorrowColor() {
		return pref.getInt(orientation() + "HighlightTomorrowColor" + id(),
				0xFFFFFF00);
	}

	public Integer highlightAllDayColor() {
		return pref.getInt(orientation() + "HighlightAllDayColor" + id(),
				0xFF00FF00);
	}

	public Integer textColor() {
		return pref.getInt(orientation() + "TextColor" + id(), 0xFFFFFFFF);
	}

	public String timeFormat() {
		// The default comes from a string resource, so it can differ by locale.
		return pref.getString(
				orientation() + "TimeFormat" + id(),
				res.getString(R.string.timeformat_default));
	}

	public String dateFormat() {
		return pref.getString(
				orientation() + "DateFormat" + id(),
				res.getString(R.string.dateformat_default));
	}

	/* Advanced */
	public String calendarApplication() {
		// An empty string means no application has been stored for this widget.
		return pref.getString("CalendarApplication" + id(), "");
	}

	public Boolean showColor() {
		return pref.getBoolean(orientation() + "ShowColor" + id(), false);
	}

	public Boolean detailedView() {
		return pref.getBoolean(orientation() + "DetailedView" + id(), false);
	}
	
	public Integer fontSize() {
		return parseInt(pref.getString(orientation() + "FontSize" + id(), "14"));
	}

	public Integer textStyle() {
		return parseInt(pref.getString(orientation() + "TextStyle" + id(), "0"));
	}

	/**
	 * The setting is in dp and is scaled by the density: 1.5 turns the default 5 into 7, 2.0 into
	 * 10.
	 */
	public Integer colorWidth() {
		return (int) (scale
				* parseInt(pref.getString(orientation() + "ColorWidth" + id(),
						"5")));
	}

	public Integer paddingBeforeColor() {
		// Same scaling as colorWidth(), truncated toward zero: the default 2 at density 1.5 gives
		// 3.
		return (int) (scale
				* parseInt(pref.getString(orientation() + "PaddingBeforeColor"
						+ id(), "0")));
	}

	public Integer paddingAfterColor() {
		return (int) (scale
				* parseInt(pref.getString(orientation() + "PaddingAfterColor"
						+ id(), "2")));
	}

	public Boolean showTitle() {
		return pref.getBoolean(orientation() + "ShowTitle" + id(), true);
	}

	public Boolean locationLast() {
		return pref.getBoolean(orientation() + "LocationLast" + id(), false);
	}

	public String typefaceUri() {
		// The default is null, so callers get null when no typeface has been chosen.
		return pref.getString(orientation() + "TypeFaceURI" + id(), null);
	}

	public Boolean useNewIcon() {
		return pref.getBoolean(orientation() + "UseNewIcon" + id(), true);
	}

	public Integer iconColor() {
		return pref.getInt(orientation() + "IconColor" + id(), 0xFFFF0000);
	}

	public Integer backgroundColor() {
		return pref.getInt(orientation() + "BackgroundColor" + id(),
				Color.argb(212, 0, 0, 0));
	}

	public Integer background() {
		return parseInt(pref.getString(orientation() + "Background" + id(), "5"));
	}

	public Integer iconOrientation() {
		return parseInt(pref.getString(orientation() + "IconOrientation" + id(),
				"1"));
	}

	public Integer paddingLeft() {
		// Default 5 dp; at density 2.0 this returns 10.
		return (int) (scale
				* parseInt(pref.getString(orientation() + "PaddingLeft" + id(),
						"5")));
	}

	public Integer paddingRight() {
		return (int) (scale
				* parseInt(pref.getString(orientation() + "PaddingRight" + id(),
						"5")));
	}

	public Integer paddingTop() {
		// Default 15 dp for the top; at density 1.5 this returns 22.
		return (int) (scale
				* parseInt(pref.getString(orientation() + "PaddingTop" + id(),
						"15")));
	}

	public Integer paddingBottom() {
		return (int) (scale
				* parseInt(pref.getString(orientation() + "PaddingBottom" + id(),
						"10")));
	}

	public String backgroundURI() {
		return pref.getString(orientation() + "BackgroundURI" + id(), "");
	}

	public Boolean menuMode() {
		return pref.getBoolean("MenuMode" + id(), false);

	}

	public Boolean showMenu() {
		return pref.getBoolean("ShowMenu" + id(), true);
	}

	public Boolean goEvent() {
		return pref.getBoolean("GoEvent" + id(), false);
	}

	public Integer span() {
		// Stored without orientation prefix; the default is 90.
		return parseInt(pref.getString("CalendarSpan" + id(), "90"));
	}

	public Integer tasksColor() {
		return pref.getInt("TasksColor" + id(), 0xFFFFFFFF);
	}

	public JSONArray sortOrder() {
		JSONArray res;
		try {
			// The stored value is a JSON array of field names, defaulting to date, title,
			// location, notes.
			res = new JSONArray(
					pref.getString(orientation() + "SortOrder" + id(),
							"[\"date\",\"title\",\"location\",\"notes\"]"));
		} catch (JSONException e) {
			// A malformed stored string gives an empty array, not the default order.
			res = new JSONArray();
		}

		return res;
	}

	public String iconLabelFormat(int nr) {
		String res;

		// Labels 1 to 3 each have their own default; any other number returns "" without reading
		// preferences.
		switch (nr) {
		case 1:
			res = pref.getString(orientation() + "IconLabel" + nr + "Format"
					+ id(), "MMM");
			break;
		case 2:
			res = pref.getString(orientation() + "IconLabel" + nr + "Format"
					+ id(), "d");
			break;
		case 3:
			res = pref.getString(orientation() + "IconLabel" + nr + "Format"
					+ id(), "");
			break;
		default:
			res = "";
			break;
		}

		return res;
	}

	public Integer iconLabelSize(int nr) {
		Integer res;

		// Defaults are 12, 36 and 8 for labels 1 to 3; any other number gives 0.
		switch (nr) {
		case 1:
			res = parseInt(pref.getString(orientation() + "IconLabel" + nr
					+ "Size" + id(), "12"));
			break;
		case 2:
			res = parseInt(pref.getString(orientation() + "IconLabel" + nr
					+ "Size" + id(), "36"));
			break;
		case 3:
			res = parseInt(pref.getString(orientation() + "IconLabel" + nr
					+ "Size" + id(), "8"));
			break;
		default:
			res = Integer.valueOf(0);
			break;
		}

		return res;
	}

	public Integer iconLabelColor(int nr) {
		Integer res;

		switch (nr) {
		case 1:
			res = pref.getInt(orientation() + "IconLabel" + nr + "Color" + id(),
					0xFFFFFFFF);
			break;
		// Labels 2 and 3 share a dark gray default, while label 1 defaults to white.
		case 2:
		case 3:
			res = pref.getInt(orientation() + "IconLabel" + nr + "Color" + id(),
					Color.rgb(58, 58, 58));
			break;
		default:
			res = Integer.valueOf(0);
			break;
		}

		return res;
	}

	public Integer iconLabelX(int nr) {
		// No check on nr: any number reads its own key, and every label defaults to 36.
		return parseInt(pref.getString(orientation() + "IconLabel" + nr + "X"
				+ id(), "36"));
	}

	public Integer iconLabelY(int nr) {
		Integer res;

		// The defaults depend on the icon style: 23, 60, 66 with the new icon and 19, 52, 60 with
		// the old one; a stored value overrides either.
		if (useNewIcon()) {
			switch (nr) {
			case 1:
				res = parseInt(pref.getString(orientation() + "IconLabel" + nr
						+ "Y" + id(), "23"));
				break;
			case 2:
				res = parseInt(pref.getString(orientation() + "IconLabel" + nr
								+ "Y" + id(), "60"));
				break;
			case 3:
				res = parseInt(pref.getString(orientation() + "IconLabel" + nr
								+ "Y" + id(), "66"));
				break;
			default:
				res = Integer.valueOf(0);
				break;
			}
		} else {
			switch (nr) {
			case 1:
				res = parseInt(pref.getString(orientation() + "IconLabel" + nr
						+ "Y" + id(), "19"));
				break;
			case 2:
				res = parseInt(pref.getString(orientation() + "IconLabel" + nr
								+ "Y" + id(), "52"));
				break;
			case 3:
				res = parseInt(pref.getString(orientation() + "IconLabel" + nr
								+ "Y" + id(), "60"));
				break;
			default:
				res = Integer.valueOf(0);
				break;
			}
		}

		return res;
	}

	public void toggleShowDate() {
		SharedPreferences.Editor e = pref.edit();
		// Reads through the getter so the same default applies: with nothing stored, showDate() is
		// true and the first toggle writes false.
		e.putBoolean(orientation() + "ShowDate" + id(), !showDate());
		// commit() writes synchronously, so the next getter call sees the new value.
		e.commit();
	}

	public void toggleShowTitle() {
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean(orientation() + "ShowTitle" + id(), !showTitle());
		e.commit();
	}

	public void toggleShowLocation() {
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean(orientation() + "ShowLocation" + id(), !showLocation());
		e.commit();
	}

	public void toggleShowNotes() {
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean(orientation() + "ShowNotes" + id(), !showNotes());
		e.commit();
	}

	public void toggleMenu() {
		SharedPreferences.Editor e = pref.edit();
		// Key has no orientation prefix, so the menu state is shared by both orientations.
		e.putBoolean("MenuMode" + id(), !menuMode());
		e.commit();
	}

	public void hideMenu() {
		SharedPreferences.Editor e = pref.edit();
		// Sets false regardless of the current value, unlike toggleMenu().
		e.putBoolean("MenuMode" + id(), false);
		e.commit();
	}

	public Boolean save(String fileName) {
		Debug.log("save settings");
		// Returns false without writing when the storage is not mounted for writing.
		if (isExternalStorageWritable()) {
			Debug.log("Storage is writable");

			try {
				// fileName is resolved relative to the root of external storage.
				File dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/");
				File file = new File(dir, fileName);
				Debug.log(file.getAbsolutePath());

				// The writer and its stream are closed also when writing fails.
				try (FileOutputStream f = new FileOutputStream(file);
						OutputStreamWriter osw = new OutputStreamWriter(f)) {
					// getAll() returns the keys of every widget and the global ones such as
					// DisableInstance, not only this widget's.
					Map<String, ?> keys = pref.getAll();

					for (Map.Entry<String, ?> entry : keys.entrySet()) {
						// Only this widget's id at the end of a key becomes "<id>": with id 1,
						// "portraitIconLabel1Color1" gives "portraitIconLabel1Color<id>=-256",
						// and another widget's "portraitShowItems11" stays. Values use toString,
						// so booleans appear as "true"/"false" and colors as signed decimals such
						// as -256, which load() parses back.
						osw.append(entry.getKey().toString()
								.replaceAll("(?<!\\d)" + id() + "$", "<id>")
								+ "="
								+ entry.getValue().toString() + "\n");
					}
				}

				// Reached only after the try-with-resources block has closed the writer.
				return true;
			} catch (Exception e) {
				// Any I/O or other failure is printed and turns into a false result.
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Unlike save(), the file is read from the URI the picker returned, through the content
	 * resolver. Read-only media is enough.
	 */
	public Boolean load(ContentResolver resolver, Uri uri) {
		Debug.log("load settings");

		// Read-only mounted storage is accepted here, unlike save().
		if (isExternalStorageReadable()) {
			Debug.log("Storage is readable");

			// The reader is closed also when a line fails to load.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(
					resolver.openInputStream(uri)))) {
				String line;

				SharedPreferences.Editor e = pref.edit();

				while ((line = br.readLine()) != null) {
					// Lines without "=" are skipped.
					if (line.contains("=")) {
						Debug.log("found line " + line);
						// "FontSize<id>=14" splits into two parts; a line like "TimeFormat<id>="
						// splits into one part because trailing empty strings are dropped, and a
						// value containing "=" gives more than two, so val stays "" in both cases.
						String[] parts = line.split("=");

						// "portraitFontSize<id>" becomes "FontSize" and finds "string"; a key
						// ending in another widget's number, such as "portraitFontSize11", is not
						// stripped and gets null.
						String type = datatypes.get(parts[0]
								.replace("portrait", "")
								.replace("landscape", "").replace("<id>", ""));
						// With current id 3, "portraitFontSize<id>" is stored as
						// "portraitFontSize3", so a file saved by one widget loads into another.
						String key = parts[0].replace("<id>", id().toString());
						String val = "";
						
						if (parts.length == 2) {
							val = parts[1];
						}

						if (type != null) {
							if (type.equalsIgnoreCase("boolean")) {
								e.putBoolean(key, val.equalsIgnoreCase("true"));
							} else if (type.equalsIgnoreCase("integer")) {
								// No fallback here: a non-numeric value throws, the catch below
								// returns false, and the editor is never committed, so nothing
								// from the file is applied.
								e.putInt(key, Integer.parseInt(val));
							} else if (type.equalsIgnoreCase("string")) {
								e.putString(key, val);
							} else {
								Debug.log("unknown datatype for " + key);
							}
						} else {
							// Keys not in the table but containing "cal" or "task"
							// (case-sensitive) are stored as booleans.
							if (key.contains("cal")) {
								e.putBoolean(key, val.equalsIgnoreCase("true"));
							} else if (key.contains("task")) {
								e.putBoolean(key, val.equalsIgnoreCase("true"));
							} else {
								Debug.log("unknown datatype for " + key);
							}
						}
					}
				}

				// A single commit after the whole file, so settings are applied together only when
				// every line loaded.
				e.commit();

				Debug.log("settings loaded");

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/* Checks if external storage is available for read and write */
	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available to at least read */
	private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}
}
