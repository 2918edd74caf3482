/*
 * Turns any broadcast it receives into an explicit ACTION_WIDGET_REFRESH broadcast to
 * SmoothCalendar, with no widget id attached.
 */
package se.selvinex.android.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent updateWidgetIntent = new Intent(context, SmoothCalendar.class);
		updateWidgetIntent.setAction(SmoothCalendarSupport.ACTION_WIDGET_REFRESH);
		context.sendBroadcast(updateWidgetIntent);

	}

}
