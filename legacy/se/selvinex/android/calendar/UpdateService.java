/*
 * Keeps the calendar widgets current by calling SmoothCalendar.updateWidgets from three triggers:
 * a background thread started in onStart, a content observer on two calendar provider URIs, and a
 * one-shot RTC alarm that broadcasts to EventFired. Its state is held in static fields, so it is
 * shared by every instance of the service. setNextUpdate uses the PendingIntent built in onCreate,
 * so onCreate has to have run first. Among pending future alarms, setNextUpdate keeps only the
 * earliest.
 */
package se.selvinex.android.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;

public class UpdateService extends Service implements Runnable {

    private static final String TAG = "SmoothCalendar";

    /**
     * Set while the update thread runs, so onStart calls in that time skip starting another
     * thread.
     */
    private static boolean sThreadRunning = false;

    /**
     * Static and null-checked so only one observer is registered across repeated onCreate calls;
     * onDestroy unregisters it and clears the field.
     */
    private static CalendarContentObserver myObserver;

    /**
     * Targets EventFired; the same PendingIntent is used for both set and cancel in setNextUpdate.
     */
    private static PendingIntent mAlarmSender;

    /**
     * Wall-clock time in milliseconds of the alarm last set, or 0 when none is recorded as
     * pending.
     */
    private static long mNextUpdate = 0;

    private class CalendarContentObserver extends ContentObserver {

        private Context context;

        public CalendarContentObserver(Handler handler, Context context) {
            super(handler);
            this.context = context;
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG, "IN ONCHANGE  -- UpDates have been noted ");
            SmoothCalendar.updateWidgets(context);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent mAlarmIntent = new Intent(this, EventFired.class);
        if (mAlarmIntent != null) {
            Log.d(TAG, "Alarm intent created");
            mAlarmSender = PendingIntent.getBroadcast(this, 0, mAlarmIntent, 0);
        }

        Log.d(TAG, "UpdateService created");

        if (myObserver == null) {
            myObserver = new CalendarContentObserver(new Handler(), this);
            getContentResolver().registerContentObserver(
                    Uri.parse("content://calendar"), true, myObserver);
            getContentResolver().registerContentObserver(
                    Uri.parse("content://com.android.calendar/calendars"),
                    true, myObserver);
            Log.d(TAG, "Observer registered.");
        }
    }

    @Override
    public void onDestroy() {
        if (myObserver != null) {
            getContentResolver().unregisterContentObserver(myObserver);
            myObserver = null;
        }
        Log.d(TAG, "Unregistered Observer");
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (!sThreadRunning) {
            sThreadRunning = true;
            new Thread(this).start();
        }
    }

    public void run() {
        Log.d(TAG, "Processing thread started");

        SmoothCalendar.updateWidgets(this);
        // Cleared only after the update finishes, so a later onStart can start a new thread.
        sThreadRunning = false;
    }

    public static void setNextUpdate(Context context, long milis) {

        long now = new Date().getTime();

        // A stored time already past means that alarm has fired, so resetting it to 0 lets any
        // future request be scheduled.
        if (mNextUpdate < now) {
            Log.d(TAG, "mNextUpdate is in the past, strange?");
            mNextUpdate = 0;
        }
        Log.d(TAG, "mNextUpdate=" + mNextUpdate);

        if (milis > now) {
            // Example: with now at 1000 and an alarm pending at 5000, milis 3000 cancels it and
            // sets 3000, while milis 8000 is ignored.
            if (mNextUpdate > 0 && milis < mNextUpdate || mNextUpdate == 0) {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                if (mNextUpdate > 0) {
                    am.cancel(mAlarmSender);
                }
                // RTC uses wall-clock time and does not wake the device, so the broadcast is
                // delivered once the device is awake.
                am.set(AlarmManager.RTC, milis, mAlarmSender);
                mNextUpdate = milis;
                Log.d(TAG, "setNextUpdate=" + mNextUpdate);
            }
        } else {
            Log.d(TAG, "Update was in the past, ignoring");
        }
    }

}
