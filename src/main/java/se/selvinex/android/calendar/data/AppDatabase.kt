/*
 * Provides one process-wide Room database holding the Settings table, built lazily by getDatabase.
 * The companion keeps the shared instance and a chain of migrations. Each migration adds Settings
 * columns for one step from schema 1 up to 5, so an installed database at any older version is
 * brought to 5.
 */
package se.selvinex.android.calendar.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import se.selvinex.android.calendar.data.dao.SettingsDao
import se.selvinex.android.calendar.data.models.Settings

@Database(entities = [Settings::class], version = 5)
abstract class AppDatabase : RoomDatabase() {
    abstract fun settingsDao(): SettingsDao

    companion object {
        /**
         * Volatile makes a write done inside the lock visible to the fast-path read in
         * getDatabase, which runs outside the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Each column is added NOT NULL with a default, so rows already stored get a value; SQLite
         * rejects adding a NOT NULL column without a default.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE Settings ADD COLUMN columnLayout INTEGER NOT NULL DEFAULT(1)")
                db.execSQL("ALTER TABLE Settings ADD COLUMN showMenu INTEGER NOT NULL DEFAULT(0)")
            }
        }

        /**
         * Existing rows get the orders location 0, date 1, time 2 and event 3.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE Settings ADD COLUMN dateOrder INTEGER NOT NULL DEFAULT(1)")
                db.execSQL("ALTER TABLE Settings ADD COLUMN timeOrder INTEGER NOT NULL DEFAULT(2)")
                db.execSQL("ALTER TABLE Settings ADD COLUMN locationOrder INTEGER NOT NULL DEFAULT(0)")
                db.execSQL("ALTER TABLE Settings ADD COLUMN eventOrder INTEGER NOT NULL DEFAULT(3)")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE Settings ADD COLUMN detailedView INTEGER NOT NULL DEFAULT(0)")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE Settings ADD COLUMN adjustTimeZone INTEGER NOT NULL DEFAULT(0)")
            }
        }


        /**
         * The first read skips the lock once the instance exists. The second check inside the lock
         * stops two threads that both saw null from building two instances. The application
         * context is used so the singleton holds no activity.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                if (INSTANCE == null) {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "app_database"
                    )
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                        .build()
                    INSTANCE = instance
                }
                INSTANCE!!
            }
        }
    }
}
