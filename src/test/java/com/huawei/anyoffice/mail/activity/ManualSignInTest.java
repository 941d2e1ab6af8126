/*
 * Runs the app twice against the test mail server. The first run unchecks automatic gateway
 * sign-in, signs in, passes the set-up guide and saves a mail account. StartSteps.restart then
 * drops what the process held in memory but keeps its files. The second run must show the sign-in
 * form with only the user name filled in, and after the password is typed it must go directly to
 * the mail list. The two drivers are used strictly one after the other, and the first is spent
 * once restart returns.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;
import android.widget.EditText;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.sdk.ui.LoginAuthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AutoSignInTest without the automatic sign-in: the next start asks for the gateway password again,
 * then goes straight to the mail of the account set up before.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualSignInTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    @Test
    public void nextStartAsksForThePasswordOnly() {
        AppDriver first = new AppDriver().grantPermissions();
        first.launch();
        first.waitFor(LoginAuthActivity.class, AppDriver.TIMEOUT);
        ((CheckBox) first.viewWithTag("gateway_auto_login")).setChecked(false);
        first.signInAtGateway(server.login(), server.password());
        first.waitFor(StartGuideActivity.class, AppDriver.TIMEOUT);
        first.tap(first.view(R.id.config_btn));
        first.waitFor(SettingsEmailLoginActivity.class, AppDriver.TIMEOUT);
        first.fillMailAccount(server, server.password());
        first.tap(first.view(R.id.next_btn));
        first.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);

        // Files survive the restart, so the mail account saved above is still configured for the
        // second start.
        AppDriver second = StartSteps.restart(first);
        second.launch();
        second.waitFor(LoginAuthActivity.class, AppDriver.TIMEOUT);
        assertEquals(server.login(), ((EditText) second.viewWithTag("gateway_user")).getText().toString());
        // An empty password field shows the password was not remembered, while the user name above
        // was.
        assertEquals("", ((EditText) second.viewWithTag("gateway_password")).getText().toString());
        assertFalse(((CheckBox) second.viewWithTag("gateway_auto_login")).isChecked());
        second.signInAtGateway(server.login(), server.password());
        // until polls the lambda until it returns true or the timeout passes. The assertion inside
        // fails at once if the guide or the account screen shows up on the way, rather than
        // letting the wait time out.
        second.until("the mail list", AppDriver.TIMEOUT, () -> {
            assertFalse("the account is set up already", second.top() instanceof StartGuideActivity
                || second.top() instanceof SettingsEmailLoginActivity);
            return second.top() instanceof MailMainActivity;
        });
    }
}
