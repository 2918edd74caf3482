/*
 * Wraps the Room settings DAO in blocking calls, so callers get results synchronously and get a
 * default Settings for widgets with no stored row. Each method runs its query on the IO dispatcher
 * and blocks the calling thread until the query finishes.
 */
package se.selvinex.android.calendar.data.repository

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import se.selvinex.android.calendar.data.AppDatabase
import se.selvinex.android.calendar.data.dao.SettingsDao
import se.selvinex.android.calendar.data.models.Settings

class SettingsRepository(context: Context) {
    private val settingsDao: SettingsDao?

    init {
        settingsDao = AppDatabase.getDatabase(context.applicationContext).settingsDao()
    }

    fun get(widgetId: Int): Settings {
        return runBlocking {
            withContext(Dispatchers.IO) {
                settingsDao?.get(widgetId) ?: Settings(widgetId)
            }
        }
    }

    fun insert(settings: Settings): Job {
        // runBlocking waits for the launched child, so the returned Job has already completed.
        return runBlocking {
            launch(Dispatchers.IO) {
                settingsDao?.insert(settings)
            }
        }
    }

    fun delete(widgetId: Int) {
        runBlocking {
            launch(Dispatchers.IO) {
                settingsDao?.delete(widgetId)
            }
        }
    }
}
