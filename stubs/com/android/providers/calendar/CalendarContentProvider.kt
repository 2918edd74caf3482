// Stand-in for the device's calendar provider (authority com.android.calendar), a host component
// that Robolectric lacks; the tests and the README's start register it. Calendars and events are
// kept in an in-memory SQLite database and filled by insert. The instances URI
// (instances/when/<begin>/<end>) gives the events that overlap that window, queried with the
// caller's projection, selection and sort order; each event is one instance (no recurrence).
package com.android.providers.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract

class CalendarContentProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, calendar_displayName TEXT, ownerAccount TEXT, calendar_color INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER NOT NULL, title TEXT, eventLocation TEXT, dtstart INTEGER NOT NULL, dtend INTEGER NOT NULL, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT, eventColor INTEGER NOT NULL DEFAULT 0, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE VIEW instances AS SELECT events._id AS event_id, events.*, dtstart AS begin, dtend AS end, calendar_color FROM events JOIN calendars ON calendars._id = calendar_id")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val table = uri.pathSegments[0]
        if (table != "instances") {
            return db.query(table, projection, selection, selectionArgs, null, null, sortOrder)
        }
        // instances/when/<begin>/<end>
        val window = "begin < ? AND end > ?" + if (selection == null) "" else " AND ($selection)"
        val args = arrayOf(uri.pathSegments[3], uri.pathSegments[2]) + (selectionArgs ?: arrayOf())
        return db.query(table, projection, window, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentUris.withAppendedId(uri, db.insertOrThrow(uri.pathSegments[0], null, values))
        context!!.contentResolver.notifyChange(row, null)
        // The phone's provider announces each change at its root, which reaches the observers of
        // every URI below it; Robolectric passes a change only upward, so the calendars URI, where
        // the app listens, is told as well.
        context!!.contentResolver.notifyChange(CalendarContract.Calendars.CONTENT_URI, null)
        return row
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("the program only reads the calendar")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("the program only reads the calendar")
}
