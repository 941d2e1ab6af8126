/*
 * Signs in once with the packaged policy, then sets a policy with factorType=2 and restarts. The
 * second start then opens the verification screen and not the mail. The test checks how that
 * screen looks and asks for a code. It waits until the code arrives in the mail server's inbox and
 * the request button shows its countdown. It then submits a wrong code and checks for the refusal,
 * and finally submits the right one, which must open the mail list. The @After method clears the
 * policy property so other tests get the packaged policy.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * When the gateway's policy asks for a code by mail, the sign-in stops at the verification
 * screen until the code that reached the user's mailbox is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiFactorTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    /**
     * This runs even after a failure, so a changed policy never leaks into later tests in the same
     * JVM.
     */
    @After
    public void packagedPolicy() {
        System.clearProperty("mailengine.policy");
    }

    @Test
    public void mailedCodeCompletesTheSignIn() throws Exception {
        AppDriver first = new AppDriver();
        first.signIn(server);

        StartSteps.gatewayPolicy("factorType=2");
        AppDriver driver = StartSteps.restart(first);
        driver.launch();
        MultiFactorActivity verify = driver.waitFor(MultiFactorActivity.class, AppDriver.TIMEOUT);
        // Only one factor is configured, so the tab strip must be GONE and not just invisible.
        assertEquals("one factor, no tabs", View.GONE, driver.view(R.id.multifactor_tabs).getVisibility());
        // The screen must name the user's own mail address as where the code goes, matching the
        // recipient mailedCode asserts.
        assertEquals(server.address(), driver.text(R.id.multifactor_target_num));
        assertEquals(verify.getString(R.string.email_factor_senttarget_hint), driver.text(R.id.multifactor_telormail_hint_msg));

        driver.tap(driver.view(R.id.multifactor_reqfactor_btn));
        driver.until("the code's mail", AppDriver.TIMEOUT, () -> StartSteps.mailedCode(server) != null);
        // The request button's text starting with re_get_factor shows the countdown has begun
        // after the request.
        driver.until("the countdown", AppDriver.TIMEOUT,
            () -> driver.text(R.id.multifactor_reqfactor_btn).startsWith(verify.getString(R.string.re_get_factor)));

        // Prefixing "x" gives a wrong code that still contains the mailed digits. It must be
        // refused with check_failure while the verification screen stays on top.
        driver.type(driver.view(R.id.multifactor_factor_et), "x" + StartSteps.mailedCode(server));
        driver.tap(driver.view(R.id.multifactor_commit));
        driver.until("the refusal", AppDriver.TIMEOUT,
            () -> verify.getString(R.string.check_failure).equals(driver.toast()));
        assertTrue(driver.top() instanceof MultiFactorActivity);

        // The same mailed code is accepted after the failed attempt, so one wrong entry does not
        // use the code up.
        driver.type(driver.view(R.id.multifactor_factor_et), StartSteps.mailedCode(server));
        driver.tap(driver.view(R.id.multifactor_commit));
        driver.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
    }
}
