/*
 * Shared steps that read and drive the mail list and the folder lists through the AppDriver. The
 * list's contents are read from the application's BD list rather than from rows, so they include
 * mails that are not laid out on screen. Rows are fetched only after the ListView has laid out and
 * scrolled to them. Touch helpers build MotionEvents by hand and dispatch them to the list, then
 * let the driver run the app until it has reacted. Every wait goes through driver.until with the
 * common timeout.
 */
package com.huawei.anyoffice.mail.fragment;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailFolderBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Steps on the mail list and the folder lists that the list, folder and reading tests share. */
final class MailListSteps {
    private MailListSteps() {
    }

    /** The mails the list shows, top first. */
    static List<MailListItemBD> mails() {
        List<MailListItemBD> mails = new ArrayList<MailListItemBD>();
        // Every entry is cast to MailListItemBD, so any other kind of BD in the application's list
        // would throw ClassCastException.
        for (BasicBD bd : ((AnyMailApplication) RuntimeEnvironment.getApplication()).getBdList()) {
            mails.add((MailListItemBD) bd);
        }
        return mails;
    }

    /** The subjects the list shows, top first. */
    static List<String> subjects() {
        List<String> subjects = new ArrayList<String>();
        for (MailListItemBD mail : mails()) {
            subjects.add(mail.getSubject());
        }
        return subjects;
    }

    static ListView list(AppDriver driver) {
        return (ListView) driver.view(R.id.mailListView);
    }

    /** Runs the app until the list shows mails with these subjects. */
    static void waitForMails(AppDriver driver, String... subjects) {
        // Holds once every given subject is listed, in any order and alongside any other mails.
        driver.until(String.join(", ", subjects) + " in the list", AppDriver.TIMEOUT,
            () -> subjects().containsAll(Arrays.asList(subjects)));
    }

    /** The row of the list that shows the mail at an index, once the list has laid out its current mails. */
    static View row(AppDriver driver, int index) {
        ListView list = list(driver);
        // Header rows come before the mails, so the adapter position is the index plus the header
        // count.
        int position = index + list.getHeaderViewsCount();
        // Waits for a finished layout with the position on screen; before that, getChildAt could
        // return a stale row or none.
        driver.until("row " + index + " shown", AppDriver.TIMEOUT, () -> !list.isLayoutRequested()
            && position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        // Children are numbered from the first visible position, so the position is made relative
        // to it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the mail at an index of the list. */
    static void tapMail(AppDriver driver, int index) {
        ListView list = list(driver);
        // The tap goes to the adapter position, past any header rows.
        driver.tapItem(list, index + list.getHeaderViewsCount());
    }

    /** Waits for the mail in the list and taps it. */
    static void tapMail(AppDriver driver, String subject) {
        waitForMails(driver, subject);
        // The index is read after the wait; with duplicate subjects, the first one listed is
        // tapped.
        tapMail(driver, subjects().indexOf(subject));
    }

    /** Holds a finger on the mail at an index until the list takes it as a long press. */
    static void longPressMail(AppDriver driver, int index) {
        View row = row(driver, index);
        ListView list = list(driver);
        // Presses at the centre of the row; row bounds are relative to the list, which is where
        // the events are sent.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // the device's clock, which moves as the app runs, must pass the long-press time
        driver.until("a long press", AppDriver.TIMEOUT,
            () -> SystemClock.uptimeMillis() - now > 2 * ViewConfiguration.getLongPressTimeout());
        // The up event keeps the down time so the list treats both as one gesture; the settle lets
        // the long-press handling run.
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        driver.settle(100);
    }

    /**
     * A view of the screen a fragment shows over the list: the mailbox and folder screens share
     * ids, so the one on top is looked up by its fragment.
     */
    static View inFragment(AppDriver driver, String tag, int id) {
        // The view is returned only when a fragment with the tag is attached and has a view;
        // otherwise the test fails with an AssertionError naming the id and tag.
        android.app.Fragment fragment = driver.top().getFragmentManager().findFragmentByTag(tag);
        View view = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " in " + tag);
        }
        return view;
    }

    /** Opens the folder slide and taps the folder (or view) of the given path once it is listed. */
    static void tapFolder(AppDriver driver, String path) {
        driver.tap(driver.view(R.id.barSlideArea));
        ListView slide = (ListView) driver.view(R.id.folder_list);
        driver.until(path + " in the slide", AppDriver.TIMEOUT, () -> folderPaths(slide).contains(path));
        // The index is taken again after the wait, from the slide's current items.
        driver.tapItem(slide, folderPaths(slide).indexOf(path));
    }

    /** The folder paths a folder list (the slide or the mailbox screen) holds, by position. */
    static List<String> folderPaths(ListView folders) {
        List<String> paths = new ArrayList<String>();
        // Items that are not MailFolderBD are kept as null so that indexes in the result still
        // match adapter positions.
        for (int i = 0; i < folders.getCount(); i++) {
            Object item = folders.getItemAtPosition(i);
            paths.add(item instanceof MailFolderBD ? ((MailFolderBD) item).getFolderPath() : null);
        }
        return paths;
    }

    /** On the mailbox screen: makes a folder a favourite, goes back to the mail list and opens the folder slide. */
    static ListView favourite(AppDriver driver, ListView folders, String path) {
        // The star is the check_off_parent view in the folder's row; finish leaves the mailbox
        // screen, and its list's absence is awaited before the slide is opened.
        driver.tap(folderRow(driver, folders, path).findViewById(R.id.check_off_parent));
        driver.tap(driver.view(R.id.new_relation_finish));
        driver.until("the mail list again", AppDriver.TIMEOUT, () -> driver.top().findViewById(R.id.mailbox_container_folder) == null);
        driver.tap(driver.view(R.id.barSlideArea));
        return (ListView) driver.view(R.id.folder_list);
    }

    /** The unread count a folder list shows beside a folder, or null when the folder is not listed. */
    static String unreadCount(AppDriver driver, ListView folders, String path) {
        View row = folderRow(driver, folders, path);
        // A row that is not found gives null instead of a count.
        return row == null ? null : ((TextView) row.findViewById(R.id.folder_unread_count)).getText().toString();
    }

    /** Scrolls a folder list to a folder and returns the row that shows it, or null. */
    static View folderRow(AppDriver driver, ListView folders, String path) {
        // indexOf gives -1 when the folder is not in the adapter at all, and callers use the null
        // result to assert that absence.
        int position = folderPaths(folders).indexOf(path);
        if (position < 0) {
            return null;
        }
        // Rows off screen have no child view, so the list is scrolled with setSelection and the
        // position is awaited on screen.
        if (position < folders.getFirstVisiblePosition() || position > folders.getLastVisiblePosition()) {
            folders.setSelection(position);
            driver.until(path + " shown", AppDriver.TIMEOUT, () -> position >= folders.getFirstVisiblePosition()
                && position <= folders.getLastVisiblePosition());
        }
        return folders.getChildAt(position - folders.getFirstVisiblePosition());
    }

    /** Drags the list down from its top and lets go, as a user pulls to refresh. */
    static void pullDown(AppDriver driver) {
        ListView list = list(driver);
        // a pull while the list syncs only scrolls it
        driver.until("the list done syncing", AppDriver.TIMEOUT, () -> !MailMainFragment.isMailSyncing() && !list.isLayoutRequested());
        // All events share one time stamp; the moves go in 40-pixel steps from y 30 to 630, 16
        // moves in all, a drag from near the top.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 630; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // Lifting at the end of the drag starts the refresh; the method does not wait for it, so
        // callers poll for its result.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 630, 0));
    }
}
