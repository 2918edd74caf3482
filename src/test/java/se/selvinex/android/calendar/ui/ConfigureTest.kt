/*
 * Drives ConfigureActivity under Robolectric through its preference screens and checks what
 * SettingsRepository holds for the widget it was opened with. Each test places a widget, opens the
 * activity with open(), looks up preferences on whichever fragment sits in R.id.container, and
 * triggers them with click or callChangeListener. It then reads back through stored(). File
 * pickers are answered with pick, the premium test fills the billing stub's shared purchase list,
 * and idle() follows clicks so queued work finishes before the next lookup.
 */
package se.selvinex.android.calendar.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.gson.Gson
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import se.selvinex.android.calendar.Host
import se.selvinex.android.calendar.Host.HOUR
import se.selvinex.android.calendar.Host.app
import se.selvinex.android.calendar.Host.calendar
import se.selvinex.android.calendar.Host.event
import se.selvinex.android.calendar.Host.idle
import se.selvinex.android.calendar.Host.place
import se.selvinex.android.calendar.Host.settings
import se.selvinex.android.calendar.R
import se.selvinex.android.calendar.data.models.Settings
import se.selvinex.android.calendar.data.repository.SettingsRepository
import se.selvinex.android.calendar.ui.activity.ConfigureActivity
import se.selvinex.android.calendar.ui.fragments.CalendarsSettingsFragment
import se.selvinex.android.calendar.ui.fragments.IconLayoutSettingsFragment1
import se.selvinex.android.calendar.ui.fragments.IconLayoutSettingsFragment2
import se.selvinex.android.calendar.ui.fragments.IconLayoutSettingsFragment3
import se.selvinex.android.calendar.ui.fragments.IconSettingsFragment
import se.selvinex.android.calendar.ui.fragments.ItemOrderFragment

@RunWith(RobolectricTestRunner::class)
class ConfigureTest {
    /**
     * Holds the id that place() returned for this test. It is the default widget for open and
     * stored.
     */
    private var id = 0
    private lateinit var activity: ConfigureActivity

    @Before
    fun setUp() {
        Host.start()
        id = place()
    }

