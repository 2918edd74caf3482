package se.selvinex.android.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the daily alarm set in WidgetProvider. It sends UPDATE without a widget id, so every
 * widget is rebuilt.
 */
public class UpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent updateWidgetIntent = new Intent(context, WidgetProvider.class);
		updateWidgetIntent.setAction(Util.ACTION_WIDGET_UPDATE);
		context.sendBroadcast(updateWidgetIntent);
	}
}
