/*
 * Builds a settings screen in code, with one checkbox per device calendar, for the widget whose id
 * arrives in the fragment arguments. Unchecked calendars are saved as a comma-separated list of
 * ids in that widget's settings. onCreatePreferences loads the settings and turns the stored list
 * into a mutable list that every checkbox listener shares. It groups the checkboxes under a new
 * category each time the calendar display name changes, and puts disabled spacer rows above and
 * below them. Each toggle edits the shared list and stores the whole settings object again.
 */
package se.selvinex.android.calendar.ui.fragments

import android.appwidget.AppWidgetManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat

import se.selvinex.android.calendar.data.repository.SettingsRepository
import se.selvinex.android.calendar.data.utils.Calendar

class CalendarsSettingsFragment : PreferenceFragmentCompat()
{
    /**
     * Every divider request is replaced with a color drawable of value 0, which is fully
     * transparent, so no lines show between rows.
     */
    override fun setDivider(divider: Drawable?)
    {
        super.setDivider(ColorDrawable(0))
    }

    /**
     * The height is forced to 0, whatever the caller asks for.
     */
    override fun setDividerHeight(height: Int)
    {
        super.setDividerHeight(0)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
    {
        var category = PreferenceCategory(requireContext())
        var accountName = ""
        val context = preferenceManager.context
        val screen = preferenceManager.createPreferenceScreen(context)

        // The !! throws if the fragment has no arguments bundle; if the bundle lacks the id key,
        // getInt yields 0.
        val appWidgetId = arguments?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)!!
        var settings = SettingsRepository(context).get(appWidgetId)

        // Get ignored calendars or create a new list.
        val ignoredCalendars = if(settings.ignoreTheseCalendars != "") 
                // The empty check is needed because splitting an empty string yields one empty
                // entry; "3,7" becomes ["3", "7"].
                settings.ignoreTheseCalendars.split(",").toMutableList() else mutableListOf<String>()

        // Display a pretty head section.
        var spacer = Preference(requireContext())
        spacer.isEnabled = false
        screen.addPreference(spacer)

        // Get all calendars.
        val calendars = Calendar.getCalendars(requireContext())

        // Iterate and add each calendar.
        for(calendar in calendars)
        {
            // Create a new category if it is a new account.
            if(accountName != calendar.displayName)
            {
                // A new category starts only when the display name differs from the previous
                // calendar's, so calendars with the same name share a category only when they come
                // one after another.
                accountName = calendar.displayName
                category = PreferenceCategory(requireContext())
                category.title = calendar.displayName
                category.isIconSpaceReserved = false
                screen.addPreference(category)
            }

            var pref = CheckBoxPreference(requireContext())
            pref.title = calendar.accountName
            pref.isIconSpaceReserved = false
            // Checked means the calendar's id is absent from the ignored list.
            pref.isChecked = !ignoredCalendars.contains(calendar.id.toString())

            // Add/remove from array, then save array to settings database.
            pref.setOnPreferenceChangeListener { _, newValue: Any ->
                if(newValue as Boolean) ignoredCalendars.remove(calendar.id.toString())
                                  else  ignoredCalendars.add(calendar.id.toString())
                // settings is reassigned so that later toggles build on this change; the whole
                // list is joined again, so ["3", "7"] is stored as "3,7".
                settings = se.selvinex.android.calendar.ui.utils.Preference.setValue(settings, "IgnoreTheseCalendars", 
                                               ignoredCalendars.joinToString(","))
                SettingsRepository(requireContext()).insert(settings)
                // Returning true lets the checkbox keep its new checked state.
                true
            }

            // Add to category.
            category.addPreference(pref)
        }

        // Add empty last section.
        spacer = Preference(requireContext())
        spacer.isEnabled = false
        screen.addPreference(spacer)

        // Set the screen.
        preferenceScreen = screen
    }
}
