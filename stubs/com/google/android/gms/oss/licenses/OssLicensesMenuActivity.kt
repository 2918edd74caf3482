// Stand-in for the Play services open-source licences screen: an activity that lists the libraries
// that the app ships with the licence of each.
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class OssLicensesMenuActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Open source licenses"
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(this@OssLicensesMenuActivity, android.R.layout.simple_list_item_1, LIBRARIES)
        })
    }

    companion object {
        val LIBRARIES = listOf(
            "AndroidX (AppCompat, Preference, Room): Apache License 2.0",
            "Material Components for Android: Apache License 2.0",
            "ColorPicker (com.jaredrummler): Apache License 2.0",
            "Gson: Apache License 2.0",
            "Kotlin standard library and coroutines: Apache License 2.0"
        )
    }
}