    /**
     * The widget id goes in as EXTRA_APPWIDGET_ID. setup() takes the activity through create,
     * start and resume, so the fragment is attached before any lookup.
     */
    private fun open(widget: Int = id) {
        activity = Robolectric.buildActivity(
            ConfigureActivity::class.java,
            Intent(app, ConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
        ).setup().get()
    }

    /**
     * Returns whichever fragment is in the container now, so after a click opens a sub-screen this
     * returns the sub-screen.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat

    /**
     * The !! makes a missing key fail right here with a NullPointerException.
     */
    private fun <T : Preference> pref(key: String): T = screen().findPreference(key)!!

    private fun click(key: String) {
        pref<Preference>(key).performClick()
        // performClick may only queue fragment transactions. idle runs them so screen() sees the
        // new fragment.
        idle()
    }

    /**
     * A fresh repository reads what was persisted, not the state the activity holds in memory.
     */
    private fun stored(widget: Int = id) = SettingsRepository(app).get(widget)

    /** Answers the file picker that the last click opened with [file]. */
    private fun pick(file: File) {
        // The reply reuses the request's own intent, so the activity can match the result to its
        // pending request.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /**
     * Depth-first search of the window's view tree. It is true when any TextView shows exactly
     * text.
     */
    private fun shows(text: String, view: View = activity.window.decorView): Boolean =
        (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { shows(text, view.getChildAt(it)) })

    @Test
    fun aSwitchANumberATextAColourAndAListSaveAndShowAgain() {
        open()
        click("ShowMenu")
        // callChangeListener runs the preference's change listener as a user edit would, without
        // opening a dialog. Values go in as strings, the form these preferences store.
        pref<EditTextPreference>("ShowItems").callChangeListener("7")
        pref<EditTextPreference>("DateFormat").callChangeListener("yyyy-MM-dd")
        pref<ListPreference>("TextStyle").callChangeListener("2")
        val colour = pref<ColorPreferenceCompat>("TextColor")
        colour.performClick()
        idle()
        // The dialog is found by the preference's fragment tag, and its onColorSelected is called
        // by reflection with Color.RED as the picked colour.
        val picker = activity.supportFragmentManager.findFragmentByTag(colour.fragmentTag) as ColorPickerDialog
        ReflectionHelpers.callInstanceMethod<Any>(picker, "onColorSelected", from(Int::class.javaPrimitiveType, Color.RED))

        // The whole expected Settings differs from the defaults only in these five fields, so no
        // other field may have moved.
        assertEquals(Settings(id, showMenu = true, showItems = 7, dateFormat = "yyyy-MM-dd", textStyle = 2, textColor = Color.RED), stored())
        // Opening again builds a new activity whose preferences are filled from storage.
        open()
        assertTrue(pref<SwitchPreferenceCompat>("ShowMenu").isChecked)
        assertEquals("7", pref<EditTextPreference>("ShowItems").text)
        assertEquals("yyyy-MM-dd", pref<EditTextPreference>("DateFormat").text)
        assertEquals("2", pref<ListPreference>("TextStyle").value)
        // The chosen colour sits in the preference's color field, read here by reflection.
        assertEquals(Color.RED, ReflectionHelpers.getField<Int>(pref<ColorPreferenceCompat>("TextColor"), "color"))
    }

    @Test
    fun theSubScreensOpenForThatWidgetAndEveryRowFindsItsNames() {
        open()
        click("ItemOrder")
        // The sub-screen receives the widget id in its arguments under appWidgetId.
        assertEquals(id, (screen() as ItemOrderFragment).requireArguments().getInt("appWidgetId"))
        // Returns to the main screen synchronously, before the next click looks for a key there.
        activity.supportFragmentManager.popBackStackImmediate()
        click("Icon")
        assertTrue(screen() is IconSettingsFragment)
        for (labels in listOf(IconLayoutSettingsFragment1::class, IconLayoutSettingsFragment2::class, IconLayoutSettingsFragment3::class)) {
            // The key ends in the class name's last character, so the keys run IconLabels1 to
            // IconLabels3.
            click("IconLabels" + labels.simpleName!!.last())
            assertEquals(labels, screen()::class)
            activity.supportFragmentManager.popBackStackImmediate()
        }

        // Every message logged while the screens were visited is checked. The test fails if any of
        // them begins with MISSING.
        assertEquals(listOf<String>(), ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("MISSING") })
    }

    @Test
    fun aChangeOnASubScreenStaysAfterAChangeOnTheScreenItReturnsTo() {
        open()
        click("Icon")
        pref<ListPreference>("IconPosition").callChangeListener("2")
        activity.supportFragmentManager.popBackStackImmediate()
        // The later ShowItems save must keep iconPosition at 2, so it must not write back a copy
        // read before the sub-screen's change.
        pref<EditTextPreference>("ShowItems").callChangeListener("5")
        assertEquals(Settings(id, iconPosition = 2, showItems = 5), stored())
    }

    @Test
    fun anOrderPositionHeldByAnotherFieldIsRefused() {
        open()
        click("ItemOrder")
        // The refused value leaves both storage and the list at 0. Because callChangeListener does
        // not set the value itself, the 0 in the list shows nothing else changed it.
        pref<ListPreference>("DateOrder").callChangeListener("2")
        assertEquals(0, stored().dateOrder)
        assertEquals("0", pref<ListPreference>("DateOrder").value)
        // 4 is free, so it is stored.
        pref<ListPreference>("DateOrder").callChangeListener("4")
        assertEquals(4, stored().dateOrder)
    }

    @Test
    fun theCalendarsScreenListsTheCalendarsByAccountAndUncheckingOneIgnoresIt() {
        calendar(1, "Personal", account = "anna@example.org")
        calendar(2, "Work", account = "anna@example.org")
        calendar(3, "Holidays")
        open()
        click("Calendars")
        val screen = (screen() as CalendarsSettingsFragment).preferenceScreen
        // Only the category children are taken. Their order follows the account grouping, and the
        // calendar made without an account forms the second group.
        val accounts = (0 until screen.preferenceCount).map { screen.getPreference(it) }.filterIsInstance<PreferenceCategory>()
        assertEquals(listOf("anna@example.org", "Holidays@example.org"), accounts.map { it.title })
        val calendars = (0..1).map { accounts[0].getPreference(it) as CheckBoxPreference }
        assertEquals(listOf("Personal", "Work"), calendars.map { it.title })

        // The box starts checked, so one click unchecks Work. Its calendar id, 2, becomes the
        // stored ignore string.
        calendars[1].performClick()
        assertEquals("2", stored().ignoreTheseCalendars)
    }

    @Test
    fun exportWritesTheSettingsAndImportRestoresThemOnAnotherWidget() {
        settings(id) { showItems = 7; dateFormat = "yyyy" }
        val file = File(app.filesDir, "settings.json")
        open()
        click("export")
        pick(file)
        // Gson reads the exported file back into a Settings equal to the stored row.
        assertEquals(stored(), Gson().fromJson(file.readText(), Settings::class.java))
        assertTrue(shows(app.getString(R.string.setting_export_succeded)))

        val other = place()
        open(other)
        click("import")
        pick(file)
        // Import copies every field except widgetId, which stays the target widget's own.
        assertEquals(stored().copy(widgetId = other), stored(other))
        // The open screen shows the imported value at once, without being opened again.
        assertEquals("7", pref<EditTextPreference>("ShowItems").text)

        open(other)
        click("import")
        // A file that is not Settings JSON shows load_failed and leaves the widget's earlier
        // imported row as it was.
        pick(File(app.filesDir, "notes.txt").apply { writeText("no settings here") })
        assertTrue(shows(app.getString(R.string.load_failed)))
        assertEquals(stored().copy(widgetId = other), stored(other))
    }

    @Test
    fun premiumStaysUnpaidUntilAPurchaseIsThere() {
        open()
        click("premium")
        // With no purchase held, the stub ends the purchase flow without one, so the summary stays
        // on the unpaid text.
        assertEquals(app.getString(R.string.setting_premium_summary), pref<Preference>("premium").summary)

        val purchase = Purchase("token", Purchase.PurchaseState.PURCHASED, false)
        // purchases is a companion list shared across tests in the JVM, so finally empties it even
        // when an assertion fails.
        BillingClient.purchases.add(purchase)
        try {
            open()
            assertEquals(app.getString(R.string.setting_premium_summary_bought), pref<Preference>("premium").summary)
            // Opening the screen with a held, unacknowledged purchase must acknowledge it.
            assertTrue(purchase.isAcknowledged)
        } finally {
            BillingClient.purchases.clear()
        }
    }

    @Test
    fun theLicencesRowOpensTheLicencesScreen() {
        open()
        click("licenses")
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theVersionRowOpensTheStorePage() {
        open()
        click("version")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/apps/details?id=se.selvinex.android.calendar", opened.dataString)
    }

    @Test
    fun nextUpdateShowsNotSetThenTheTimeTheWidgetScheduled() {
        open()
        // Before anything has been scheduled, the row reads not_set.
        assertEquals(app.getString(R.string.not_set), pref<Preference>("NextUpdate").summary)

        calendar(1, "Personal")
        val begin = System.currentTimeMillis() + HOUR
        event("Soon", begin)
        Host.rows(id)
        open()
        // The expected summary is Soon's end, begin + HOUR, in the system zone, formatted as
        // ISO_DATE_TIME.
        val end = Instant.ofEpochMilli(begin + HOUR).atZone(ZoneId.systemDefault())
        assertEquals(end.format(DateTimeFormatter.ISO_DATE_TIME), pref<Preference>("NextUpdate").summary)
    }
}
