/*
 * Drives the calendar screens under Robolectric through an AppDriver: each static step taps, types
 * or touches as a user would, then settles the driver or waits for the screen it leads to. Most
 * steps act on whichever screen is on top, so callers must keep the screens' order: openCalendar
 * before cellOf, tapDay, dotColour or swipeTo, and newAllDay before save. The month-page helpers
 * share one geometry, a grid of 7 columns by 6 rows over the CalendarDateView, with cell indexes
 * counted row by row. The rest read back what the app produced: the day list's adapter maps, the
 * JSON a web page is handed, the last toast and the raw mail the test server got.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.view.CalendarDateView;
import com.huawei.anyoffice.mail.view.WriteCapsule;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Steps on the calendar screens that the calendar job tests share. */
public final class CalendarSteps {
    /**
     * Only static steps, so no instances.
     */
    private CalendarSteps() {
    }

    /** From the mail list: the navigation menu, then "Calendar". */
    public static CalendarMonthActivity openCalendar(AppDriver driver) {
        // Only taps its way to the screen; the wait that follows is what makes the returned
        // activity the month screen.
        chooseCalendar(driver);
        // Waits rather than assuming the tap opened the screen at once, so the returned activity
        // is ready for the page helpers.
        return driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);
    }

    /**
     * Taps without waiting, so a caller that expects a screen other than the month screen does its
     * own wait.
     */
    public static void chooseCalendar(AppDriver driver) {
        driver.tap(driver.view(R.id.head_set));
        // The header menu is a PopupWindow rather than a dialog, so its entries are found in its
        // content view.
        PopupWindow menu = driver.popup();
        driver.tap(menu.getContentView().findViewById(R.id.calendar));
    }

    /** From the calendar: the add button, a title, all day on the given day. */
    public static void newAllDay(AppDriver driver, String title, Calendar day) {
        driver.tap(driver.view(R.id.head_add));
        // The title field and the switches belong to the add screen, so nothing can be typed until
        // it is on top.
        driver.waitFor(CalendarAddScheduleActivity.class, AppDriver.TIMEOUT);
        driver.type(driver.view(R.id.titleET), title);
        // The all-day switch gets a real down and up pair one pixel in from its corner instead of
        // driver.tap.
        touch(driver, driver.view(R.id.allday_sBtn), 1, 1);
        // The start and end fields each open a date picker that pickDate sets and confirms; both
        // get the same day, so the schedule covers that one day.
        driver.tap(driver.view(R.id.startTimeTV));
        pickDate(driver, day);
        driver.tap(driver.view(R.id.endTimeTV));
        pickDate(driver, day);
    }

    /** The add screen's "Done"; back on the calendar once the engine has the schedule. */
    public static void save(AppDriver driver, Class<? extends Activity> back) {
        driver.tap(driver.view(R.id.schedule_finish));
        // The screen passed in is the one expected on top after saving, such as
        // CalendarMonthActivity.
        driver.waitFor(back, AppDriver.TIMEOUT);
    }

    /** The day of this month, at midnight. */
    public static Calendar dayOfThisMonth(int day) {
        // Calendar.getInstance is lenient, so a day outside the month rolls over: 0 gives the last
        // day of the month before, and 32 in a 31-day month gives the 1st of the next.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        // Clearing every time field makes the result compare equal to other midnight dates of the
        // same day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The cell of the day on the month page shown (0 to 41, a row a week). */
    public static int cellOf(AppDriver driver, Calendar day) {
        CalendarDateView page = shownPage(driver);
        // The page's dates carry the time of day at which it was made, as the ones it is asked about do.
        Calendar at = Calendar.getInstance();
        // set(year, month, day) replaces only the date, so the hours, minutes and seconds of now
        // stay in place.
        at.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The index is read as row * 7 + column by tapDay and dotColour: index 16 is row 2, column
        // 2.
        return page.indexOfDate(at.getTime());
    }

    /** Taps the day's cell on the month page shown. */
    public static void tapDay(AppDriver driver, Calendar day) {
        CalendarDateView page = shownPage(driver);
        int index = cellOf(driver, day);
        // Touches the centre of the cell in the page's own coordinates: for index 16 on a page 700
        // by 600, x = 700 * 2.5 / 7 = 250 and y = 600 * 2.5 / 6 = 250.
        touch(driver, page, page.getWidth() * (index % 7 + 0.5f) / 7, page.getHeight() * (index / 7 + 0.5f) / 6);
    }

    /** The colour drawn where the month page puts the dot under the day's number. */
    public static int dotColour(AppDriver driver, Calendar day) {
        CalendarDateView page = shownPage(driver);
        int index = cellOf(driver, day);
        // The page is drawn into a bitmap of its own, because nothing here draws the window. It
        // must already be laid out, as createBitmap refuses a width or height of 0.
        Bitmap picture = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(picture));
        float cellWidth = page.getWidth() / 7f;
        float cellHeight = page.getHeight() / 6f;
        // The pixel is at the cell's horizontal centre and 94% down its row. For index 16 on a
        // page 700 by 600 that is x = 100 * 2.5 = 250 and y = 100 * 2.94 = 294.
        return picture.getPixel((int) (cellWidth * (index % 7 + 0.5f)), (int) (cellHeight * (index / 7 + 0.94f)));
    }

    /** The month page the calendar shows. */
    public static CalendarDateView shownPage(AppDriver driver) {
        ViewPager pager = (ViewPager) driver.view(R.id.calendar_page);
        // The pager also keeps neighbouring months as children, so the page shown is the one whose
        // left edge equals the pager's scroll.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return (CalendarDateView) child;
            }
        }
        // Reached when no child lines up with the scroll, for example while a swipe is still
        // between pages.
        throw new AssertionError("no month page shown");
    }

    /**
     * Swipes the month pages to the given one. The pager scrolls as frames are drawn; the window
     * here draws none, so its scroll is run to the end as the frames would.
     */
    public static void swipeTo(AppDriver driver, int page) {
        ViewPager pager = (ViewPager) driver.view(R.id.calendar_page);
        pager.setCurrentItem(page);
        // Time passes first, so that computeScroll then moves the pager to where its scroller has
        // got to; shownPage needs the page aligned with the scroll.
        driver.settle(400);
        pager.computeScroll();
        // A last settle lets the page change take effect before the caller reads the new page.
        driver.settle(0);
    }

    /** The titles of the day list under the month. */
    public static List<String> dayList(AppDriver driver) {
        ListView list = (ListView) driver.view(R.id.calendar_list);
        List<String> titles = new ArrayList<String>();
        // Reads the adapter rather than the rows on screen, so entries scrolled out of view are
        // counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a map. String.valueOf turns a missing "title" into the text "null"
            // instead of failing.
            titles.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("title")));
        }
        return titles;
    }

    /**
     * The schedules the app hands a calendar page in a call such as drawListTask('[...]'), read
     * back from the JavaScript string literal as the page's script gets them.
     */
    public static JSONArray pageData(String script, String function) throws JSONException {
        // The call must look exactly like function('...'); so that the literal is what lies
        // between the head and the final three characters.
        String head = function + "('";
        // The whole script is the assertion's message, so a failure shows what the app evaluated.
        assertTrue(script, script.startsWith(head) && script.endsWith("');"));
        String literal = script.substring(head.length(), script.length() - 3);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c != '\\') {
                text.append(c);
            } else if (literal.charAt(++i) == 'x') {
                text.append((char) Integer.parseInt(literal.substring(i + 1, i + 3), 16));
                // Together with the loop's own i++, this moves past both hex digits.
                i += 2;
            } else if (literal.charAt(i) == 'u') {
                text.append((char) Integer.parseInt(literal.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                text.append(literal.charAt(i));
            }
        }
        return new JSONArray(text.toString());
    }

    /** Opens the schedule at the position of the day list. */
    public static void openFromDayList(AppDriver driver, int position) {
        ListView list = (ListView) driver.view(R.id.calendar_list);
        // getChildAt counts the rows on screen, so the position must be a visible row and the list
        // must be scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, position);
        driver.waitFor(CalendarScheduleDetailActivity.class, AppDriver.TIMEOUT);
    }

    /** The text of the app's last toast (its own view with the message). */
    public static String toast() {
        // Null when no toast has been shown yet.
        Toast toast = ShadowToast.getLatestToast();
        // The app's toast uses its own layout, so the text is taken from that view's R.id.toast
        // and trimmed.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast)).getText().toString().trim();
    }

    /** The back key, pressed and let go, as the window hands it on. */
    public static void pressBack(AppDriver driver) {
        View decor = driver.top().getWindow().getDecorView();
        // Sent through the decor view, so the window routes it as it would a hardware key. An
        // activity acts on back only when the key is released after being pressed, so both events
        // are needed.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        driver.settle(100);
    }

    /**
     * Turns a wheel picker on by the given number of entries, one flick at a time, as a user's
     * finger does: the wheel turns as frames are drawn, which are run here to the end of each turn.
     */
    public static void spin(AppDriver driver, NumberPicker picker, int steps) {
        for (int i = 0; i < steps; i++) {
            // Each step is one accessibility scroll forward, which moves the wheel one entry.
            picker.getAccessibilityNodeProvider().performAction(View.NO_ID,
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
            // 50 frames of 20 ms, so each flick gets a second of time. For 3 steps that makes 150
            // frames and 3 seconds.
            for (int frame = 0; frame < 50; frame++) {
                driver.settle(20);
                picker.computeScroll();
            }
        }
    }

    /** Picks an entry of the app's list dialog (repeat, reminder, end of repeat, ...). */
    public static void pick(AppDriver driver, int position) {
        // Only for the app's own list dialog, whose list has R.id.dialog_listview; other dialogs
        // have no such list.
        ListView list = (ListView) driver.dialog().findViewById(R.id.dialog_listview);
        // The item listener receives the position, so no row view is passed.
        list.performItemClick(null, position, position);
        driver.settle(100);
    }

    /** A finger put down and lifted at once at the point of the view. */
    public static void touch(AppDriver driver, View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time, and the release comes 50 ms after it. Coordinates
        // are in the view's own space, because the events go straight to the view and not through
        // the window.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        driver.settle(100);
    }

    /** Sets the date picker that is showing to the day and confirms it. */
    public static void pickDate(AppDriver driver, Calendar day) {
        // The dialog on top must be a date picker, or the cast fails.
        DatePickerDialog dialog = (DatePickerDialog) driver.dialog();
        // Calendar's months start at 0, as DatePickerDialog's do, so they pass through unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // updateDate only moves the picker; the date reaches the app when the positive button is
        // tapped.
        driver.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Taps the view that ends the screen on top and hands its result to the screen below, as
     * Android does: the driver starts each screen on its own and routes no results.
     */
    public static void finishWithResult(AppDriver driver, int id) {
        // Taken before the tap, because afterwards the top is the screen below.
        Activity callee = driver.top();
        driver.tap(driver.view(id));
        Activity caller = driver.until("the screen below", AppDriver.TIMEOUT, () -> driver.top() != callee);
        // Robolectric matches the result to the request by the intent that started the callee, so
        // that intent is passed along with the callee's result code and data.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
            shadowOf(callee).getResultIntent());
        driver.settle(0);
    }

    /** Types an address into the invitees' field and ends it with the keyboard's action key. */
    public static void invite(AppDriver driver, String address) {
        WriteCapsule field = null;
        View container = driver.view(R.id.to_capsule_container);
        // Looks among the container's focusable views; if several are capsules, the last one found
        // is used.
        for (View v : container.getFocusables(View.FOCUS_FORWARD)) {
            if (v instanceof WriteCapsule) {
                field = (WriteCapsule) v;
            }
        }
        // Focus first, so that the text and the editor action go to the field the user would be
        // typing in.
        field.requestFocus();
        field.setText(address);
        // The Done action goes through the field's own input connection, as the keyboard's action
        // key would.
        field.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
        driver.settle(100);
    }

    /** Waits for the invitation the server receives and returns it as sent, its calendar part included. */
    public static String invitation(AppDriver driver, MailServerRule server) throws Exception {
        // Waits for at least one received message and takes the first, so the invitation must be
        // the first mail the server gets.
        driver.until("the invitation", AppDriver.TIMEOUT, () -> server.receivedMessages().length > 0);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // writeTo gives the whole MIME message, including its calendar part, which is then read as
        // UTF-8.
        server.receivedMessages()[0].writeTo(raw);
        return raw.toString("UTF-8");
    }
}
