/*
 * Robolectric tests that drive the widget end to end through Host: each test starts a fresh
 * process state with calendar 1 in cyan, adds events relative to its own now, places widgets,
 * changes their Settings and then reads rows, views, started activities, alarms or jobs. Saving
 * settings alone rebuilds nothing; rows, list and factory create a new factory on each call, so
 * the list shows saved settings at once, while the frame (background, padding, icon, menu, click
 * actions) changes only after a rebuild triggered by configure, a tap or a broadcast.
 */
package se.selvinex.android.calendar

import android.app.AlarmManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.provider.CalendarContract
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import se.selvinex.android.calendar.Host.HOUR
import se.selvinex.android.calendar.Host.allDay
import se.selvinex.android.calendar.Host.app
import se.selvinex.android.calendar.Host.at
import se.selvinex.android.calendar.Host.calendar
import se.selvinex.android.calendar.Host.event
import se.selvinex.android.calendar.Host.idle
import se.selvinex.android.calendar.Host.list
import se.selvinex.android.calendar.Host.place
import se.selvinex.android.calendar.Host.row
import se.selvinex.android.calendar.Host.rows
import se.selvinex.android.calendar.Host.settings
import se.selvinex.android.calendar.Host.view
import se.selvinex.android.calendar.data.UpdateJobService
import se.selvinex.android.calendar.data.UpdateService
import se.selvinex.android.calendar.data.models.Settings
import se.selvinex.android.calendar.data.repository.SettingsRepository
import se.selvinex.android.calendar.ui.activity.ConfigureActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    /**
     * JUnit creates a new instance for each test, so every test times its events from its own now.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // Host.start moves the default zone to where it is about noon, so now plus one or two
        // hours still falls today for the Today label and the dates.
        Host.start()
        // Calendar 1 is Host.event's default calendar; its cyan is the colour the highlight and
        // colour bar tests expect.
        calendar(1, "Personal", Color.CYAN)
    }

    private fun format(time: Long, pattern: String) =
        DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()))

    /**
     * The colour set through setBackgroundColor on R.id.widget shows up as the frame's
     * ColorDrawable.
     */
    private fun background(id: Int) = (view(id).background as ColorDrawable).color

    /** Saves the change and sends the update that the configuration screen sends when it closes. */
    private fun configure(id: Int, change: Settings.() -> Unit) {
        settings(id, change)
        Util.sendUpdate(app, id)
        idle()
    }

    private fun visibility(id: Int, view: Int) = view(id).findViewById<View>(view)!!.visibility

    /**
     * The click fires the view's PendingIntent broadcast; idle runs WidgetProvider.onReceive on
     * the main looper before the caller checks anything.
     */
    private fun tap(id: Int, view: Int) {
        view(id).findViewById<View>(view)!!.performClick()
        idle()
    }

    @Test
    fun placingAWidgetListsTheComingEventsInOrderWithTheSetFormats() {
        event("Later", now + 2 * HOUR)
        // Past ended two hours ago and is left out; the other three come sorted by start, not by
        // insertion order.
        event("Past", now - 3 * HOUR, now - 2 * HOUR)
        event("Soon", now + HOUR)
        event("Tomorrow", at(1, 9))
        val id = place()
        // Saved after placing; that works because rows builds a new factory, which reads these
        // formats.
        settings(id) { dateFormat = "d/M"; timeFormat = "H.mm"; showEndTime = true }

        // Each event lasts Host.event's default hour, so its end time is start plus HOUR.
        val times = listOf(now + HOUR, now + 2 * HOUR, at(1, 9)).map {
            "${format(it, "d/M")} | ${format(it, "H.mm")}-${format(it + HOUR, "H.mm")}"
        }
        assertEquals(listOf("${times[0]} | Soon", "${times[1]} | Later", "${times[2]} | Tomorrow"), rows(id))
    }

    @Test
    fun columnsRowsAndTheDetailedView() {
        event("Dentist", now + HOUR)
        val id = place()
        val time = format(now + HOUR, "HH:mm")
        settings(id) { showTodayTomorrow = true; locationOrder = 4 }
        assertEquals(listOf("Today | $time | Dentist | Room Dentist"), rows(id))

        settings(id) { columnLayout = false }
        // Empty slots between the fields stay in the joined text as a second space.
        assertEquals(listOf("Today $time Dentist  Room Dentist"), rows(id))

        // With detailedView each field comes out as its own row, so rows returns four one-text
        // entries.
        settings(id) { detailedView = true }
        assertEquals(listOf("Today", time, "Dentist", "Room Dentist"), rows(id))
    }

    @Test
    fun hiddenEventsOffsetAndTheDateShownOncePerDay() {
        event("Skipped", now + HOUR / 2)
        event("First", now + HOUR)
        event("Trip", now + 2 * HOUR, at(2, 12))
        allDay("Holiday", 1)
        event("Breakfast", at(1, 9))
        event("Lunch", at(1, 12))
        val id = place()
        // offset = 1 drops Skipped, the first coming event; Trip spans into day 2 and Holiday is
        // all-day, so both are hidden; Lunch shares Breakfast's day, so its date text is empty and
        // its row starts with " | ".
        settings(id) { offset = 1; hideAllDay = true; hideMultiDay = true; displayDateOnce = true }

        assertEquals(
            listOf(
                "${format(now + HOUR, "dd MMM")} | ${format(now + HOUR, "HH:mm")} | First",
                "${format(at(1, 9), "dd MMM")} | 09:00 | Breakfast",
                " | 12:00 | Lunch"
            ),
            rows(id)
        )
    }

    @Test
    fun highlightColoursGoActiveTodayTomorrowAllDayThenCalendarColour() {
        event("Running", now - HOUR / 2, now + HOUR / 2)
        event("Soon", now + HOUR)
        allDay("Holiday", 1)
        allDay("Trip", 2)
        event("Later", at(3, 10))
        val id = place()
        settings(id) {
            showItems = 5
            highlightActive = true; highlightActiveColor = Color.RED
            highlightToday = true; highlightTodayColor = Color.GREEN
            highlightTomorrow = true; highlightTomorrowColor = Color.BLUE
            highlightAllDay = true; highlightAllDayColor = Color.MAGENTA
            textToCalendarColor = true
        }

        // pos101 to pos105 hold the rows' texts in order, and each takes the first colour that
        // applies: Running is active (red), Soon is today (green), Holiday is tomorrow though also
        // all-day (blue), Trip is all-day (magenta), and Later has only its calendar's cyan.
        val item = list(id)
        assertEquals(
            listOf(Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN),
            (1..5).map { row<TextView>(item, "pos10$it").currentTextColor }
        )
    }

    @Test
    fun theColourBarFontSizeAndStyle() {
        event("Dentist", now + HOUR)
        val id = place()
        settings(id) { showColor = true; paddingBeforeColor = 2; colorWidth = 4; fontSize = 20; textStyle = Typeface.BOLD }

        val item = list(id)
        val bar = (row<ImageView>(item, "color01").drawable as BitmapDrawable).bitmap
        // With 2 of padding before a bar 4 wide, column 1 lies in the padding, 3 in the bar and 7
        // past it.
        assertEquals(listOf(Color.TRANSPARENT, Color.CYAN, Color.TRANSPARENT), listOf(1, 3, 7).map { bar.getPixel(it, 0) })
        val title = row<TextView>(item, "pos301")
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, app.resources.displayMetrics), title.textSize)
        // The style is read from a StyleSpan at the start of the title's text.
        assertEquals(Typeface.BOLD, (title.text as Spanned).getSpans(0, 1, StyleSpan::class.java)[0].style)
    }

    @Test
    fun anIgnoredCalendarsEventsStayOut() {
        calendar(2, "Work")
        event("Mine", now + HOUR, calendar = 1)
        event("Meeting", now + 2 * HOUR, calendar = 2)
        val id = place()
        // ignoreTheseCalendars is a text of calendar ids; the title is the last field of each row.
        settings(id) { ignoreTheseCalendars = "2" }

        assertEquals(listOf("Mine"), rows(id).map { it.substringAfterLast(" | ") })
    }

    @Test
    fun theIconSitsLeftRightOrNowhereOnTheBackground() {
        val id = place()
        // configure, not settings, because icon, padding and background belong to the frame, which
        // only a rebuild changes.
        configure(id) { iconPosition = 2; iconColor = Color.RED; iconPadding = 3; backgroundColor = Color.GREEN; paddingLeft = 4 }

        val right = view(id).findViewById<ImageView>(R.id.calendar_icon_right)!!
        val density = app.resources.displayMetrics.density
        assertEquals(Color.GREEN, background(id))
        assertEquals(4, view(id).paddingLeft)
        assertEquals(View.VISIBLE, right.visibility)
        assertEquals(3, right.paddingTop)
        assertEquals(View.GONE, visibility(id, R.id.calendar_icon_left))
        // The probe 20 dp in from the top-left corner must be drawn in iconColor.
        assertEquals(Color.RED, (right.drawable as BitmapDrawable).bitmap.getPixel((20 * density).toInt(), (20 * density).toInt()))

        configure(id) { iconPosition = 1 }
        assertEquals(View.VISIBLE, visibility(id, R.id.calendar_icon_left))
        assertEquals(View.GONE, visibility(id, R.id.calendar_icon_right))

        configure(id) { iconPosition = 0 }
        assertEquals(View.GONE, visibility(id, R.id.calendar_icon_left))
        assertEquals(View.GONE, visibility(id, R.id.calendar_icon_right))
    }

    @Test
    fun aTapOnAnEventOpensItWithGoEventAndTheCalendarAppWithout() {
        val eventId = event("Dentist", now + HOUR)
        val id = place()
        // The tap sends the template broadcast filled in with the event id; goEvent is on unless
        // changed, so the event's own URI is opened.
        row<View>(list(id), "pos101").performClick()
        idle()
        assertEquals(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
            shadowOf(app).nextStartedActivity.data
        )

        settings(id) { goEvent = false }
        row<View>(list(id), "pos301").performClick()
        idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The last segment is the current time in ms, so only the prefix is compared.
        assertEquals("content://com.android.calendar/time/", opened.data.toString().substringBeforeLast('/') + "/")
    }

    @Test
    fun showMenuShowsTheMenuAndItsButtonsWork() {
        event("Dentist", now + HOUR)
        val id = place()
        // With showMenu on and goEvent off, row taps go to the menu action instead of the
        // calendar.
        configure(id) { showMenu = true; goEvent = false }

        row<View>(list(id), "pos101").performClick()
        idle()
        // The menu layout has no list_view; the refresh button sends the menu action again, which
        // toggles the menu off.
        assertNull(view(id).findViewById(R.id.list_view))
        tap(id, R.id.button_refresh)
        assertNotNull(view(id).findViewById(R.id.list_view))

        // A tap on the frame opens the menu; the calendar button launches a calendar view and also
        // closes the menu, which brings the list back.
        tap(id, R.id.widget)
        tap(id, R.id.button_calendar)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertNotNull(view(id).findViewById(R.id.list_view))
    }

    @Test
    fun theSettingsButtonOpensConfigureActivityForThatWidget() {
        // A first widget is placed as well, so the check shows that the opened screen gets this
        // widget's id rather than the first one's.
        place()
        val id = place()
        configure(id) { showMenu = true }

        tap(id, R.id.widget)
        tap(id, R.id.button_config)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ConfigureActivity::class.java.name, opened.component!!.className)
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertNotNull(view(id).findViewById(R.id.list_view))
    }

    @Test
    fun alarmsUpdatesCalendarAndConfigurationChangesRebuildTheWidgets() {
        event("Soon", now + HOUR)
        val first = place()
        val second = place()
        // Runs the first widget's factory once before the scheduled alarms are read.
        rows(first)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        fun alarmTo(receiver: Class<*>) =
            alarms.first { shadowOf(it.operation!!).savedIntent.component!!.className == receiver.name }
        fun paint(color: Int) = listOf(first, second).forEach { settings(it) { backgroundColor = color } }

        paint(Color.RED)
        // This alarm's broadcast carries no widget id, so WidgetProvider updates every widget.
        alarmTo(WidgetProvider::class.java).operation!!.send()
        idle()
        assertEquals(listOf(Color.RED, Color.RED), listOf(background(first), background(second)))

        paint(Color.GREEN)
        Util.sendUpdate(app, second)
        idle()
        assertEquals(listOf(Color.RED, Color.GREEN), listOf(background(first), background(second)))
        Util.sendUpdate(app)
        idle()
        assertEquals(listOf(Color.GREEN, Color.GREEN), listOf(background(first), background(second)))

        paint(Color.BLUE)
        // Once UpdateService is created, inserting an event is enough to rebuild both widgets.
        Robolectric.setupService(UpdateService::class.java)
        event("New", now + 3 * HOUR)
        idle()
        assertEquals(listOf(Color.BLUE, Color.BLUE), listOf(background(first), background(second)))

        paint(Color.YELLOW)
        val midnight = alarmTo(UpdateReceiver::class.java)
        // The midnight alarm to UpdateReceiver repeats daily, and firing it rebuilds every widget.
        assertEquals(AlarmManager.INTERVAL_DAY, midnight.interval)
        midnight.operation!!.send()
        idle()
        assertEquals(listOf(Color.YELLOW, Color.YELLOW), listOf(background(first), background(second)))

        paint(Color.WHITE)
        // The service is started with a null intent before the configuration change broadcast,
        // which then rebuilds both widgets.
        Robolectric.setupService(ConfigurationService::class.java).onStartCommand(null, 0, 1)
        Host.send(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        assertEquals(listOf(Color.WHITE, Color.WHITE), listOf(background(first), background(second)))
    }

    @Test
    fun theCalendarJobIsScheduledWithItsTriggerAndItsRunUpdates() {
        val id = place()
        // Placing the widget runs onUpdate, which schedules this job with a content trigger on
        // Util.CONTENT_URI that also fires for URIs below it.
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(Util.UPDATE_JOB_ID)!!
        assertEquals(UpdateJobService::class.java.name, job.service.className)
        assertEquals(Util.CONTENT_URI, job.triggerContentUris!![0].uri)
        assertEquals(JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS, job.triggerContentUris!![0].flags)

        settings(id) { backgroundColor = Color.RED }
        // An empty JobParameters is built by reflection for onStartJob; running the job must
        // rebuild the widget with the new colour.
        Robolectric.setupService(UpdateJobService::class.java)
            .onStartJob(ReflectionHelpers.callConstructor(JobParameters::class.java))
        idle()
        assertEquals(Color.RED, background(id))
    }

    @Test
    fun removingAWidgetDeletesItsSettings() {
        val id = place()
        settings(id) { showItems = 7 }
        Host.send(
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )
        // After the delete broadcast, get returns the same as a fresh Settings(id), so showItems 7
        // is gone.
        assertEquals(Settings(id), SettingsRepository(app).get(id))
    }

    @Test
    fun theLoadingViewShowsTheLoadingTextInTheTextColourAndSize() {
        val id = place()
        settings(id) { textColor = Color.RED; fontSize = 20 }

        // The loading view is applied with no parent and must carry the saved text colour and the
        // 20 sp font size.
        val loading = Host.factory(id).loadingView.apply(app, null).findViewById<TextView>(R.id.loading)!!
        assertEquals(app.getString(R.string.loading), loading.text.toString())
        assertEquals(Color.RED, loading.currentTextColor)
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, app.resources.displayMetrics), loading.textSize)
    }
}
