/*
 * Persists and reads per-widget display settings in a SQLite table through Room, one row per
 * widgetId. insert writes every field of a Settings object in a single INSERT OR REPLACE, delete
 * removes the row for one widgetId, and get rebuilds a Settings object from the first matching row
 * or returns null. Booleans are written as 1 or 0 and read back with a nonzero test, ints go
 * through bindLong and getInt, and strings are bound and read as text. The write paths share one
 * RoomDatabase and run inside their own transactions. The insert adapter and delete statement are
 * built once in the constructor and reused on every call.
 */
package se.selvinex.android.calendar.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import se.selvinex.android.calendar.data.models.Settings;

/**
 * Implements SettingsDao on top of a RoomDatabase supplied by the caller. The instance keeps no
 * row data of its own, only the database handle and two reusable statement helpers, so a single
 * instance can serve any number of widgets.
 */
@SuppressWarnings("unchecked")
public final class SettingsDao_Impl implements SettingsDao {
  /**
   * Database every call runs against. It supplies the transaction calls and the query path, and is
   * passed to both statement helpers so they compile against the same connection.
   */
  private final RoomDatabase __db;

  /**
   * Binds a Settings object to the 64-column INSERT OR REPLACE statement and runs it. insert uses
   * it inside a transaction it opens itself.
   */
  private final EntityInsertionAdapter<Settings> __insertionAdapterOfSettings;

