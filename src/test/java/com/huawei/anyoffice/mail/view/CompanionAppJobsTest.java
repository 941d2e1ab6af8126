/*
 * Opens the main menu's file manager entry twice under Robolectric. The first time, the package
 * that SuperActivity.getmPackageName returns is not on the device, and the test checks the toast's
 * text. Then the test registers that package with the shadow PackageManager and checks the action
 * and extra of the intent the app sends out.
 */
package com.huawei.anyoffice.mail.view;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.menu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.SuperActivity;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The menu's file manager belongs to the gateway suite. Without the suite the menu says it
 * is not installed; with it, the suite's file manager is asked for and the user leaves the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionAppJobsTest {
    /**
     * JUnit applies the rule around each test method, and the field is created anew with each test
     * instance, so no server state carries over between tests.
     */
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    /**
     * The Robolectric application is used to format the expected string from the app's own
     * resources and to reach the PackageManager that the app queries.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileManagerOfTheSuite() {
        SettingsSteps.signIn(driver, server);
        // The package name is read once, after sign-in, and serves as both the name in the
        // expected message and the package installed below, so both halves concern the same
        // package.
        String suite = SuperActivity.getmPackageName();
        menu(driver, R.id.fileManager);
        // the app's toasts carry their own view (Widget.showToast)
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast);
        // The expected text is the app's resource formatted with the package name, so the check
        // follows the string's translation. trim drops any whitespace around the shown text.
        assertEquals(app.getString(R.string.application_not_installed, suite), toast.getText().toString().trim());

        // applicationInfo is filled as well, with the same package name, so lookups that read the
        // package's application info also find it.
        PackageInfo installed = new PackageInfo();
        installed.packageName = suite;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = suite;
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The install has to come before this second click, because the first click's outcome
        // shows the app looks for the package when the entry is clicked.
        driver.tap(driver.view(R.id.head_set));
        driver.popup().getContentView().findViewById(R.id.fileManager).performClick();
        // This is the intent the second click sends; its action and its targetActivity extra are
        // how the file manager is asked for.
        Intent fileManager = driver.nextOutsideIntent(AppDriver.TIMEOUT);
        assertEquals("android.intent.action_hw.FILEMANAGER", fileManager.getAction());
        assertEquals("fileManager", fileManager.getStringExtra("targetActivity"));
    }
}
