/*
 * Saves one schedule on a day of this month and checks the month view. A dot in exactly the DOT
 * colour sits under that day only, and the list stays empty until the day is tapped. The title is
 * checked across paging back and forward and after the today button. Tapping the title folds the
 * view into a week, seen as a date title and a negative top margin on the list, and a second tap
 * restores the month.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * On a phone: the month shows a dot under each day with a schedule and lists the chosen day's
 * schedules; the pages move to the previous and next month, "today" comes back, and the title
 * folds the month to a week.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarMonthJobsTest {
    /**
     * Compared as an exact ARGB int with what dotColour reads for a day.
     */
    private static final int DOT = 0xff157efb;

    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    private String title() {
        return driver.text(R.id.header_title_calendar_month);
    }

    private static String month(Calendar c) {
        return new SimpleDateFormat("MMMM yyyy", Locale.US).format(c.getTime());
    }

    @Test
    public void monthShowsDotsAndDaysAndMoves() {
        driver.signIn(server);
        CalendarSteps.openCalendar(driver);
        Calendar today = Calendar.getInstance();
        // The 10th, or the 11th when today is the 10th, so the schedule never falls on today and
        // today's list can be checked as empty.
        Calendar day = CalendarSteps.dayOfThisMonth(today.get(Calendar.DAY_OF_MONTH) == 10 ? 11 : 10);
        // A day without a schedule, chosen the same way so it is never today: the 20th, or the
        // 21st when today is the 20th.
        Calendar other = CalendarSteps.dayOfThisMonth(today.get(Calendar.DAY_OF_MONTH) == 20 ? 21 : 20);
        CalendarSteps.newAllDay(driver, "Budget", day);
        CalendarSteps.save(driver, CalendarMonthActivity.class);

        assertEquals(month(today), title());
        driver.until("the dot", AppDriver.TIMEOUT, () -> CalendarSteps.dotColour(driver, day) == DOT);
        assertNotEquals(DOT, CalendarSteps.dotColour(driver, other));
        assertTrue(CalendarSteps.dayList(driver).isEmpty());
        assertEquals(View.VISIBLE, driver.view(R.id.calendar_no_schedule).getVisibility());
        CalendarSteps.tapDay(driver, day);
        driver.until("the day's list", AppDriver.TIMEOUT,
            () -> CalendarSteps.dayList(driver).equals(Collections.singletonList("Budget")));

        ViewPager pager = (ViewPager) driver.view(R.id.calendar_page);
        int page = pager.getCurrentItem();
        // Pages are months, so one page back is the previous month.
        CalendarSteps.swipeTo(driver, page - 1);
        Calendar previous = (Calendar) today.clone();
        // Only the month and year of previous and next are compared through month(), so the day is
        // fixed at the 1st.
        previous.set(Calendar.DAY_OF_MONTH, 1);
        previous.add(Calendar.MONTH, -1);
        assertEquals(month(previous), title());
        // The dot belongs to this month's day, so the same date in the previous month has none.
        assertNotEquals(DOT, CalendarSteps.dotColour(driver, day));
        // page + 1 is two pages on from the previous month, one past the starting month; next adds
        // two months to previous to match.
        CalendarSteps.swipeTo(driver, page + 1);
        Calendar next = (Calendar) previous.clone();
        next.add(Calendar.MONTH, 2);
        assertEquals(month(next), title());

        driver.tap(driver.view(R.id.calendar_today));
        driver.settle(300);
        assertEquals(month(today), title());
        // Because of the day chosen above, today has no schedule, so its list is empty.
        driver.until("today's list", AppDriver.TIMEOUT, () -> CalendarSteps.dayList(driver).isEmpty());

        driver.tap(driver.view(R.id.header_title_calendar_month));
        driver.settle(500);
        // Folded to a week, the title shows today's full date.
        assertEquals(new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(today.getTime()), title());
        // The negative top margin shows the list moved up over the folded month.
        assertTrue(((LinearLayout.LayoutParams) driver.view(R.id.calendar_list_ll).getLayoutParams()).topMargin < 0);
        driver.tap(driver.view(R.id.header_title_calendar_month));
        driver.settle(500);
        assertEquals(month(today), title());
    }
}
