/*
 * Thin static wrappers, callable from Java, that pass the permission checks and requests of
 * ConfigureActivity or MainActivity, and the building of a job's content trigger, straight to the
 * platform call of the same name; doNothing has an empty body.
 */
package se.selvinex.android.calendar

import android.app.job.JobInfo
import android.net.Uri
import se.selvinex.android.calendar.ui.activity.ConfigureActivity
import se.selvinex.android.calendar.ui.activity.MainActivity

/**
 * Static helpers that forward each call unchanged to the platform API.
 */
object PlatformApi {
    @JvmStatic
    fun checkSelfPermission(activity: ConfigureActivity, permission: String): Int {
        return activity.checkSelfPermission(permission)
    }

    @JvmStatic
    fun checkSelfPermission(activity: MainActivity, permission: String): Int {
        return activity.checkSelfPermission(permission)
    }

    @JvmStatic
    fun triggerContentUri(uri: Uri, flags: Int): JobInfo.TriggerContentUri {
        return JobInfo.TriggerContentUri(uri, flags)
    }

    @JvmStatic
    fun doNothing() {
    }

    /**
     * The outcome is not returned here; it arrives later in the activity's
     * onRequestPermissionsResult with this requestCode.
     */
    @JvmStatic
    fun requestPermissions(activity: ConfigureActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }

    @JvmStatic
    fun requestPermissions(activity: MainActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
