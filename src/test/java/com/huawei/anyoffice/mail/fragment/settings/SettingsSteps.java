/*
 * Holds the steps shared by the settings tests: signing in, waiting for the services the app
 * starts, moving through the menu and settings pages, and touching switches, radio buttons and
 * list dialogs. It also reads the engine's settings and cache size back as JSON. Steps that change
 * the UI end with driver.settle, so work the app has queued runs before the next step. trapExit
 * installs a JVM-wide security manager that turns the app's own System.exit calls into Exit.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Activity;
import android.app.Service;
import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.SettingsMainActivity;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.Permission;

/** Steps of the settings and menu jobs, as a user takes them from the mail list. */
public final class SettingsSteps {
    private SettingsSteps() {
    }

    /** A new install signed in as AppDriver does, once the app has started MessageService (the engine's pushes wait for it). */
    public static MailMainActivity signIn(AppDriver driver, MailServerRule server) {
        MailMainActivity main = driver.signIn(server);
        startService(driver, MessageService.class);
        return main;
    }

    /** Runs the app until it has asked to start a service of each of these classes (taking those requests). */
    @SafeVarargs
    public static void startService(AppDriver driver, Class<? extends Service>... types) {
        // Each class is waited on in turn. removeIf both tests for a matching start request and
        // takes it off the list, so one request never satisfies two waits.
        for (Class<? extends Service> type : types) {
            driver.until(type.getSimpleName() + " started by the app", AppDriver.TIMEOUT,
                () -> driver.startRequests.removeIf(start -> type.getName().equals(start.getComponent().getClassName())));
        }
        // The pause lets the services that have just started do their first work.
        driver.settle(300);
    }

    /**
     * The window in front of the screen on top (a dialog or another screen) went away: the screen
     * has the focus again, as the system tells it. The driver passes no window focus on, and the
     * app's queue of prompts (UpdateManager) moves on with it.
     */
    public static void focusBack(AppDriver driver) {
        // Losing focus and then regaining it mimics the system's messages when the front window
        // closes. The driver never sends these itself.
        driver.top().onWindowFocusChanged(false);
        driver.top().onWindowFocusChanged(true);
        driver.settle(200);
    }

    /** Opens the navigation menu from the mail list and taps one of its items. */
    public static Activity menu(AppDriver driver, int item) {
        driver.tap(driver.view(R.id.head_set));
        // The menu is a popup window, so the item is looked up in its content view and not in the
        // activity.
        driver.tap(driver.popup().getContentView().findViewById(item));
        return driver.settle(200);
    }

    /** Menu › Settings, then the row of one page: the page on top. */
    public static Fragment page(AppDriver driver, int row) {
        menu(driver, R.id.set);
        driver.waitFor(SettingsMainActivity.class, AppDriver.TIMEOUT);
        driver.tap(driver.view(row));
        driver.settle(300);
        return top(driver);
    }

    /** The page shown last over the settings menu. */
    public static Fragment top(AppDriver driver) {
        // Pages replace one another in the fragment_left container, so whatever it holds is the
        // page opened last.
        return driver.top().getFragmentManager().findFragmentById(R.id.fragment_left);
    }

    /** A view of the page on top (the menu beneath has views with the same ids). */
    public static View in(AppDriver driver, int id) {
        return top(driver).getView().findViewById(id);
    }

    /** A short touch on a slide switch, as a finger gives it. */
    public static void flip(AppDriver driver, View slide) {
        // Both events share one down time and the point (1,1). The up comes 50 ms after the down
        // with no movement in between.
        long now = SystemClock.uptimeMillis();
        slide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        driver.settle(100);
    }

    /** A tap on a radio button or box (it has no click listener of its own, so tap would refuse it). */
    public static void check(AppDriver driver, View button) {
        button.performClick();
        driver.settle(100);
    }

    /** Picks a row of the list dialog shown last. */
    public static void pick(AppDriver driver, int position) {
        ListView list = (ListView) driver.dialog().findViewById(R.id.dialog_listview);
        // When the list has not laid out enough rows (for example position 3 with only 2
        // children), a null view is passed and the click goes by position and id alone.
        list.performItemClick(list.getChildCount() > position ? list.getChildAt(position) : null, position, position);
        driver.settle(100);
    }

    /** A value as the engine gives it back to the app (getAllSettings). */
    public static String saved(String key) {
        try {
            // optString gives "" for a missing key, so a key that was never set and a key that was
            // emptied read the same.
            return new JSONObject(SettingsBSImpl.getInstance().loadSettings()).optString(key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the engine gives the value back for the key (some pages save on a thread). */
    public static void awaitSaved(AppDriver driver, String key, String value) {
        // value is the receiver of equals, so a null from saved() cannot throw.
        driver.until(key + " = " + value, AppDriver.TIMEOUT, () -> value.equals(saved(key)));
    }

    /** Thrown instead of ending the JVM when the app calls System.exit. */
    public static final class Exit extends SecurityException {
        Exit(int status) {
            // The message carries the exit status, for example "System.exit(0)", which tests
            // compare as a string.
            super("System.exit(" + status + ")");
        }
    }

    /** Makes the app's System.exit throw Exit for the rest of this JVM (each test class has its own). */
    @SuppressWarnings("removal")
    public static void trapExit() {
        // The empty checkPermission overrides allow every other check, so only exit behaves
        // differently. The manager stays for the rest of the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // only the app's own calls: the test runner ends its JVM with System.exit too
                if (StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
                        .filter(c -> !c.startsWith("java.") && !c.startsWith(SettingsSteps.class.getName()))
                        .findFirst().orElse("").startsWith("com.huawei.anyoffice.mail."))) {
                    throw new Exit(status);
                }
            }
        });
    }

    /** The size of the engine's mail cache, as the storage page asks for it. */
    static long cached() {
        try {
            // getString throws when folderSize is missing, and that becomes AssertionError. A
            // value that is not a number makes parseLong throw NumberFormatException.
            return Long.parseLong(new JSONObject(SettingsBSImpl.getInstance().getCachedFolderSize()).getString("folderSize"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
