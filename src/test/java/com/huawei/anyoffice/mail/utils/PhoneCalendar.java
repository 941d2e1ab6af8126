/*
 * Serves the calendar authority from an in-memory SQLite database that onCreate builds from
 * TABLES. Every operation takes the table name from the first path segment. When a second segment
 * is present, where() limits the statement to that _id. Two triggers cascade deletes from
 * calendars to events, and from events to attendees and reminders. Each install creates a new
 * provider instance and so an empty database, and it must run before the app touches the calendar
 * authority.
 */
package com.huawei.anyoffice.mail.utils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import org.robolectric.Robolectric;

/**
 * The phone's calendar storage (the CalendarContract provider), which Robolectric does not have:
 * its calendars, events, attendees and reminders tables with the columns the app writes, each row
 * reached at content://com.android.calendar/<table>[/<id>]. As on the phone, a calendar's events
 * go with it, and an event's attendees and reminders with the event.
 */
public class PhoneCalendar extends ContentProvider {
    /**
     * The first entry of each array is the table name and the rest are its columns. Columns have
     * no declared types, so SQLite keeps values with the type they are given. An insert that names
     * an unlisted column fails, and insert() then returns null.
     */
    private static final String[][] TABLES = {
        {"calendars", Calendars.NAME, Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_TIME_ZONE,
            Calendars.SYNC_EVENTS, Calendars.ACCOUNT_NAME, Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_TYPE,
            Calendars.VISIBLE, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAN_ORGANIZER_RESPOND,
            Calendars.CALENDAR_COLOR},
        {"events", Events.CALENDAR_ID, Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.STATUS,
            Events.EVENT_TIMEZONE, Events.ALL_DAY, Events.DTSTART, Events.DTEND, Events.DURATION,
            Events.GUESTS_CAN_MODIFY, Events.HAS_ALARM, Events.LAST_DATE, Events.RRULE, Events.UID_2445,
            Events._SYNC_ID, Events.ORIGINAL_ID, Events.ORIGINAL_ALL_DAY, Events.ORIGINAL_INSTANCE_TIME,
            Events.CUSTOM_APP_URI, Events.HAS_EXTENDED_PROPERTIES},
        {"attendees", Attendees.EVENT_ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL,
            Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_STATUS},
        {"reminders", Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD}};

    private SQLiteDatabase db;

    /** Puts the phone's calendar storage in place for the app. */
    public static PhoneCalendar install() {
        // Creates the provider, runs onCreate and registers the instance for
        // CalendarContract.AUTHORITY, returning the instance so tests can query it directly.
        return Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a private in-memory database, so the data lasts only as long as this
        // provider instance.
        db = SQLiteDatabase.create(null);
        for (String[] table : TABLES) {
            String[] columns = new String[table.length - 1];
            // Leaves out the table name, keeping only the column names.
            System.arraycopy(table, 1, columns, 0, columns.length);
            // AUTOINCREMENT ensures ids are never reused: a calendar that is deleted and then
            // added again gets a new _id.
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TextUtils.join(", ", columns) + ")");
        }
        // Deleting a calendar deletes its events, which in turn fires event_gone for each of them.
        db.execSQL("CREATE TRIGGER calendar_gone AFTER DELETE ON calendars BEGIN DELETE FROM events WHERE "
            + Events.CALENDAR_ID + " = old._id; END");
        db.execSQL("CREATE TRIGGER event_gone AFTER DELETE ON events BEGIN DELETE FROM attendees WHERE "
            + Attendees.EVENT_ID + " = old._id; DELETE FROM reminders WHERE " + Reminders.EVENT_ID + " = old._id; END");
        return true;
    }

    /**
     * Combines a row id from the URI with the caller's selection. "calendars/5" with "visible=1"
     * gives "_id = 5 AND (visible=1)". A bare table URI passes the selection through, with an
     * empty one turned into null so every row matches. A non-numeric second segment makes parseId
     * throw.
     */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return TextUtils.isEmpty(selection) ? null : selection;
        }
        String row = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? row : row + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // No grouping or having clause; the projection and order come straight from the caller.
        return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns -1 on failure, which is mapped to null.
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        // On success the new id is appended to the URI with any query string removed: "events?x=y"
        // and id 3 give "events/3".
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The returned count covers only this table's rows, not the attendees and reminders the
        // triggers remove.
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Update takes the same row limits as delete, so a row URI changes only that row.
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
