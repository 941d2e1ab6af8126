/*
 * Adds a custom repeat of every month on the 3rd through the custom repeat screen. It saves with
 * an invitee so that an invitation is sent, then checks the invitation's rule. Finally it pages
 * the month view forward and expects the schedule on the 3rd of the next month.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.NumberPicker;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;

/**
 * CalendarAddJobsTest with a repeat of the user's own (CalendarAddCustomActivity): every month on
 * the same day, with no end, so it is there again next month.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarCustomRepeatJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void customMonthlyRepeat() throws Exception {
        driver.signIn(server);
        CalendarSteps.openCalendar(driver);
        Calendar day = CalendarSteps.dayOfThisMonth(3);
        CalendarSteps.newAllDay(driver, "Rent", day);
        driver.tap(driver.view(R.id.repeatll));
        // Repeat choice 6 leads to the custom repeat screen, which the next line waits for.
        CalendarSteps.pick(driver, 6);
        driver.waitFor(CalendarAddCustomActivity.class, AppDriver.TIMEOUT);
        driver.tap(driver.view(R.id.frequencyLayout));
        // Spins the frequency picker to value 2, which the label check that follows shows to be
        // Monthly.
        CalendarSteps.spin(driver, (NumberPicker) driver.view(R.id.frequencyNP), 2);
        assertEquals("Monthly", driver.text(R.id.repeatFrequencyTv));
        CalendarSteps.finishWithResult(driver, R.id.schedule_finish);
        // The summary that the form shows once the custom screen returns its result.
        assertEquals("Repeats every month on the 3rd", driver.text(R.id.repeatTv));
        // The invitee is there so that an invitation mail carrying the rule is sent and can be
        // read.
        driver.tap(driver.view(R.id.invitell));
        driver.waitFor(CalendarInviteActivity.class, AppDriver.TIMEOUT);
        CalendarSteps.invite(driver, "ann@mail.test");
        CalendarSteps.finishWithResult(driver, R.id.schedule_finish);
        CalendarSteps.save(driver, CalendarMonthActivity.class);
        // no end of the repeat was chosen
        assertTrue(CalendarSteps.invitation(driver, server).contains("RRULE:FREQ=MONTHLY;BYMONTHDAY=3;INTERVAL=1\r\n"));

        ViewPager pager = (ViewPager) driver.view(R.id.calendar_page);
        // One page forward in the month pager is the next month.
        CalendarSteps.swipeTo(driver, pager.getCurrentItem() + 1);
        // Cloned so that day stays on the 3rd of this month; adding one month keeps day 3, so the
        // 3rd of one month becomes the 3rd of the next.
        Calendar nextMonth = (Calendar) day.clone();
        nextMonth.add(Calendar.MONTH, 1);
        CalendarSteps.tapDay(driver, nextMonth);
        driver.until("next month's rent", AppDriver.TIMEOUT,
            () -> CalendarSteps.dayList(driver).equals(Collections.singletonList("Rent")));
    }
}
