/*
 * Robolectric tests for the calendar data layer: how Calendar.getEvents orders all-day events, how
 * Calendar.setNextUpdate keeps a single pending update in shared preferences and the alarm
 * manager, and how GoogleCalendar reads events by span, with no calendar provider, and across time
 * zones. Each test starts from Host.start() and calendar 1, adds events through the Host helpers
 * and reads them back through the code under test.
 */
package se.selvinex.android.calendar.data

import android.app.AlarmManager
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import se.selvinex.android.calendar.Host
import se.selvinex.android.calendar.Host.HOUR
import se.selvinex.android.calendar.Host.allDay
import se.selvinex.android.calendar.Host.app
import se.selvinex.android.calendar.Host.at
import se.selvinex.android.calendar.Host.calendar
import se.selvinex.android.calendar.Host.event
import se.selvinex.android.calendar.WidgetProvider
import se.selvinex.android.calendar.data.models.Settings
import se.selvinex.android.calendar.data.utils.Calendar

@RunWith(RobolectricTestRunner::class)
class CalendarRulesTest {
    /**
     * JUnit builds a new instance for each test, so every offset and expected value inside one
     * test shares this single base time.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        Host.start()
        calendar(1, "Personal")
    }

    @Test
    fun noPriorityAllDayPutsEachDaysAllDayEventsAfterItsTimedOnes() {
        event("Soon", now + HOUR)
        allDay("Holiday", 0)
        event("Breakfast", at(1, 9))
        allDay("Trip", 1)
        val settings = Settings(1)

        // The same Settings object is read twice: the first read puts Holiday before Soon and Trip
        // before Breakfast. After noPriorityAllDay is set, the second read swaps each of those
        // pairs.
        assertEquals(listOf("Holiday", "Soon", "Trip", "Breakfast"), Calendar.getEvents(app, settings).map { it.title })
        settings.noPriorityAllDay = true
        assertEquals(listOf("Soon", "Holiday", "Breakfast", "Trip"), Calendar.getEvents(app, settings).map { it.title })
    }

    @Test
    fun theNextUpdateIsTheEarliestOneOrTheComingMidnight() {
        // The assertions below only see NextUpdate if the code under test writes this same
        // preference file.
        val stored = app.getSharedPreferences("se.selvinex.android.calendar.PREFERENCE_FILE_KEY", 0)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The seed lies an hour in the past, yet the final value is now + HOUR. A past stored time
        // therefore does not win over a new request: +2h is taken, +1h replaces it and +3h is
        // later, so it is ignored.
        stored.edit().putLong("NextUpdate", now - HOUR).commit()

        Calendar.setNextUpdate(app, now + 2 * HOUR)
        Calendar.setNextUpdate(app, now + HOUR)
        Calendar.setNextUpdate(app, now + 3 * HOUR)
        assertEquals(now + HOUR, stored.getLong("NextUpdate", 0))
        // Only one alarm remains after three calls, so each accepted request replaces the earlier
        // alarm instead of adding another.
        assertEquals(listOf(now + HOUR), alarms.scheduledAlarms.map { it.triggerAtTime })
        assertEquals(WidgetProvider::class.java.name, shadowOf(alarms.scheduledAlarms[0].operation!!).savedIntent.component!!.className)

        // Clearing the file removes the earlier value. A request for at(1, 9) then stores at(1, 0)
        // instead of the requested value.
        stored.edit().clear().commit()
        Calendar.setNextUpdate(app, at(1, 9))
        assertEquals(at(1, 0), stored.getLong("NextUpdate", 0))
    }

    @Test
    fun spanSetsHowManyDaysAfterTodayAreRead() {
        event("Soon", now + HOUR)
        event("Tomorrow", at(1, 12))
        event("Later", at(2, 12))

        // Later is missing from both reads. Span 0 keeps only Soon, and span 1 also admits
        // Tomorrow.
        assertEquals(listOf("Soon"), GoogleCalendar().getEvents(app, Settings(1, span = 0)).map { it.title })
        assertEquals(listOf("Soon", "Tomorrow"), GoogleCalendar().getEvents(app, Settings(1, span = 1)).map { it.title })
    }

    @Test
    fun aPhoneWithoutACalendarGivesNoCalendarsAndNoEvents() {
        // Registering null for the calendar authority leaves the resolver with no provider. Both
        // reads must then come back empty instead of failing.
        ShadowContentResolver.registerProviderInternal("com.android.calendar", null)

        assertEquals(0, GoogleCalendar().getCalendars(app).size)
        assertEquals(0, GoogleCalendar().getEvents(app, Settings(1)).size)
    }

    @Test
    fun allDayEventsKeepTheirDayAndAdjustTimeZoneKeepsTheEventsClockTime() {
        // Asia/Tokyo is a fixed UTC+9 zone, 14 hours ahead of this GMT-05:00 default.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"))
        allDay("Holiday", 1)
        event("Call", at(1, 6), zone = "Asia/Tokyo")

        val events = GoogleCalendar().getEvents(app, Settings(1)).associateBy { it.title }
        // Holiday keeps at(1, 0) and at(2, 0) even though the default zone is not UTC.
        assertEquals(at(1, 0), events["Holiday"]!!.begin)
        assertEquals(at(2, 0), events["Holiday"]!!.end)
        assertEquals(at(1, 6), events["Call"]!!.begin)

        val adjusted = GoogleCalendar().getEvents(app, Settings(1, adjustTimeZone = true)).associateBy { it.title }
        // Only adjustTimeZone changes Call's expected begin from at(1, 6) to at(1, 20). That step
        // of 14 matches the gap between Tokyo and the default zone.
        assertEquals(at(1, 20), adjusted["Call"]!!.begin)
    }
}
