/*
 * Runs the app's handling of a replaced package from start to finish under Robolectric. A fake
 * launcher package is installed with Favorites as its favourites provider, and the replace
 * broadcast is handed to the receivers. DeleteShortCutService is then started, and the
 * UNINSTALL_SHORTCUT broadcasts the app sends are read back. Favorites decides what the app finds
 * by matching the query arguments against three fixed rows, two of which name the app's package.
 * The test passes only when exactly those two titles are removed, in row order.
 */
package com.huawei.anyoffice.mail.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;
import com.huawei.anyoffice.mail.service.DeleteShortCutService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * When the app's package is replaced, the shortcuts the home screen keeps for it are removed
 * (one UNINSTALL_SHORTCUT each); the home screen's other shortcuts stay.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortCutJobsTest {
    /**
     * Package name of the fake home screen. The favourites authority is this name plus
     * ".settings", and the MAIN/HOME intent resolves to this same package.
     */
    private static final String LAUNCHER = "com.example.home";

    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The home screen's favourites: its shortcuts by title and intent. */
    public static class Favorites extends ContentProvider {
        /**
         * Each row is a title followed by an intent URI. The first two rows name the app's package
         * and the third names another package. A correct lookup therefore yields exactly the first
         * two rows, and the expected list in the test follows this order.
         */
        static final String[][] ROWS = {
            {"AnyMail", "#Intent;component=com.huawei.anyoffice.mail/.activity.StartActivity;end"},
            {"Mail to Ann", "#Intent;action=android.intent.action.VIEW;package=com.huawei.anyoffice.mail;end"},
            {"Clock", "#Intent;component=com.example.clock/.Main;end"},
        };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The column order title, intent matches each ROWS entry, so addRow can take a row
            // unchanged.
            MatrixCursor cursor = new MatrixCursor(new String[] {"title", "intent"});
            for (String[] row : ROWS) {
                // The selection string is ignored and only the arguments are read. args[1] to
                // args[3] are compared as exact titles, so args must hold at least four entries,
                // or this line throws.
                boolean titled = row[0].equals(args[1]) || row[0].equals(args[2]) || row[0].equals(args[3]);
                // args[0] is treated as a LIKE pattern: removing every '%' turns "%abc%" into the
                // substring "abc". A row whose intent contains that substring matches even when
                // its title does not.
                if (titled || row[1].contains(args[0].replace("%", ""))) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deleting does nothing and returns 0, so rows never leave ROWS. Removals can be seen
            // only through the broadcasts the app sends.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void replacedPackageLosesItsShortcuts() {
        SettingsSteps.signIn(driver, server);
        installHomeScreen();

        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        // the system hands its package broadcast to the receivers the manifest registers for it
        // (Robolectric's sendBroadcast does not match a manifest filter with a data scheme)
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(replaced)) {
            // Each matched receiver is called directly on the test thread, one after another, with
            // the same intent.
            receiver.onReceive(app, replaced);
        }
        // The service is started by hand, because under Robolectric a service started from a
        // receiver is only recorded, not run.
        SettingsSteps.startService(driver, DeleteShortCutService.class);
        // Waits for exactly two removal broadcasts. A third one, for the other package's row,
        // would make the assertion below fail.
        driver.until("the shortcuts removed", AppDriver.TIMEOUT, () -> removed().size() == 2);
        // The expected string keeps the ROWS order, so the removals must be sent in the order the
        // cursor returned the rows.
        assertEquals("[AnyMail, Mail to Ann]", removed().toString());
    }

    /**
     * Collects the shortcut titles of every UNINSTALL_SHORTCUT broadcast sent so far. Each call
     * rescans the full broadcast history, so a title sent twice is counted twice.
     */
    private List<String> removed() {
        List<String> titles = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.UNINSTALL_SHORTCUT".equals(sent.getAction())) {
                titles.add(sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            }
        }
        return titles;
    }

    /**
     * Makes a launcher package known to the package manager, makes it the answer to the MAIN/HOME
     * intent, and binds Favorites at the launcher's settings authority. Code that looks up the
     * home screen and queries its favourites therefore reaches ROWS.
     */
    private void installHomeScreen() {
        ProviderInfo favorites = new ProviderInfo();
        favorites.authority = LAUNCHER + ".settings";
        favorites.packageName = LAUNCHER;
        favorites.name = Favorites.class.getName();
        PackageInfo home = new PackageInfo();
        home.packageName = LAUNCHER;
        home.applicationInfo = new ApplicationInfo();
        home.applicationInfo.packageName = LAUNCHER;
        home.providers = new ProviderInfo[] {favorites};
        // The provider is declared in the package info, so the package manager lists it under the
        // launcher package.
        shadowOf(app.getPackageManager()).installPackage(home);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = LAUNCHER;
        launcher.activityInfo.name = LAUNCHER + ".Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        // Only this call creates the Favorites instance and registers it for the authority.
        // Without it, queries on the authority would find no provider.
        Robolectric.setupContentProvider(Favorites.class, favorites.authority);
    }
}
