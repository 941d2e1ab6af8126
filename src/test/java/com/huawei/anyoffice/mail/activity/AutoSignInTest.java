/*
 * Signs in once with one driver and checks that the stored remember-password flag is "1". It then
 * builds a second driver from the first through StartSteps.restart and launches it. The second
 * start must reach the mail list without showing any sign-in or guide screen, and the gateway
 * session must hold the server's login and password.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.ui.LoginAuthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a set-up, the next start signs in by itself with the remembered credentials. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignInTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    @Test
    public void secondStartSkipsTheSignInScreens() {
        AppDriver first = new AppDriver();
        first.signIn(server);
        // Reloads the settings before the flag is read from them.
        SettingsBSImpl.getInstance().loadSettings();
        assertEquals("the sign-in is remembered", "1",
            SettingsBSImpl.getInstance().getMailServerSettings().getRememberPwdFlag());

        AppDriver second = StartSteps.restart(first);
        second.launch();
        second.until("the mail list", AppDriver.TIMEOUT, () -> {
            // Checked on every poll, so a sign-in screen that appears only briefly still fails the
            // test instead of being waited past.
            assertFalse("no sign-in screen on a later start", second.top() instanceof LoginAuthActivity
                || second.top() instanceof StartGuideActivity || second.top() instanceof SettingsEmailLoginActivity);
            return second.top() instanceof MailMainActivity;
        });
        // The session may not exist yet when the list appears, so it gets its own wait before
        // userName and password are read.
        second.until("the gateway session", AppDriver.TIMEOUT, () -> LoginAgent.getInstance().getUserInfo() != null);
        assertEquals(server.login(), LoginAgent.getInstance().getUserInfo().userName);
        assertEquals(server.password(), LoginAgent.getInstance().getUserInfo().password);
    }
}
