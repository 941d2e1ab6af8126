/*
 * Tests the "clear account data" exit path. After one delivered mail is cached, the exit dialog's
 * clear option is confirmed while System.exit is trapped. The test catches Exit and then checks
 * that the engine's address and login flag are emptied, the cache is zero and the welcome-page
 * flag is set.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.cached;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.menu;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.SettingsMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Clear account data: confirmed, the engine forgets the account and its cached mail, the app's
 * own records of it are reset, then the app exits.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearAccountJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void clearingForgetsTheAccountAndExits() throws Exception {
        // A delivered mail gives the engine something to cache, so the final cached() of 0 shows
        // that clearing emptied it, not that nothing was ever stored.
        server.deliver("ann@mail.test", "Minutes", "-");
        SettingsSteps.signIn(driver, server);
        assertEquals(server.address(), saved("mailAddress"));
        driver.until("the mail cached", AppDriver.TIMEOUT, () -> cached() > 0);
        menu(driver, R.id.set);
        driver.waitFor(SettingsMainActivity.class, AppDriver.TIMEOUT);
        driver.tap(driver.view(R.id.bt_exit));
        driver.tap(driver.inDialog(R.id.ll_btn_clearInfo));
        assertEquals(driver.top().getString(R.string.exit_clear),
            ((TextView) driver.inDialog(R.id.build_exit_title)).getText().toString());
        // The trap must be in place before the confirm tap, because the exit can happen during the
        // tap itself or during the wait that follows.
        SettingsSteps.trapExit();
        try {
            driver.tap(driver.inDialog(R.id.comfir));
            // The condition never holds, so the wait ends only when Exit escapes it. Reaching
            // fail() means the app did not exit within the timeout.
            driver.until("the app to exit", AppDriver.TIMEOUT, () -> false);
            fail();
        } catch (SettingsSteps.Exit e) {
            assertEquals("System.exit(0)", e.getMessage());
        }
        assertEquals("", saved("mailAddress"));
        assertEquals("", saved("loginOk"));
        assertEquals(0, cached());
        // The reset must leave showWelcomePage at "1" in the versionFlag preferences. The empty
        // default would mean the key was never written.
        assertEquals("1", RuntimeEnvironment.getApplication().getSharedPreferences("versionFlag", Context.MODE_PRIVATE)
            .getString("showWelcomePage", ""));
    }
}
