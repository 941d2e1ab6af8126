/*
 * Signs in once without a second factor. It then switches the gateway policy to a mailed code with
 * factorCodeSeconds at 0 and restarts, so the new start stops at the verification screen. The code
 * that arrives is refused as expired. The back button's dialog, once confirmed, leads to the
 * gateway sign-in, and the stored remember-password flag is then "0". The policy lives in a system
 * property naming a temp file, so the @After method must clear it or later tests in the same JVM
 * would keep the changed policy.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.sdk.ui.LoginAuthActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MultiFactorTest's other ends: an expired code is refused, and giving up goes back to the gateway sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MultiFactorGiveUpTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    /**
     * JUnit runs this even when the test fails, so a failed assertion still leaves the packaged
     * policy for the next test.
     */
    @After
    public void packagedPolicy() {
        System.clearProperty("mailengine.policy");
    }

    @Test
    public void expiredCodeIsRefusedAndGivingUpReturnsToTheSignIn() throws Exception {
        AppDriver first = new AppDriver();
        first.signIn(server);

        // The policy must be set before the restart, because only the new start reads it. The
        // first sign-in above ran with the packaged policy.
        StartSteps.gatewayPolicy("factorType=2", "factorCodeSeconds=0");
        AppDriver driver = StartSteps.restart(first);
        driver.launch();
        MultiFactorActivity verify = driver.waitFor(MultiFactorActivity.class, AppDriver.TIMEOUT);
        driver.tap(driver.view(R.id.multifactor_reqfactor_btn));
        // mailedCode returns null until the verification mail has been received, so this waits for
        // delivery before typing.
        driver.until("the code's mail", AppDriver.TIMEOUT, () -> StartSteps.mailedCode(server) != null);
        driver.type(driver.view(R.id.multifactor_factor_et), StartSteps.mailedCode(server));
        driver.tap(driver.view(R.id.multifactor_commit));
        // The expiry message is read from the activity's resources and compared with the last
        // toast, so the check does not depend on the device language.
        driver.until("the refusal", AppDriver.TIMEOUT,
            () -> verify.getString(R.string.factor_code_expired).equals(driver.toast()));

        driver.tap(driver.view(R.id.multifactor_back));
        // The dialog must ask for confirmation before leaving. Its right button is the OK that is
        // tapped next.
        assertEquals(verify.getString(R.string.giveup_and_quit_calibration),
            ((TextView) driver.inDialog(R.id.dialog_content_text)).getText().toString());
        assertEquals(verify.getString(R.string.ok), ((TextView) driver.inDialog(R.id.rightBtn)).getText().toString());
        driver.tap(driver.inDialog(R.id.rightBtn));
        driver.waitFor(LoginAuthActivity.class, AppDriver.TIMEOUT);
        // The settings are reloaded before reading, so the flag checked is the one stored after
        // giving up.
        SettingsBSImpl.getInstance().loadSettings();
        assertEquals("no automatic sign-in after giving up", "0",
            SettingsBSImpl.getInstance().getMailServerSettings().getRememberPwdFlag());
    }
}
