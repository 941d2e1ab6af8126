/*
 * Takes one new-schedule form through its refusal paths, then deletes a schedule that does not
 * repeat. An empty title is refused with a toast, and so is a two-day event with repeat choice 1.
 * Back from the invite screen and back from the changed form each open a dialog, and its center
 * button leaves. After the refusal and again after leaving the form, the stored schedule "1"
 * reports error code "1".
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.CalendarBSImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;

/**
 * The rules CalendarDetailJobsTest and CalendarAddJobsTest rest on: a schedule needs a title and
 * may not last longer than its repeat; leaving the invitees or the form changed (back key) asks
 * first; a single schedule is deleted after a confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarFormRulesTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void formRulesAndDeletingASingleSchedule() {
        driver.signIn(server);
        CalendarSteps.openCalendar(driver);
        Calendar today = Calendar.getInstance();
        // Starts with an empty title so that the first finish is refused.
        CalendarSteps.newAllDay(driver, "", today);
        driver.tap(driver.view(R.id.schedule_finish));
        assertEquals("Enter a title.", CalendarSteps.toast());

        driver.type(driver.view(R.id.titleET), "Trip");
        Calendar nextDay = (Calendar) today.clone();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        driver.tap(driver.view(R.id.endTimeTV));
        // Ending on the next day makes the event span two days, which the toast below shows is
        // longer than the interval of repeat choice 1.
        CalendarSteps.pickDate(driver, nextDay);
        driver.tap(driver.view(R.id.repeatll));
        CalendarSteps.pick(driver, 1);
        driver.tap(driver.view(R.id.schedule_finish));
        assertEquals("The event lasts longer than its repeat interval.", CalendarSteps.toast());
        // Read straight from CalendarBSImpl, not from the screen.
        assertEquals("1", CalendarBSImpl.getInstance().getSchedule("1").getErrorCode());

        driver.tap(driver.view(R.id.invitell));
        driver.waitFor(CalendarInviteActivity.class, AppDriver.TIMEOUT);
        CalendarSteps.invite(driver, "ann@mail.test");
        CalendarSteps.pressBack(driver);
        // Back only opens a dialog, so the activity is not finishing until the dialog's center
        // button is tapped.
        assertFalse(driver.top().isFinishing());
        driver.tap(driver.inDialog(R.id.centerBtn));
        driver.waitFor(CalendarAddScheduleActivity.class, AppDriver.TIMEOUT);

        CalendarSteps.pressBack(driver);
        assertFalse(driver.top().isFinishing());
        driver.tap(driver.inDialog(R.id.centerBtn));
        driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);
        // Leaving the form does not change the error code of the stored schedule.
        assertEquals("1", CalendarBSImpl.getInstance().getSchedule("1").getErrorCode());

        CalendarSteps.newAllDay(driver, "Dentist", today);
        CalendarSteps.save(driver, CalendarMonthActivity.class);
        driver.until("the schedule", AppDriver.TIMEOUT,
            () -> CalendarSteps.dayList(driver).equals(Collections.singletonList("Dentist")));
        CalendarSteps.openFromDayList(driver, 0);
        driver.tap(driver.view(R.id.delete_schedule));
        // For this schedule, delete asks in a dialog instead of offering the choices used for a
        // repeating meeting; its right button deletes.
        driver.tap(driver.inDialog(R.id.rightBtn));
        driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);
        driver.until("the schedule gone", AppDriver.TIMEOUT, () -> CalendarSteps.dayList(driver).isEmpty());
    }
}
