/*
 * Inflates R.xml.main_preferences before calling the base class's onCreatePreferences; the class
 * is open, so other fragments can extend it.
 */
package se.selvinex.android.calendar.ui.fragments

import android.os.Bundle

import se.selvinex.android.calendar.R

open class SettingsFragment : BasePreferenceFragment()
{
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
    {
        setPreferencesFromResource(R.xml.main_preferences, rootKey)
        super.onCreatePreferences(savedInstanceState, rootKey)
    }
}
