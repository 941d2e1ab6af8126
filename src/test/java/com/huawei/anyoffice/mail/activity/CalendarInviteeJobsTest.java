/*
 * Puts a meeting organized by someone else straight into the calendar store through
 * CalendarBSImpl, then opens its detail as the invitee. The answer bar takes the place of the edit
 * bar. Accepting disables the accept button and stores status "1", and this holds after the detail
 * is reopened. Refusing disables the refuse button and removes the meeting from the day list.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.CalendarScheduleBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bs.impl.CalendarBSImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;

/** For an invitee: the detail of another's meeting answers it; a refused meeting leaves the calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarInviteeJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void inviteeAcceptsThenRefuses() {
        driver.signIn(server);
        // Bob's meeting request, as the mail server puts it into the user's calendar.
        Calendar today = CalendarSteps.dayOfThisMonth(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        PersonBD bob = new PersonBD();
        bob.setAddress("bob@mail.test");
        bob.setDisplayName("Bob");
        CalendarScheduleBD request = new CalendarScheduleBD();
        request.setSubject("Planning");
        // Start and end are Unix seconds written as strings; 86400 seconds is one day, so the
        // all-day event spans exactly today.
        request.setStart(String.valueOf(today.getTimeInMillis() / 1000));
        request.setEnd(String.valueOf(today.getTimeInMillis() / 1000 + 86400));
        request.setIsAllDayEvent("1");
        // "0" marks the user as not the organizer, and the detail below shows the invitee's bars
        // for it.
        request.setIsOrganizer("0");
        request.setCreator(bob);
        // The id returned by createSchedule is kept so that the stored status can be read after
        // the answer.
        String id = CalendarBSImpl.getInstance().createSchedule(request).getId();

        CalendarSteps.openCalendar(driver);
        driver.until("the request", AppDriver.TIMEOUT,
            () -> CalendarSteps.dayList(driver).equals(Collections.singletonList("Planning")));
        CalendarSteps.openFromDayList(driver, 0);
        assertEquals("Bob", driver.text(R.id.organigerTV));
        assertEquals(View.GONE, driver.view(R.id.schedule_bar_edit).getVisibility());
        assertEquals(View.VISIBLE, driver.view(R.id.bottom_tools_bar).getVisibility());
        assertTrue(driver.view(R.id.bottomBarAcceptLL).isEnabled());

        driver.tap(driver.view(R.id.bottomBarAcceptLL));
        // The accept button turning disabled is the sign that the answer has completed.
        driver.until("the answer", AppDriver.TIMEOUT, () -> !driver.view(R.id.bottomBarAcceptLL).isEnabled());
        assertEquals("1", CalendarBSImpl.getInstance().getSchedule(id).getStatus());
        driver.tap(driver.view(R.id.schedule_cancel));
        driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);
        CalendarSteps.openFromDayList(driver, 0);
        // After reopening, the accept button is still disabled, so the answer was stored and not
        // only shown.
        assertFalse(driver.view(R.id.bottomBarAcceptLL).isEnabled());

        driver.tap(driver.view(R.id.bottomBarRefuseLL));
        driver.until("the refusal", AppDriver.TIMEOUT, () -> !driver.view(R.id.bottomBarRefuseLL).isEnabled());
        driver.tap(driver.view(R.id.schedule_cancel));
        driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);
        driver.until("the meeting gone", AppDriver.TIMEOUT, () -> CalendarSteps.dayList(driver).isEmpty());
    }
}
