/*
 * Keeps a CalendarContentObserver registered on Util.CONTENT_URI, descendants included, while the
 * service lives, so calendar changes trigger Util.sendUpdate. run() makes the same call when the
 * service is used as a Runnable. onBind returns null, so clients can start the service but not
 * bind to it.
 */
package se.selvinex.android.calendar.data

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import se.selvinex.android.calendar.Util

class UpdateService : Service(), Runnable {

    override fun onBind(intent: Intent?): IBinder? {
        return null // We don't need to bind to this service
    }

    override fun run() {
        Util.sendUpdate(this)
    }

    private var myObserver: CalendarContentObserver? = null

    override fun onCreate() {
        super.onCreate()

        // The main-looper handler makes onChange run on the main thread, and the null check
        // prevents registering twice on this instance.
        if (myObserver == null) {
            myObserver = CalendarContentObserver(Handler(Looper.getMainLooper()), this)
            contentResolver.registerContentObserver(Util.CONTENT_URI, true, myObserver!!)
        }
    }

    override fun onDestroy() {
        if (myObserver != null) {
            contentResolver.unregisterContentObserver(myObserver!!)
        }
        super.onDestroy()
    }
}
