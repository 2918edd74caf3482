package se.selvinex.android.calendar

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import com.android.providers.calendar.CalendarContentProvider
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import se.selvinex.android.calendar.data.AppDatabase
import se.selvinex.android.calendar.data.models.Settings
import se.selvinex.android.calendar.data.repository.SettingsRepository

/**
 * What the phone gives the program, as the tests play it: the device's calendar (the stand-in),
 * the permission, and the launcher that places widgets and shows their lists.
 */
object Host {
    const val HOUR = 3_600_000L
    val app: Application get() = RuntimeEnvironment.getApplication()
    val widgets: ShadowAppWidgetManager get() = shadowOf(AppWidgetManager.getInstance(app))

    /** The phone's part: its clock is this machine's, its calendar the stand-in, READ_CALENDAR granted. */
    fun device() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        Robolectric.setupContentProvider(CalendarContentProvider::class.java, "com.android.calendar")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
    }

    /**
     * A new process on the device: a database of this test's own, no menu open, and a time zone
     * where it is about noon, so that "now + 1 hour" is today.
     */
    fun start() {
        ReflectionHelpers.getStaticField<AppDatabase?>(AppDatabase::class.java, "INSTANCE")?.close()
        ReflectionHelpers.setStaticField(AppDatabase::class.java, "INSTANCE", null)
        ReflectionHelpers.getStaticField<MutableSet<Int>>(WidgetProvider::class.java, "menuMode").clear()
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        device()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun calendar(id: Long, name: String, color: Int = Color.BLUE, account: String = "$name@example.org") {
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put("_id", id)
            put("account_name", account)
            put("calendar_displayName", name)
            put("ownerAccount", account)
            put("calendar_color", color)
        })
    }

    fun event(
        title: String, begin: Long, end: Long = begin + HOUR, calendar: Long = 1, allDay: Boolean = false, zone: String = "UTC",
        location: String = "Room $title"
    ): Long {
        val uri = app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put("calendar_id", calendar)
            put("title", title)
            put("eventLocation", location)
            put("dtstart", begin)
            put("dtend", end)
            put("allDay", if (allDay) 1 else 0)
            put("eventTimezone", zone)
        })
        return uri!!.lastPathSegment!!.toLong()
    }

    /** An all-day event as calendars store it: UTC midnights. */
    fun allDay(title: String, day: Long, days: Long = 1, calendar: Long = 1) = event(
        title, utcMidnight(day), utcMidnight(day + days), calendar, allDay = true
    )

    private fun utcMidnight(day: Long) = LocalDate.now().plusDays(day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /** Local time on the day [day] days from today. */
    fun at(day: Long, hour: Int, minute: Int = 0): Long =
        LocalDate.now().plusDays(day).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Places a widget as the launcher does; AppWidgetManager calls the provider's onUpdate. */
    fun place(): Int = widgets.createWidget(WidgetProvider::class.java, R.layout.widget).also { idle() }

    fun settings(id: Int, change: Settings.() -> Unit) {
        val repository = SettingsRepository(app)
        repository.insert(repository.get(id).apply(change))
    }

    fun view(id: Int): View = widgets.getViewFor(id)

    fun send(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    /**
     * The launcher's part for the widget's list: it asks ListWidgetService for the widget's
     * factory and shows the factory's view as an item of the widget's list.
     */
    fun list(id: Int): View {
        val remoteViews = factory(id).getViewAt(0)
        remoteViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
        val list = view(id).findViewById<ListView>(R.id.list_view)!!
        val item = remoteViews.apply(app, list)
        ReflectionHelpers.callInstanceMethod<Any>(
            list, "addViewInLayout", from(View::class.java, item), from(Int::class.javaPrimitiveType, 0),
            from(ViewGroup.LayoutParams::class.java, AbsListView.LayoutParams(-1, -2))
        )
        return item
    }

    fun factory(id: Int): RemoteViewsService.RemoteViewsFactory {
        val intent = Intent(app, ListWidgetService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        return Robolectric.setupService(ListWidgetService::class.java).onGetViewFactory(intent).apply {
            onCreate()
            onDataSetChanged()
        }
    }

    /** The rows the widget shows: each row's shown texts, joined by " | ". */
    fun rows(id: Int): List<String> {
        val item = list(id) as ViewGroup
        return (0 until item.childCount).map { row ->
            val views = item.getChildAt(row) as ViewGroup
            (0 until views.childCount).map { views.getChildAt(it) }
                .filter { it is TextView && it.visibility == View.VISIBLE }
                .map { (it as TextView).text.toString() }
        }.filter { texts -> texts.any { it.isNotEmpty() } }.map { it.joinToString(" | ") }
    }

    fun <T : View> row(item: View, name: String): T =
        item.findViewById(app.resources.getIdentifier(name, "id", app.packageName))!!
}
