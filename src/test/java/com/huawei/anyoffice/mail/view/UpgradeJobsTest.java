/*
 * Sets an app store offer before sign-in, so the update check after sign-in returns it. It then
 * checks the dialog's version and description, closes the dialog with tv_nextRemind and reads the
 * About screen. upgradeDialog is static and package-visible so that UpgradeVersionRulesTest can
 * wait the same way.
 */
package com.huawei.anyoffice.mail.view;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.AboutActivity;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;
import com.huawei.anyoffice.sdk.app.AppInfo;
import com.huawei.anyoffice.sdk.app.AppManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * With an app store that offers a newer version, which only a test can make the stand-in do:
 * after sign-in the upgrade dialog shows the new version; "later" closes it, and About then
 * offers the upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void newerVersionIsOffered() {
        // This must run before signIn. AppManager keeps the offer in a static field and returns it
        // as-is from checkUpdateWithAppid, so the offer also lasts for later calls in the same
        // process.
        AppManager.offerForTest(new AppInfo("99.0", "Faster mail lists.", "", false));
        SettingsSteps.signIn(driver, server);
        Dialog upgrade = upgradeDialog(driver);
        // The version view is only required to contain the number, so the view may hold other text
        // around it.
        assertTrue(((TextView) upgrade.findViewById(R.id.tv_newVersionName)).getText().toString().contains("99.0"));
        assertEquals("Faster mail lists.", ((TextView) upgrade.findViewById(R.id.tv_description)).getText().toString());
        // tv_nextRemind is the "later" choice; the dialog must be gone right after the tap.
        driver.tap(upgrade.findViewById(R.id.tv_nextRemind));
        assertFalse(upgrade.isShowing());

        // menu(...) is called only once MailMainActivity is current again after the dialog.
        driver.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        menu(driver, R.id.about);
        AboutActivity about = driver.waitFor(AboutActivity.class, AppDriver.TIMEOUT);
        // Choosing "later" does not drop the offer, so About still reports a new version and shows
        // update_tv.
        assertEquals(about.getString(R.string.about_find_new_version_1), driver.text(R.id.version_tv));
        assertEquals(View.VISIBLE, driver.view(R.id.update_tv).getVisibility());
    }

    /** Waits for the upgrade dialog, giving the window focus back as the prompts queue needs. */
    static Dialog upgradeDialog(AppDriver driver) {
        // until calls the lambda repeatedly up to TIMEOUT. If the latest dialog is another kind,
        // or an UpdateDialog that is not yet showing, focusBack runs and another round follows.
        driver.until("the upgrade dialog", AppDriver.TIMEOUT, () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown instanceof UpdateDialog && shown.isShowing()) {
                return true;
            }
            SettingsSteps.focusBack(driver);
            return false;
        });
        // After the wait this is the showing UpdateDialog. If the wait ended without one, the
        // caller's findViewById fails the test.
        return ShadowDialog.getLatestDialog();
    }
}
