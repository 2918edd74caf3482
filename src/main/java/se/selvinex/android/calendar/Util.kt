/*
 * Holds shared constants for intent actions, extras and the calendar provider URI. It also has two
 * helpers: one sends an update request to WidgetProvider, and one measures how tall a styled line
 * of text renders. WidgetFactory uses that height to size its bitmaps.
 */
package se.selvinex.android.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.style.StyleSpan
import android.widget.TextView

object Util {
    const val UPDATE_JOB_ID = 242;

    const val URI_SCHEME = "smooth_calendar"
    const val ACTION_WIDGET_MENU = "ActionWidgetMenu"
    const val ACTION_WIDGET_CONFIG = "ActionWidgetConfig"
    const val ACTION_WIDGET_CALENDAR = "ActionWidgetCalendar"
    const val ACTION_WIDGET_UPDATE = "ActionWidgetUpdate"

    const val EXTRA_CALENDAR_ID = "ExtraCalendarId"

    val CONTENT_URI: Uri = Uri.parse("content://com.android.calendar/calendars")

    /**
     * Leaving appWidgetId at its default of 0 sends the broadcast without EXTRA_APPWIDGET_ID.
     */
    fun sendUpdate(context: Context, appWidgetId: Int = 0) {
        val broadcast = Intent(context, WidgetProvider::class.java)
        broadcast.action = ACTION_WIDGET_UPDATE
        if (appWidgetId != 0) {
            broadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        context.sendBroadcast(broadcast)
    }

    /**
     * Measures a throwaway TextView with both specs 0 (MeasureSpec.UNSPECIFIED), so it reports its
     * natural height. If anything throws, it returns twice the truncated size, e.g. 14.7 gives 28.
     */
    fun getTextHeight(context: Context, text: String, size: Float, style: Int): Int {
        try {
            val textview = TextView(context)
            textview.textSize = size

            val s = SpannableString(text)
            s.setSpan(StyleSpan(style), 0, text.length, 0)

            textview.text = s

            textview.measure(0, 0)

            return textview.measuredHeight
        } catch (e: Exception) {
            return size.toInt() * 2
        }
    }
}
