/*
 * Runs the schedule-reminder path. Date reminders are switched on in settings, and a schedule
 * titled "Design review" is created in the calendar with a reminder chosen from the list. The
 * notice is found by its title and not by id, and its saved intent is replayed through
 * DoPushClickService. The detail activity's currentStartTime is then checked to lie within the
 * next hour.
 */
package com.huawei.anyoffice.mail.service;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.awaitSaved;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.check;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.menu;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.CalendarAddScheduleActivity;
import com.huawei.anyoffice.mail.activity.CalendarMonthActivity;
import com.huawei.anyoffice.mail.activity.CalendarScheduleDetailActivity;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Schedule reminders: a new schedule (at the next full hour, reminded two days
 * before) is announced by a notification as soon as its reminder is due; tapping the
 * notification opens the schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleReminderJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    private final NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void reminderIsAnnouncedAndOpensTheSchedule() {
        SettingsSteps.signIn(driver, server);
        page(driver, R.id.settings_id_remind);
        check(driver, in(driver, R.id.id_text_cbox5));
        // Blocks until the date-reminder setting is saved with this value, before the schedule is
        // created.
        awaitSaved(driver, "dateRmdMode", "31");
        driver.tap(driver.view(R.id.back));
        driver.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);

        menu(driver, R.id.calendar);
        driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);
        driver.tap(driver.view(R.id.head_add));
        driver.waitFor(CalendarAddScheduleActivity.class, AppDriver.TIMEOUT);
        driver.type(driver.view(R.id.titleET), "Design review");
        driver.tap(driver.view(R.id.remindll));
        // Picks the entry at position 8 of the reminder list.
        SettingsSteps.pick(driver, 8);
        driver.tap(driver.view(R.id.schedule_finish));
        driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);
        // A reminder two days ahead of a start within the next hour is already due, so the notice
        // comes at once instead of after a wait.
        driver.until("the reminder", AppDriver.TIMEOUT, () -> reminder() != null);
        Notification notice = reminder();
        Robolectric.buildService(DoPushClickService.class, shadowOf(notice.contentIntent).getSavedIntent())
            .create().startCommand(0, 1);
        CalendarScheduleDetailActivity detail = driver.waitFor(CalendarScheduleDetailActivity.class, AppDriver.TIMEOUT);
        // currentStartTime is read as seconds since the epoch. Subtracting the current time in
        // seconds gives the time left: with a start at 11:00 and the time now 10:20, the result is
        // 2400.
        long untilStart = Long.parseLong(detail.getIntent().getStringExtra("currentStartTime")) - System.currentTimeMillis() / 1000;
        // The start must lie in the future and at most an hour away, which fits a schedule at the
        // next full hour.
        assertTrue(untilStart > 0 && untilStart <= 3600);
    }

    /**
     * Returns the posted notification whose title equals the schedule's title, or null if there is
     * none yet. Matching by title keeps other notices, such as new-mail notices, from being picked
     * up.
     */
    private Notification reminder() {
        for (Notification n : shadowOf(notices).getAllNotifications()) {
            if ("Design review".equals(shadowOf(n).getContentTitle().toString())) {
                return n;
            }
        }
        return null;
    }
}
