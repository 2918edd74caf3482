/*
 * Answers each widget collection request with a WidgetFactory built from the application context
 * and the requesting intent.
 */
package se.selvinex.android.calendar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class ListWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		Debug.log("Get view factory");
		return new WidgetFactory(this.getApplicationContext(), intent);
	}
}
