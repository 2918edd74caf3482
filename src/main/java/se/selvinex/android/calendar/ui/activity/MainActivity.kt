package se.selvinex.android.calendar.ui.activity

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import se.selvinex.android.calendar.R
import se.selvinex.android.calendar.WidgetProvider

/**
 * The main activity in the app. This is called before the settings-activity.
 * It checks for permission and what not, then sends the user off to the course of settings.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Called on launch (of app or setup)
     * check if we have permissions, if we have start loading, otherwise request them
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkSelfPermission(Manifest.permission.READ_CALENDAR) != android.content.pm.PackageManager.PERMISSION_GRANTED
        )
            requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), PERMISSION_REQUEST_CODE)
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
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()
            && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
        )
            // When permission is denied, no content view is ever set and the activity stays blank.
            loadInterface()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * Request code to allow permissions
         */
        const val PERMISSION_REQUEST_CODE = 242
    }

    /**
     * Now that we've got permissions (or something-unknown-to-me allowed us to continue) get to work
     */
    private fun loadInterface() {
        // get registered widgets
        val provider: ComponentName = ComponentName(this, WidgetProvider::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Only widgets bound to WidgetProvider are counted.
        val widgetIds: IntArray = appWidgetManager.getAppWidgetIds(provider)
        // Inflated before branching, so the no-widget case shows the layout as it is, the help
        // screen.
        setContentView(R.layout.activity_main)

        // if there are no widgets installed, display help page
        if (widgetIds.isEmpty()) {
            return
        }

        // if there is one widget, go straight to the settings for it
        if (widgetIds.size == 1) {
            // A single widget skips the list. Finishing this activity means back does not return
            // to it.
            val intent = Intent(this, ConfigureActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetIds.first()
            )
            this.startActivity(intent)
            finish()
            return
        }

        // multiple instances of the widgets installed, list them and create handler
        val helpView: TextView = findViewById<TextView>(R.id.help_screen)!!
        helpView.visibility = View.GONE
        val listView: ListView = findViewById<ListView>(R.id.list_view)!!
        listView.visibility = View.VISIBLE
        val items: MutableList<String> = mutableListOf()
        // Labels are built in widgetIds order, so click position i maps to widgetIds[i].
        widgetIds.indices.forEach { items.add("Configure widget ${widgetIds[it]}") }

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1, items
        )
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            val intent = Intent(this, ConfigureActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetIds[i]
            )
            this.startActivity(intent)
            // Finishing here means choosing another widget requires launching the app again.
            finish()
        }
    }
}
