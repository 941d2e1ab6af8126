/*
 * Saves a schedule for today, opens the list view and plays the agenda page's part by hand. It
 * calls the interface the activity registered as "webview" and parses the script that the activity
 * evaluated back into the page. It checks, in order, the data handed over, the today button's
 * script, the opening of a tapped schedule and the return from it, and the calendar reopening in
 * the list view.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The list view hands the agenda page the schedules around today and opens the one the page
 * reports tapped; the calendar opens in the list view again once the user has left it there.
 * JavaScript does not run under Robolectric: the page's own calls into the app (asking for its
 * data, a tapped row) are made here as its script makes them, and what the app passes to the
 * page is read from the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarListJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void listShowsTheScheduleOpensItAndIsRemembered() throws Exception {
        driver.signIn(server);
        CalendarSteps.openCalendar(driver);
        Calendar today = Calendar.getInstance();
        CalendarSteps.newAllDay(driver, "Standup", today);
        CalendarSteps.save(driver, CalendarMonthActivity.class);
        driver.tap(driver.view(R.id.calendar_schedule_list));
        CalendarListActivity list = driver.waitFor(CalendarListActivity.class, AppDriver.TIMEOUT);

        WebView web = (WebView) driver.view(R.id.web_show);
        // The interface is fetched only after this URL has loaded, by which point the activity has
        // set up the WebView.
        driver.until("the agenda page", AppDriver.TIMEOUT,
            () -> "file:///android_asset/www/taskList.html".equals(shadowOf(web).getLastLoadedUrl()));
        CalendarListActivity.JavaScriptInterface page =
            (CalendarListActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("webview");
        // Acts as the page asking for its data; the short settle gives the reply time to be
        // evaluated.
        page.drawListChart();
        driver.settle(100);
        // pageData takes out the JSON array that was passed to drawListTask in the last evaluated
        // script.
        JSONArray schedules = CalendarSteps.pageData(shadowOf(web).getLastEvaluatedJavascript(), "drawListTask");
        assertEquals(1, schedules.length());
        JSONObject standup = schedules.getJSONObject(0);
        assertEquals("Standup", standup.getString("subject"));
        assertEquals("1", standup.getString("isAllDayEvent"));
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today.getTime());
        // An all-day schedule is handed over as midnight at the start of its day, in the form
        // yyyy-MM-dd HH:mm:ss.
        assertEquals(day + " 00:00:00", standup.getString("start"));

        driver.tap(driver.view(R.id.calendar_today));
        // The effect of the today button is checked as the exact script the activity evaluates.
        assertEquals("g15();", shadowOf(web).getLastEvaluatedJavascript());

        // The arguments a tapped row sends; when there is no exceptionStart, the literal text
        // "undefined" is passed in its place.
        page.openCalendarDetail(standup.getString("id"), standup.optString("exceptionStart", "undefined"),
            standup.getString("start"), standup.getString("end"));
        driver.waitFor(CalendarScheduleDetailActivity.class, AppDriver.TIMEOUT);
        assertEquals("Standup", driver.text(R.id.titleTV));
        driver.tap(driver.view(R.id.schedule_cancel));
        driver.waitFor(CalendarListActivity.class, AppDriver.TIMEOUT);

        // Leaving from the list view is what the calendar must remember when it is opened next.
        list.onBackPressed();
        driver.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        CalendarSteps.chooseCalendar(driver);
        // Opening the calendar again lands directly on the list view.
        driver.waitFor(CalendarListActivity.class, AppDriver.TIMEOUT);
    }
}
