package se.selvinex.android.calendar

import android.app.job.JobInfo
import android.net.Uri
import se.selvinex.android.calendar.ui.activity.ConfigureActivity
import se.selvinex.android.calendar.ui.activity.MainActivity

/**
 * Static helpers that forward each call unchanged to the platform API. The argument-free m() does
 * nothing.
 */
object `WidgetFactory$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(activity: ConfigureActivity, permission: String): Int {
        return activity.checkSelfPermission(permission)
    }

    @JvmStatic
    fun m(activity: MainActivity, permission: String): Int {
        return activity.checkSelfPermission(permission)
    }

    @JvmStatic
    fun m(uri: Uri, flags: Int): JobInfo.TriggerContentUri {
        return JobInfo.TriggerContentUri(uri, flags)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(activity: ConfigureActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }

    @JvmStatic
    fun m(activity: MainActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
