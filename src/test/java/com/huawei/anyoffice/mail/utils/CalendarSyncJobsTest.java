/*
 * Checks the copy of the app's schedules into the phone calendar through PhoneCalendar.
 * PhoneCalendar is installed before sign-in, so the app's calendar row can be created at the first
 * sign-in. A schedule with repeat, reminder and attendee set is then added, and the events,
 * reminders and attendees tables are read back through rows(). Turning the sync switch off and on
 * must remove the calendar and then bring it back with the schedule.
 */
package com.huawei.anyoffice.mail.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.CalendarInviteActivity;
import com.huawei.anyoffice.mail.activity.CalendarMonthActivity;
import com.huawei.anyoffice.mail.activity.CalendarSteps;
import com.huawei.anyoffice.mail.activity.SettingsMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The app keeps a calendar of its own in the phone's calendar (the provider stands in for
 * the phone's, which Robolectric lacks): made at the first sign-in, an added schedule is copied
 * in with its repeat, reminders and attendees; the sync switch in the settings removes the
 * calendar and copies the schedules in again.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    /**
     * Set at the start of the test. rows() reads through this field, so install must come before
     * any call to rows().
     */
    private PhoneCalendar phone;

    /** The rows of a table of the phone's calendar, each as "column=value" joined by ";". */
    private List<String> rows(String table, String... columns) {
        List<String> rows = new ArrayList<String>();
        // try-with-resources closes the cursor even when an assertion in a caller fails later.
        try (Cursor c = phone.query(android.net.Uri.parse("content://com.android.calendar/" + table), columns,
            null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // The separator goes only between columns, so the first column has no leading
                    // ";".
                    row.append(i == 0 ? "" : ";").append(columns[i]).append('=').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void schedulesAreCopiedIntoThePhoneCalendar() {
        // Installed before sign-in, because the app's calendar row must be created during the
        // first sign-in.
        phone = PhoneCalendar.install();
        driver.signIn(server);
        driver.until("the app's calendar", AppDriver.TIMEOUT, () -> !rows("calendars", Calendars.ACCOUNT_NAME).isEmpty());
        // The calendar's account name is the signed-in address followed by "_ANYMAIL".
        assertEquals("[account_name=user@mail.test_ANYMAIL]", rows("calendars", Calendars.ACCOUNT_NAME).toString());

        CalendarSteps.openCalendar(driver);
        Calendar first = CalendarSteps.dayOfThisMonth(1);
        CalendarSteps.newAllDay(driver, "Sync me", first);
        driver.tap(driver.view(R.id.repeatll));
        // The repeat chosen here gives the weekly rule checked below.
        CalendarSteps.pick(driver, 2);
        driver.tap(driver.view(R.id.remindll));
        // The reminder chosen here gives the two reminder rows checked below.
        CalendarSteps.pick(driver, 7);
        driver.tap(driver.view(R.id.invitell));
        driver.waitFor(CalendarInviteActivity.class, AppDriver.TIMEOUT);
        CalendarSteps.invite(driver, "ann@mail.test");
        CalendarSteps.finishWithResult(driver, R.id.schedule_finish);
        CalendarSteps.save(driver, CalendarMonthActivity.class);
        driver.until("the event", AppDriver.TIMEOUT, () -> !rows("events", Events.TITLE).isEmpty());
        // BYDAY holds the first two letters of the first day's English weekday, upper-cased: a
        // Thursday gives "Thu" and then "TH". Locale.US keeps English names whatever the device
        // locale.
        assertEquals("[title=Sync me;allDay=1;rrule=FREQ=WEEKLY;WKST=SU;BYDAY="
            + new SimpleDateFormat("EE", Locale.US).format(first.getTime()).substring(0, 2).toUpperCase(Locale.US)
            + ";INTERVAL=1;lastDate=null;uid2445=10]",
            rows("events", Events.TITLE, Events.ALL_DAY, Events.RRULE, Events.LAST_DATE, Events.UID_2445).toString());
        // Two reminder rows in _id order: 1440 minutes, which is one day, then 0.
        assertEquals("[minutes=1440, minutes=0]", rows("reminders", Reminders.MINUTES).toString());
        // The signed-in user is written first as organizer, then the invitee as attendee.
        assertEquals("[attendeeEmail=user@mail.test;attendeeRelationship=" + Attendees.RELATIONSHIP_ORGANIZER
            + ", attendeeEmail=ann@mail.test;attendeeRelationship=" + Attendees.RELATIONSHIP_ATTENDEE + "]",
            rows("attendees", Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_RELATIONSHIP).toString());

        // Settings › Sync: the switch takes the app's calendar off the phone and puts it back
        driver.tap(driver.view(R.id.head_set));
        // The settings entry sits in the popup's content view, not in the activity's view tree.
        driver.tap(driver.popup().getContentView().findViewById(R.id.set));
        driver.waitFor(SettingsMainActivity.class, AppDriver.TIMEOUT);
        driver.tap(driver.view(R.id.settings_id_synchronization));
        driver.settle(300);
        // Touches the switch at (1, 1) inside its bounds.
        CalendarSteps.touch(driver, driver.view(R.id.calendar_original_sync), 1, 1);
        // The calendar row has to disappear. PhoneCalendar's calendar_gone trigger removes its
        // events with it.
        driver.until("the calendar removed", AppDriver.TIMEOUT, () -> rows("calendars", Calendars.ACCOUNT_NAME).isEmpty());
        CalendarSteps.touch(driver, driver.view(R.id.calendar_original_sync), 1, 1);
        driver.until("the calendar back", AppDriver.TIMEOUT, () -> rows("calendars", Calendars.ACCOUNT_NAME).size() == 1);
        // The event is back only because it was copied in again; the earlier rows were deleted
        // together with the calendar.
        driver.until("the schedule copied again", AppDriver.TIMEOUT,
            () -> rows("events", Events.TITLE).toString().equals("[title=Sync me]"));
    }
}
