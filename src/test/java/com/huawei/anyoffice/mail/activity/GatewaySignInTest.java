/*
 * Checks the gateway sign-in on a fresh install. Submitting a user name without a password keeps
 * the sign-in screen and marks the password field with an error. A full sign-in reaches the mail
 * set-up guide, with the user recorded by the login agent and the configure button shown.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.ui.LoginAuthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new install starts at the gateway sign-in; once signed in, the set-up of the mail account follows. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySignInTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    @Test
    public void signInAtTheGatewayLeadsToTheMailSetUp() {
        AppDriver driver = new AppDriver().grantPermissions();
        driver.launch();
        driver.waitFor(LoginAuthActivity.class, AppDriver.TIMEOUT);
        driver.type(driver.viewWithTag("gateway_user"), server.login());
        // Only the user name was typed, so this tap must not leave the sign-in screen.
        driver.tap(driver.viewWithTag("gateway_sign_in"));
        assertTrue("no password, no sign-in", driver.top() instanceof LoginAuthActivity);
        assertNotNull(((EditText) driver.viewWithTag("gateway_password")).getError());

        driver.signInAtGateway(server.login(), server.password());
        StartGuideActivity guide = driver.waitFor(StartGuideActivity.class, AppDriver.TIMEOUT);
        // The login agent holds the gateway user name once sign-in succeeds.
        assertEquals(server.login(), LoginAgent.getInstance().getUserInfo().userName);
        assertTrue(guide.findViewById(R.id.config_btn).isShown());
    }
}
