/*
 * Mirrors mail-server schedules into the Android calendar provider, inside one local calendar
 * whose account name ends in "_ANYMAIL". exportCalendar queues work on a single-thread executor.
 * That work creates the calendar through initCalendars when the stored init flag is false.
 * exportCalendarsToOriginal then sends the keys of existing events to the server and inserts each
 * returned schedule and its exceptions through insertCalendarByScheduleId, insertSchedule and
 * insertScheduleProcess. handleCalendarSyncList runs pushed insert, delete and update items on the
 * same executor. Each event is keyed by schedule id followed by exception start ("0" for the
 * master), kept in a column chosen by SDK level and found again by queryEventIdByUid. The sync and
 * init flags persist in the "SyncCalendar" preferences, while the calendar row id is cached in
 * memory until deleteCalendars resets it.
 */
package com.huawei.anyoffice.mail.utils;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.bd.CalendarExceptionListBD;
import com.huawei.anyoffice.mail.bd.CalendarScheduleBD;
import com.huawei.anyoffice.mail.bd.CalendarSyncBD;
import com.huawei.anyoffice.mail.bd.CalendarSyncListBD;
import com.huawei.anyoffice.mail.bd.CalendarUIDListBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bs.impl.CalendarBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; instance state is shared by the UI caller and the executor thread, and
 * most provider calls first pass through hasCalendarPermission.
 */
public class CalendarContractUtil {
    /**
     * Mail address plus "_ANYMAIL", computed once in the constructor; it is written as
     * ACCOUNT_NAME and OWNER_ACCOUNT of the inserted calendar and passed in every sync-adapter URI
     * built by appendSyncAdapterParams and initCalendars.
     */
    private String accountName = "";

    /**
     * Static, so it outlives any one call; initCalendars sets it false when the calendar insert
     * returns no URI, and both canExport() and the exportCalendar task then stop the export until
     * setCanExport(true) is called.
     */
    private static boolean canExport = true;

    /**
     * Created on the first getInstance call and never replaced afterwards in this class.
     */
    private static CalendarContractUtil instance;
    /**
     * Static single-thread executor, so queued exports and sync batches run one at a time in
     * submission order; shutdownScheduler stops it and getInstance builds a new one.
     */
    private static ScheduledExecutorService executor;

    /**
     * In-memory copy of the sync switch: read at construction, refreshed by canExport() and set by
     * setSyncFlag; insertScheduleProcess and deleteScheduleById do nothing while it is false.
     */
    private boolean syncFlag = false;

    /**
     * Read once at construction; canExport() and the local copy in deleteCalendarsByAccName only
     * act when it equals "1".
     */
    private String calendarSyncEn = "";

    /**
     * Overwritten on each getCalendarSyncFlag call; the value "1" selects the first policy branch
     * there.
     */
    private String mailProtocol;

    /**
     * -1 means the calendar row has not been looked up yet or none exists; getCalendarId fills it
     * lazily and deleteCalendars resets it so the next insert or export queries again.
     */
    private int calendarID = -1;

    /**
     * Kept from the first getInstance call and used for the content resolver, the preferences and
     * the permission checks.
     */
    private Context context;

    /**
     * All settings here are read once, so accountName and calendarSyncEn keep the values current
     * when the singleton is first built.
     */
    private CalendarContractUtil(Context context) {
        this.context = context;
        accountName = SettingsBSImpl.getInstance().getMailServerSettings().getMailAddress() + "_ANYMAIL";
        calendarSyncEn = AnyMailApplication.getImei();
        syncFlag = getCalendarSyncFlag();
    }

    // lazily create the singleton and (re)create the executor if needed
    public static synchronized CalendarContractUtil getInstance(Context context) {
        // Only the first caller's context is stored; the context passed on later calls is ignored.
        if (instance == null) {
            instance = new CalendarContractUtil(context);
        }

        // Needed because deleteCalendars shuts the executor down; without this, a later
        // exportCalendar or handleCalendarSyncList call would submit to a stopped executor.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }

        return instance;
    }

    /**
     * insert ordinary schedule events or recurring events
     */
    public void insertSchedule(CalendarScheduleBD calendarScheduleBD) {
        // Requires non-empty start and end strings; otherwise nothing is written and only a log
        // line is made.
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> insertSchedule isdelete = " + calendarScheduleBD.getIsDelete());

        // handle insert event

        if (!TextUtils.isEmpty(calendarScheduleBD.getStart()) && !TextUtils.isEmpty(calendarScheduleBD.getEnd())) {
            try {
                // Only the exact string "1" marks an all-day event; any other value, such as "0",
                // gives a timed event.
                boolean isAllDay = calendarScheduleBD.getIsAllDayEvent().equals("1");

                if (isAllDay) {
                    insertScheduleProcess(calendarScheduleBD, true);
                } else {
                    insertScheduleProcess(calendarScheduleBD, false);
                }
            } catch (NumberFormatException e) {
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> insertSchedule throw NumberFormatException");
            }

        } else {
            // Reached when start or end is empty, so no event row is created for such a schedule.
            L.infoWithTag("UI_CALENDAR",
                    "CalendarContractUtil -> insertSchedule calendarScheduleBD is null or start time and end time is null");
        }
    }

