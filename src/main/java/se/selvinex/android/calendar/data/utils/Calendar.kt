/*
 * Merges calendars and events from the providers list, orders the events, and schedules the
 * widget's next refresh. getEvents sorts the combined events and, when settings.noPriorityAllDay
 * is set, uses isSameDay to move each day's all-day events after its timed ones. setNextUpdate
 * keeps the earliest pending refresh time in shared preferences under NextUpdate and arms a
 * matching AlarmManager broadcast to WidgetProvider, moving any time not on today to the coming
 * local midnight.
 */
package se.selvinex.android.calendar.data.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.DateUtils
import android.util.Log

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import se.selvinex.android.calendar.WidgetProvider
import se.selvinex.android.calendar.data.GoogleCalendar
import se.selvinex.android.calendar.data.models.Calendar as CalendarInfo
import se.selvinex.android.calendar.data.models.CalendarEvent
import se.selvinex.android.calendar.data.models.Settings

object Calendar {
    private val providers = listOf(GoogleCalendar())

    fun getCalendars(context: Context): List<CalendarInfo> {
        val data: MutableList<CalendarInfo> = mutableListOf()
        // Each provider's list is inserted at index 0, so results from later providers come before
        // earlier ones, while the order inside each provider's list is kept.
        providers.forEach { data.addAll(0, it.getCalendars(context)) }
        return data
    }

    fun getEvents(context: Context, settings: Settings): List<CalendarEvent> {
        val data: MutableList<CalendarEvent> = mutableListOf()
        providers.forEach { data.addAll(0, it.getEvents(context, settings)) }
        // Sorting then reversing gives the opposite of CalendarEvent's natural compareTo order.
        data.sort()
        data.reverse()
        if (!settings.noPriorityAllDay)
            return data
        else {
            // Starts at epoch millisecond 0, so the first event is almost always treated as a new
            // day and flushes the still-empty queue.
            var currentDay = 0L
            val sortedList: MutableList<CalendarEvent> = mutableListOf()
            var allDayQueue: MutableList<CalendarEvent> = mutableListOf()
            // All-day events are held back until the day changes, then appended after that day's
            // timed events; e.g. a run A (all-day), B, C on one day becomes B, C, A. A day's
            // events stay together only if the sort already placed them next to each other.
            data.forEach { event ->
                if (!isSameDay(currentDay, event.begin)) {
                    sortedList.addAll(allDayQueue)
                    allDayQueue = mutableListOf()
                    currentDay = event.begin
                }
                if (event.isAllDay)
                    allDayQueue.add(event)
                else
                    sortedList.add(event)
            }
            // Flushes the last day's queue, since no later day change does it.
            sortedList.addAll(allDayQueue)
            return sortedList
        }
    }

    // compare timestamps by calendar day in the system time zone
    fun isSameDay(date1: Long, date2: Long): Boolean {
        return Instant.ofEpochMilli(date1).atZone(ZoneId.systemDefault())
            .truncatedTo(ChronoUnit.DAYS) == Instant.ofEpochMilli(date2)
            .atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS)
    }

    fun setNextUpdate(context: Context, update: Long) {
        val sharedPref = context.getSharedPreferences(
            "se.selvinex.android.calendar.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE
        )
        // Defaults to Long.MAX_VALUE, so with nothing stored any smaller update is accepted.
        var curScheduledUpdateTimestamp = sharedPref.getLong("NextUpdate", Long.MAX_VALUE)
        // Reschedules only when the stored time has passed or the new one is earlier; e.g. with
        // 15:00 stored and still ahead, a request for 14:00 replaces it while 16:00 is ignored.
        if (curScheduledUpdateTimestamp < System.currentTimeMillis() || update < curScheduledUpdateTimestamp) {
            // never schedule update for a day that is not today
            if (!DateUtils.isToday(update)) {
                // move next update to the coming midnight
                Log.d(this::class.java.simpleName, "wanted update is tomorrow, changing to midnight")
                val nextMidnight =
                    LocalDateTime.of(LocalDate.now().plusDays(1), LocalTime.MIDNIGHT)
                curScheduledUpdateTimestamp =
                    nextMidnight.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            } else {
                curScheduledUpdateTimestamp = update
            }
            Log.d(
                this::class.java.simpleName,
                "scheduling new update at ${
                    Instant.ofEpochMilli(curScheduledUpdateTimestamp).atZone(
                        ZoneId.systemDefault()
                    ).format(DateTimeFormatter.ISO_DATE_TIME)
                }"
            )
            with(sharedPref.edit()) {
                putLong("NextUpdate", curScheduledUpdateTimestamp)
                apply()
            }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // register the context to start updating the UI at the given time
            val alarmIntent = Intent(context, WidgetProvider::class.java)

            // clear old alarm
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                alarmIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
                else 0
            )
            // Cancelling with an equal PendingIntent (same request code 0 and intent) drops the
            // alarm armed by an earlier call; RTC does not wake the device, so the broadcast may
            // arrive late.
            alarmManager.cancel(pendingIntent)

            // register new alarm
            alarmManager.set(AlarmManager.RTC, curScheduledUpdateTimestamp, pendingIntent)
        }
    }
}
