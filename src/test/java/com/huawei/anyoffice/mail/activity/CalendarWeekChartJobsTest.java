/*
 * Runs one pad-sized scenario on the week chart that the month screen shows in a WebView. It saves
 * a schedule for today, checks the JSON the app hands the page and the month bar's labels, pages a
 * month back and returns to today, then opens the schedule as the page does on a tap. The WebView
 * and its JavaScript interface are looked up only after the chart file has loaded, and week()
 * needs both. Every read of the page goes through driver.until, because the app answers on its own
 * time.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * On a pad: the week chart page gets the week's schedules with their places in the chart,
 * the bar moves a month back and "today" returns, and a schedule the page reports tapped opens.
 * JavaScript does not run under Robolectric: the page's calls into the app (asking for the week,
 * a tapped schedule) are made here as its script makes them, and what the app passes to the page
 * is read from the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class CalendarWeekChartJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    /**
     * The object bound to the WebView under the name "webview"; the test calls its methods as the
     * page's script would.
     */
    private CalendarMonthActivity.JavaScriptInterface page;

    private WebView web;

    /** The schedules the app gives the page when the page, once loaded, asks for them. */
    private JSONArray week() {
        // Plays the page asking for its week, then reads the app's answer back from the last
        // script evaluated on the WebView.
        page.drawWeekChart();
        driver.settle(50);
        try {
            // If the last script is a call to anything other than drawWeekTask, pageData's
            // assertion fails.
            return CalendarSteps.pageData(shadowOf(web).getLastEvaluatedJavascript(), "drawWeekTask");
        } catch (JSONException e) {
            // Wrapped in an unchecked error, so week() can be used inside until's lambdas.
            throw new AssertionError(e);
        }
    }

    private static String month(Calendar c, int offset) {
        Calendar m = (Calendar) c.clone();
        m.set(Calendar.DAY_OF_MONTH, 1);
        m.add(Calendar.MONTH, offset);
        // The full English month name of the month offset from c: an offset of -1 in January gives
        // December of the year before.
        return new SimpleDateFormat("MMMM", Locale.US).format(m.getTime());
    }

    @Test
    public void weekChartGetsTheWeekAndMoves() throws Exception {
        driver.signIn(server);
        CalendarSteps.openCalendar(driver);
        Calendar today = Calendar.getInstance();
        CalendarSteps.newAllDay(driver, "Offsite", today);
        CalendarSteps.save(driver, CalendarMonthActivity.class);
        web = (WebView) driver.view(R.id.calendar_schedule_web);
        driver.until("the week chart", AppDriver.TIMEOUT,
            () -> "file:///android_asset/www/weekChart.html".equals(shadowOf(web).getLastLoadedUrl()));
        page = (CalendarMonthActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("webview");
        // Retried until the saved schedule reaches the app and the page's data holds exactly one
        // entry.
        driver.until("the week's schedule", AppDriver.TIMEOUT, () -> week().length() == 1);
        JSONObject offsite = week().getJSONObject(0);
        assertEquals("Offsite", offsite.getString("subject"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today.getTime()) + " 00:00:00",
            offsite.getString("start"));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the chart's column is one less:
        // a Wednesday, 4, is column 3.
        assertEquals(today.get(Calendar.DAY_OF_WEEK) - 1, offsite.getInt("week"));
        assertEquals(month(today, -1), driver.text(R.id.calendar_back_tv));
        assertEquals(month(today, 1), driver.text(R.id.calendar_forward_tv));

        // a week of the month before, which ends before today
        driver.tap(driver.view(R.id.calendar_btn_back_ll));
        // The header title starts with the month name, before its first space.
        assertEquals(month(today, -1), driver.text(R.id.header_title_calendar_month).split(" ")[0]);
        // The week shown lies wholly before today, so the page's data must become empty.
        driver.until("last month's week", AppDriver.TIMEOUT, () -> week().length() == 0);
        driver.tap(driver.view(R.id.calendar_today));
        driver.until("today's week", AppDriver.TIMEOUT, () -> week().length() == 1);

        // Passes the entry's own id and times, as the page does when that bar is tapped.
        page.openCalendarDetail(offsite.getString("id"), offsite.getString("exceptionStart"),
            offsite.getString("start"), offsite.getString("end"));
        driver.waitFor(CalendarScheduleDetailActivity.class, AppDriver.TIMEOUT);
        assertEquals("Offsite", driver.text(R.id.titleTV));
    }
}