    /**
     * Fills eventValues in place; it also rewrites the schedule's deadline when one is set, and it
     * can throw NumberFormatException from any of its Long.parseLong calls, which
     * insertScheduleProcess catches.
     */
    private void buildEventValues(CalendarScheduleBD calendarScheduleBD, boolean isAllDay, ContentValues eventValues) {
        // Appending "" stores the text "null" when the subject is null, rather than leaving the
        // column unset.
        eventValues.put(Events.TITLE, calendarScheduleBD.getSubject() + "");

        // Any non-null delete marker, even an empty string, makes the event a cancelled one with
        // no description or location.
        if (calendarScheduleBD.getIsDelete() != null) {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> buildEventValuesByCSBD IsDelete STATUS_CANCELED");
            // cancelled events get the text "null" as description and location
            eventValues.put(Events.DESCRIPTION, (String) null + "");
            eventValues.put(Events.EVENT_LOCATION, (String) null + "");
            eventValues.put(Events.STATUS, Events.STATUS_CANCELED);
        } else {
            L.infoWithTag("UI_CALENDAR",
                    "CalendarContractUtil -> buildEventValuesByCSBD calendarScheduleBD.getStatus:" + calendarScheduleBD.getStatus());
            eventValues.put(Events.DESCRIPTION, calendarScheduleBD.getSummary() + "");
            eventValues.put(Events.EVENT_LOCATION, calendarScheduleBD.getLocation() + "");

            // Status mapping: "1" gives confirmed, "-1" gives cancelled, and any other value,
            // including null, stays tentative; the long is then stored as its decimal text.
            long status = Events.STATUS_TENTATIVE;
            if ("1".equals(calendarScheduleBD.getStatus())) {
                status = Events.STATUS_CONFIRMED;
            } else if ("-1".equals(calendarScheduleBD.getStatus())) {
                status = Events.STATUS_CANCELED;
            }

            eventValues.put(Events.STATUS, status + "");
        }

        // Times below are absolute milliseconds, so the device's current zone is recorded as the
        // event zone.
        eventValues.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        eventValues.put(Events.ALL_DAY, (isAllDay ? 1 : 0));

        long start = 0;
        long end = 0;
        if (isAllDay) {
            // Server times are seconds; all-day values are also moved forward by 8 * 3600 * 1000 =
            // 28,800,000 ms, so for example a start of "1700000000" becomes 1,700,000,000,000 +
            // 28,800,000 = 1,700,028,800,000.
            start = Long.parseLong(calendarScheduleBD.getStart()) * 1000 + 8 * 3600 * 1000;
            end = Long.parseLong(calendarScheduleBD.getEnd()) * 1000 + 8 * 3600 * 1000;
        } else {
            // Timed events only convert seconds to milliseconds, so "1700000000" becomes
            // 1,700,000,000,000.
            start = Long.parseLong(calendarScheduleBD.getStart()) * 1000;
            end = Long.parseLong(calendarScheduleBD.getEnd()) * 1000;
        }
        eventValues.put(Events.DTSTART, start);

        // A repeat mode that is empty or "0" counts as non-recurring and gets DTEND; the provider
        // expects DURATION instead of DTEND for a recurring event, so the else branch stores the
        // length.
        if (TextUtils.isEmpty(calendarScheduleBD.getRepeatMode()) || "0".equals(calendarScheduleBD.getRepeatMode())) {
            eventValues.put(Events.DTEND, end);
        } else {
            // Duration in whole seconds in the "P<n>S" form, for example a start of
            // 1,700,000,000,000 and an end of 1,700,003,600,000 give "P3600S".
            String duration = "P" + ((end - start) / 1000) + "S";
            eventValues.put(Events.DURATION, duration);
        }

        eventValues.put(Events.GUESTS_CAN_MODIFY, false);
        // HAS_ALARM is set to 1 even when no reminder rows are added later in
        // insertScheduleProcess.
        eventValues.put(Events.HAS_ALARM, 1);

        // Only emptiness is checked here, so a repeat mode of "0" still reaches this block and
        // gets an RRULE, unlike the DTEND choice above.
        if (!TextUtils.isEmpty(calendarScheduleBD.getRepeatMode())) {
            // construct repeat end time
            if (!TextUtils.isEmpty(calendarScheduleBD.getDeadline()) && !"0".equals(calendarScheduleBD.getDeadline())) {
                // LAST_DATE takes the calendar date of the deadline and the clock time of the
                // event end, both in the device zone; for example, a deadline on the 10th at 00:00
                // and an end at 09:30 give the 10th at 09:30.
                Calendar deadlineCal = Calendar.getInstance();
                Date deadline = new Date();
                deadline.setTime(Long.parseLong(calendarScheduleBD.getDeadline()) * 1000);
                deadlineCal.setTime(deadline);

                Calendar endCal = Calendar.getInstance();
                Date endDate = new Date();
                endDate.setTime(Long.parseLong(calendarScheduleBD.getEnd()) * 1000);
                endCal.setTime(endDate);
                deadlineCal.set(Calendar.HOUR_OF_DAY, endCal.get(Calendar.HOUR_OF_DAY));
                deadlineCal.set(Calendar.MINUTE, endCal.get(Calendar.MINUTE));
                deadlineCal.set(Calendar.SECOND, endCal.get(Calendar.SECOND));
                eventValues.put(Events.LAST_DATE, deadlineCal.getTimeInMillis());
                // The adjusted deadline is written back to the schedule as whole seconds, so
                // callers that reuse this object see the new value.
                calendarScheduleBD.setDeadline((deadlineCal.getTimeInMillis() / 1000) + "");
            }
            // Puts the RRULE into the same map and returns it.
            eventValues = appendRecurrenceRule(calendarScheduleBD, eventValues);
        }

        // Builds the lookup key as schedule id plus exception start, or plus "0" when there is
        // none; id "abc" gives "abc0" for the master and "abc1700000000" for an exception at that
        // start, matching what getEventIdByUid builds.
        String exceptionStart = calendarScheduleBD.getExceptionStart();
        StringBuilder uid2445 = new StringBuilder();
        uid2445.append(calendarScheduleBD.getId());
        if (TextUtils.isEmpty(exceptionStart)) {
            uid2445.append("0");
        } else {
            uid2445.append(exceptionStart);
        }

        // The key column depends on SDK level: exactly JELLY_BEAN uses CUSTOM_APP_URI, later
        // versions use UID_2445, and earlier ones use _SYNC_ID; queryEventIdByUid and
        // exportCalendarsToOriginal pick the same column, and changing one without the others
        // breaks lookup.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            eventValues.put(Events.HAS_EXTENDED_PROPERTIES, 1);
            eventValues.put(Events.CUSTOM_APP_URI, uid2445.toString());
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            eventValues.put(Events.UID_2445, uid2445.toString());
        } else {
            eventValues.put(Events._SYNC_ID, uid2445.toString());
        }

