/*
 * Creates a weekly all-day meeting with one invitee, then works through the organizer's detail
 * screen. It checks the shown fields, edits only the first occurrence, deletes only the second,
 * and deletes the whole series from the third. After each step it waits for the day lists and for
 * the matching notice on the server, and subjects() counts mails once per Message-ID. The steps
 * depend on their order, because each check relies on the occurrences changed before it.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * For the organizer: the detail of a weekly meeting shows its fields; one occurrence is
 * edited and another deleted, then the meeting is cancelled; the invitee is told each time.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarDetailJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    /** The subjects of the mails sent, once each: the server also holds the copy in the user's Sent folder. */
    private List<String> subjects() {
        // Keeps the subjects in order of arrival, while seen holds the Message-IDs so that a
        // second message with the same ID adds nothing.
        List<String> subjects = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        try {
            for (MimeMessage m : server.receivedMessages()) {
                if (seen.add(m.getMessageID())) {
                    subjects.add(m.getSubject());
                }
            }
        } catch (MessagingException e) {
            // Turns the checked exception into a test failure, so that subjects() can be called
            // inside the until lambdas.
            throw new AssertionError(e);
        }
        return subjects;
    }

    /**
     * Taps the day first, then polls until its list equals titles exactly, order included.
     */
    private void awaitDayList(Calendar day, List<String> titles) {
        CalendarSteps.tapDay(driver, day);
        driver.until("the list of " + day.getTime(), AppDriver.TIMEOUT, () -> CalendarSteps.dayList(driver).equals(titles));
    }

    @Test
    public void organizerEditsDeletesAndCancelsOccurrences() throws Exception {
        driver.signIn(server);
        CalendarSteps.openCalendar(driver);
        Calendar first = CalendarSteps.dayOfThisMonth(1);
        // The 1st, 8th and 15th are three consecutive weekly occurrences of the one meeting.
        Calendar second = CalendarSteps.dayOfThisMonth(8);
        Calendar third = CalendarSteps.dayOfThisMonth(15);
        CalendarSteps.newAllDay(driver, "Review", first);
        driver.tap(driver.view(R.id.repeatll));
        CalendarSteps.pick(driver, 2);
        driver.tap(driver.view(R.id.remindll));
        CalendarSteps.pick(driver, 5);
        driver.tap(driver.view(R.id.invitell));
        driver.waitFor(CalendarInviteActivity.class, AppDriver.TIMEOUT);
        CalendarSteps.invite(driver, "ann@mail.test");
        CalendarSteps.finishWithResult(driver, R.id.schedule_finish);
        driver.type(driver.view(R.id.remarkET), "Agenda");
        CalendarSteps.save(driver, CalendarMonthActivity.class);
        // One distinct mail, the invitation, must arrive before the detail is opened.
        driver.until("the invitation", AppDriver.TIMEOUT, () -> subjects().size() == 1);

        awaitDayList(first, Collections.singletonList("Review"));
        CalendarSteps.openFromDayList(driver, 0);
        assertEquals("Review", driver.text(R.id.titleTV));
        assertEquals("user", driver.text(R.id.organigerTV));
        assertEquals("ann", driver.text(R.id.inviterTV));
        assertEquals("1 hour before", driver.text(R.id.remindTV));
        assertEquals("Agenda", driver.text(R.id.calendar_detail_meeting_content));
        assertEquals("Every week on " + new SimpleDateFormat("EEE", Locale.US).format(first.getTime()),
            driver.text(R.id.repeatTV));
        // With no end chosen, the deadline row is hidden, and the organizer gets the edit bar
        // rather than the answer bar.
        assertEquals(View.GONE, driver.view(R.id.detail_deadline_ll).getVisibility());
        assertEquals(View.VISIBLE, driver.view(R.id.schedule_bar_edit).getVisibility());
        assertEquals(View.GONE, driver.view(R.id.bottom_tools_bar).getVisibility());

        driver.tap(driver.view(R.id.schedule_bar_edit));
        // Edit choice 0 changes this occurrence alone: afterwards the 1st shows the new title
        // while the 8th keeps "Review".
        CalendarSteps.pick(driver, 0);
        driver.waitFor(CalendarAddScheduleActivity.class, AppDriver.TIMEOUT);
        driver.type(driver.view(R.id.titleET), "Review, first week");
        CalendarSteps.finishWithResult(driver, R.id.schedule_finish);
        assertEquals("Review, first week", driver.text(R.id.titleTV));
        // The update notice carries the new title.
        driver.until("the update", AppDriver.TIMEOUT, () -> subjects().contains("Updated: Review, first week"));
        driver.tap(driver.view(R.id.schedule_cancel));
        driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);
        awaitDayList(first, Collections.singletonList("Review, first week"));
        awaitDayList(second, Collections.singletonList("Review"));

        CalendarSteps.openFromDayList(driver, 0);
        driver.tap(driver.view(R.id.delete_schedule));
        // Delete choice 0 removes only the 8th: the 15th still lists "Review" afterwards, and one
        // cancellation goes out under the series title.
        CalendarSteps.pick(driver, 0);
        driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);
        driver.until("the occurrence gone", AppDriver.TIMEOUT, () -> CalendarSteps.dayList(driver).isEmpty());
        driver.until("its cancellation", AppDriver.TIMEOUT, () -> subjects().contains("Cancelled: Review"));
        awaitDayList(third, Collections.singletonList("Review"));

        CalendarSteps.openFromDayList(driver, 0);
        driver.tap(driver.view(R.id.delete_schedule));
        // Delete choice 1 removes the whole series: both the 15th and the already edited 1st end
        // up empty, and a second cancellation arrives.
        CalendarSteps.pick(driver, 1);
        driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);
        driver.until("the meeting gone", AppDriver.TIMEOUT, () -> CalendarSteps.dayList(driver).isEmpty());
        awaitDayList(first, Collections.emptyList());
        driver.until("the meeting's cancellation", AppDriver.TIMEOUT,
            () -> Collections.frequency(subjects(), "Cancelled: Review") == 2);
        assertTrue(subjects().toString(), subjects().containsAll(Arrays.asList("Invitation: Review")));
    }
}
