/*
 * Abstracts where calendars and events come from; GoogleCalendar implements it over the Android
 * calendar provider, and Settings shapes which events come back.
 */
package se.selvinex.android.calendar.data

import android.content.Context
import se.selvinex.android.calendar.data.models.Calendar
import se.selvinex.android.calendar.data.models.CalendarEvent
import se.selvinex.android.calendar.data.models.Settings

interface CalendarProvider {
    fun getCalendars(context: Context): List<Calendar>
    fun getEvents(context: Context, settings: Settings): List<CalendarEvent>
}
