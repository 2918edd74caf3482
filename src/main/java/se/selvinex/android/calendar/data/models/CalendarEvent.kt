/*
 * Holds one calendar event with millisecond bounds and works out its day and activity flags once,
 * at construction, against the current clock. Ordering puts later begin times first.
 */
package se.selvinex.android.calendar.data.models

import java.time.Instant
import java.time.temporal.ChronoUnit
import se.selvinex.android.calendar.data.utils.Calendar.isSameDay

class CalendarEvent(
    var id: Long,
    var title: String,
    var location: String,
    var begin: Long, // Timestamp in millis
    var end: Long, // Timestamp in millis
    var isAllDay: Boolean,
    var color: Int,
    var timezone: String
): Comparable<CalendarEvent> {
    var isMultiDay: Boolean = false
    var isActive: Boolean = false
    var isToday: Boolean = false
    var isTomorrow: Boolean = false

    /**
     * These flags do not refresh as time passes, so rebuild the event to update them.
     */
    init {
        this.isMultiDay = !isSameDay(begin, end)
        // Active only strictly between begin and end. For example, begin 1000 and end 2000 give
        // true from 1001 through 1999.
        this.isActive = System.currentTimeMillis() in (begin + 1) until end
        this.isToday = isSameDay(begin, Instant.now().toEpochMilli())
        this.isTomorrow = isSameDay(begin, Instant.now().plus(1, ChronoUnit.DAYS).toEpochMilli())
    }

    override fun compareTo(other: CalendarEvent): Int {
        return other.begin.compareTo(this.begin)
    }
}
