package se.selvinex.android.calendar.ui

import android.Manifest
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.selvinex.android.calendar.R
import se.selvinex.android.calendar.ui.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun withNoWidgetPlacedItShowsTheHelp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val help = activity.findViewById<TextView>(R.id.help_screen)!!
        assertEquals(View.VISIBLE, help.visibility)
        assertEquals(app.getString(R.string.help_text), help.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list_view)!!.visibility)
    }
}
