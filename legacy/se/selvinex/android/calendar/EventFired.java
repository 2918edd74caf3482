/*
 * Handles the broadcast from the alarm that UpdateService schedules and responds by asking
 * SmoothCalendar.updateWidgets to refresh the widgets.
 */
package se.selvinex.android.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EventFired extends BroadcastReceiver {
    private static final String TAG = "SmoothCalendar";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "AlarmManager  -- UpDates have been noted ");
        SmoothCalendar.updateWidgets(context);
    }

}
