/*
 * Builds the settings screen for one instance of the calendar widget entirely in code. Every
 * per-widget preference key ends with the widget id, or with 0 when "DisableInstance" makes all
 * widgets share one set of keys. createPreferenceHierarchy and createLayout build the tree;
 * loadScreen installs it and then wires enable/disable dependencies between keys by name. The
 * shared-preference listener, onActivityResult and onRequestPermissionsResult handle the follow-up
 * steps for background images, settings files and storage permissions. Pausing or destroying the
 * activity broadcasts a widget update, and a background task fills the launch-application list
 * with launcher activities and their scaled icons.
 */
package se.selvinex.android.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.Toast;

import de.psdev.licensesdialog.LicensesDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * A PreferenceActivity that also listens to the default SharedPreferences, so it can react to
 * background choices written by any preference on its screens.
 */
public class ConfigureActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Two sets of request codes, with overlapping values. 1 and 2 go to requestPermissions and
	 * come back through onRequestPermissionsResult. 1 to 5 go to startActivityForResult and come
	 * back through onActivityResult, so the overlap does not collide.
	 */
	public static final int REQUEST_READ_EXTERNAL_STORAGE = 1,
			REQUEST_WRITE_EXTERNAL_STORAGE = 2, BACKGROUND_PORTRAIT = 1,
			BACKGROUND_LANDSCAPE = 2, TYPEFACE_PORTRAIT = 3,
			TYPEFACE_LANDSCAPE = 4, LOAD_SETTINGS = 5;
	public static final String PREFS_NAME = "SmoothCalendarPrefs";
	/**
	 * Suffix appended to every per-widget key, for example "CalendarSpan" + 7 gives
	 * "CalendarSpan7". It is read from the launching intent and forced to 0 when DisableInstance
	 * is on.
	 */
	private int mAppWidgetId = 0;
	/**
	 * Set to this activity in onCreate. It is used for SharedPreferences and toasts, including
	 * inside the anonymous listeners.
	 */
	private Context context;
	/**
	 * Progress dialog shown by UpdateApplicationList. It is cleared to null both when the task
	 * finishes and in onDestroy, so neither place dismisses it twice.
	 */
	private ProgressDialog pd = null;

	/**
	 * Resolves the widget id, installs a freshly built preference tree and then sets the
	 * dependencies. It runs from onCreate, onResume and the EnableOrientation change listener, so
	 * the whole screen is rebuilt each time.
	 */
	private void loadScreen() {
		// Get current appWidgetId
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		// Without extras, mAppWidgetId keeps its earlier value; the field starts at 0.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Bail out if invalid appWidgetId
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			return;

		// DisableInstance is stored under a key without a widget suffix, so one value governs
		// every widget.
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		final boolean mDisableInstance = settings.getBoolean("DisableInstance",
				false);

		// Use appWidgetId 0 if disabling instances
		if (mDisableInstance)
			mAppWidgetId = 0;

		Debug.log("mAppWidgetId=" + mAppWidgetId);

		// setDependency looks keys up in the installed screen, so the screen must be set before
		// the dependency loop below runs.
		setPreferenceScreen(createPreferenceHierarchy());

		// The layout keys exist under both prefixes only when EnableOrientation is on; otherwise
		// only the "portrait" keys exist. setDependency skips keys it cannot find.
		final String[] orientations = { "portrait", "landscape" };
		for (final String orientation : orientations) {
			// Each call ties the first key's enabled state to the second key. For example, with id
			// 3, "portraitHighlightTodayColor3" is greyed out until "portraitHighlightToday3" is
			// checked.
			setDependency(orientation + "HighlightTodayColor" + mAppWidgetId,
					orientation + "HighlightToday" + mAppWidgetId, false);

			setDependency(orientation + "HighlightTomorrowColor" + mAppWidgetId,
					orientation + "HighlightTomorrow" + mAppWidgetId, false);

			setDependency(orientation + "ActiveColor" + mAppWidgetId,
					orientation + "HighlightActive" + mAppWidgetId, false);
			
			// HighlightActive depends on the global-section key "RemoveOnEnd"; a dependency key
			// need not share the orientation prefix.
			setDependency(orientation + "HighlightActive" + mAppWidgetId,
					"RemoveOnEnd" + mAppWidgetId, false);

			setDependency(orientation + "HighlightAllDayColor" + mAppWidgetId,
					orientation + "HighlightAllDay" + mAppWidgetId, false);

			setDependency(orientation + "IconColor" + mAppWidgetId, orientation
					+ "UseNewIcon" + mAppWidgetId, false);

			// HideAllDay has disableDependentsState set in createLayout, so checking it disables
			// HighlightAllDay and HideMultiDay instead of enabling them.
			setDependency(orientation + "HighlightAllDay" + mAppWidgetId,
					orientation + "HideAllDay" + mAppWidgetId, false);
			setDependency(orientation + "HideMultiDay" + mAppWidgetId,
					orientation + "HideAllDay" + mAppWidgetId, false);

			// The colour bar width and its two paddings are only editable while ShowColor is
			// checked.
			setDependency(orientation + "ColorWidth" + mAppWidgetId,
					orientation + "ShowColor" + mAppWidgetId, false);
			setDependency(orientation + "PaddingBeforeColor" + mAppWidgetId,
					orientation + "ShowColor" + mAppWidgetId, false);
			setDependency(orientation + "PaddingAfterColor" + mAppWidgetId,
					orientation + "ShowColor" + mAppWidgetId, false);
		}
		// Neither key carries a widget suffix, so this link is the same for every instance.
		setDependency("acra.syslog.enable", "ShowDebug", false);
	}

	/**
	 * Reacts to changes of any "<orientation>Background<id>" list value. It enables the matching
	 * colour picker only for value "5" and launches an image picker for value "0", the premium
	 * custom choice.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Excludes the colour key so that picking a colour does not re-enter this branch.
		if (key.contains("Background") && !key.contains("BackgroundColor")) {
			Debug.log("background preference changed " + key);
			final int start = key.indexOf("Background");
			final String orientation = key.substring(0, start);
			// 10 is the length of "Background". For "landscapeBackground4", start is 9, so
			// orientation becomes "landscape" and the id becomes "4".
			final String mAppWidgetId = key.substring(start + 10);
			final String background = PreferenceManager
					.getDefaultSharedPreferences(context).getString(key, "5");
			try {
				// "5" is the default background value and the only one that uses the colour
				// picker, matching the initial state set in createLayout.
				if (background.equalsIgnoreCase("5")) {
					findPreference(
							orientation + "BackgroundColor" + mAppWidgetId)
							.setEnabled(true);
				} else {
					findPreference(
							orientation + "BackgroundColor" + mAppWidgetId)
							.setEnabled(false);
				}
			} catch (final Exception e) {
			}

			// The picked image comes back in onActivityResult, which stores its URI under
			// "<orientation>BackgroundURI<id>".
			if (background.equalsIgnoreCase("0")) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");

				// Any orientation other than "landscape" is treated as portrait, which also covers
				// the single-layout mode that only uses "portrait" keys.
				if (orientation.equalsIgnoreCase("landscape"))
					startActivityForResult(intent, BACKGROUND_LANDSCAPE);
				else
					startActivityForResult(intent, BACKGROUND_PORTRAIT);
			}
		}
	}

	/**
	 * Sets a by-name dependency when the dependent key exists in the current screen. When disabled
	 * is true, it also makes the controlling checkbox disable its dependents when checked; a
	 * failed cast is only logged. Every call in loadScreen passes false.
	 */
	private void setDependency(String preference, String dependency,
			boolean disabled) {
		Preference pref = getPreferenceScreen().findPreference(preference);
		// A missing key is silently ignored, which lets loadScreen name orientation keys that the
		// current layout mode did not create.
		if (pref != null) {
			pref.setDependency(dependency);
			if (disabled) {
				try {
					pref = getPreferenceScreen().findPreference(dependency);
					CheckBoxPreference cb = (CheckBoxPreference) pref;
					cb.setDisableDependentsState(true);
				} catch (Exception e) {
					Debug.log(e.toString());
				}
			}
		}
	}

	/**
	 * Builds the screen first and only then registers the listener, so default values written
	 * while the tree is built are not handled as user changes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		loadScreen();

		// Register this preference change listener
		PreferenceManager.getDefaultSharedPreferences(context)
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Tears down the progress dialog and the listener, then asks the widget provider to redraw
	 * this instance with the final settings.
	 */
	@Override
	protected void onDestroy() {
		Debug.log("onDestroy()");
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}

		// Unregister this preference change listener
		PreferenceManager.getDefaultSharedPreferences(context)
				.unregisterOnSharedPreferenceChangeListener(this);

		// An explicit broadcast to SmoothCalendar with the update action and the resolved id; with
		// DisableInstance the id is 0.
		final Intent updateWidgetIntent = new Intent(this, SmoothCalendar.class);
		updateWidgetIntent
				.setAction(SmoothCalendarSupport.ACTION_WIDGET_UPDATE);
		updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				mAppWidgetId);
		sendBroadcast(updateWidgetIntent);
		super.onDestroy();
	}

	/**
	 * Rebuilds the screen on every resume, so values changed elsewhere, such as in ItemSort, in a
	 * picker or by a purchase that sets MyApplication.isPremium, show up in the tree.
	 */
	@Override
	protected void onResume() {
		Debug.log("onResume()");
		super.onResume();
		loadScreen();
		// Register this preference change listener
		PreferenceManager.getDefaultSharedPreferences(context)
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Stops listening while the activity is hidden and pushes the current settings to the widget.
	 */
	@Override
	protected void onPause() {
		Debug.log("onPause()");
		// UnRegister this preference change listener
		PreferenceManager.getDefaultSharedPreferences(context)
				.unregisterOnSharedPreferenceChangeListener(this);

		// To force an update when configuration is closed
		final Intent updateWidgetIntent = new Intent(this, SmoothCalendar.class);
		updateWidgetIntent
				.setAction(SmoothCalendarSupport.ACTION_WIDGET_UPDATE);
		updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				mAppWidgetId);
		sendBroadcast(updateWidgetIntent);
		super.onPause();
	}

	/**
	 * When the user is not premium, shows a dialog that can start the "premium" purchase through
	 * MyApplication.bp. The method returns true on both paths.
	 */
	private boolean checkPremium() {
		if (!MyApplication.isPremium) {
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			// set title
			alertDialogBuilder.setTitle(R.string.premium_title)

			.setMessage(R.string.buy_premium).setCancelable(false)
					.setPositiveButton(R.string.buy_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									// Cancels the dialog first, then starts the purchase flow with
									// this activity as the host for the billing result.
									MyApplication.bp.purchase(
											ConfigureActivity.this, "premium");
								}
							})
					.setNegativeButton(R.string.cancel_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			// create alert dialog
			final AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
		return true;
	}

	/**
	 * The billing processor gets the first look at every result. Only results it does not claim,
	 * and only while the store is ready, are treated as picker or file results.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (MyApplication.isStoreReady
				&& !MyApplication.bp.handleActivityResult(requestCode,
						resultCode, data)) {
			// Results are stored only for premium users with a successful result. The picked
			// content URI string is written under a key chosen by the request code.
			if (resultCode == RESULT_OK && MyApplication.isPremium) {
				final SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				final SharedPreferences.Editor editor = settings.edit();

				Debug.log("result= " + data.getDataString() + " for "
						+ mAppWidgetId);
				// BACKGROUND_PORTRAIT and BACKGROUND_LANDSCAPE come from onSharedPreferenceChanged
				// and LOAD_SETTINGS from the load entry. The typeface codes are handled here but
				// not started by any code in this class.
				switch (requestCode) {
				case BACKGROUND_PORTRAIT:
					editor.putString("portraitBackgroundURI" + mAppWidgetId,
							data.getDataString());
					break;
				case BACKGROUND_LANDSCAPE:
					editor.putString("landscapeBackgroundURI" + mAppWidgetId,
							data.getDataString());
					break;
				case TYPEFACE_PORTRAIT:
					editor.putString("portraitTypeFaceURI" + mAppWidgetId,
							data.getDataString());
					break;
				case TYPEFACE_LANDSCAPE:
					editor.putString("landscapeTypeFaceURI" + mAppWidgetId,
							data.getDataString());
					break;
				// Loading goes through the Settings object for the resolved id, and the toast
				// reports its boolean result. The editor below is committed with no changes in
				// this case.
				case LOAD_SETTINGS:
					final Settings s = MyApplication.getSettings(mAppWidgetId);
					// The settings file is read from the returned content URI.
					if (s.load(context.getContentResolver(), Uri.parse(data.getDataString())))
						Toast.makeText(context, R.string.load_succeded,
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(context, R.string.load_failed,
								Toast.LENGTH_SHORT).show();
					break;
				}
				// One commit covers whichever branch ran; for LOAD_SETTINGS the editor is empty.
				editor.commit();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the full preference tree. The Calendar section comes first, then Tasks (premium
	 * only), Application, the layout section or sections, Import/Export, Advanced and About. All
	 * keys are suffixed with mAppWidgetId except the global ones: DisableInstance, ShowDebug and
	 * the acra keys.
	 */
	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {
		final PreferenceScreen ourPreferences = getPreferenceManager()
				.createPreferenceScreen(this);

		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		final Resources res = getResources();

		// This repeats the override in loadScreen because the hierarchy can also be rebuilt
		// through loadScreen from the EnableOrientation listener. In that case the title branch
		// below is skipped and the screen keeps no title.
		final boolean mDisableInstance = settings.getBoolean("DisableInstance",
				false);
		// Force appWidgetId to 0 if DisableInstance is enabled
		if (mDisableInstance)
			mAppWidgetId = 0;
		else {

			final AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);
			// The number of placed widgets of this provider decides the title: the instance id is
			// shown only when two or more widgets exist.
			final int[] appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(this,
							SmoothCalendar.class));
			if (appWidgetIds.length > 1)
				ourPreferences.setTitle(res
						.getString(R.string.smooth_calendar_widget)
						+ " "
						+ mAppWidgetId);
			else
				ourPreferences.setTitle(R.string.app_name);
		}
		// Main screen
		PreferenceCategory ourCategory = new PreferenceCategory(this);
		ourCategory.setTitle(R.string.calendar);
		ourPreferences.addPreference(ourCategory);

		PreferenceScreen ourCalendars = getPreferenceManager()
				.createPreferenceScreen(this);
		ourCalendars.setTitle(R.string.calendars);
		ourCalendars.setSummary(R.string.select_calendars);
		String lastaccount = "";

		// Cursor columns as used here: 0 is the calendar id, 1 the account name used for grouping,
		// and 2 the display title. A null cursor leaves the calendars screen empty.
		Cursor cursor = CalendarAccessor.getInstance().getCalendars();

		if (cursor != null) {
			PreferenceCategory ourAccount = null;
			// A new account category starts whenever column 1 differs from the previous row. Rows
			// of one account are grouped only if they arrive next to each other.
			while (cursor.moveToNext()) {

				try {
					if (!cursor.isNull(1)) {
						// Rows with a null account are skipped. Any exception while reading a row
						// drops only that row.
						if (!lastaccount.equals(cursor.getString(1))) {
							lastaccount = cursor.getString(1);
							ourAccount = new PreferenceCategory(this);
							ourAccount.setTitle(cursor.getString(1));
							ourCalendars.addPreference(ourAccount);
						}

						CheckBoxPreference cb = new CheckBoxPreference(this);
						cb.setTitle(cursor.getString(2));
						// The key is "<calendarId>cal<widgetId>", for example "12cal3", and new
						// calendars default to checked.
						cb.setKey(cursor.getInt(0) + "cal" + mAppWidgetId);
						cb.setDefaultValue(true);
						cb.setSummaryOn(R.string.calendar_on);
						cb.setSummaryOff(R.string.calendar_off);
						ourAccount.addPreference(cb);
					}
				} catch (final Exception e) {
				}
			}
			cursor.close();
		}
		ourCategory.addPreference(ourCalendars);

		// Number of days ahead to read, stored as a string, default "365". The numeric input type
		// and the digits key listener both restrict typing to digits.
		EditTextPreference et = new EditTextPreference(this);
		et.setTitle(R.string.calendar_span);
		et.setDialogTitle(R.string.calendar_span);
		et.setKey("CalendarSpan" + mAppWidgetId);
		et.setDefaultValue("365");
		// Applied to the EditText inside the dialog, so the restriction holds each time the dialog
		// opens.
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.calendar_span_desc);
		ourCategory.addPreference(et);

		et = new EditTextPreference(this);
		et.setTitle(R.string.calendar_offset);
		et.setDialogTitle(R.string.calendar_offset);
		et.setKey("CalendarOffset" + mAppWidgetId);
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setDefaultValue("0");
		et.setSummary(R.string.calendar_offset_desc);
		ourCategory.addPreference(et);

		// The Tasks section appears only for premium users and only when TaskAccessor reports that
		// the task provider is installed.
		if (MyApplication.isPremium) {
			final TaskAccessor mTaskAccessor = new TaskAccessor(context);
			if (mTaskAccessor.isInstalled) {
				ourCategory = new PreferenceCategory(this);
				ourCategory.setTitle(R.string.tasks);
				ourPreferences.addPreference(ourCategory);

				final PreferenceScreen ourTaskLists = getPreferenceManager()
						.createPreferenceScreen(this);
				ourTaskLists.setTitle(R.string.tasklists);
				ourTaskLists.setSummary(R.string.select_tasklists);

				cursor = mTaskAccessor.getTaskLists();
				if (cursor != null) {
					while (cursor.moveToNext()) {
						try {
							if (!cursor.isNull(1)) {

								final CheckBoxPreference cb = new CheckBoxPreference(
										this);

								cb.setTitle(cursor.getString(1));
								// Keys follow the calendar pattern with "task":
								// "<listId>task<widgetId>".
								cb.setKey(cursor.getInt(0) + "task"
										+ mAppWidgetId);
								cb.setDefaultValue(true);
								cb.setSummaryOn(R.string.task_on);
								cb.setSummaryOff(R.string.task_off);
								ourTaskLists.addPreference(cb);
							}
						} catch (final Exception e) {
						}
					}
					cursor.close();
				}
				ourCategory.addPreference(ourTaskLists);
				// The tasks colour defaults to opaque white and allows alpha editing.
				ColorPickerPreference cp = new ColorPickerPreference(this);
				cp.setTitle(R.string.tasks_color);
				cp.setKey("TasksColor" + mAppWidgetId);
				cp.setDefaultValue(0xffffffff);
				cp.setSummary(R.string.tasks_color_desc);
				cp.setHexValueEnabled(true);
				cp.setAlphaSliderEnabled(true);
				ourCategory.addPreference(cp);
			}
		}

		ourCategory = new PreferenceCategory(this);
		ourCategory.setTitle(R.string.application);
		ourPreferences.addPreference(ourCategory);

		// This screen starts with a placeholder child. Clicking it runs UpdateApplicationList,
		// which clears the children and lists launcher apps; choosing one stores it and finishes
		// the activity.
		final PreferenceScreen ourApplication = getPreferenceManager()
				.createPreferenceScreen(this);
		ourApplication.setTitle(R.string.calendar_application);
		ourApplication.setSummary(R.string.calendar_application_desc);

		// Returning true marks the click as handled, which keeps the sub-screen from being opened
		// by the default handling before the task fills it.
		ourApplication
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						new UpdateApplicationList().execute(pref);
						return true;
					}
				});
		// The empty placeholder is what the task's removeAll replaces.
		final Preference pr = new Preference(context);
		ourApplication.addPreference(pr);
		ourCategory.addPreference(ourApplication);

		// The next four checkboxes are per-widget application options shown in the Application
		// section.
		final CheckBoxPreference cb = new CheckBoxPreference(this);
		cb.setTitle(R.string.show_menu);
		cb.setKey("ShowMenu" + mAppWidgetId);
		cb.setDefaultValue(true);
		cb.setSummaryOn(R.string.show_menu_on);
		cb.setSummaryOff(R.string.show_menu_off);
		ourCategory.addPreference(cb);

		final CheckBoxPreference cb1 = new CheckBoxPreference(this);
		cb1.setTitle(R.string.go_event);
		cb1.setKey("GoEvent" + mAppWidgetId);
		cb1.setDefaultValue(false);
		cb1.setSummaryOn(R.string.go_event_on);
		cb1.setSummaryOff(R.string.go_event_off);
		ourCategory.addPreference(cb1);

		final CheckBoxPreference cb2 = new CheckBoxPreference(this);
		cb2.setTitle(R.string.remove_on_end);
		cb2.setKey("RemoveOnEnd" + mAppWidgetId);
		cb2.setDefaultValue(true);
		cb2.setSummaryOn(R.string.remove_on_end_on);
		cb2.setSummaryOff(R.string.remove_on_end_off);
		ourCategory.addPreference(cb2);

		final CheckBoxPreference cb3 = new CheckBoxPreference(this);
		cb3.setTitle(R.string.no_prio_allday);
		cb3.setKey("NoPrioAllDay" + mAppWidgetId);
		cb3.setDefaultValue(false);
		cb3.setSummaryOn(R.string.no_prio_allday_on);
		cb3.setSummaryOff(R.string.no_prio_allday_off);
		ourCategory.addPreference(cb3);

		// The value is read straight from storage, so toggling EnableOrientation needs a rebuild
		// (see its change listener) before the layout section changes shape.
		final Boolean mEnableOrientation = settings.getBoolean(
				"EnableOrientation" + mAppWidgetId, false);

		Debug.log("EnableOrientation" + mAppWidgetId + "="
				+ mEnableOrientation.toString());

		// With orientation enabled, portrait and landscape each get a sub-screen with their own
		// prefixed keys. Otherwise the "portrait" keys are laid out directly on the root screen
		// under a Display header.
		if (mEnableOrientation) {
			// Layout portrait
			ourCategory = new PreferenceCategory(this);
			ourCategory.setTitle(R.string.layout);
			ourPreferences.addPreference(ourCategory);

			PreferenceScreen ourLayout = getPreferenceManager()
					.createPreferenceScreen(this);
			ourLayout.setTitle("Portrait");
			ourLayout.setSummary(R.string.layout_portrait_desc);
			ourLayout = createLayout(ourLayout, "portrait");
			ourCategory.addPreference(ourLayout);

			// Layout landscape
			ourLayout = getPreferenceManager().createPreferenceScreen(this);
			ourLayout.setTitle("Landscape");
			ourLayout.setSummary(R.string.layout_landscape_desc);
			ourLayout = createLayout(ourLayout, "landscape");
			ourCategory.addPreference(ourLayout);

		} else {
			// Simple layout
			ourCategory = new PreferenceCategory(this);
			ourCategory.setTitle(R.string.display);
			ourPreferences.addPreference(ourCategory);
			// The return value is not needed here because createLayout adds to the screen it is
			// given.
			createLayout(ourPreferences, "portrait");
		}

		ourCategory = new PreferenceCategory(this);
		ourCategory.setTitle(R.string.import_export);
		ourPreferences.addPreference(ourCategory);

		// Save entry. Non-premium users see the premium layout, and the click goes through
		// checkPremium before asking for a file name.
		Preference pr1 = new Preference(this);

		pr1.setTitle(R.string.save_title);
		pr1.setSummary(R.string.save_desc);
		if (!MyApplication.isPremium)
			pr1.setLayoutResource(R.layout.preference_premium);
		// From SDK 23 onward, a missing write permission triggers a runtime request. The dialog
		// then opens from onRequestPermissionsResult instead of here.
		pr1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (checkPremium()) {
					if (Build.VERSION.SDK_INT >= 23) {
						if (ContextCompat
								.checkSelfPermission(
										ConfigureActivity.this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat
							.requestPermissions(
									ConfigureActivity.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									REQUEST_WRITE_EXTERNAL_STORAGE);
						} else {
							final EditText input = new EditText(ConfigureActivity.this);
							// Proposed file name, for example "smoothcalendar3.ini" for widget 3.
							input.setText("smoothcalendar" + mAppWidgetId + ".ini");
							new AlertDialog.Builder(ConfigureActivity.this)
							.setTitle(R.string.save_title)
							.setMessage(R.string.save_help)
							.setView(input)
							.setPositiveButton(R.string.ok_title,
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									Debug.log("ok pressed");
									final String filename = input
											.getText().toString();
									// The Settings object for this id writes the file, and its
									// boolean result picks the success or failure toast.
									final Settings settings = MyApplication
											.getSettings(mAppWidgetId);
									if (settings.save(filename))
										Toast.makeText(
												context,
												R.string.save_succeded,
												Toast.LENGTH_SHORT)
												.show();
									else
										Toast.makeText(context,
												R.string.save_failed,
												Toast.LENGTH_SHORT)
												.show();
								}
							})
							.setNegativeButton(R.string.cancel_title,
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Canceled.
								}
							}).show();
						}
					} else {
						final EditText input = new EditText(ConfigureActivity.this);
						input.setText("smoothcalendar" + mAppWidgetId + ".ini");
						new AlertDialog.Builder(ConfigureActivity.this)
						.setTitle(R.string.save_title)
						.setMessage(R.string.save_help)
						.setView(input)
						.setPositiveButton(R.string.ok_title,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								Debug.log("ok pressed");
								final String filename = input
										.getText().toString();
								final Settings settings = MyApplication
										.getSettings(mAppWidgetId);
								if (settings.save(filename))
									Toast.makeText(
											context,
											R.string.save_succeded,
											Toast.LENGTH_SHORT)
											.show();
								else
									Toast.makeText(context,
											R.string.save_failed,
											Toast.LENGTH_SHORT)
											.show();
							}
						})
						.setNegativeButton(R.string.cancel_title,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						}).show();
					}
				}
				// Returning false leaves the click unconsumed. A plain Preference has no further
				// action, so this has no visible effect.
				return false;
			}
		});
		ourCategory.addPreference(pr1);

		pr1 = new Preference(this);
		pr1.setTitle(R.string.load_title);
		pr1.setSummary(R.string.load_desc);
		if (!MyApplication.isPremium)
			pr1.setLayoutResource(R.layout.preference_premium);
		// Load entry. It needs read permission on SDK 23 and later, then an activity that can
		// return text/plain content; the file itself is read in onActivityResult under
		// LOAD_SETTINGS.
		pr1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (checkPremium()) {
					if (Build.VERSION.SDK_INT >= 23) {
						if (ContextCompat
								.checkSelfPermission(
										ConfigureActivity.this,
										Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat
							.requestPermissions(
									ConfigureActivity.this,
									new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
									REQUEST_READ_EXTERNAL_STORAGE);
						} else {

							// Asks the package manager whether any activity resolves the picker
							// intent before starting it. This avoids starting an intent that
							// nothing can handle and shows an explanatory dialog instead.
							final PackageManager packageManager = MyApplication
									.getAppContext().getPackageManager();
							final Intent intent = new Intent(
									Intent.ACTION_GET_CONTENT);
							intent.setType("text/plain");
							final List<ResolveInfo> list = packageManager
									.queryIntentActivities(intent,
											PackageManager.GET_ACTIVITIES);
							if (list.size() > 0) {
								intent.setType("text/plain");
								startActivityForResult(intent, LOAD_SETTINGS);
							} else
								new AlertDialog.Builder(ConfigureActivity.this)
										.setIcon(R.drawable.icon)
										.setTitle("No file manager found")
										.setMessage(
												// TODO LOCALIZE
												"This feature requires that you have a file manager installed, please install one from Google Play")
										.setPositiveButton(
												"Ok",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												}).create().show();
						}
					} else {
						final PackageManager packageManager = MyApplication
								.getAppContext().getPackageManager();
						final Intent intent = new Intent(
								Intent.ACTION_GET_CONTENT);
						intent.setType("text/plain");
						final List<ResolveInfo> list = packageManager
								.queryIntentActivities(intent,
										PackageManager.GET_ACTIVITIES);
						if (list.size() > 0) {
							intent.setType("text/plain");
							startActivityForResult(intent, LOAD_SETTINGS);
						} else
							new AlertDialog.Builder(ConfigureActivity.this)
									.setIcon(R.drawable.icon)
									.setTitle("No file manager found")
									.setMessage(
											// TODO LOCALIZE
											"This feature requires that you have a file manager installed, please install one from Google Play")
									.setPositiveButton(
											"Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											}).create().show();
					}
				}
				return false;
			}
		});
		ourCategory.addPreference(pr1);

		ourCategory = new PreferenceCategory(this);
		ourCategory.setTitle(R.string.advanced);
		ourPreferences.addPreference(ourCategory);

		// Stored without a widget suffix because it switches every instance to the shared id 0.
		final CheckBoxPreference cb4 = new CheckBoxPreference(this);
		cb4.setTitle(R.string.disable_instance);
		cb4.setKey("DisableInstance");
		cb4.setDefaultValue(false);
		cb4.setSummaryOn(R.string.disable_instance_on);
		cb4.setSummaryOff(R.string.disable_instance_off);
		ourCategory.addPreference(cb4);

		final CheckBoxPreference cb5 = new CheckBoxPreference(this);
		cb5.setTitle(R.string.enable_scroll);
		cb5.setKey("EnableScroll" + mAppWidgetId);
		cb5.setDefaultValue(true);
		cb5.setSummaryOn(R.string.enable_scroll_on);
		cb5.setSummaryOff(R.string.enable_scroll_off);
		// Scrolling is offered only on SDK 14 and later; below that the checkbox stays disabled at
		// its stored value.
		if (SmoothCalendarSupport.getSDK() < 14) {
			cb5.setEnabled(false);
		}
		ourCategory.addPreference(cb5);

		final CheckBoxPreference cb6 = new CheckBoxPreference(this);
		cb6.setTitle(R.string.enable_orientation);
		cb6.setKey("EnableOrientation" + mAppWidgetId);
		cb6.setDefaultValue(false);
		cb6.setSummaryOn(R.string.enable_orientation_on);
		cb6.setSummaryOff(R.string.enable_orientation_off);
		// Change listeners run before the new value is persisted. The value is written and
		// committed first so that the rebuilt hierarchy reads the new state.
		cb6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				final SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				final SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(preference.getKey(), (Boolean) newValue);
				editor.commit();
				// Rebuilding replaces this preference's own screen. Returning true still lets the
				// preference persist the same value again.
				loadScreen();
				return true;
			}
		});
		ourCategory.addPreference(cb6);

		// Global crash-report and debug switches with fixed keys; loadScreen makes the syslog
		// switch depend on ShowDebug.
		final CheckBoxPreference cb7 = new CheckBoxPreference(this);
		cb7.setTitle(R.string.pref_enable_acra);
		cb7.setKey("acra.enable");
		cb7.setDefaultValue(true);
		cb7.setSummaryOn(R.string.pref_acra_enabled);
		cb7.setSummaryOff(R.string.pref_acra_disabled);
		ourCategory.addPreference(cb7);

		final CheckBoxPreference cb8 = new CheckBoxPreference(this);
		cb8.setTitle(R.string.show_debug);
		cb8.setKey("ShowDebug");
		cb8.setDefaultValue(false);
		cb8.setSummaryOn(R.string.show_debug_on);
		cb8.setSummaryOff(R.string.show_debug_off);
		ourCategory.addPreference(cb8);

		final CheckBoxPreference cb9 = new CheckBoxPreference(this);
		cb9.setTitle(R.string.pref_acra_syslog);
		cb9.setKey("acra.syslog.enable");
		cb9.setDefaultValue(true);
		cb9.setSummaryOn(R.string.pref_acra_syslog_enabled);
		cb9.setSummaryOff(R.string.pref_acra_syslog_disabled);
		ourCategory.addPreference(cb9);

		ourCategory = new PreferenceCategory(this);
		ourCategory.setTitle(R.string.about);
		ourPreferences.addPreference(ourCategory);

		final Preference pr3 = new Preference(this);
		pr3.setTitle(R.string.licenses);
		pr3.setSummary(R.string.licenses_desc);
		pr3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new LicensesDialog.Builder(context)
						.setTitle(R.string.licenses).setNotices(R.raw.notices)
						.setIncludeOwnLicense(true).build().show();
				return false;
			}
		});
		ourCategory.addPreference(pr3);

		// Title shows "Version <name> (build <code>)", or the build_failed string if the package
		// lookup throws.
		final Preference pr4 = new Preference(this);
		String build = res.getString(R.string.build_failed);
		try {
			final PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			build = "Version " + pInfo.versionName + " (build "
					+ pInfo.versionCode + ")";
		} catch (final PackageManager.NameNotFoundException e) {
		}
		pr4.setTitle(build);
		// The translator credit appears only when the device language is not English.
		if (!Locale.getDefault().getLanguage().equalsIgnoreCase("en"))
			pr4.setSummary(R.string.translator);

		pr4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final String appPackageName = getPackageName();
				try {
					// Tries the store app first. If no activity handles that scheme, it falls back
					// to the store's web page in a browser.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + appPackageName)));
				} catch (final android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id="
									+ appPackageName)));
				}
				return false;
			}
		});
		ourCategory.addPreference(pr4);

		// For premium users the entry is disabled and shows the bought text. Otherwise clicking
		// starts the purchase and closes the screen.
		final Preference pr5 = new Preference(this);
		pr5.setTitle(R.string.premium_title);
		if (MyApplication.isPremium) {
			pr5.setEnabled(false);
			pr5.setSummary(R.string.premium_desc_bought);
		} else {
			pr5.setLayoutResource(R.layout.preference_premium);
			pr5.setSummary(R.string.premium_desc);
			pr5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					MyApplication.bp.purchase(ConfigureActivity.this,
							"premium");
					// Closing triggers onPause, which broadcasts a widget update. The screen is
					// rebuilt with the new premium state when opened again.
					finish();
					return false;
				}
			});
		}
		ourCategory.addPreference(pr5);

		return ourPreferences;
	}

	/**
	 * Continues the save or load action that was waiting for a storage permission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// The read branch continues to the picker without inspecting grantResults. If no picker
		// exists, it shows the same dialog as the click handler.
		case REQUEST_READ_EXTERNAL_STORAGE:
			final PackageManager packageManager = MyApplication.getAppContext()
					.getPackageManager();
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("text/plain");
			final List<ResolveInfo> list = packageManager.queryIntentActivities(
					intent, PackageManager.GET_ACTIVITIES);
			if (list.size() > 0) {
				intent.setType("text/plain");
				startActivityForResult(intent, LOAD_SETTINGS);
			} else
				new AlertDialog.Builder(ConfigureActivity.this)
						.setIcon(R.drawable.icon)
						.setTitle("No file manager found")
						// TODO LOCALIZE
						.setMessage(
								"This feature requires that you have a file manager installed, please install one from Google Play")
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).create().show();
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE:
			// An empty grantResults or a denial leaves the save dialog closed.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				final EditText input = new EditText(ConfigureActivity.this);
				input.setText("smoothcalendar" + mAppWidgetId + ".ini");
				new AlertDialog.Builder(ConfigureActivity.this)
						.setTitle(R.string.save_title)
						.setMessage(R.string.save_help).setView(input)
						.setPositiveButton(R.string.ok_title,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Debug.log("ok pressed");
										final String filename = input.getText()
												.toString();
										final Settings settings = MyApplication
												.getSettings(mAppWidgetId);
										if (settings.save(filename))
											Toast.makeText(context,
													R.string.save_succeded,
													Toast.LENGTH_SHORT).show();
										else
											Toast.makeText(context,
													R.string.save_failed,
													Toast.LENGTH_SHORT).show();
									}
								})
						.setNegativeButton(R.string.cancel_title,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Canceled.
									}
								}).show();
			}
			break;
		}
	}

	/**
	 * Adds one orientation's layout preferences to the given screen and returns that same screen.
	 * Every key is "<orientation><Name><widgetId>", for example "landscapeFontSize2".
	 */
	@SuppressWarnings("deprecation")
	private PreferenceScreen createLayout(PreferenceScreen ourLayout,
			String orientation) {
		final Resources res = getResources();
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Opens ItemSort for this widget. It has no key, so it stores nothing itself.
		Preference pr = new Preference(this);
		pr.setTitle(R.string.item_select_sort);
		pr.setEnabled(true);
		pr.setSummary(R.string.item_select_sort_desc);

		pr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				final Intent intent = new Intent(ConfigureActivity.this,
						ItemSort.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);
				startActivity(intent);
				return false;
			}
		});
		ourLayout.addPreference(pr);

		EditTextPreference et = new EditTextPreference(this);
		et.setTitle(R.string.show_items);
		et.setDialogTitle(R.string.show_items);
		// Number of items to show, default "3", digits only.
		et.setKey(orientation + "ShowItems" + mAppWidgetId);
		et.setDefaultValue("3");
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.show_items_desc);
		ourLayout.addPreference(et);

		et = new EditTextPreference(this);
		et.setTitle(R.string.font_size);
		et.setDialogTitle(R.string.font_size);
		et.setKey(orientation + "FontSize" + mAppWidgetId);
		et.setDefaultValue("14");
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.font_size_desc);
		ourLayout.addPreference(et);

		// Text style list backed by the style_label and style_values arrays. Two defaults are set,
		// and the later string "0" is the one in effect.
		final ListPreference lp = new ListPreference(this);
		lp.setTitle(R.string.text_style);
		lp.setKey(orientation + "TextStyle" + mAppWidgetId);
		lp.setDefaultValue(Integer.valueOf(0));
		lp.setSummary(R.string.text_style_desc);
		lp.setEntries(R.array.style_label);
		lp.setEntryValues(R.array.style_values);
		lp.setDialogTitle(R.string.text_style);
		lp.setDefaultValue("0");
		ourLayout.addPreference(lp);

		final PreferenceScreen iconScreen = getPreferenceManager()
				.createPreferenceScreen(this);
		iconScreen.setTitle(R.string.icon);
		iconScreen.setSummary(R.string.icon_config);

		final ListPreference lp1 = new ListPreference(this);
		lp1.setTitle(R.string.icon_orientation);
		lp1.setKey(orientation + "IconOrientation" + mAppWidgetId);
		lp1.setDefaultValue("1");
		lp1.setSummary(R.string.icon_orientation_desc);
		lp1.setEntries(R.array.icon_label);
		lp1.setEntryValues(R.array.icon_values);
		lp1.setDialogTitle(R.string.icon_orientation);
		iconScreen.addPreference(lp1);

		final CheckBoxPreference cb = new CheckBoxPreference(this);
		cb.setTitle(R.string.use_new_icon);
		cb.setKey(orientation + "UseNewIcon" + mAppWidgetId);
		cb.setDefaultValue(true);
		cb.setSummaryOn(R.string.use_new_icon_on);
		cb.setSummaryOff(R.string.use_new_icon_off);
		iconScreen.addPreference(cb);

		ColorPickerPreference cp = new ColorPickerPreference(this);
		cp.setTitle(R.string.icon_color);
		cp.setKey(orientation + "IconColor" + mAppWidgetId);
		cp.setDefaultValue(Color.RED);
		cp.setSummary(R.string.icon_color_desc);
		cp.setHexValueEnabled(true);
		iconScreen.addPreference(cp);

		// Three icon-label sub-screens, numbered 1 to 3. Each one's keys embed its number.
		iconScreen.addPreference(createIconLayout(mAppWidgetId, orientation, 1));
		iconScreen.addPreference(createIconLayout(mAppWidgetId, orientation, 2));
		iconScreen.addPreference(createIconLayout(mAppWidgetId, orientation, 3));
		ourLayout.addPreference(iconScreen);

		// Copies the background arrays into mutable lists so that the premium-only custom entry
		// with value "0" can be appended.
		final ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
		entries.addAll(Arrays.asList(res.getStringArray(R.array.background_label)));
		final ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();
		entryValues.addAll(Arrays.asList(res.getStringArray(R.array.background_values)));

		if (MyApplication.isPremium) {
			Debug.log("Adding custom to the background choices");
			entries.add(res.getString(R.string.background_custom));
			entryValues.add("0");
		}
		final ListPreference lp2 = new ListPreference(this);
		lp2.setTitle(R.string.background);
		// Changes to this key are what onSharedPreferenceChanged parses to find the orientation
		// and widget id.
		lp2.setKey(orientation + "Background" + mAppWidgetId);
		lp2.setDefaultValue("5");
		lp2.setSummary(R.string.background_desc);
		lp2.setEntries(entries.toArray(new CharSequence[entries.size()]));
		lp2.setEntryValues(entryValues.toArray(new CharSequence[entryValues
				.size()]));
		lp2.setDialogTitle(R.string.background);
		ourLayout.addPreference(lp2);

		cp = new ColorPickerPreference(this);
		cp.setTitle(R.string.background_color);
		cp.setKey(orientation + "BackgroundColor" + mAppWidgetId);

		cp.setDefaultValue(Color.argb(212, 0, 0, 0));
		cp.setSummary(R.string.background_color_desc);
		cp.setHexValueEnabled(true);
		cp.setAlphaSliderEnabled(true);
		// Starts with the colour picker enabled only when the stored background is "5", the
		// default. The change listener keeps this in step afterwards.
		if (settings.getString(
				orientation + "Background" + mAppWidgetId,
				"5").equalsIgnoreCase("5"))
		{
			cp.setEnabled(true);
		}
		else
		{
			cp.setEnabled(false);
		}
		ourLayout.addPreference(cp);

		et = new EditTextPreference(this);
		et.setTitle(R.string.padding_left);
		et.setDialogTitle(R.string.padding_left);
		et.setKey(orientation + "PaddingLeft" + mAppWidgetId);
		et.setDefaultValue("5");
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.padding_left_desc);
		ourLayout.addPreference(et);

		et = new EditTextPreference(this);
		et.setTitle(R.string.padding_right);
		et.setDialogTitle(R.string.padding_right);
		et.setKey(orientation + "PaddingRight" + mAppWidgetId);
		et.setDefaultValue("5");
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.padding_right_desc);
		ourLayout.addPreference(et);

		et = new EditTextPreference(this);
		et.setTitle(R.string.padding_top);
		et.setDialogTitle(R.string.padding_top);
		et.setKey(orientation + "PaddingTop" + mAppWidgetId);
		et.setDefaultValue("15");
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.padding_top_desc);
		ourLayout.addPreference(et);

		et = new EditTextPreference(this);
		et.setTitle(R.string.padding_bottom);
		et.setDialogTitle(R.string.padding_bottom);
		et.setKey(orientation + "PaddingBottom" + mAppWidgetId);
		et.setDefaultValue("10");
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.padding_bottom_desc);
		ourLayout.addPreference(et);

		// The checkboxes in this method have no explicit default. Checkboxes that loadScreen uses
		// as dependencies (ShowColor, HighlightActive, HighlightToday, HighlightTomorrow,
		// HideAllDay, HighlightAllDay) control colours and widths defined here.
		final CheckBoxPreference cb1 = new CheckBoxPreference(this);
		cb1.setTitle(R.string.use_detailed_layout);
		cb1.setKey(orientation + "DetailedView" + mAppWidgetId);
		cb1.setSummaryOn(R.string.use_detailed_layout_on);
		cb1.setSummaryOff(R.string.use_detailed_layout_off);
		ourLayout.addPreference(cb1);

		final CheckBoxPreference cb2 = new CheckBoxPreference(this);
		cb2.setTitle(R.string.show_color);
		cb2.setKey(orientation + "ShowColor" + mAppWidgetId);
		cb2.setSummaryOn(R.string.show_color_on);
		cb2.setSummaryOff(R.string.show_color_off);
		ourLayout.addPreference(cb2);

		// Width of the calendar colour bar, default "5"; greyed out unless ShowColor is checked.
		et = new EditTextPreference(this);
		et.setTitle(R.string.color_width);
		et.setDialogTitle(R.string.color_width);
		et.setKey(orientation + "ColorWidth" + mAppWidgetId);
		et.setDefaultValue("5");
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.color_width_desc);
		ourLayout.addPreference(et);

		et = new EditTextPreference(this);
		et.setTitle(R.string.padding_before_color);
		et.setDialogTitle(R.string.padding_before_color);
		et.setKey(orientation + "PaddingBeforeColor" + mAppWidgetId);
		et.setDefaultValue("0");
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.padding_before_color_desc);
		ourLayout.addPreference(et);

		et = new EditTextPreference(this);
		et.setTitle(R.string.padding_after_color);
		et.setDialogTitle(R.string.padding_after_color);
		et.setKey(orientation + "PaddingAfterColor" + mAppWidgetId);
		et.setDefaultValue("2");
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.padding_after_color_desc);
		ourLayout.addPreference(et);

		final CheckBoxPreference cb3 = new CheckBoxPreference(this);
		cb3.setTitle(R.string.text_to_calendar_color);
		cb3.setKey(orientation + "TextToCalendarColor" + mAppWidgetId);
		cb3.setSummaryOn(R.string.text_to_calendar_color_on);
		cb3.setSummaryOff(R.string.text_to_calendar_color_off);
		ourLayout.addPreference(cb3);

		final CheckBoxPreference cb4 = new CheckBoxPreference(this);
		cb4.setTitle(R.string.show_endtime);
		cb4.setKey(orientation + "ShowEndTime" + mAppWidgetId);
		cb4.setSummaryOn(R.string.show_endtime_on);
		cb4.setSummaryOff(R.string.show_endtime_off);
		ourLayout.addPreference(cb4);

		final CheckBoxPreference cb5 = new CheckBoxPreference(this);
		cb5.setTitle(R.string.display_once);
		cb5.setKey(orientation + "DisplayDateOnce" + mAppWidgetId);
		cb5.setSummaryOn(R.string.display_once_on);
		cb5.setSummaryOff(R.string.display_once_off);
		ourLayout.addPreference(cb5);

		final CheckBoxPreference cb6 = new CheckBoxPreference(this);
		cb6.setTitle(R.string.show_today);
		cb6.setKey(orientation + "ShowTodayTomorrow" + mAppWidgetId);
		cb6.setSummaryOn(R.string.show_today_on);
		cb6.setSummaryOff(R.string.show_today_off);
		ourLayout.addPreference(cb6);

		final CheckBoxPreference cb7 = new CheckBoxPreference(this);
		cb7.setTitle(R.string.show_multi_today);
		cb7.setKey(orientation + "ShowMultiToday" + mAppWidgetId);
		cb7.setSummaryOn(R.string.show_multi_today_on);
		cb7.setSummaryOff(R.string.show_multi_today_off);
		ourLayout.addPreference(cb7);
		
		// Highlight checkbox and colour pairs follow. Each colour picker is linked to the checkbox
		// just before it by loadScreen.
		final CheckBoxPreference cb8 = new CheckBoxPreference(this);
		cb8.setTitle(R.string.highlight_active);
		cb8.setKey(orientation + "HighlightActive" + mAppWidgetId);
		cb8.setSummaryOn(R.string.highlight_active_on);
		cb8.setSummaryOff(R.string.highlight_active_off);
		ourLayout.addPreference(cb8);
		
		cp = new ColorPickerPreference(this);
		cp.setTitle(R.string.active_color);
		cp.setKey(orientation + "ActiveColor" + mAppWidgetId);
		cp.setDefaultValue(Color.YELLOW);
		cp.setSummary(R.string.active_color_desc);
		cp.setHexValueEnabled(true);
		ourLayout.addPreference(cp);

		final CheckBoxPreference cb9 = new CheckBoxPreference(this);
		cb9.setTitle(R.string.highlight_today);
		cb9.setKey(orientation + "HighlightToday" + mAppWidgetId);
		cb9.setSummaryOn(R.string.highlight_today_on);
		cb9.setSummaryOff(R.string.highlight_today_off);
		ourLayout.addPreference(cb9);

		cp = new ColorPickerPreference(this);
		cp.setTitle(R.string.highlight_color);
		cp.setKey(orientation + "HighlightTodayColor" + mAppWidgetId);
		cp.setDefaultValue(Color.YELLOW);
		cp.setSummary(R.string.highlight_color_desc);
		cp.setHexValueEnabled(true);
		ourLayout.addPreference(cp);

		final CheckBoxPreference cb10 = new CheckBoxPreference(this);
		cb10.setTitle(R.string.highlight_tomorrow);
		cb10.setKey(orientation + "HighlightTomorrow" + mAppWidgetId);
		cb10.setSummaryOn(R.string.highlight_tomorrow_on);
		cb10.setSummaryOff(R.string.highlight_tomorrow_off);
		ourLayout.addPreference(cb10);

		cp = new ColorPickerPreference(this);
		cp.setTitle(R.string.highlight_tomorrow_color);
		cp.setKey(orientation + "HighlightTomorrowColor" + mAppWidgetId);
		cp.setDefaultValue(Color.YELLOW);
		cp.setSummary(R.string.highlight_tomorrow_color_desc);
		cp.setHexValueEnabled(true);
		ourLayout.addPreference(cp);

		final CheckBoxPreference cb11 = new CheckBoxPreference(this);
		cb11.setTitle(R.string.hide_allday);
		cb11.setKey(orientation + "HideAllDay" + mAppWidgetId);
		// Checking HideAllDay disables its dependents, HighlightAllDay and HideMultiDay, as set
		// in loadScreen.
		cb11.setDisableDependentsState(true);
		cb11.setSummaryOn(R.string.hide_allday_on);
		cb11.setSummaryOff(R.string.hide_allday_off);
		ourLayout.addPreference(cb11);

		final CheckBoxPreference cb12 = new CheckBoxPreference(this);
		cb12.setTitle(R.string.highlight_allday);
		cb12.setKey(orientation + "HighlightAllDay" + mAppWidgetId);
		cb12.setSummaryOn(R.string.highlight_allday_on);
		cb12.setSummaryOff(R.string.highlight_allday_off);
		ourLayout.addPreference(cb12);

		cp = new ColorPickerPreference(this);
		cp.setTitle(R.string.highlight_allday_color);
		cp.setKey(orientation + "HighlightAllDayColor" + mAppWidgetId);
		cp.setDefaultValue(Color.GREEN);
		cp.setSummary(R.string.highlight_allday_color_desc);
		cp.setHexValueEnabled(true);
		ourLayout.addPreference(cp);

		// HideMultiDay itself depends on HideAllDay, so it is disabled while all-day events are
		// hidden.
		final CheckBoxPreference cb13 = new CheckBoxPreference(this);
		cb13.setTitle(R.string.hide_multiday);
		cb13.setKey(orientation + "HideMultiDay" + mAppWidgetId);
		cb13.setDisableDependentsState(true);
		cb13.setSummaryOn(R.string.hide_multiday_on);
		cb13.setSummaryOff(R.string.hide_multiday_off);
		ourLayout.addPreference(cb13);

		final CheckBoxPreference cb14 = new CheckBoxPreference(this);
		cb14.setTitle(R.string.use_ampm);
		cb14.setKey(orientation + "UseAmPm" + mAppWidgetId);
		cb14.setSummaryOn(R.string.use_ampm_on);
		cb14.setSummaryOff(R.string.use_ampm_off);
		ourLayout.addPreference(cb14);

		cp = new ColorPickerPreference(this);
		cp.setTitle(R.string.text_color);
		cp.setKey(orientation + "TextColor" + mAppWidgetId);
		cp.setDefaultValue(Color.WHITE);
		cp.setSummary(R.string.text_color_desc);
		cp.setHexValueEnabled(true);
		ourLayout.addPreference(cp);

		// The date and time formats take their defaults from string resources, so the default
		// follows the app's localisation.
		et = new EditTextPreference(this);
		et.setTitle(R.string.dateformat);
		et.setDialogTitle(R.string.dateformat);
		et.setKey(orientation + "DateFormat" + mAppWidgetId);
		et.setDefaultValue(res.getString(R.string.dateformat_default));
		et.setSummary(R.string.dateformat_desc);
		ourLayout.addPreference(et);

		et = new EditTextPreference(this);
		et.setTitle(R.string.timeformat);
		et.setDialogTitle(R.string.timeformat);
		et.setKey(orientation + "TimeFormat" + mAppWidgetId);
		et.setDefaultValue(res.getString(R.string.timeformat_default));
		et.setSummary(R.string.timeformat_desc);
		ourLayout.addPreference(et);
		return ourLayout;
	}

	/**
	 * Builds one icon-label sub-screen, with format, size, colour and x/y position, for label
	 * number 1, 2 or 3. Defaults come from the Settings object for mAppWidgetId via the per-number
	 * accessors.
	 */
	private PreferenceScreen createIconLayout(int appWidgetId,
			String orientation, int number) {
		final Resources res = getResources();
		final Settings settings = MyApplication.getSettings(mAppWidgetId);
		final PreferenceScreen iconLabel = getPreferenceManager()
				.createPreferenceScreen(this);
		iconLabel.setTitle(res.getString(R.string.icon_label) + " " + number);

		EditTextPreference et = new EditTextPreference(this);
		et.setTitle(R.string.icon_label_format);
		et.setDialogTitle(R.string.icon_label_format);
		// For example, orientation "portrait", number 2 and widget 5 give
		// "portraitIconLabel2Format5".
		et.setKey(orientation + "IconLabel" + number + "Format" + mAppWidgetId);
		et.setDefaultValue(settings.iconLabelFormat(number));
		et.setSummary(R.string.icon_label_format_desc);
		iconLabel.addPreference(et);

		et = new EditTextPreference(this);
		et.setTitle(R.string.icon_label_size);
		et.setDialogTitle(R.string.icon_label_size);
		et.setKey(orientation + "IconLabel" + number + "Size" + mAppWidgetId);
		// Numeric defaults are converted to strings because EditTextPreference stores strings.
		et.setDefaultValue(Integer.toString(settings.iconLabelSize(number)));
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.icon_label_size_desc);
		iconLabel.addPreference(et);

		final ColorPickerPreference cp = new ColorPickerPreference(this);
		cp.setTitle(R.string.icon_label_color);
		cp.setKey(orientation + "IconLabel" + number + "Color" + mAppWidgetId);
		cp.setDefaultValue(settings.iconLabelColor(number));
		cp.setSummary(R.string.icon_label_color_desc);
		cp.setHexValueEnabled(true);
		iconLabel.addPreference(cp);

		et = new EditTextPreference(this);
		et.setTitle(R.string.icon_label_x);
		et.setDialogTitle(R.string.icon_label_x);
		et.setKey(orientation + "IconLabel" + number + "X" + mAppWidgetId);
		et.setDefaultValue(Integer.toString(settings.iconLabelX(number)));
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.icon_label_x_desc);
		iconLabel.addPreference(et);

		et = new EditTextPreference(this);
		et.setTitle(R.string.icon_label_y);
		et.setDialogTitle(R.string.icon_label_y);
		et.setKey(orientation + "IconLabel" + number + "Y" + mAppWidgetId);
		et.setDefaultValue(Integer.toString(settings.iconLabelY(number)));
		et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		et.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		et.setSummary(R.string.icon_label_y_desc);
		iconLabel.addPreference(et);

		return iconLabel;
	}

	/**
	 * Loads the launcher-activity list off the UI thread and then replaces the children of the
	 * Application screen with one entry per app. A progress dialog stays on screen meanwhile.
	 */
	@SuppressLint("NewApi")
	private class UpdateApplicationList extends
			AsyncTask<Preference, String, List<ResolveInfo>> {

		/**
		 * The screen passed to execute. It is set in the background step and used in
		 * onPostExecute, which runs after it.
		 */
		PreferenceScreen ourApplication;

		/**
		 * Only queries and sorts here; building Preference objects and loading icons happen on the
		 * UI thread in onPostExecute.
		 */
		@Override
		protected List<ResolveInfo> doInBackground(Preference... params) {
			ourApplication = (PreferenceScreen) params[0];
			Debug.log("onPref");
			final PackageManager packageManager = getPackageManager();
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final List<ResolveInfo> pkgAppsList = packageManager
					.queryIntentActivities(mainIntent, 0);
			// Sorts alphabetically by each activity's loaded label.
			Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(
					packageManager));
			Debug.log("Found " + pkgAppsList.size() + " applications");
			return pkgAppsList;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			pd.setMessage(progress[0]);
		}

		/**
		 * Stores the dialog in the activity field so that onDestroy can dismiss it if the activity
		 * closes first.
		 */
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(ConfigureActivity.this);
			pd.setTitle(R.string.loading_applications);
			pd.show();
		}

		/**
		 * Rebuilds the list: a "none" entry first, then every launcher activity except this app's
		 * own package.
		 */
		@Override
		protected void onPostExecute(List<ResolveInfo> pkgAppsList) {
			final PackageManager packageManager = getPackageManager();
			ourApplication.removeAll();
			// Choosing "none" stores the string "none". Under DisableInstance it is written to the
			// shared "CalendarApplication0" key.
			Preference pf = new Preference(ConfigureActivity.this);
			pf.setTitle(R.string.none);
			pf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					final SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(context);
					final boolean mDisableInstance = settings.getBoolean(
							"DisableInstance", false);
					final SharedPreferences.Editor editor = settings.edit();
					if (mDisableInstance)
						editor.putString("CalendarApplication0", "none");
					else
						editor.putString("CalendarApplication" + mAppWidgetId,
								"none");
					editor.commit();
					finish();
					return true;
				}
			});
			ourApplication.addPreference(pf);

			// Entries keep the order of the sorted list. An app with several launcher activities
			// gets one entry per activity.
			for (final ResolveInfo ri : pkgAppsList) {
				if (!ri.activityInfo.packageName
						.equals("se.selvinex.android.calendar")) {

					ri.loadLabel(packageManager);
					ri.loadIcon(packageManager);
					final ApplicationInfo ai = ri.activityInfo.applicationInfo;
					ai.loadLabel(packageManager);
					final CharSequence desc = ai.loadDescription(packageManager);

					pf = new Preference(ConfigureActivity.this);
					pf.setTitle(packageManager.getApplicationLabel(ai));
					// The key holds "<package>,<activity class>", which is the value stored when
					// the entry is picked.
					pf.setKey(ri.activityInfo.packageName + ","
							+ ri.activityInfo.name);
					pf.setSummary(desc);
					// Preference.setIcon needs SDK 11, so older devices get entries without icons.
					if (SmoothCalendarSupport.getSDK() >= 11) {
						final Drawable icon = createIconThumbnail(
								ai.loadIcon(packageManager),
								ConfigureActivity.this.context);
						pf.setIcon(icon);
					}

					// Writes the chosen key to the shared or per-widget CalendarApplication key,
					// commits it, then closes the screen.
					pf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference pref) {
							Debug.log("Click");
							final SharedPreferences settings = PreferenceManager
									.getDefaultSharedPreferences(context);
							final boolean mDisableInstance = settings
									.getBoolean("DisableInstance", false);

							final SharedPreferences.Editor editor = settings
									.edit();

							if (mDisableInstance) {

								editor.putString("CalendarApplication0",
										pref.getKey());

								Debug.log("CalendarApplication0="
										+ pref.getKey());
							} else {
								editor.putString("CalendarApplication" + mAppWidgetId,
										pref.getKey());
								Debug.log("CalendarApplication" + mAppWidgetId
										+ "=" + pref.getKey());
							}
							editor.commit();
							finish();
							return true;
						}
					});
					ourApplication.addPreference(pf);
				}
			}
			// The null check covers the case where onDestroy already dismissed and cleared the
			// dialog.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}
	}

	/**
	 * Returns a Drawable fitted into an app_icon_size square. Larger icons are scaled down keeping
	 * their aspect ratio and centred; smaller ones are centred at native size. Other sizes return
	 * the icon unchanged.
	 */
	static Drawable createIconThumbnail(Drawable icon, Context context) {
		int sIconWidth = -1;
		int sIconHeight = -1;
		final Rect sOldBounds = new Rect();
		final Canvas sCanvas = new Canvas();

		// The target is a square whose side is the platform's app_icon_size, converted to pixels
		// and truncated to int.
		if (sIconWidth == -1) {
			final Resources resources = context.getResources();
			sIconHeight = (int) resources
					.getDimension(android.R.dimen.app_icon_size);
			sIconWidth = sIconHeight;
		}

		int width = sIconWidth;
		int height = sIconHeight;

		final int iconWidth = icon.getIntrinsicWidth();
		final int iconHeight = icon.getIntrinsicHeight();

		// A PaintDrawable gets its intrinsic size set to the target. The comparisons below still
		// use the sizes read before this change.
		if (icon instanceof PaintDrawable) {
			final PaintDrawable painter = (PaintDrawable) icon;
			painter.setIntrinsicWidth(width);
			painter.setIntrinsicHeight(height);
		}

		// A zero target size skips all resizing and returns the original drawable.
		if ((width > 0) && (height > 0)) {
			// Taken when either side exceeds the target. For a 48-pixel target and a 96x64 icon:
			// ratio is 1.5, width stays 48 and height becomes 32.
			if ((width < iconWidth) || (height < iconHeight)) {
				final float ratio = ((float) iconWidth) / iconHeight;

				if (iconWidth > iconHeight)
					height = (int) (width / ratio);
				else if (iconHeight > iconWidth)
					width = (int) (height * ratio);

				Bitmap.Config c;
				// Non-opaque icons need an alpha channel; opaque ones use the smaller RGB_565
				// format.
				if (icon.getOpacity() != PixelFormat.OPAQUE)
					c = Config.ARGB_8888;
				else
					c = Config.RGB_565;
				// The bitmap is always the full target square, and the scaled icon sits inside it.
				final Bitmap thumb = Bitmap.createBitmap(sIconWidth,
						sIconHeight, c);
				final Canvas canvas = sCanvas;
				canvas.setBitmap(thumb);
				// Copy the old bounds to restore them later
				// If we were to do oldBounds = icon.getBounds(),
				// the call to setBounds() that follows would
				// change the argument, and the restore would
				// have no effect.
				sOldBounds.set(icon.getBounds());
				// Centres the scaled icon. In the 96x64 example, x is 0 and y is (48-32)/2 = 8, so
				// it draws into 0,8 to 48,40.
				final int x = (sIconWidth - width) / 2;
				final int y = (sIconHeight - height) / 2;
				icon.setBounds(x, y, x + width, y + height);
				icon.draw(canvas);
				icon.setBounds(sOldBounds);
				// The caller gets a new drawable backed by the thumbnail. The source drawable
				// keeps its restored bounds.
				icon = new FastBitmapDrawable(thumb);
			} else if ((iconWidth < width) && (iconHeight < height)) {
				Bitmap.Config c = Config.ARGB_8888;
				final Bitmap thumb = Bitmap
						.createBitmap(sIconWidth, sIconHeight, c);
				final Canvas canvas = sCanvas;
				canvas.setBitmap(thumb);
				sOldBounds.set(icon.getBounds());
				final int x = (width - iconWidth) / 2;
				final int y = (height - iconHeight) / 2;
				icon.setBounds(x, y, x + iconWidth, y + iconHeight);
				icon.draw(canvas);
				icon.setBounds(sOldBounds);
				icon = new FastBitmapDrawable(thumb);
			}
		}

		return icon;
	}
}
