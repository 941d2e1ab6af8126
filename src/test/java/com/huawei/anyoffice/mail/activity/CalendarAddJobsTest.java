/*
 * Fills in the new-schedule form step by step, saves it, and checks the result in two ways. First,
 * the invitation mail on the server must hold, in its iCalendar text, the all-day start date, a
 * weekly rule, the end date, the place and the remark. Second, the month view's day lists must
 * show the schedule on the 1st and the 8th but not on the 2nd or the 15th. The expected dates are
 * formatted with the same yyyyMMdd pattern that iCalendar DATE values use.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * A schedule added from the calendar with a place, all day, a weekly repeat up to an end
 * date, a reminder, an invitee and a remark lands on its days, and the invitee gets the
 * invitation by mail.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarAddJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void addedScheduleRepeatsAndIsSentToTheInvitee() throws Exception {
        driver.signIn(server);
        CalendarSteps.openCalendar(driver);
        // Every day used here (1, 2, 8, 10 and 15) is in the current month, so no check crosses a
        // month boundary.
        Calendar first = CalendarSteps.dayOfThisMonth(1);
        CalendarSteps.newAllDay(driver, "Design review", first);
        driver.type(driver.view(R.id.positionET), "Room 4");
        driver.tap(driver.view(R.id.repeatll));
        // Repeat choice 2, which the FREQ=WEEKLY check below ties to a weekly repeat.
        CalendarSteps.pick(driver, 2);
        driver.tap(driver.view(R.id.deadline_ll));
        // Deadline choice 1 opens a date picker, where the end is set to the 10th.
        CalendarSteps.pick(driver, 1);
        CalendarSteps.pickDate(driver, CalendarSteps.dayOfThisMonth(10));
        driver.tap(driver.view(R.id.remindll));
        CalendarSteps.pick(driver, 7);
        driver.tap(driver.view(R.id.invitell));
        driver.waitFor(CalendarInviteActivity.class, AppDriver.TIMEOUT);
        CalendarSteps.invite(driver, "ann@mail.test");
        CalendarSteps.finishWithResult(driver, R.id.schedule_finish);
        // The form shows a count of invitees once the invite screen returns its result.
        assertEquals("1", driver.text(R.id.inviters));
        driver.type(driver.view(R.id.remarkET), "Bring the drafts");
        CalendarSteps.save(driver, CalendarMonthActivity.class);

        // CalendarSteps.invitation returns the iCalendar text, and the first message the server
        // received is taken to be the invitation.
        String ics = CalendarSteps.invitation(driver, server);
        MimeMessage invitation = server.receivedMessages()[0];
        assertEquals("Invitation: Design review", invitation.getSubject());
        // Exactly one recipient: the invitee alone.
        assertEquals(Arrays.asList(new InternetAddress("ann@mail.test")), Arrays.asList(invitation.getAllRecipients()));
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(first.getTime());
        assertTrue(ics, ics.contains("DTSTART;VALUE=DATE:" + date));
        assertTrue(ics, ics.contains("RRULE:FREQ=WEEKLY"));
        assertTrue(ics, ics.contains("UNTIL=" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(
            CalendarSteps.dayOfThisMonth(10).getTime())));
        assertTrue(ics, ics.contains("LOCATION:Room 4"));
        assertTrue(ics, ics.contains("DESCRIPTION:Bring the drafts"));

        CalendarSteps.tapDay(driver, first);
        driver.until("the first day's list", AppDriver.TIMEOUT,
            () -> CalendarSteps.dayList(driver).equals(Collections.singletonList("Design review")));
        Calendar second = CalendarSteps.dayOfThisMonth(2);
        CalendarSteps.tapDay(driver, second);
        // The 2nd falls between the occurrences of a weekly repeat that starts on the 1st.
        driver.until("an empty day", AppDriver.TIMEOUT, () -> CalendarSteps.dayList(driver).isEmpty());
        Calendar weekLater = CalendarSteps.dayOfThisMonth(8);
        CalendarSteps.tapDay(driver, weekLater);
        driver.until("the repeat a week later", AppDriver.TIMEOUT,
            () -> CalendarSteps.dayList(driver).equals(Collections.singletonList("Design review")));
        // The 15th would be the third weekly occurrence (1, 8, 15), but it lies after the end date
        // of the 10th, so its list must be empty.
        CalendarSteps.tapDay(driver, CalendarSteps.dayOfThisMonth(15));
        driver.until("no repeat after the end date", AppDriver.TIMEOUT, () -> CalendarSteps.dayList(driver).isEmpty());
    }
}
