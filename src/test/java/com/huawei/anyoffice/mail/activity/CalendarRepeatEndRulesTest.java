/*
 * Sets a weekly repeat, ends it first on a date and then switches the end to a number of times. It
 * checks that the invitation carries a COUNT equal to the number shown on the form and has no
 * UNTIL, so the earlier date no longer counts.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * A repeating schedule whose end is first picked as a date and then changed to a number of times,
 * keeping the number shown, saves and repeats that many times.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRepeatEndRulesTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void repeatEndChangedFromADateToANumberOfTimes() throws Exception {
        driver.signIn(server);
        CalendarSteps.openCalendar(driver);
        CalendarSteps.newAllDay(driver, "Stand-up", CalendarSteps.dayOfThisMonth(1));
        driver.tap(driver.view(R.id.repeatll));
        CalendarSteps.pick(driver, 2);
        driver.tap(driver.view(R.id.deadline_ll));
        CalendarSteps.pick(driver, 1);
        // The end is first set to the 10th, only to be replaced below.
        CalendarSteps.pickDate(driver, CalendarSteps.dayOfThisMonth(10));
        driver.tap(driver.view(R.id.deadline_ll));
        // Deadline choice 2 switches the end to a number of times, using the count the form then
        // shows.
        CalendarSteps.pick(driver, 2);
        // Keeps only the digits of the shown text, so a label with 10 in it becomes "10"; the
        // assertion fails on an empty result instead of matching a bare "COUNT=".
        String times = driver.text(R.id.deadlineTimeTV).replaceAll("\\D", "");
        // The invitee makes the app send the invitation whose rule is checked.
        driver.tap(driver.view(R.id.invitell));
        driver.waitFor(CalendarInviteActivity.class, AppDriver.TIMEOUT);
        CalendarSteps.invite(driver, "ann@mail.test");
        CalendarSteps.finishWithResult(driver, R.id.schedule_finish);
        CalendarSteps.save(driver, CalendarMonthActivity.class);

        String ics = CalendarSteps.invitation(driver, server);
        assertTrue(ics, ics.contains("RRULE:FREQ=WEEKLY"));
        assertTrue(times + "\n" + ics, !times.isEmpty() && ics.contains("COUNT=" + times));
        assertFalse(ics, ics.contains("UNTIL="));
    }
}
