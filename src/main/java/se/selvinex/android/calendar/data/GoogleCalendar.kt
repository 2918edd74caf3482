/*
 * Reads calendars and upcoming event instances from the Android calendar content provider and maps
 * each cursor row into the app's Calendar and CalendarEvent models. getCalendars lists every
 * calendar the resolver returns. getEvents queries instances in a day window taken from Settings,
 * shifts times between zones where needed, drops events that already started or ended, and picks a
 * color. A row that fails to read is logged and skipped so the remaining rows still load.
 */
package se.selvinex.android.calendar.data

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.provider.CalendarContract
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import se.selvinex.android.calendar.data.models.Calendar
import se.selvinex.android.calendar.data.models.CalendarEvent
import se.selvinex.android.calendar.data.models.Settings

class GoogleCalendar : CalendarProvider {
    override fun getCalendars(context: Context): List<Calendar> {
        val calendars = mutableListOf<Calendar>()
        try {
            // Without calendar read permission the query throws SecurityException, and without a
            // calendar provider it gives no cursor; both return an empty list.
            val calendarCursor: Cursor = context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT
                ),
                null,
                null,
                null
            ) ?: return calendars
            // Column indexes follow the projection order above: 0 id, 1 account name, 2 display
            // name, 3 owner account.
            while (calendarCursor.moveToNext()) {
                try {
                    val id = calendarCursor.getLong(0)
                    val name = calendarCursor.getString(1)
                    val displayName = calendarCursor.getString(2)
                    val ownerAccount = calendarCursor.getString(3)
                    calendars.add(Calendar(id, name, displayName, ownerAccount))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            calendarCursor.close()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        return calendars
    }

    override fun getEvents(context: Context, settings: Settings): List<CalendarEvent> {
        val events = mutableListOf<CalendarEvent>()
        // The window starts at local midnight today and ends at local midnight span + 1 days
        // later, so span 2 on day D covers D, D+1 and D+2 in full.
        val dateFrom = LocalDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT)
        val dateTo = LocalDateTime.of(LocalDate.now().plusDays((settings.span + 1).toLong()), LocalTime.MIDNIGHT)

        val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        // The Instances URI takes the range as two appended segments, begin then end, in epoch
        // milliseconds; the provider expands recurring events into one row per occurrence in that
        // range.
        ContentUris.appendId(builder, dateFrom.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        ContentUris.appendId(builder, dateTo.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())

        try {
            // Rows are filtered on attendee status and by excluding the calendar IDs in
            // settings.ignoreTheseCalendars, which is inserted verbatim into NOT IN(...); results
            // are sorted by start time.
            val eventCursor: Cursor = context.contentResolver.query(
                builder.build(),
                arrayOf(
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.EVENT_LOCATION,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.ALL_DAY,
                    CalendarContract.Instances.CALENDAR_COLOR,
                    CalendarContract.Instances.EVENT_TIMEZONE,
                    CalendarContract.Instances.EVENT_COLOR
                ),
                CalendarContract.Instances.SELF_ATTENDEE_STATUS +
                        "!=" + CalendarContract.Instances.STATUS_CANCELED +
                        " AND " + CalendarContract.Instances.CALENDAR_ID +
                        " NOT IN(" + settings.ignoreTheseCalendars + ")",
                null,
                CalendarContract.Instances.DTSTART + " ASC"
            ) ?: return events
            while (eventCursor.moveToNext()) {
                try {
                    // An event with no time zone is treated as UTC.
                    var timeZone = eventCursor.getString(7) ?: "UTC"
                    // All-day events are stored at UTC midnight, so they keep their wall-clock
                    // time but move to the device zone. When adjustTimeZone is set, every event is
                    // shifted this way.
                    var useLocalTimeZone =
                        settings.adjustTimeZone || (timeZone == "UTC" && eventCursor.getString(5) == "1")
                    var startTime =
                        if (useLocalTimeZone) toLocalTimeZone(
                            eventCursor.getLong(3),
                            timeZone
                        ) else toTimeZone(eventCursor.getLong(3), timeZone)
                    var endTime =
                        if (useLocalTimeZone) toLocalTimeZone(
                            eventCursor.getLong(4),
                            timeZone
                        ) else toTimeZone(eventCursor.getLong(4), timeZone)
                    // The reported zone must match the shifted times, so it becomes the device
                    // zone.
                    if (useLocalTimeZone) {
                        timeZone = ZoneId.systemDefault().toString()
                    }
                    // With removeOnEnd an event stays until its end passes; otherwise it is
                    // dropped as soon as it starts. Both sides of each comparison are epoch
                    // milliseconds.
                    if (settings.removeOnEnd && endTime > System.currentTimeMillis()
                        || !settings.removeOnEnd && startTime > System.currentTimeMillis()
                    ) {
                        val id = eventCursor.getLong(0)
                        val title = eventCursor.getString(1) ?: ""
                        val location = eventCursor.getString(2) ?: ""
                        val isAllDay = eventCursor.getString(5) == "1"
                        // A non-zero EVENT_COLOR overrides the calendar color; zero falls back to
                        // CALENDAR_COLOR.
                        val color = if (eventCursor.getInt(8) != 0) {
                            eventCursor.getInt(8)
                        } else {
                            eventCursor.getInt(6)
                        }
                        events.add(
                            CalendarEvent(
                                id,
                                title,
                                location,
                                startTime,
                                endTime,
                                isAllDay,
                                color,
                                timeZone
                            )
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            eventCursor.close()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        return events
    }

    /**
     * Keeps the wall-clock reading and changes only the zone. For example, an all-day start of
     * 00:00 UTC on a device at UTC+2 becomes 00:00 local, which is 22:00 UTC the day before.
     */
    private fun toLocalTimeZone(time: Long, fromTimeZoneId: String): Long {
        val fromTimeZone = ZoneId.of(fromTimeZoneId)
        val dateTime = Instant.ofEpochMilli(time).atZone(fromTimeZone).toLocalDateTime()
        val toTimeZone = ZoneId.systemDefault()
        return dateTime.atZone(toTimeZone).toInstant().toEpochMilli()
    }

    /**
     * ZoneId.of throws for an unknown zone ID; getEvents catches that per row and skips the event.
     */
    private fun toTimeZone(time: Long, toTimeZoneId: String): Long {
        val toTimeZone = ZoneId.of(toTimeZoneId)
        return Instant.ofEpochMilli(time).atZone(toTimeZone).toInstant().toEpochMilli()
    }
}
