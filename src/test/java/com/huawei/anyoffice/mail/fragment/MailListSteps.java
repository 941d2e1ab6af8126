package com.huawei.anyoffice.mail.fragment;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.MailFolderBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Steps on the mail list that the mail list and folder job tests share. */
final class MailListSteps {
    /** The mail server, which a test may stop to take the app offline. */
    static final class Server extends MailServerRule {
        void stop() {
            after();
        }

        /** Another mail client's connection to the user's mailbox on the server. */
        Store imap() throws MessagingException {
            Store store = Session.getInstance(new Properties()).getStore("imap");
            store.connect(host(), imapPort(), login(), password());
            return store;
        }

        /** The subjects in a folder on the server. */
        List<String> subjectsIn(String path) throws MessagingException {
            List<String> subjects = new ArrayList<String>();
            Store store = imap();
            try {
                Folder folder = store.getFolder(path);
                if (folder.exists()) {
                    folder.open(Folder.READ_ONLY);
                    for (jakarta.mail.Message m : folder.getMessages()) {
                        subjects.add(m.getSubject());
                    }
                    folder.close(false);
                }
            } finally {
                store.close();
            }
            return subjects;
        }
    }

    private MailListSteps() {
    }

    /** Signs in as AppDriver does, and lets the services the app started settle. */
    static MailMainActivity signIn(AppDriver driver, MailServerRule server) {
        MailMainActivity main = driver.signIn(server);
        driver.settle(500);
        return main;
    }

    /** The mails the list shows, top first. */
    static List<MailListItemBD> mails() {
        List<MailListItemBD> mails = new ArrayList<MailListItemBD>();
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

    /** The row of the list that shows the mail at an index. */
    static View row(AppDriver driver, int index) {
        ListView list = list(driver);
        driver.settle(100);
        return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** Taps the mail at an index of the list. */
    static void tapMail(AppDriver driver, int index) {
        ListView list = list(driver);
        int position = index + list.getHeaderViewsCount();
        list.performItemClick(row(driver, index), position, list.getItemIdAtPosition(position));
        driver.settle(100);
    }

    /** Holds a finger on the mail at an index until the list takes it as a long press. */
    static void longPressMail(AppDriver driver, int index) {
        View row = row(driver, index);
        ListView list = list(driver);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        driver.settle(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        driver.settle(100);
    }

    /**
     * A view of the screen a fragment shows over the list: the mailbox and folder screens share
     * ids, so the one on top is looked up by its fragment.
     */
    static View inFragment(AppDriver driver, String tag, int id) {
        android.app.Fragment fragment = driver.top().getFragmentManager().findFragmentByTag(tag);
        View view = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " in " + tag);
        }
        return view;
    }

    /** Opens the folder slide and taps the row at a position. */
    static void tapFolder(AppDriver driver, int position) {
        driver.tap(driver.view(R.id.barSlideArea));
        ListView slide = (ListView) driver.view(R.id.folder_list);
        driver.settle(100);
        slide.performItemClick(slide.getChildAt(position - slide.getFirstVisiblePosition()), position,
            slide.getItemIdAtPosition(position));
        driver.settle(100);
    }

    /** The folder paths a folder list (the slide or the mailbox screen) holds. */
    static List<String> folderPaths(ListView folders) {
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < folders.getCount(); i++) {
            paths.add(((MailFolderBD) folders.getItemAtPosition(i)).getFolderPath());
        }
        return paths;
    }

    /** Scrolls a folder list to a folder and returns the row that shows it, or null. */
    static View folderRow(AppDriver driver, ListView folders, String path) {
        int position = folderPaths(folders).indexOf(path);
        if (position < 0) {
            return null;
        }
        if (position < folders.getFirstVisiblePosition() || position > folders.getLastVisiblePosition()) {
            folders.setSelection(position);
            driver.settle(100);
        }
        return folders.getChildAt(position - folders.getFirstVisiblePosition());
    }

    /** Drags the list down from its top and lets go, as a user pulls to refresh. */
    static void pullDown(AppDriver driver) {
        ListView list = list(driver);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 630; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 630, 0));
    }
}
