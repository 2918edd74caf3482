/*
 * Stores per-widget settings in one SQLite table, `Settings`, through Room, with one row per
 * `widgetId` and 64 non-null columns. `createOpenHelper` wraps a schema delegate in a
 * `RoomOpenHelper`, and Room calls its hooks to create, drop, migrate, validate and open the
 * database at schema version 5. `onOpen` keeps the opened handle and starts the invalidation
 * tracker, which `createInvalidationTracker` limits to the `Settings` table. `settingsDao` hands
 * every caller one shared DAO, created lazily. `clearAllTables` empties the table and then
 * compacts the file.
 */
package se.selvinex.android.calendar.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.selvinex.android.calendar.data.dao.SettingsDao;
import se.selvinex.android.calendar.data.dao.SettingsDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written once by settingsDao under a lock and read without one. Because it is volatile, a
  // thread that sees it non-null also sees a fully built DAO.
  private volatile SettingsDao _settingsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 5 is the schema version that RoomOpenHelper compares with the version stored in the file
    // to choose between creating, migrating or dropping. The two strings at the end of this call
    // are the expected identity hash and the legacy hash it checks against the stored one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // This column list has to match onValidateSchema column for column and type for type, or
        // opening fails validation. Changing it therefore means changing both places and the
        // version. Every column is NOT NULL and widgetId is the sole primary key, so there is at
        // most one row per widget.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Settings` (`widgetId` INTEGER NOT NULL, `offset` INTEGER NOT NULL, `span` INTEGER NOT NULL, `removeOnEnd` INTEGER NOT NULL, `showMenu` INTEGER NOT NULL, `columnLayout` INTEGER NOT NULL, `showEndTime` INTEGER NOT NULL, `displayDateOnce` INTEGER NOT NULL, `backgroundColor` INTEGER NOT NULL, `showItems` INTEGER NOT NULL, `fontSize` INTEGER NOT NULL, `textStyle` INTEGER NOT NULL, `paddingLeft` INTEGER NOT NULL, `paddingRight` INTEGER NOT NULL, `paddingTop` INTEGER NOT NULL, `paddingBottom` INTEGER NOT NULL, `paddingBeforeColor` INTEGER NOT NULL, `paddingAfterColor` INTEGER NOT NULL, `paddingBetweenItems` INTEGER NOT NULL, `iconPosition` INTEGER NOT NULL, `iconColor` INTEGER NOT NULL, `iconPadding` INTEGER NOT NULL, `colorWidth` INTEGER NOT NULL, `showColor` INTEGER NOT NULL, `dateFormat` TEXT NOT NULL, `timeFormat` TEXT NOT NULL, `textColor` INTEGER NOT NULL, `textToCalendarColor` INTEGER NOT NULL, `highlightActive` INTEGER NOT NULL, `highlightActiveColor` INTEGER NOT NULL, `highlightToday` INTEGER NOT NULL, `highlightTodayColor` INTEGER NOT NULL, `highlightTomorrow` INTEGER NOT NULL, `highlightTomorrowColor` INTEGER NOT NULL, `highlightAllDay` INTEGER NOT NULL, `highlightAllDayColor` INTEGER NOT NULL, `showTodayTomorrow` INTEGER NOT NULL, `hideAllDay` INTEGER NOT NULL, `hideMultiDay` INTEGER NOT NULL, `showMultiToday` INTEGER NOT NULL, `noPriorityAllDay` INTEGER NOT NULL, `goEvent` INTEGER NOT NULL, `ignoreTheseCalendars` TEXT NOT NULL, `iconLabelFormat1` TEXT NOT NULL, `iconLabelSize1` INTEGER NOT NULL, `iconLabelColor1` INTEGER NOT NULL, `iconLabelX1` INTEGER NOT NULL, `iconLabelY1` INTEGER NOT NULL, `iconLabelFormat2` TEXT NOT NULL, `iconLabelSize2` INTEGER NOT NULL, `iconLabelColor2` INTEGER NOT NULL, `iconLabelX2` INTEGER NOT NULL, `iconLabelY2` INTEGER NOT NULL, `iconLabelFormat3` TEXT NOT NULL, `iconLabelSize3` INTEGER NOT NULL, `iconLabelColor3` INTEGER NOT NULL, `iconLabelX3` INTEGER NOT NULL, `iconLabelY3` INTEGER NOT NULL, `dateOrder` INTEGER NOT NULL, `timeOrder` INTEGER NOT NULL, `locationOrder` INTEGER NOT NULL, `eventOrder` INTEGER NOT NULL, `detailedView` INTEGER NOT NULL, `adjustTimeZone` INTEGER NOT NULL, PRIMARY KEY(`widgetId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps a single identity row. Its value must equal
        // the first hash passed to RoomOpenHelper, or the check on open rejects the file.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '939968d321e8719ecc080a4222071ab6')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // All stored widget settings are lost here. Registered callbacks are told about the
        // destructive migration only after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `Settings`");
        // mCallbacks stays null when no callback was registered, so each forwarding loop guards
        // against that.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Room runs this after createAllTables on a newly created file, so callbacks see the
        // finished schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the invalidation tracker is set up and before callbacks run,
        // so both can use this instance's database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's full-text sync triggers before migrations run. This schema declares no
        // full-text tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 64 matches the 64 columns that follow.
        final HashMap<String, TableInfo.Column> _columnsSettings = new HashMap<String, TableInfo.Column>(64);
        // The arguments are the name, the type affinity, NOT NULL, the primary key position (1
        // only for widgetId, 0 elsewhere), no default value, and the origin flag.
        _columnsSettings.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 1, null, 1));
        _columnsSettings.put("offset", new TableInfo.Column("offset", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("span", new TableInfo.Column("span", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("removeOnEnd", new TableInfo.Column("removeOnEnd", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("showMenu", new TableInfo.Column("showMenu", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("columnLayout", new TableInfo.Column("columnLayout", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("showEndTime", new TableInfo.Column("showEndTime", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("displayDateOnce", new TableInfo.Column("displayDateOnce", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("backgroundColor", new TableInfo.Column("backgroundColor", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("showItems", new TableInfo.Column("showItems", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("fontSize", new TableInfo.Column("fontSize", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("textStyle", new TableInfo.Column("textStyle", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("paddingLeft", new TableInfo.Column("paddingLeft", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("paddingRight", new TableInfo.Column("paddingRight", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("paddingTop", new TableInfo.Column("paddingTop", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("paddingBottom", new TableInfo.Column("paddingBottom", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("paddingBeforeColor", new TableInfo.Column("paddingBeforeColor", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("paddingAfterColor", new TableInfo.Column("paddingAfterColor", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("paddingBetweenItems", new TableInfo.Column("paddingBetweenItems", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconPosition", new TableInfo.Column("iconPosition", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconColor", new TableInfo.Column("iconColor", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconPadding", new TableInfo.Column("iconPadding", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("colorWidth", new TableInfo.Column("colorWidth", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("showColor", new TableInfo.Column("showColor", "INTEGER", true, 0, null, 1));
        // dateFormat, timeFormat, ignoreTheseCalendars and the three iconLabelFormat columns are
        // the only TEXT columns. All the others, colors and flags included, are INTEGER.
        _columnsSettings.put("dateFormat", new TableInfo.Column("dateFormat", "TEXT", true, 0, null, 1));
        _columnsSettings.put("timeFormat", new TableInfo.Column("timeFormat", "TEXT", true, 0, null, 1));
        _columnsSettings.put("textColor", new TableInfo.Column("textColor", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("textToCalendarColor", new TableInfo.Column("textToCalendarColor", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("highlightActive", new TableInfo.Column("highlightActive", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("highlightActiveColor", new TableInfo.Column("highlightActiveColor", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("highlightToday", new TableInfo.Column("highlightToday", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("highlightTodayColor", new TableInfo.Column("highlightTodayColor", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("highlightTomorrow", new TableInfo.Column("highlightTomorrow", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("highlightTomorrowColor", new TableInfo.Column("highlightTomorrowColor", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("highlightAllDay", new TableInfo.Column("highlightAllDay", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("highlightAllDayColor", new TableInfo.Column("highlightAllDayColor", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("showTodayTomorrow", new TableInfo.Column("showTodayTomorrow", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("hideAllDay", new TableInfo.Column("hideAllDay", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("hideMultiDay", new TableInfo.Column("hideMultiDay", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("showMultiToday", new TableInfo.Column("showMultiToday", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("noPriorityAllDay", new TableInfo.Column("noPriorityAllDay", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("goEvent", new TableInfo.Column("goEvent", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("ignoreTheseCalendars", new TableInfo.Column("ignoreTheseCalendars", "TEXT", true, 0, null, 1));
        _columnsSettings.put("iconLabelFormat1", new TableInfo.Column("iconLabelFormat1", "TEXT", true, 0, null, 1));
        _columnsSettings.put("iconLabelSize1", new TableInfo.Column("iconLabelSize1", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelColor1", new TableInfo.Column("iconLabelColor1", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelX1", new TableInfo.Column("iconLabelX1", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelY1", new TableInfo.Column("iconLabelY1", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelFormat2", new TableInfo.Column("iconLabelFormat2", "TEXT", true, 0, null, 1));
        _columnsSettings.put("iconLabelSize2", new TableInfo.Column("iconLabelSize2", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelColor2", new TableInfo.Column("iconLabelColor2", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelX2", new TableInfo.Column("iconLabelX2", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelY2", new TableInfo.Column("iconLabelY2", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelFormat3", new TableInfo.Column("iconLabelFormat3", "TEXT", true, 0, null, 1));
        _columnsSettings.put("iconLabelSize3", new TableInfo.Column("iconLabelSize3", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelColor3", new TableInfo.Column("iconLabelColor3", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelX3", new TableInfo.Column("iconLabelX3", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("iconLabelY3", new TableInfo.Column("iconLabelY3", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("dateOrder", new TableInfo.Column("dateOrder", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("timeOrder", new TableInfo.Column("timeOrder", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("locationOrder", new TableInfo.Column("locationOrder", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("eventOrder", new TableInfo.Column("eventOrder", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("detailedView", new TableInfo.Column("detailedView", "INTEGER", true, 0, null, 1));
        _columnsSettings.put("adjustTimeZone", new TableInfo.Column("adjustTimeZone", "INTEGER", true, 0, null, 1));
        // The expected sets of foreign keys and indices are empty. An index or foreign key added
        // to the file by other means would therefore make the comparison below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettings = new TableInfo("Settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
        // Reads the table's real columns, keys and indices from the open file so they can be
        // compared with the expected description.
        final TableInfo _existingSettings = TableInfo.read(_db, "Settings");
        // On any difference, the result carries the expected and found descriptions so the error
        // shows which column differs. RoomOpenHelper then refuses to open the database.
        if (!_infoSettings.equals(_existingSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "Settings(se.selvinex.android.calendar.data.models.Settings).\n"
                  + " Expected:\n" + _infoSettings + "\n"
                  + " Found:\n" + _existingSettings);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "939968d321e8719ecc080a4222071ab6", "30818604b3ee1aa74e2a0838c7f9b16d");
    // Passes the configured file name through. A null name gives an in-memory database under
    // SupportSQLiteOpenHelper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // Uses the factory from the configuration rather than a fixed one, so the SQLite
    // implementation can be swapped.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no full-text shadow tables and no views. Only
    // `Settings` changes are tracked and reported to observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Settings");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs inside a transaction, so if it throws, endTransaction rolls it back and no
      // partial state is left.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Settings`");
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction comes first because the checkpoint and VACUUM need it finished. The
      // checkpoint flushes the write-ahead log into the main file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. When the caller still holds an outer one, the
      // compaction is skipped and the rows stay deleted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to the converter classes it declares, so Room can check that each one was
    // supplied when the database was built.
    _typeConvertersMap.put(SettingsDao.class, SettingsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, since this database declares no auto-migration specs.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist, so moving to version 5 depends on migrations or fallback settings
    // supplied in the configuration.
    return new ArrayList<>();
  }

  @Override
  public SettingsDao settingsDao() {
    // Fast path: once the DAO exists it is returned without taking the lock.
    if (_settingsDao != null) {
      return _settingsDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads that both saw null still create only one
        // SettingsDao_Impl.
        if(_settingsDao == null) {
          _settingsDao = new SettingsDao_Impl(this);
        }
        return _settingsDao;
      }
    }
  }
}
