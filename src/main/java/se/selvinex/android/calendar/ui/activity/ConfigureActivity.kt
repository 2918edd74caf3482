package se.selvinex.android.calendar.ui.activity

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import se.selvinex.android.calendar.R
import se.selvinex.android.calendar.Util
import se.selvinex.android.calendar.ui.fragments.SettingsFragment

/**
 * Settings screen for a single widget
 */
class ConfigureActivity : AppCompatActivity() {
    /**
     * Stays 0, which equals INVALID_APPWIDGET_ID, when the launch intent has no extras.
     */
    private var appWidgetId: Int = 0
    private var savedInstanceState: Bundle? = null

    /**
     * Called on launch (of app or the settings show up)
     * check if we have permissions, if we have start loading, otherwise request them
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept so loadInterface, which may run later from the permission callback, knows whether
        // the fragment was restored.
        this.savedInstanceState = savedInstanceState
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkSelfPermission(Manifest.permission.READ_CALENDAR) != android.content.pm.PackageManager.PERMISSION_GRANTED
        )
            requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), MainActivity.PERMISSION_REQUEST_CODE)
        else
            loadInterface()
    }

    /**
     * Permissions requested, check if approved
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // If permission is denied, loadInterface never runs, so there is no layout and no
        // RESULT_OK.
        if (requestCode == MainActivity.PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()
            && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
        )
            loadInterface()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Main load-work. Load interface or ask for permissions
     */
    private fun loadInterface() {
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // child activity must send a RESULT_OK-intent for settings to save
        val resultValue = Intent()
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Set before the id check, so RESULT_OK is returned even when no widget is given.
        setResult(RESULT_OK, resultValue)

        // no widget to configure
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            return

        // if we get this far, we're in here to set new settings (or something is fubared, but what can you do?)
        setContentView(R.layout.activity_configure)
        // After recreation the fragment manager restores the fragment itself, and replacing it
        // again would discard the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, SettingsFragment().also {
                    it.arguments = extras?.apply { putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) }
                })
                .commit()
        }
    }

    /**
     * Just before the gui closes notify the widget to update
     */
    override fun onDestroy() {
        // Also sent on pause, since onDestroy is not guaranteed to run. appWidgetId may still be
        // invalid here.
        Util.sendUpdate(this, appWidgetId)
        super.onDestroy()
    }

    /**
     * On pause is ran both when app changes and when settings open
     */
    override fun onPause() {
        Util.sendUpdate(this, appWidgetId)
        super.onPause()
    }
}
