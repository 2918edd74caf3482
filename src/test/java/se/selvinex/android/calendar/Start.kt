/*
 * Walks the program once as a user would, printing and drawing each step: the device, a calendar
 * filled from the CSV, MainActivity with no widget, a placed widget and its rows, and then the
 * settings of the ConfigureActivity that a reopened MainActivity starts. fill runs before the
 * widget is placed and its rows are read, so the list has events to show.
 */
package se.selvinex.android.calendar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import se.selvinex.android.calendar.Host.app
import se.selvinex.android.calendar.ui.activity.ConfigureActivity
import se.selvinex.android.calendar.ui.activity.MainActivity
import se.selvinex.android.calendar.ui.utils.Preference

/**
 * The README's start, not a test: Robolectric plays the phone. It gives the program the calendar
 * stand-in, filled from stubs/calendar.csv, and the permission, opens the app as its icon would,
 * places a widget as the launcher would, and prints and draws (into target/) what they show.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Host.device, not Host.start, so the machine's own time zone stays and the printed times
        // are local to it.
        Host.device()
        fill(File("stubs/calendar.csv"))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== The app, with no widget placed ==\n" + main.findViewById<TextView>(R.id.help_screen)!!.text)
        draw(main.window.decorView, "main")

        val id = Host.place()
        println("\n== The widget ==\n" + Host.rows(id).joinToString("\n"))
        draw(Host.view(id), "widget", id)

        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The intent that the reopened MainActivity started becomes the intent that
        // ConfigureActivity is built with.
        val configure = Robolectric.buildActivity(ConfigureActivity::class.java, shadowOf(reopened).nextStartedActivity).setup().get()
        val screen = configure.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat
        println("\n== The app again: the widget's settings ==")
        // Collects every preference into the empty list; a two-state one prints the summary of its
        // current checked state.
        Preference.getPreferenceList(screen.preferenceScreen, arrayListOf()).forEach {
            println("${it.title}: " + if (it is TwoStatePreference) (if (it.isChecked) it.summaryOn else it.summaryOff) else it.summary)
        }
        draw(configure.window.decorView, "settings")
    }

    private fun fill(data: File) {
        val today = LocalDate.now()
        // "nowN" is N minutes from the current time, e.g. "now90" gives now + 5,400,000 ms and
        // "now-30" half an hour ago; any other text is "day clock", e.g. "1 09:00" for 09:00 local
        // tomorrow.
        fun time(text: String): Long = if (text.startsWith("now")) {
            System.currentTimeMillis() + text.substring(3).toLong() * 60_000
        } else {
            val (day, clock) = text.split(" ")
            today.plusDays(day.toLong()).atTime(LocalTime.parse(clock)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        // All-day bounds are UTC midnights, as Host.allDay stores them, e.g. "0" to "1" spans
        // today.
        fun day(text: String) = today.plusDays(text.toLong()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

        // Lines starting with # are skipped and fields are split on every comma, with no quoting;
        // a calendar row is calendar,id,account,name,colour and any other row is
        // type,calendar,title,location,begin,end.
        data.readLines().filter { !it.startsWith("#") }.map { it.split(",") }.forEach { row ->
            if (row[0] == "calendar") {
                Host.calendar(row[1].toLong(), row[3], Color.parseColor(row[4]), account = row[2])
            } else {
                // Only the type "allday" takes day offsets and zone UTC; every other type is a
                // timed event in the system zone.
                val allDay = row[0] == "allday"
                Host.event(
                    row[2], if (allDay) day(row[4]) else time(row[4]), if (allDay) day(row[5]) else time(row[5]),
                    row[1].toLong(), allDay, if (allDay) "UTC" else ZoneId.systemDefault().id, location = row[3]
                )
            }
        }
    }

    /** Draws the view, 360 dp wide, into target/<name>.png; a widget with its list's rows. */
    private fun draw(view: View, name: String, widget: Int? = null) {
        val density = app.resources.displayMetrics.density
        val width = (360 * density).toInt()
        // Sizes are in dp: 360 by 640 for a screen, 360 by 240 for a widget, so density 2 draws
        // the widget at 720 by 480 pixels.
        val height = ((if (widget == null) 640 else 240) * density).toInt()
        // The list holds its item only while the launcher's part runs: a ListView without an
        // adapter can neither lay out nor draw children, so the item is drawn by hand.
        val list = view.findViewById<ListView>(R.id.list_view)?.apply { removeAllViewsInLayout() }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        if (widget != null) {
            val item = Host.list(widget)
            // Host.list added the item into the list; it is taken out again so it can be laid out
            // alone at the list's width, and the canvas moves by the list's position so the item
            // lands where the list is.
            list!!.removeAllViewsInLayout()
            item.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            item.layout(0, 0, list.width, item.measuredHeight)
            canvas.translate(list.x, list.y)
            item.draw(canvas)
        }
        // The target directory must already exist, or opening the stream throws.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(drawn into target/$name.png)")
    }
}
