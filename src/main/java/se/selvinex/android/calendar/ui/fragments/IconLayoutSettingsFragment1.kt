/*
 * Inflates R.xml.icon_layout_preferences1 into this fragment's screen, then calls the base class's
 * onCreatePreferences, which runs with those preferences already in place.
 */
package se.selvinex.android.calendar.ui.fragments

import android.os.Bundle

import se.selvinex.android.calendar.R

class IconLayoutSettingsFragment1 : BasePreferenceFragment()
{
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
    {
        setPreferencesFromResource(R.xml.icon_layout_preferences1, rootKey)
        super.onCreatePreferences(savedInstanceState, rootKey)
    }
}
