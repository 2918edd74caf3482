/*
 * Room queries that read, write and delete Settings rows by widgetId.
 */
package se.selvinex.android.calendar.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import se.selvinex.android.calendar.data.models.Settings

@Dao
interface SettingsDao {
    /**
     * Yields null when no row has this widgetId.
     */
    @Query("SELECT * FROM Settings WHERE widgetId = :widgetId LIMIT 1")
    fun get(widgetId: Int): Settings?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(settings: Settings?)

    @Query("DELETE FROM Settings WHERE widgetId = :widgetId")
    fun delete(widgetId: Int)
}
