/*
 * Follows the same steps as UpgradeJobsTest but offers "99". The test passes only if the upgrade
 * dialog shows with that number, so reaching the dialog is itself the check that the version was
 * taken as newer.
 */
package com.huawei.anyoffice.mail.view;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;
import com.huawei.anyoffice.sdk.app.AppInfo;
import com.huawei.anyoffice.sdk.app.AppManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Upgrade offered: a store version without a dot is compared with the installed one, which has
 * one, and offered like any newer version.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeVersionRulesTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void versionWithoutADotIsOffered() {
        // The offer has to be set before signIn, since the update check runs as part of signing
        // in.
        AppManager.offerForTest(new AppInfo("99", "Faster mail lists.", "", false));
        SettingsSteps.signIn(driver, server);
        // contains("99") would also accept "99.0", so this checks only that the number shows, not
        // how it is formatted.
        assertTrue(((TextView) UpgradeJobsTest.upgradeDialog(driver).findViewById(R.id.tv_newVersionName)).getText().toString().contains("99"));
    }
}