  /**
   * Compiled DELETE statement reused across delete calls. It must be acquired and released around
   * each use so the shared instance is handed back.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Builds both statement helpers up front. Their SQL text is returned from createQuery, and the
   * helpers prepare it against __db when it is first needed.
   */
  public SettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettings = new EntityInsertionAdapter<Settings>(__db) {
      @Override
      protected String createQuery() {
        // Lists 64 columns and 64 placeholders, and the bind method below fills them by position,
        // so a column added here needs a matching placeholder and bind index. OR REPLACE makes a
        // row that clashes with an existing row on a unique or primary-key constraint replace that
        // row instead of failing.
        return "INSERT OR REPLACE INTO `Settings` (`widgetId`,`offset`,`span`,`removeOnEnd`,`showMenu`,`columnLayout`,`showEndTime`,`displayDateOnce`,`backgroundColor`,`showItems`,`fontSize`,`textStyle`,`paddingLeft`,`paddingRight`,`paddingTop`,`paddingBottom`,`paddingBeforeColor`,`paddingAfterColor`,`paddingBetweenItems`,`iconPosition`,`iconColor`,`iconPadding`,`colorWidth`,`showColor`,`dateFormat`,`timeFormat`,`textColor`,`textToCalendarColor`,`highlightActive`,`highlightActiveColor`,`highlightToday`,`highlightTodayColor`,`highlightTomorrow`,`highlightTomorrowColor`,`highlightAllDay`,`highlightAllDayColor`,`showTodayTomorrow`,`hideAllDay`,`hideMultiDay`,`showMultiToday`,`noPriorityAllDay`,`goEvent`,`ignoreTheseCalendars`,`iconLabelFormat1`,`iconLabelSize1`,`iconLabelColor1`,`iconLabelX1`,`iconLabelY1`,`iconLabelFormat2`,`iconLabelSize2`,`iconLabelColor2`,`iconLabelX2`,`iconLabelY2`,`iconLabelFormat3`,`iconLabelSize3`,`iconLabelColor3`,`iconLabelX3`,`iconLabelY3`,`dateOrder`,`timeOrder`,`locationOrder`,`eventOrder`,`detailedView`,`adjustTimeZone`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 64 in the same order as the column list. Indices are 1-based as
      // SQLite requires, so the first column, widgetId, is index 1.
      @Override
      protected void bind(SupportSQLiteStatement stmt, Settings value) {
        stmt.bindLong(1, value.getWidgetId());
        stmt.bindLong(2, value.getOffset());
        stmt.bindLong(3, value.getSpan());
        final int _tmp;
        // Booleans have no SQLite type, so each one is stored as 1 for true and 0 for false. get
        // turns them back with a != 0 test.
        _tmp = value.getRemoveOnEnd() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getShowMenu() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getColumnLayout() ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getShowEndTime() ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getDisplayDateOnce() ? 1 : 0;
        stmt.bindLong(8, _tmp_4);
        // Color and size values are ints bound through bindLong. A negative int such as -16777216
        // is widened with its sign kept, so getInt in get reads back the same -16777216.
        stmt.bindLong(9, value.getBackgroundColor());
        stmt.bindLong(10, value.getShowItems());
        stmt.bindLong(11, value.getFontSize());
        stmt.bindLong(12, value.getTextStyle());
        stmt.bindLong(13, value.getPaddingLeft());
        stmt.bindLong(14, value.getPaddingRight());
        stmt.bindLong(15, value.getPaddingTop());
        stmt.bindLong(16, value.getPaddingBottom());
        stmt.bindLong(17, value.getPaddingBeforeColor());
        stmt.bindLong(18, value.getPaddingAfterColor());
        stmt.bindLong(19, value.getPaddingBetweenItems());
        stmt.bindLong(20, value.getIconPosition());
        stmt.bindLong(21, value.getIconColor());
        stmt.bindLong(22, value.getIconPadding());
        stmt.bindLong(23, value.getColorWidth());
        final int _tmp_5;
        _tmp_5 = value.getShowColor() ? 1 : 0;
        stmt.bindLong(24, _tmp_5);
        // Text fields are bound with bindString and no null check here, so the Settings getters
        // for these columns must return non-null strings when insert is called.
        stmt.bindString(25, value.getDateFormat());
        stmt.bindString(26, value.getTimeFormat());
        stmt.bindLong(27, value.getTextColor());
        final int _tmp_6;
        _tmp_6 = value.getTextToCalendarColor() ? 1 : 0;
        stmt.bindLong(28, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getHighlightActive() ? 1 : 0;
        stmt.bindLong(29, _tmp_7);
        stmt.bindLong(30, value.getHighlightActiveColor());
        final int _tmp_8;
        _tmp_8 = value.getHighlightToday() ? 1 : 0;
        stmt.bindLong(31, _tmp_8);
        stmt.bindLong(32, value.getHighlightTodayColor());
        final int _tmp_9;
        _tmp_9 = value.getHighlightTomorrow() ? 1 : 0;
        stmt.bindLong(33, _tmp_9);
        stmt.bindLong(34, value.getHighlightTomorrowColor());
        final int _tmp_10;
        _tmp_10 = value.getHighlightAllDay() ? 1 : 0;
        stmt.bindLong(35, _tmp_10);
        stmt.bindLong(36, value.getHighlightAllDayColor());
        final int _tmp_11;
        _tmp_11 = value.getShowTodayTomorrow() ? 1 : 0;
        stmt.bindLong(37, _tmp_11);
        final int _tmp_12;
        _tmp_12 = value.getHideAllDay() ? 1 : 0;
        stmt.bindLong(38, _tmp_12);
        final int _tmp_13;
        _tmp_13 = value.getHideMultiDay() ? 1 : 0;
        stmt.bindLong(39, _tmp_13);
        final int _tmp_14;
        _tmp_14 = value.getShowMultiToday() ? 1 : 0;
        stmt.bindLong(40, _tmp_14);
        final int _tmp_15;
        _tmp_15 = value.getNoPriorityAllDay() ? 1 : 0;
        stmt.bindLong(41, _tmp_15);
        final int _tmp_16;
        _tmp_16 = value.getGoEvent() ? 1 : 0;
        stmt.bindLong(42, _tmp_16);
        // Stored as one text value. Any splitting or parsing of the list happens outside this
        // class.
        stmt.bindString(43, value.getIgnoreTheseCalendars());
        // The three icon-label groups (format, size, color, X, Y) take indices 44 to 58 in blocks
        // of five. A new group would shift every later index, including the order and flag
        // columns.
        stmt.bindString(44, value.getIconLabelFormat1());
        stmt.bindLong(45, value.getIconLabelSize1());
        stmt.bindLong(46, value.getIconLabelColor1());
        stmt.bindLong(47, value.getIconLabelX1());
        stmt.bindLong(48, value.getIconLabelY1());
        stmt.bindString(49, value.getIconLabelFormat2());
        stmt.bindLong(50, value.getIconLabelSize2());
        stmt.bindLong(51, value.getIconLabelColor2());
        stmt.bindLong(52, value.getIconLabelX2());
        stmt.bindLong(53, value.getIconLabelY2());
        stmt.bindString(54, value.getIconLabelFormat3());
        stmt.bindLong(55, value.getIconLabelSize3());
        stmt.bindLong(56, value.getIconLabelColor3());
        stmt.bindLong(57, value.getIconLabelX3());
        stmt.bindLong(58, value.getIconLabelY3());
        // The four order values are plain ints stored as given. No range or uniqueness among them
        // is checked here.
        stmt.bindLong(59, value.getDateOrder());
        stmt.bindLong(60, value.getTimeOrder());
        stmt.bindLong(61, value.getLocationOrder());
        stmt.bindLong(62, value.getEventOrder());
        final int _tmp_17;
        _tmp_17 = value.getDetailedView() ? 1 : 0;
        stmt.bindLong(63, _tmp_17);
        final int _tmp_18;
        _tmp_18 = value.getAdjustTimeZone() ? 1 : 0;
        stmt.bindLong(64, _tmp_18);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The table name is lowercase here and `Settings` in the insert. SQLite table names are
        // case-insensitive, so both statements target the same table.
        final String _query = "DELETE FROM settings WHERE widgetId=?";
        return _query;
      }
    };
  }

  /**
   * Writes one Settings row, replacing a clashing row as described in the INSERT OR REPLACE
   * statement. A null settings argument reaches the adapter's bind and fails when the first getter
   * is called.
   */
  @Override
  public void insert(final Settings settings) {
    // Throws if this thread is inside a suspending Room transaction, where this blocking call must
    // not run.
    __db.assertNotSuspendingTransaction();
    // endTransaction in the finally commits only if setTransactionSuccessful was reached. If the
    // insert throws, the write is rolled back and the exception still reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSettings.insert(settings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the settings row for one widgetId. It runs in its own transaction like insert.
   */
  @Override
  public void delete(final int widgetId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. The outer finally releases it even if
    // binding or the delete throws, so later delete calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // Binds the only placeholder, the widgetId in the WHERE clause, at index 1.
    _stmt.bindLong(_argIndex, widgetId);
    try {
      __db.beginTransaction();
      try {
        // The count of deleted rows is discarded. A widgetId with no row deletes 0 rows and raises
        // no error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Returns the settings for widgetId, or null when no row matches. It only reads, so unlike
   * insert and delete it opens no transaction.
   */
  @Override
  public Settings get(final int widgetId) {
    final String _sql = "SELECT * FROM settings WHERE widgetId=?";
    // Takes a query object from Room's pool sized for one bound argument. The finally block
    // releases it back to the pool after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, widgetId);
    __db.assertNotSuspendingTransaction();
    // Runs the SELECT directly against __db, with no cursor copy and no cancellation signal. The
    // cursor must be closed by this method.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name, so the column order of SELECT * does not matter. A
      // missing column makes getColumnIndexOrThrow throw before any row is read, and the finally
      // still closes the cursor.
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
      final int _cursorIndexOfOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "offset");
      final int _cursorIndexOfSpan = CursorUtil.getColumnIndexOrThrow(_cursor, "span");
      final int _cursorIndexOfRemoveOnEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "removeOnEnd");
      final int _cursorIndexOfShowMenu = CursorUtil.getColumnIndexOrThrow(_cursor, "showMenu");
      final int _cursorIndexOfColumnLayout = CursorUtil.getColumnIndexOrThrow(_cursor, "columnLayout");
      final int _cursorIndexOfShowEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "showEndTime");
      final int _cursorIndexOfDisplayDateOnce = CursorUtil.getColumnIndexOrThrow(_cursor, "displayDateOnce");
      final int _cursorIndexOfBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundColor");
      final int _cursorIndexOfShowItems = CursorUtil.getColumnIndexOrThrow(_cursor, "showItems");
      final int _cursorIndexOfFontSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fontSize");
      final int _cursorIndexOfTextStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "textStyle");
      final int _cursorIndexOfPaddingLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingLeft");
      final int _cursorIndexOfPaddingRight = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingRight");
      final int _cursorIndexOfPaddingTop = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingTop");
      final int _cursorIndexOfPaddingBottom = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingBottom");
      final int _cursorIndexOfPaddingBeforeColor = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingBeforeColor");
      final int _cursorIndexOfPaddingAfterColor = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingAfterColor");
      final int _cursorIndexOfPaddingBetweenItems = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingBetweenItems");
      final int _cursorIndexOfIconPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPosition");
      final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "iconColor");
      final int _cursorIndexOfIconPadding = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPadding");
      final int _cursorIndexOfColorWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "colorWidth");
      final int _cursorIndexOfShowColor = CursorUtil.getColumnIndexOrThrow(_cursor, "showColor");
      final int _cursorIndexOfDateFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "dateFormat");
      final int _cursorIndexOfTimeFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFormat");
      final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "textColor");
      final int _cursorIndexOfTextToCalendarColor = CursorUtil.getColumnIndexOrThrow(_cursor, "textToCalendarColor");
      final int _cursorIndexOfHighlightActive = CursorUtil.getColumnIndexOrThrow(_cursor, "highlightActive");
      final int _cursorIndexOfHighlightActiveColor = CursorUtil.getColumnIndexOrThrow(_cursor, "highlightActiveColor");
      final int _cursorIndexOfHighlightToday = CursorUtil.getColumnIndexOrThrow(_cursor, "highlightToday");
      final int _cursorIndexOfHighlightTodayColor = CursorUtil.getColumnIndexOrThrow(_cursor, "highlightTodayColor");
      final int _cursorIndexOfHighlightTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "highlightTomorrow");
      final int _cursorIndexOfHighlightTomorrowColor = CursorUtil.getColumnIndexOrThrow(_cursor, "highlightTomorrowColor");
      final int _cursorIndexOfHighlightAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "highlightAllDay");
      final int _cursorIndexOfHighlightAllDayColor = CursorUtil.getColumnIndexOrThrow(_cursor, "highlightAllDayColor");
      final int _cursorIndexOfShowTodayTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "showTodayTomorrow");
      final int _cursorIndexOfHideAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "hideAllDay");
      final int _cursorIndexOfHideMultiDay = CursorUtil.getColumnIndexOrThrow(_cursor, "hideMultiDay");
      final int _cursorIndexOfShowMultiToday = CursorUtil.getColumnIndexOrThrow(_cursor, "showMultiToday");
      final int _cursorIndexOfNoPriorityAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "noPriorityAllDay");
      final int _cursorIndexOfGoEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "goEvent");
      final int _cursorIndexOfIgnoreTheseCalendars = CursorUtil.getColumnIndexOrThrow(_cursor, "ignoreTheseCalendars");
      final int _cursorIndexOfIconLabelFormat1 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelFormat1");
      final int _cursorIndexOfIconLabelSize1 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelSize1");
      final int _cursorIndexOfIconLabelColor1 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelColor1");
      final int _cursorIndexOfIconLabelX1 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelX1");
      final int _cursorIndexOfIconLabelY1 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelY1");
      final int _cursorIndexOfIconLabelFormat2 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelFormat2");
      final int _cursorIndexOfIconLabelSize2 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelSize2");
      final int _cursorIndexOfIconLabelColor2 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelColor2");
      final int _cursorIndexOfIconLabelX2 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelX2");
      final int _cursorIndexOfIconLabelY2 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelY2");
      final int _cursorIndexOfIconLabelFormat3 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelFormat3");
      final int _cursorIndexOfIconLabelSize3 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelSize3");
      final int _cursorIndexOfIconLabelColor3 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelColor3");
      final int _cursorIndexOfIconLabelX3 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelX3");
      final int _cursorIndexOfIconLabelY3 = CursorUtil.getColumnIndexOrThrow(_cursor, "iconLabelY3");
      final int _cursorIndexOfDateOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "dateOrder");
      final int _cursorIndexOfTimeOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "timeOrder");
      final int _cursorIndexOfLocationOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "locationOrder");
      final int _cursorIndexOfEventOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "eventOrder");
      final int _cursorIndexOfDetailedView = CursorUtil.getColumnIndexOrThrow(_cursor, "detailedView");
      final int _cursorIndexOfAdjustTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "adjustTimeZone");
      final Settings _result;
      // Only the first row is read. With no match, moveToFirst returns false and the method
      // returns null, so callers must handle a null result.
      if(_cursor.moveToFirst()) {
        final int _tmpWidgetId;
        // Ints come back through getInt, the reverse of the bindLong calls in the adapter.
        _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        final int _tmpOffset;
        _tmpOffset = _cursor.getInt(_cursorIndexOfOffset);
        final int _tmpSpan;
        _tmpSpan = _cursor.getInt(_cursorIndexOfSpan);
        final boolean _tmpRemoveOnEnd;
        final int _tmp;
        // Decodes a stored flag with a nonzero test. A stored 1 gives true, 0 gives false, and any
        // other nonzero value such as 2 also gives true.
        _tmp = _cursor.getInt(_cursorIndexOfRemoveOnEnd);
        _tmpRemoveOnEnd = _tmp != 0;
        final boolean _tmpShowMenu;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShowMenu);
        _tmpShowMenu = _tmp_1 != 0;
        final boolean _tmpColumnLayout;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfColumnLayout);
        _tmpColumnLayout = _tmp_2 != 0;
        final boolean _tmpShowEndTime;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfShowEndTime);
        _tmpShowEndTime = _tmp_3 != 0;
        final boolean _tmpDisplayDateOnce;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfDisplayDateOnce);
        _tmpDisplayDateOnce = _tmp_4 != 0;
        final int _tmpBackgroundColor;
        _tmpBackgroundColor = _cursor.getInt(_cursorIndexOfBackgroundColor);
        final int _tmpShowItems;
        _tmpShowItems = _cursor.getInt(_cursorIndexOfShowItems);
        final int _tmpFontSize;
        _tmpFontSize = _cursor.getInt(_cursorIndexOfFontSize);
        final int _tmpTextStyle;
        _tmpTextStyle = _cursor.getInt(_cursorIndexOfTextStyle);
        final int _tmpPaddingLeft;
        _tmpPaddingLeft = _cursor.getInt(_cursorIndexOfPaddingLeft);
        final int _tmpPaddingRight;
        _tmpPaddingRight = _cursor.getInt(_cursorIndexOfPaddingRight);
        final int _tmpPaddingTop;
        _tmpPaddingTop = _cursor.getInt(_cursorIndexOfPaddingTop);
        final int _tmpPaddingBottom;
        _tmpPaddingBottom = _cursor.getInt(_cursorIndexOfPaddingBottom);
        final int _tmpPaddingBeforeColor;
        _tmpPaddingBeforeColor = _cursor.getInt(_cursorIndexOfPaddingBeforeColor);
        final int _tmpPaddingAfterColor;
        _tmpPaddingAfterColor = _cursor.getInt(_cursorIndexOfPaddingAfterColor);
        final int _tmpPaddingBetweenItems;
        _tmpPaddingBetweenItems = _cursor.getInt(_cursorIndexOfPaddingBetweenItems);
        final int _tmpIconPosition;
        _tmpIconPosition = _cursor.getInt(_cursorIndexOfIconPosition);
        final int _tmpIconColor;
        _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
        final int _tmpIconPadding;
        _tmpIconPadding = _cursor.getInt(_cursorIndexOfIconPadding);
        final int _tmpColorWidth;
        _tmpColorWidth = _cursor.getInt(_cursorIndexOfColorWidth);
        final boolean _tmpShowColor;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfShowColor);
        _tmpShowColor = _tmp_5 != 0;
        final String _tmpDateFormat;
        // getString returns the column text as stored. The insert path binds these columns with
        // bindString, so they hold whatever strings were written there.
        _tmpDateFormat = _cursor.getString(_cursorIndexOfDateFormat);
        final String _tmpTimeFormat;
        _tmpTimeFormat = _cursor.getString(_cursorIndexOfTimeFormat);
        final int _tmpTextColor;
        _tmpTextColor = _cursor.getInt(_cursorIndexOfTextColor);
        final boolean _tmpTextToCalendarColor;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfTextToCalendarColor);
        _tmpTextToCalendarColor = _tmp_6 != 0;
        final boolean _tmpHighlightActive;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfHighlightActive);
        _tmpHighlightActive = _tmp_7 != 0;
        final int _tmpHighlightActiveColor;
        _tmpHighlightActiveColor = _cursor.getInt(_cursorIndexOfHighlightActiveColor);
        final boolean _tmpHighlightToday;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfHighlightToday);
        _tmpHighlightToday = _tmp_8 != 0;
        final int _tmpHighlightTodayColor;
        _tmpHighlightTodayColor = _cursor.getInt(_cursorIndexOfHighlightTodayColor);
        final boolean _tmpHighlightTomorrow;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfHighlightTomorrow);
        _tmpHighlightTomorrow = _tmp_9 != 0;
        final int _tmpHighlightTomorrowColor;
        _tmpHighlightTomorrowColor = _cursor.getInt(_cursorIndexOfHighlightTomorrowColor);
        final boolean _tmpHighlightAllDay;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfHighlightAllDay);
        _tmpHighlightAllDay = _tmp_10 != 0;
        final int _tmpHighlightAllDayColor;
        _tmpHighlightAllDayColor = _cursor.getInt(_cursorIndexOfHighlightAllDayColor);
        final boolean _tmpShowTodayTomorrow;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfShowTodayTomorrow);
        _tmpShowTodayTomorrow = _tmp_11 != 0;
        final boolean _tmpHideAllDay;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfHideAllDay);
        _tmpHideAllDay = _tmp_12 != 0;
        final boolean _tmpHideMultiDay;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfHideMultiDay);
        _tmpHideMultiDay = _tmp_13 != 0;
        final boolean _tmpShowMultiToday;
        final int _tmp_14;
        _tmp_14 = _cursor.getInt(_cursorIndexOfShowMultiToday);
        _tmpShowMultiToday = _tmp_14 != 0;
        final boolean _tmpNoPriorityAllDay;
        final int _tmp_15;
        _tmp_15 = _cursor.getInt(_cursorIndexOfNoPriorityAllDay);
        _tmpNoPriorityAllDay = _tmp_15 != 0;
        final boolean _tmpGoEvent;
        final int _tmp_16;
        _tmp_16 = _cursor.getInt(_cursorIndexOfGoEvent);
        _tmpGoEvent = _tmp_16 != 0;
        final String _tmpIgnoreTheseCalendars;
        // Read back as the same single text value that insert bound at index 43.
        _tmpIgnoreTheseCalendars = _cursor.getString(_cursorIndexOfIgnoreTheseCalendars);
        final String _tmpIconLabelFormat1;
        _tmpIconLabelFormat1 = _cursor.getString(_cursorIndexOfIconLabelFormat1);
        final int _tmpIconLabelSize1;
        _tmpIconLabelSize1 = _cursor.getInt(_cursorIndexOfIconLabelSize1);
        final int _tmpIconLabelColor1;
        _tmpIconLabelColor1 = _cursor.getInt(_cursorIndexOfIconLabelColor1);
        final int _tmpIconLabelX1;
        _tmpIconLabelX1 = _cursor.getInt(_cursorIndexOfIconLabelX1);
        final int _tmpIconLabelY1;
        _tmpIconLabelY1 = _cursor.getInt(_cursorIndexOfIconLabelY1);
        final String _tmpIconLabelFormat2;
        _tmpIconLabelFormat2 = _cursor.getString(_cursorIndexOfIconLabelFormat2);
        final int _tmpIconLabelSize2;
        _tmpIconLabelSize2 = _cursor.getInt(_cursorIndexOfIconLabelSize2);
        final int _tmpIconLabelColor2;
        _tmpIconLabelColor2 = _cursor.getInt(_cursorIndexOfIconLabelColor2);
        final int _tmpIconLabelX2;
        _tmpIconLabelX2 = _cursor.getInt(_cursorIndexOfIconLabelX2);
        final int _tmpIconLabelY2;
        _tmpIconLabelY2 = _cursor.getInt(_cursorIndexOfIconLabelY2);
        final String _tmpIconLabelFormat3;
        _tmpIconLabelFormat3 = _cursor.getString(_cursorIndexOfIconLabelFormat3);
        final int _tmpIconLabelSize3;
        _tmpIconLabelSize3 = _cursor.getInt(_cursorIndexOfIconLabelSize3);
        final int _tmpIconLabelColor3;
        _tmpIconLabelColor3 = _cursor.getInt(_cursorIndexOfIconLabelColor3);
        final int _tmpIconLabelX3;
        _tmpIconLabelX3 = _cursor.getInt(_cursorIndexOfIconLabelX3);
        final int _tmpIconLabelY3;
        _tmpIconLabelY3 = _cursor.getInt(_cursorIndexOfIconLabelY3);
        final int _tmpDateOrder;
        _tmpDateOrder = _cursor.getInt(_cursorIndexOfDateOrder);
        final int _tmpTimeOrder;
        _tmpTimeOrder = _cursor.getInt(_cursorIndexOfTimeOrder);
        final int _tmpLocationOrder;
        _tmpLocationOrder = _cursor.getInt(_cursorIndexOfLocationOrder);
        final int _tmpEventOrder;
        _tmpEventOrder = _cursor.getInt(_cursorIndexOfEventOrder);
        final boolean _tmpDetailedView;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfDetailedView);
        _tmpDetailedView = _tmp_17 != 0;
        final boolean _tmpAdjustTimeZone;
        final int _tmp_18;
        _tmp_18 = _cursor.getInt(_cursorIndexOfAdjustTimeZone);
        _tmpAdjustTimeZone = _tmp_18 != 0;
        // Arguments are positional and must follow the Settings constructor's parameter order
        // exactly. Several neighbours share a type, such as the four padding ints, so a swap would
        // still compile but put values in the wrong fields.
        _result = new Settings(_tmpWidgetId,_tmpOffset,_tmpSpan,_tmpRemoveOnEnd,_tmpShowMenu,_tmpColumnLayout,_tmpShowEndTime,_tmpDisplayDateOnce,_tmpBackgroundColor,_tmpShowItems,_tmpFontSize,_tmpTextStyle,_tmpPaddingLeft,_tmpPaddingRight,_tmpPaddingTop,_tmpPaddingBottom,_tmpPaddingBeforeColor,_tmpPaddingAfterColor,_tmpPaddingBetweenItems,_tmpIconPosition,_tmpIconColor,_tmpIconPadding,_tmpColorWidth,_tmpShowColor,_tmpDateFormat,_tmpTimeFormat,_tmpTextColor,_tmpTextToCalendarColor,_tmpHighlightActive,_tmpHighlightActiveColor,_tmpHighlightToday,_tmpHighlightTodayColor,_tmpHighlightTomorrow,_tmpHighlightTomorrowColor,_tmpHighlightAllDay,_tmpHighlightAllDayColor,_tmpShowTodayTomorrow,_tmpHideAllDay,_tmpHideMultiDay,_tmpShowMultiToday,_tmpNoPriorityAllDay,_tmpGoEvent,_tmpIgnoreTheseCalendars,_tmpIconLabelFormat1,_tmpIconLabelSize1,_tmpIconLabelColor1,_tmpIconLabelX1,_tmpIconLabelY1,_tmpIconLabelFormat2,_tmpIconLabelSize2,_tmpIconLabelColor2,_tmpIconLabelX2,_tmpIconLabelY2,_tmpIconLabelFormat3,_tmpIconLabelSize3,_tmpIconLabelColor3,_tmpIconLabelX3,_tmpIconLabelY3,_tmpDateOrder,_tmpTimeOrder,_tmpLocationOrder,_tmpEventOrder,_tmpDetailedView,_tmpAdjustTimeZone);
      } else {
        // No matching row was found, so the caller gets null instead of a Settings object with
        // default values.
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor before releasing the pooled query. Both run on every path, including
      // exceptions thrown while reading columns.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because every column maps to an int, boolean or String handled above, so
   * no type converters are involved.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
