/*
 * Builds a version-1 database file by hand and checks that SettingsRepository upgrades it without
 * losing its row. The old schema comes from reflection over the current Settings fields, minus
 * those in added, so it follows the model as it changes. The repository must then open the file,
 * run the upgrade and return a row equal to the saved one.
 */
package se.selvinex.android.calendar.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.selvinex.android.calendar.Host
import se.selvinex.android.calendar.Host.app
import se.selvinex.android.calendar.data.models.Settings
import se.selvinex.android.calendar.data.repository.SettingsRepository

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    /** The columns that versions 2 to 5 added. */
    private val added = setOf(
        "columnLayout", "showMenu", "dateOrder", "timeOrder", "locationOrder", "eventOrder", "detailedView", "adjustTimeZone"
    )

    @Test
    fun aVersionOneDatabaseKeepsItsRowsAndGainsTheNewColumnsWithTheirDefaults() {
        Host.start()
        val saved = Settings(5, showItems = 7, dateFormat = "yyyy", backgroundColor = 0x11223344, goEvent = false)
        // Static fields are not row data, and the later columns are left out so the table looks
        // like version 1.
        val fields = Settings::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) && it.name !in added }
        // The name has to match the database the repository opens. mkdirs creates the databases
        // folder, which a fresh test app may lack.
        val file = app.getDatabasePath("app_database").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE Settings (" + fields.joinToString {
                    "`${it.name}` " + (if (it.type == String::class.java) "TEXT" else "INTEGER") + " NOT NULL"
                } + ", PRIMARY KEY(`widgetId`))"
            )
            db.insert("Settings", null, ContentValues().apply {
                fields.forEach {
                    // Kotlin backing fields are private, so reflection must unlock each one before
                    // get.
                    it.isAccessible = true
                    // Any field type other than Boolean, Int or String would throw a
                    // ClassCastException at the String cast.
                    when (val value = it.get(saved)) {
                        is Boolean -> put(it.name, value)
                        is Int -> put(it.name, value)
                        else -> put(it.name, value as String)
                    }
                }
            })
            // The version is set last, so the closed file reports version 1 and opening it through
            // the repository goes down the upgrade path.
            db.version = 1
        }

        // saved still holds the defaults in its added fields, so the upgrade must fill in exactly
        // those defaults.
        assertEquals(saved, SettingsRepository(app).get(5))
    }
}
