/*
 * Checks how MainActivity routes by the number of placed widgets. With none it shows the help
 * text, with one it forwards to ConfigureActivity and finishes, and with two it lists them for a
 * tap. The last test denies READ_CALENDAR and shows that neither screen builds its content. It
 * then grants the permission, delivers the result to both activities by hand and checks that each
 * goes on as usual.
 */
package se.selvinex.android.calendar.ui

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.selvinex.android.calendar.Host
import se.selvinex.android.calendar.Host.app
import se.selvinex.android.calendar.Host.place
import se.selvinex.android.calendar.R
import se.selvinex.android.calendar.ui.activity.ConfigureActivity
import se.selvinex.android.calendar.ui.activity.MainActivity
import se.selvinex.android.calendar.ui.fragments.SettingsFragment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = Host.start()

    /**
     * Checks both the target class and the widget extra. The 0 default means a missing extra fails
     * unless the id is 0.
     */
    private fun assertOpensConfigurationOf(id: Int, opened: Intent) {
        assertEquals(ConfigureActivity::class.java.name, opened.component!!.className)
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun withNoWidgetPlacedItShowsTheHelp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val help = activity.findViewById<TextView>(R.id.help_screen)!!
        // The help text is shown and the list is GONE, so the two views are exclusive.
        assertEquals(View.VISIBLE, help.visibility)
        assertEquals(app.getString(R.string.help_text), help.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list_view)!!.visibility)
    }

    @Test
    fun withOneWidgetItOpensThatWidgetsConfiguration() {
        val id = place()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertOpensConfigurationOf(id, shadowOf(activity).nextStartedActivity)
        // After forwarding to the one widget's configuration, the main screen finishes itself.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withTwoWidgetsItListsBothAndATapOpensThatOne() {
        val first = place()
        val second = place()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val list = activity.findViewById<ListView>(R.id.list_view)!!
        assertEquals(View.GONE, activity.findViewById<View>(R.id.help_screen)!!.visibility)
        assertEquals(View.VISIBLE, list.visibility)
        // Rows read "Configure widget" plus the id, in the order the widgets were placed.
        assertEquals(listOf("Configure widget $first", "Configure widget $second"), (0..1).map { list.adapter.getItem(it) })
        // Position 1 is the second row, so the tap must open the second widget.
        list.performItemClick(null, 1, 1)
        assertOpensConfigurationOf(second, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun withoutThePermissionNeitherScreenLoadsUntilItIsGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR)
        val id = place()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val configure = Robolectric.buildActivity(
            ConfigureActivity::class.java,
            Intent(app, ConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ).setup().get()
        // Both lookups give null, so neither layout is inflated while the permission is missing.
        assertNull(main.findViewById(R.id.help_screen))
        assertNull(configure.findViewById(R.id.container))
        // ConfigureActivity asks for READ_CALENDAR as its first requested permission.
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(configure).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // The grant is delivered by calling onRequestPermissionsResult directly. Both activities
        // receive MainActivity.PERMISSION_REQUEST_CODE, so both must accept that same code.
        main.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE, arrayOf(Manifest.permission.READ_CALENDAR), granted)
        configure.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE, arrayOf(Manifest.permission.READ_CALENDAR), granted)
        // Lets the work posted from the two results run before the checks.
        Host.idle()
        assertOpensConfigurationOf(id, shadowOf(main).nextStartedActivity)
        // The cast fails unless the container now holds a SettingsFragment.
        assertNotNull(configure.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment)
    }
}
