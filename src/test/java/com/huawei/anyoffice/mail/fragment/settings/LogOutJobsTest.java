/*
 * Tests the log-out path. The test makes sure auto sign-in is on and saved as "1", then confirms
 * "log out" in the exit dialog. It checks the flag is back to "0", the process was killed, no
 * screen is left, and the last start request for AutoConnectService carries the "compatibility"
 * start flag.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.flip;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.service.AutoConnectService;
import com.huawei.anyoffice.mail.view.SlidButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * Log out: with auto sign-in on, the exit dialog's "log out", confirmed, turns it off, closes
 * every screen, leaves the background services to keep watch and ends the process ("close" takes
 * the same path without the first step).
 */
@RunWith(RobolectricTestRunner.class)
public class LogOutJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void logOutEndsTheAppWithoutAutoSignIn() {
        SettingsSteps.signIn(driver, server);
        page(driver, R.id.setting_id_account);
        SlidButton autoSignIn = (SlidButton) in(driver, R.id.id_sBtn_login);
        // flip toggles the switch, so it is flipped only when off. Flipping a switch that is
        // already on would turn it off and fail the "1" check below.
        if (!autoSignIn.checked) {
            flip(driver, autoSignIn);
        }
        assertEquals("1", saved("rememberPwdFlag"));
        // Going back to the settings menu makes its exit button reachable for the next tap.
        driver.tap(in(driver, R.id.back));

        driver.tap(driver.view(R.id.bt_exit));
        driver.tap(driver.inDialog(R.id.ll_btn_logout));
        assertEquals(driver.top().getString(R.string.build_account_exit),
            ((TextView) driver.inDialog(R.id.build_exit_title)).getText().toString());
        driver.tap(driver.inDialog(R.id.comfir));

        assertEquals("0", saved("rememberPwdFlag"));
        // Robolectric's ShadowProcess records the kill instead of ending the JVM, so the process
        // end can be asserted here.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        driver.settle(200);
        // No activity on top means every screen was finished.
        assertNull(driver.top());
        Intent keeper = null;
        // Every start request is scanned and the last AutoConnectService one is kept, so a later
        // start wins over an earlier one. If there is none, keeper stays null.
        for (Intent next : driver.startRequests) {
            keeper = AutoConnectService.class.getName().equals(next.getComponent().getClassName()) ? next : keeper;
        }
        assertEquals(AutoConnectService.class.getName(), keeper.getComponent().getClassName());
        assertEquals("compatibility", keeper.getStringExtra("startflag"));
    }
}