        // An exception instance is linked to its master row through ORIGINAL_ID, which
        // insertCalendarByScheduleId sets to the master's provider id; the original instance time
        // reuses the exception start in seconds times 1000.
        if (calendarScheduleBD.getOriginalId() != null) {
            eventValues.put(Events.ORIGINAL_ID, calendarScheduleBD.getOriginalId());
            eventValues.put(Events.ORIGINAL_ALL_DAY, isAllDay ? 1 : 0);
            long originalInstanceTime = Long.parseLong(calendarScheduleBD.getExceptionStart()) * 1000;
            eventValues.put(Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Below Jelly Bean _SYNC_ID holds the key set above, so the bare id is stored only on
            // later versions.
            eventValues.put(Events._SYNC_ID, calendarScheduleBD.getId());
        }
    }

    /**
     * Every row is marked optional and invited; only the relationship differs between the
     * organizer and the other attendees.
     */
    private void buildAttendeeValues(PersonBD personBD, ContentValues attendeeValues, boolean isOrganizer) {
        attendeeValues.put(Attendees.ATTENDEE_NAME, personBD.getDisplayName());
        attendeeValues.put(Attendees.ATTENDEE_EMAIL, personBD.getAddress());

        if (isOrganizer) {
            attendeeValues.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
        } else {
            attendeeValues.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
        }

        attendeeValues.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_OPTIONAL);
        attendeeValues.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_INVITED);
    }

    /*
     * This method propagates non-recurring and recurring events into the CalendarProvider.
     */
    public void insertScheduleProcess(CalendarScheduleBD calendarScheduleBD, boolean isAllDay) {
        // Writes one event plus its attendees and reminders; a NumberFormatException anywhere in
        // the block is logged and ends the method, which can leave an event inserted without its
        // attendees or reminders.
        L.infoWithTag("UI_CALENDAR",
                "CalendarContractUtil -> insertScheduleProcess start isAllDay = " + isAllDay + " syncFlag = " + syncFlag + " calendarID = "
                        + calendarID);

        // With sync switched off, nothing is written to the provider.
        if (syncFlag == false) {
            return;
        }

        // The first check loads the cached id; the second one catches the case where no matching
        // calendar exists or permission is missing, so no event is written without a calendar.
        if (calendarID == -1) {
            calendarID = getCalendarId();
        }

        if (calendarID == -1) {
            return;
        }

        try {
            ContentValues eventValues = new ContentValues();
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> insertScheduleProcess calendarID = " + calendarID);
            // Ties the new event to the "_ANYMAIL" calendar found by getCalendarId.
            eventValues.put(Events.CALENDAR_ID, calendarID);

            buildEventValues(calendarScheduleBD, isAllDay, eventValues);

            // insert the event
            Uri insertedEventUri = null;

            if (hasCalendarPermission()) {
                // Inserts as the sync adapter of the local account on SDK levels above ICS MR1
                // (see appendSyncAdapterParams).
                insertedEventUri = context.getContentResolver().insert(appendSyncAdapterParams(Events.CONTENT_URI), eventValues);
            } else {
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> insertScheduleProcess insertedEventUri failed,beacause no permission");
            }

            // The last path segment of the returned URI is the new event's row id, which attendee
            // and reminder rows reference.
            if (insertedEventUri != null && !TextUtils.isEmpty(insertedEventUri.getLastPathSegment())) {
                String eventID = insertedEventUri.getLastPathSegment();
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> insertScheduleProcess eventID = " + eventID);
                long evtID = Long.parseLong(eventID);
                List<PersonBD> attendees = calendarScheduleBD.getPersons();
                // The creator is added as organizer only when there is at least one attendee; with
                // an empty or null list no attendee rows are written at all.
                if (attendees != null && attendees.size() > 0) {
                    insertAttendees(attendees, evtID, calendarScheduleBD.getCreator());
                }

                // insert reminder data
                if (!TextUtils.isEmpty(calendarScheduleBD.getTriggerTime())) {
                    // reminder data
                    ContentValues reminderValues = new ContentValues();
                    reminderValues.put(Reminders.EVENT_ID, evtID);
                    // The trigger time is a minute count parsed from text; a non-numeric value
                    // throws here after the event and its attendees already exist.
                    reminderValues.put(Reminders.MINUTES, Integer.parseInt(calendarScheduleBD.getTriggerTime()));
                    reminderValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);

                    // for a non-zero trigger time, add a second reminder at the start of the event
                    ContentValues[] cvArray;
                    // For example, a trigger of "15" gives two alert rows, at 15 and 0 minutes
                    // before the start, while "0" gives one row at 0 minutes.
                    if (!"0".equals(calendarScheduleBD.getTriggerTime())) {
                        cvArray = new ContentValues[2];
                        ContentValues todayReminderValues = new ContentValues();
                        todayReminderValues.put(Reminders.EVENT_ID, evtID);
                        todayReminderValues.put(Reminders.MINUTES, 0);
                        todayReminderValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);

                        cvArray[0] = reminderValues;
                        cvArray[1] = todayReminderValues;
                    } else {
                        cvArray = new ContentValues[1];
                        cvArray[0] = reminderValues;
                    }

                    // Reminders use the plain content URI, not the sync-adapter URI used for the
                    // event.
                    context.getContentResolver().bulkInsert(Reminders.CONTENT_URI, cvArray);
                }

            } else {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarContractUtil -> insertScheduleProcess insertedEventUri is null or last path segment is null");
            }
        } catch (NumberFormatException e) {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> insertScheduleProcess throw NumberFormatException");
        }
    }

    /**
     * Static helper that also works on a null map by creating a new one; the rule text comes from
     * the schedule's recurrence object as is.
     */
    public static ContentValues appendRecurrenceRule(CalendarScheduleBD calendarScheduleBD, ContentValues eventValues) {
        if (eventValues == null) {
            eventValues = new ContentValues();
        }

        // recurrence rule data
        String aucRule = calendarScheduleBD.getHasRecur().getIcsRecur();
        // The recurrence object must be non-null, since getIcsRecur is called on it without a
        // check.
        eventValues.put(Events.RRULE, aucRule);
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil ->  aucRule:" + calendarScheduleBD.getHasRecur().getIcsRecur());
        return eventValues;
    }

    /**
     * Returns true only when sync is on, the calendar has been initialized, a row with the key
     * exists and the provider reports at least one deleted row.
     */
    public boolean deleteScheduleById(String id, String exceptionStart) {
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> deleteScheduleById");

        // handle delete event
        // 1. obtain event ID
        boolean deleteResult = false;
        if (syncFlag && getInitFlag()) {
            long event_Id = getEventIdByUid(id, exceptionStart);
            // getEventIdByUid returns -1 for a missing key, so any row id of 0 or more is a match.
            if (event_Id >= 0) {
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> deleteScheduleById eventId > 0");
                deleteResult = deleteEventsById(event_Id);
            }
        }
        return deleteResult;
    }

    public boolean deleteScheduleByUid(String uid) {
        // Targets only the master event, whose key ends in "0".
        return deleteScheduleById(uid, "0");
    }

    /***
     * get event id according to uid2445 (schedule id followed by exception start)
     * 
     * @param uid
     * @param exceptionStart
     */
    public long getEventIdByUid(String uid, String exceptionStart) {
        // Returns the provider row id for the key uid + exceptionStart, or -1 when uid is empty,
        // no row matches or permission is missing.
        long result = -1;
        L.logWithTag(Log.DEBUG, "UI_CALENDAR", "getEventIdByUID2445 exceptionStart = " + exceptionStart);
        // if exceptionStart is empty, then assign value 0 to the exceptionStart
        if (TextUtils.isEmpty(exceptionStart)) {
            // Same default as buildEventValues, so a master event is always looked up as id + "0".
            exceptionStart = "0";
        }

        if (TextUtils.isEmpty(uid)) {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> getEventIdByUID2445 scheduleId is empty");
        } else {
            // For example, uid "abc" with exception start "1700000000" queries the key
            // "abc1700000000".
            result = queryEventIdByUid(uid + exceptionStart);
        }

        return result;
    }

    /**
     * Queries the same SDK-dependent key column that buildEventValues writes; returns -1 on no
     * permission, a null cursor or no match.
     */
    private long queryEventIdByUid(String uid2445) {
        Cursor eventsCursor = null;

        if (hasCalendarPermission()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

                eventsCursor = context.getContentResolver().query(Events.CONTENT_URI, new String[] { Events._ID }, Events.UID_2445 + " = ?",
                        new String[] { uid2445 }, null);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {

                eventsCursor = context.getContentResolver().query(Events.CONTENT_URI, new String[] { Events._ID }, Events.CUSTOM_APP_URI
                        + " = ?", new String[] { uid2445 }, null);
            } else {

                // Below JELLY_BEAN the key lives in _SYNC_ID and the query goes through the
                // sync-adapter URI.
                eventsCursor = context.getContentResolver().query(appendSyncAdapterParams(Events.CONTENT_URI), new String[] { Events._ID },
                        Events._SYNC_ID + " = ?", new String[] { uid2445 }, null);
            }
        } else {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> operate calendar filed,because of no permission");
        }

        long result = -1;
        if (eventsCursor != null) {
            try {
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> getEventIdByUID2445 eventsCursor count = " + eventsCursor.getCount());
                if (eventsCursor.getCount() > 0) {
                    // If several rows share the key, the last row of the cursor wins.
                    eventsCursor.moveToLast();
                    result = eventsCursor.getLong(eventsCursor.getColumnIndex(Events._ID));
                }
            } finally {
                // Closed in finally so the cursor is released even if reading the column throws.
                eventsCursor.close();
            }
        } else {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> getEventIdByUID2445 eventsCursor is null");
        }

        L.logWithTag(Log.DEBUG, "UI_CALENDAR", "CalendarContractUtil -> getEventIdByUID2445 eventId = " + result);
        return result;
    }

    /**
     * delete schedule according to eventID
     * 
     * @param eventID
     */
    public boolean deleteEventsById(long eventID) {
        // Returns true only when the provider reports at least one deleted row; it is false
        // without permission.
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> deleteEventsById");

        boolean deleteResult = false;
        // The sync-adapter URI with the id appended makes the provider remove the row, rather than
        // only marking it deleted as it does for non-sync-adapter callers.
        Uri deleteUri = ContentUris.withAppendedId(appendSyncAdapterParams(Events.CONTENT_URI), eventID);
        if (deleteUri != null) {
            int deletedEventRows = 0;

            if (hasCalendarPermission()) {
                // The row is chosen by the id in the URI, so no selection arguments are passed.
                deletedEventRows = context.getContentResolver().delete(deleteUri, "", null);
            } else {
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> delete failed,beacause no permission");
            }
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> deleteEventsById deletedEventRows = " + deletedEventRows);
            if (deletedEventRows > 0) {
                deleteResult = true;
            }
        } else {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> deleteEventsById deleteUri is null");
        }

        return deleteResult;
    }

    /**
     * Recreates the local calendar: it first deletes every calendar matching the "_ANYMAIL"
     * pattern, then inserts one new calendar owned by accountName and records the result in the
     * init flag or canExport.
     */
    public void initCalendars() {
        // 1. delete the previous calendar
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> initCalendars start");
        long start = System.currentTimeMillis();
        int deletedCalendarRows = 0;

        if (hasCalendarPermission()) {
            // The delete uses the same LIKE pattern as getCalendarId and deleteCalendars, so
            // calendars created under an earlier mail address are removed too.
            deletedCalendarRows = context.getContentResolver().delete(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME + " like ?",
                    new String[] { "%_ANYMAIL" });
        } else {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> initCalendars deletedCalendarRows failed,beacause no permission");
        }

        MailUtil.getInstance().logElapsedTime(start, "CalendarContractUtil -> initCalendars delete Calendars");
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> initCalendars deletedCalendarRows = " + deletedCalendarRows);
        // 2. insert new calendar

        String name = SettingsBSImpl.getInstance().getMailServerSettings().getUserName();

        // The user name from the mail settings is used as both the internal and the display name.
        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, name);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.ACCOUNT_NAME, accountName);
        values.put(Calendars.OWNER_ACCOUNT, accountName);
        // "LOCAL" is the provider's local account type, so the calendar is not tied to any synced
        // system account.
        values.put(Calendars.ACCOUNT_TYPE, "LOCAL");
        values.put(Calendars.VISIBLE, 1);
        // Owner access lets the app edit events of this calendar.
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.CAN_ORGANIZER_RESPOND, 0);
        // color of calendar
        values.put(Calendars.CALENDAR_COLOR, 0xff738359);

        // Resets the timer so the next log line measures only the insert.
        start = System.currentTimeMillis();
        // insert as sync adapter of the local account
        Uri calendarUri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName).appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL").build();

        // On success calendarUri is replaced by the new row's URI; without permission it is set to
        // null so the failure branch below runs.
        if (hasCalendarPermission()) {
            calendarUri = context.getContentResolver().insert(calendarUri, values);
        } else {
            calendarUri = null;
            L.infoWithTag("UI_CALENDAR",
                    "CalendarContractUtil ->  initCalendars insertCalendarUri failed,beacause no permission");
        }

        MailUtil.getInstance().logElapsedTime(start, "CalendarContractUtil -> initCalendars insert Calendars");
        // On failure the static canExport flag is cleared, so the pending export task skips
        // exportCalendarsToOriginal; on success the init flag stops later exports from running
        // this method again.
        if (calendarUri == null) {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> initCalendars insertCalendarUri is null");
            setCanExport(false);
        } else {
            setInitFlag(true);
            // keep a non-zero reminder mode locally, then reset it to 0
            if (!"0".equals(SettingsBSImpl.getInstance().getCommonSettings().getDateRmdMode())) {
                setDateRmdMode(SettingsBSImpl.getInstance().getCommonSettings().getDateRmdMode());
            }
            // The common-settings value is set to "0" on every successful init, whether or not it
            // was copied first.
            SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "0");
        }

    }

    /**
     * start query data
     * 
     * @param flag
     *            true -> can query data, false -> can not query
     */
    public static void setCanExport(boolean flag) {
        // Static, so it affects every export check that reads canExport, including tasks already
        // queued on the executor.
        canExport = flag;
    }

    /**
     * delete calendar
     */
    public void deleteCalendarsByAccName() {
        // Reads the value fresh into a local that shadows the field, so a change since
        // construction is seen here.
        String calendarSyncEn = AnyMailApplication.getImei();
        boolean calendarInitFlag = getInitFlag();
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> deleteCalendarsByAccName start calendarSyncEn = " + calendarSyncEn
                + " calendarInitFlag = " + calendarInitFlag);

        // Both conditions are required; afterwards the stored sync flag is removed, so
        // getCalendarSyncFlag falls back to its defaults.
        if ("1".equals(calendarSyncEn) && calendarInitFlag) {
            deleteCalendars();
            clearSyncFlag();
        }

    }

    /**
     * Stops the executor first, so queued or running exports and sync batches are interrupted
     * before the calendars are removed.
     */
    public void deleteCalendars() {
        // shutdownNow interrupts the running task and drops queued ones; getInstance creates a new
        // executor on its next call.
        shutdownScheduler();

        if (hasCalendarPermission()) {
            int deleteRows = context.getContentResolver().delete(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME + " like ?",
                    new String[] { "%_ANYMAIL" });
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> deleteCalendarsByAccName deleteRows = " + deleteRows);
        } else {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> deleteCalendars failed,beacause no permission");
        }

        // Cleared even when the delete was skipped for lack of permission, so the next export runs
        // initCalendars again.
        setInitFlag(false);
        // Forces getCalendarId to run again before the next insert or export.
        calendarID = -1;
    }

    /**
     * Collects the key of every event in the cached calendar, sends them to the server as
     * {"ids":[...]}, and inserts each schedule id from the returned list, first as the master and
     * then with its exceptions.
     */
    public void exportCalendarsToOriginal() {
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> exportCalendarsToOriginal start");
        Cursor eventCursor = null;
        try {
            // If no calendar is found, the id stays -1 and nothing is exported.
            if (calendarID == -1) {
                calendarID = getCalendarId();
            }
            if (calendarID != -1) {
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> exportCalendarsToOriginal calendarID = " + calendarID);
                JSONObject postData = new JSONObject();
                JSONArray uidDatas = new JSONArray();
                // The key column follows the same SDK rule as buildEventValues.
                String defaultColumn = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? Events.UID_2445
                        : Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN ? Events.CUSTOM_APP_URI : Events._SYNC_ID;

                // Uses the same SDK-dependent key column as buildEventValues, so the key values
                // sent are the ones written on insert.
                eventCursor = context.getContentResolver().query(Events.CONTENT_URI, new String[] { defaultColumn },
                        Events.CALENDAR_ID + " = ?", new String[] { "" + calendarID }, null);

                if (eventCursor != null) {
                    while (eventCursor.moveToNext()) {
                        // Each key is id + exception start, for example "abc0" or "abc1700000000".
                        uidDatas.put(eventCursor.getString(eventCursor.getColumnIndex(defaultColumn)));
                    }

                    postData.put("ids", uidDatas);
                    long start = System.currentTimeMillis();
                    CalendarUIDListBD calendarUIDListBD = CalendarBSImpl.getInstance().getScheduleUIDList(postData.toString());
                    MailUtil.getInstance().logElapsedTime(start, "CalendarContractUtil -> exportCalendarsToOriginal getScheduleUIDList");
                    String returnCode = calendarUIDListBD.getErrorCode();
                    L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> exportCalendarsToOriginal errorCode = " + returnCode);
                    // The returned list is used only when the error code is exactly "0"; any other
                    // code ends the export silently.
                    if (!TextUtils.isEmpty(returnCode) && returnCode.equals("0")) {
                        List<String> uidList = calendarUIDListBD.getIdList();
                        if (uidList != null && uidList.size() > 0) {
                            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> exportCalendarsToOriginal uidList size = "
                                    + uidList.size());
                            start = System.currentTimeMillis();
                            // Duplicates are harmless, because insertCalendarByScheduleId skips
                            // any key already present in the provider.
                            for (String id : uidList) {
                                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> exportCalendarsToOriginal scheduleId size = "
                                        + id);
                                // insert the ordinary event
                                insertCalendarByScheduleId(id, "0");

                                // insert exception calendars if there are exceptions
                                updateExceptionCalendars(id);
                            }
                            MailUtil.getInstance().logElapsedTime(start,
                                    "CalendarContractUtil -> exportCalendarsToOriginal insert Events Attendees and Reminders");
                        } else {
                            L.infoWithTag("UI_CALENDAR",
                                    "CalendarContractUtil -> exportCalendarsToOriginal uidList is null or size is zero");
                        }
                    }
                } else {
                    L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> exportCalendarsToOriginal eventCursor is null");
                }
            } else {
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> exportCalendarsToOriginal calendarCursor is null");
            }

        } catch (JSONException e) {
            // Only postData.put can throw this; the cursor is still closed in finally.
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> exportCalendarsToOriginal throw JSONException");
        } finally {
            // The cursor stays open through the server call and the inserts, and is closed only
            // here.
            if (eventCursor != null) {
                eventCursor.close();
            }
        }
    }

    /**
     * insert the exception events of a schedule
     * 
     * @param scheduleId
     */
    private void updateExceptionCalendars(String scheduleId) {
        // Asks the server for the exception starts of one schedule and inserts each one as a
        // separate event, after the master has been handled by the caller.
        L.logWithTag(Log.DEBUG, "UI_CALENDAR", "CalendarContractUtil ->  updateExcetpionCalendar -> scheduleId = " + scheduleId);

        CalendarExceptionListBD calendarExceptionListBD = CalendarBSImpl.getInstance().getScheduleExceptionList(scheduleId);
        String errorCode = calendarExceptionListBD.getErrorCode();
        // A non-"0" error code skips the schedule without a log line.
        if (!TextUtils.isEmpty(errorCode) && errorCode.equals("0")) {
            List<String> exceptionStartList = calendarExceptionListBD.getExceptionStart();
            if (exceptionStartList != null && exceptionStartList.size() > 0) {
                for (String exceptionStart : exceptionStartList) {
                    L.logWithTag(Log.DEBUG, "UI_CALENDAR", "CalendarContractUtil ->  updateExceptionCalendar -> scheduleId = "
                            + scheduleId + " exceptionStart = " + exceptionStart);
                    // obtain exception event info and insert it
                    insertCalendarByScheduleId(scheduleId, exceptionStart);
                }
            } else {
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> updateExcetpionCalendar exceptionStartList is null");
            }
        }
    }

    /**
     * save calendar synchronization flags
     */
    public void setSyncFlag(boolean syncFlag) {
        // Updates the cached field and persists it with commit, which writes synchronously, so the
        // next getCalendarSyncFlag read sees it.
        this.syncFlag = syncFlag;

        SharedPreferences sp = context.getSharedPreferences("SyncCalendar", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("syncFlag", syncFlag);
        editor.commit();
    }

    /**
     * obtain calendar synchronization switch
     */
    public boolean getCalendarSyncFlag() {
        // The stored flag wins when present; otherwise the default is false when the policy check
        // for the current protocol reads "0", and true in all other cases. For example, with no
        // stored flag, protocol "1" and a language value of "0" this returns false, while a
        // language value of "1" returns true.
        SharedPreferences sp = context.getSharedPreferences("SyncCalendar", Context.MODE_PRIVATE);
        mailProtocol = SettingsBSImpl.getInstance().getGatewayPolicySettings().getMailProtocol();
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> getCalendarSyncFlag start protocal = " + mailProtocol);

        if ("1".equals(mailProtocol)) {
            // if IMAP is connected, 0: policy switch is disabled
            if ("0".equals(AnyMailApplication.getLanguage())) {
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> getCalendarSyncFlag imap disable");
                return sp.getBoolean("syncFlag", false);
            }
        } else {
            // if EAS is connected, 0: policy switch is disabled
            if ("0".equals(AnyMailApplication.getTimeZone())) {
                L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> getCalendarSyncFlag eas disable");
                return sp.getBoolean("syncFlag", false);
            }
        }

        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> getCalendarSyncFlag SharedPreferences contains syncFlag = "
                + sp.contains("syncFlag") + " contains initFlag = " + sp.contains("initFlag"));
        L.infoWithTag("UI_CALENDAR", "sp.getBoolean = " + sp.getBoolean("syncFlag", true));
        return sp.getBoolean("syncFlag", true);
    }

    /**
     * Synchronized with getInitFlag, since the UI thread and the executor both read and write this
     * flag.
     */
    synchronized public void setInitFlag(boolean initFlag) {
        SharedPreferences sp = context.getSharedPreferences("SyncCalendar", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("initFlag", initFlag);
        editor.commit();
    }

    /**
     * False until initCalendars succeeds, and again after deleteCalendars.
     */
    synchronized public boolean getInitFlag() {
        SharedPreferences sp = context.getSharedPreferences("SyncCalendar", Context.MODE_PRIVATE);
        return sp.getBoolean("initFlag", false);
    }

    /**
     * Stores the reminder mode copied by initCalendars before it resets the settings value to "0".
     */
    public void setDateRmdMode(String dateRmdMode) {
        SharedPreferences sp = context.getSharedPreferences("SyncCalendar", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("dateRmdMode", dateRmdMode);
        editor.commit();
    }

    public String getDateRmdMode() {
        SharedPreferences sp = context.getSharedPreferences("SyncCalendar", Context.MODE_PRIVATE);
        // Falls back to "63" when no mode has been stored.
        return sp.getString("dateRmdMode", "63");
    }

    /**
     * shut down the executor service
     */
    public void shutdownScheduler() {
        // Acts on the static executor shared by every caller.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    /***
     * handle the pushed contents sent from server, each object contains modification type ( add,delete,update ...)
     */
    public void handleCalendarSyncList(final CalendarSyncListBD syncList) {
        // Runs on the executor, so the items are applied after any earlier queued export; items
        // run in list order, and each item's NumberFormatException is caught, so one bad item does
        // not stop the rest.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                if (syncList != null && syncList.getItems() != null && syncList.getItems().size() > 0) {
                    boolean initFlag = getInitFlag();
                    L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> handleCalendarSyncList initFlag = " + initFlag);
                    // A batch that arrives before initCalendars has succeeded is dropped, not
                    // queued.
                    if (initFlag == true) {
                        List<CalendarSyncBD> calendarSyncBDs = syncList.getItems();
                        int calendarSyncBDListLen = calendarSyncBDs.size();
                        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> handleCalendarSyncList calendarSyncBDListLen = "
                                + calendarSyncBDListLen);

                        // if yes, update
                        for (int item = 0; item < calendarSyncBDListLen; item++) {
                            CalendarSyncBD calendarSyncBD = calendarSyncBDs.get(item);
                            try {
                                String changeType = calendarSyncBD.getChangeType();
                                if (!TextUtils.isEmpty(changeType)) {
                                    // Change type 1 inserts, 2 deletes by old id and 3 updates;
                                    // any other number is ignored.
                                    switch (Integer.parseInt(changeType)) {
                                    // insert new calendar events
                                        case 1:
                                            // Inserts only the master event;
                                            // insertCalendarByScheduleId skips it if its key
                                            // already exists.
                                            insertCalendarByScheduleId(calendarSyncBD.getId(), "0");
                                            break;

                                        // delete existing calendars
                                        case 2:

                                            // Uses the old id and deletes only the master key (old
                                            // id + "0").
                                            deleteScheduleByUid(calendarSyncBD.getOldId());

                                            break;

                                        // update existing calendars
                                        case 3:
                                            // update exception calendars
                                            if (calendarSyncBD.getExceptionStart() == null) {
                                                // update ordinary calendar events
                                                updateCalendarByScheduleId(calendarSyncBD.getId(), "0");
                                            } else {
                                                // A non-null list updates each listed exception, and
                                                // not the master event.
                                                List<String> exceptionStartList = calendarSyncBD.getExceptionStart();
                                                for (String exceptionStart : exceptionStartList) {
                                                    updateCalendarByScheduleId(calendarSyncBD.getId(), exceptionStart);
                                                }
                                            }
                                            break;
                                    }
                                }
                            } catch (NumberFormatException e) {
                                L.infoWithTag("UI_CALENDAR",
                                        "CalendarContractUtil -> handleCalendarSyncList throw NumberFormatException");
                            }
                        }
                    }
                } else {
                    L.infoWithTag("UI_CALENDAR",
                            "CalendarContractUtil -> handleCalendarSyncList calendarSyncListBD is null or items is null or items is empty");
                }
            }
        });
    }

    /**
     * judge whether can query data
     */
    public boolean canExport() {
        // Refreshing here also updates the syncFlag that insertScheduleProcess and
        // deleteScheduleById check later.
        syncFlag = getCalendarSyncFlag();
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> canExport syncFlag = " + syncFlag + " isCanExport = " + canExport
                + " calSyncEn = " + calendarSyncEn);
        // All three must hold: calendarSyncEn equal to "1", the sync flag on, and no earlier
        // calendar-creation failure.
        return ("1".equals(calendarSyncEn) && syncFlag) && canExport;
    }

    /**
     * get schedule according to schedule Id and export to calendar app
     * 
     * @param scheduleId
     */
    public void insertCalendarByScheduleId(String scheduleId, String exceptionStart) {
        // exceptionStart must be non-null; "0" fetches the master schedule, and any other value
        // fetches that exception's details, before inserting it unless its key already exists.
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> insertCalendarByScheduleId");
        CalendarScheduleBD calendarScheduleBD = null;
        if (!TextUtils.isEmpty(scheduleId)) {
            long start = System.currentTimeMillis();
            if (exceptionStart.equals("0")) {
                calendarScheduleBD = CalendarBSImpl.getInstance().getSchedule(scheduleId);
            } else {
                calendarScheduleBD = CalendarBSImpl.getInstance().getScheduleExceptionInfo(scheduleId, exceptionStart);
            }
            // The server result must be non-null here; a code other than "0" stops the insert.
            String resultCode = calendarScheduleBD.getErrorCode();

            if (!"0".equals(resultCode)) {
                L.logWithLevel(1, "UI_CALENDARfailed to get schedule info");
            } else {
                L.logWithTag(Log.DEBUG, "UI_CALENDAR", "CalendarContractUtil -> insertCalendarByScheduleId exceptionStart = " + exceptionStart);
                // skip events that have already been inserted
                long eventId = getEventIdByUid(scheduleId, exceptionStart);
                // Prevents duplicate rows when the same schedule is exported or pushed twice.
                if (eventId != -1) {
                    L.logWithTag(Log.DEBUG, "UI_CALENDAR", "CalendarContractUtil -> insertCalendarByScheduleId the ScheduleId has inserted!");
                } else {
                    MailUtil.getInstance().logElapsedTime(start, "CalendarContractUtil -> insertCalendarByScheduleId getSchedule by id");
                    // set original ID
                    if (!exceptionStart.equals("0")) {
                        // The master's provider row id becomes ORIGINAL_ID; if the master is
                        // absent, this is the text "-1".
                        calendarScheduleBD.setOriginalId(getEventIdByUid(scheduleId, "0") + "");
                    }
                    if (!TextUtils.isEmpty(calendarScheduleBD.getIsDelete())) {
                        // For a deleted exception the id is reset to scheduleId, so its key still
                        // matches the master's id prefix.
                        calendarScheduleBD.setId(scheduleId);
                    }
                    // Overwrites the exception start so the key built in buildEventValues is
                    // scheduleId + exceptionStart; "0" gives the master key.
                    calendarScheduleBD.setExceptionStart(exceptionStart);
                    L.logWithTag(Log.DEBUG, "UI_CALENDAR",
                            "CalendarContractUtil -> getOriginalId = " + calendarScheduleBD.getOriginalId() + " exceptionStart = "
                                    + calendarScheduleBD.getExceptionStart());
                    insertSchedule(calendarScheduleBD);
                }
            }
        } else {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> insertCalendarByScheduleId scheduleId is null or empty");
        }
    }

    /**
     * Replaces an event by deleting and re-inserting it; when no row exists it simply inserts.
     */
    public void updateCalendarByScheduleId(String scheduleId, String exceptionStart) {
        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> updateCalendarByScheduleId scheduleId = " + scheduleId
                + "  exceptionStart = " + exceptionStart);
        if (!TextUtils.isEmpty(scheduleId)) {
            long eventId = getEventIdByUid(scheduleId, exceptionStart);
            // if no such note, insert directly
            if (eventId == -1) {
                insertCalendarByScheduleId(scheduleId, exceptionStart);
            }
            // if such event exists, delete then insert again
            else {
                // If the delete fails, for example because sync is off or the calendar is not
                // initialized, the event is left unchanged and nothing is inserted.
                if (deleteScheduleById(scheduleId, exceptionStart)) {
                    insertCalendarByScheduleId(scheduleId, exceptionStart);
                }
            }
        } else {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> updateCalendarByScheduleId scheduleId is null or empty");
        }
    }

    /*
     * create a working thread to deal with exporting
     */
    public void exportCalendar(boolean isCheck) {
        // The check runs on the calling thread, and the work is queued with zero delay behind any
        // earlier task on the executor.
        if (canExport()) {
            executor.schedule(new Runnable() {

                @Override
                public void run() {
                    boolean initFlag = getInitFlag();
                    L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> exportCalendar initFlag = " + initFlag);
                    // Creates the calendar only on the first run, or after deleteCalendars has
                    // cleared the flag.
                    if (initFlag == false) {
                        initCalendars();
                    }

                    // Reads the static flag after initCalendars, which may just have cleared it.
                    if (canExport) {
                        exportCalendarsToOriginal();
                    }

                }
            }, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Writes one organizer row followed by one row per attendee in a single bulkInsert; for
     * example, three attendees give four rows, with the creator at index 0.
     */
    private void insertAttendees(List<PersonBD> attendees, long eventID, PersonBD organizer) {
        int attendeesLen = attendees.size();
        ContentValues[] cvArray = new ContentValues[attendeesLen + 1];

        ContentValues organizerValues = new ContentValues();
        organizerValues.put(Attendees.EVENT_ID, eventID);
        buildAttendeeValues(organizer, organizerValues, true);
        cvArray[0] = organizerValues;

        for (int item = 0; item < attendeesLen; item++) {
            ContentValues attendeeValues = new ContentValues();
            attendeeValues.put(Attendees.EVENT_ID, eventID);
            PersonBD attendee = attendees.get(item);
            buildAttendeeValues(attendee, attendeeValues, false);
            cvArray[item + 1] = attendeeValues;
        }

        // Uses the plain attendees URI, not the sync-adapter URI.
        context.getContentResolver().bulkInsert(Attendees.CONTENT_URI, cvArray);
    }

    /**
     * clear the stored sync flag
     */
    public void clearSyncFlag() {
        // Removing the key, rather than writing false, lets getCalendarSyncFlag apply its
        // policy-based default again.
        SharedPreferences sp = context.getSharedPreferences("SyncCalendar", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("syncFlag");
        editor.commit();
    }

    /**
     * Returns the id of the last calendar matching the "_ANYMAIL" pattern, or -1 when none match
     * or permission is missing.
     */
    private int getCalendarId() {
        int result = -1;
        Cursor calendarCursor = null;

        if (hasCalendarPermission()) {
            calendarCursor = context.getContentResolver().query(Calendars.CONTENT_URI, new String[] { Calendars._ID },
                    Calendars.ACCOUNT_NAME + " like ?", new String[] { "%_ANYMAIL" }, null);
        } else {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> getCalendarId failed,beacause no permission");
        }

        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> getCalendarId");

        if (calendarCursor != null) {
            L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> insertScheduleProcess calendarCursor count = "
                    + calendarCursor.getCount());
            if (calendarCursor.getCount() == 0) {
                calendarCursor.close();
            } else {
                // If several calendars match, the last row of the cursor is used.
                calendarCursor.moveToLast();
                result = calendarCursor.getInt(calendarCursor.getColumnIndex(Calendars._ID));
                calendarCursor.close();
            }
        }

        L.infoWithTag("UI_CALENDAR", "CalendarContractUtil -> getCalendarId = " + result);

        return result;
    }

    /**
     * Above ICS MR1 it marks the call as coming from the sync adapter of the local account named
     * accountName; at or below that level the URI is returned unchanged.
     */
    private Uri appendSyncAdapterParams(Uri uri) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
                    .appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL").build();
        }

        return uri;
    }

    /**
     * Below Android M this always returns true; from M on, both READ_CALENDAR and WRITE_CALENDAR
     * must be granted.
     */
    private boolean hasCalendarPermission() {
        boolean result = true;
        boolean android6 = AppUtil.getInstance().isAndroidMOrLater();
        L.logWithTag(Log.DEBUG, "CalendarContractUtils-->", "current android version is 23:" + android6);

        if (android6) {
            if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                L.logWithLevel(Log.DEBUG, "CalendarContractUtils have no calendar permission");
                result = false;
            } else {
                L.logWithLevel(Log.DEBUG, "CalendarContractUtils have calendar permission");
            }
        }

        return result;
    }

}
