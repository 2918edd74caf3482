/*
 * Holds a widget's normal and menu views and whether the menu shows.
 */
package se.selvinex.android.calendar;

import android.widget.RemoteViews;

public class WidgetInstance {
	public RemoteViews normalView;
	public RemoteViews menuView;
	public boolean showMenu = false;
}
