/*
 * Forwards every calendar content change notification to Util.sendUpdate with the context given at
 * construction; the handler passed in decides which thread onChange runs on.
 */
package se.selvinex.android.calendar.data

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.util.Log
import se.selvinex.android.calendar.Util

class CalendarContentObserver(handler: Handler?, val context: Context) :
    ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        Log.d(javaClass.simpleName, "Content changed")
        Util.sendUpdate(context)
    }
}
