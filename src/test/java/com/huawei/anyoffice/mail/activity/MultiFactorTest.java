package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * J03: when the gateway's policy asks for a code by mail, the sign-in stops at the verification
 * screen until the code that reached the user's mailbox is typed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MultiFactorTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    @After
    public void packagedPolicy() {
        System.clearProperty("mailengine.policy");
    }

    @Test
    public void mailedCodeCompletesTheSignIn() throws Exception {
        AppDriver first = StartSteps.newInstall();
        first.signIn(server);

        StartSteps.gatewayPolicy("factorType=2");
        AppDriver driver = StartSteps.restart(first);
        driver.launch();
        MultiFactorActivity verify = driver.waitFor(MultiFactorActivity.class, AppDriver.TIMEOUT);
        assertEquals("one factor, no tabs", View.GONE, driver.view(R.id.multifactor_tabs).getVisibility());
        assertEquals(server.address(), driver.text(R.id.multifactor_target_num));
        assertEquals(verify.getString(R.string.email_factor_senttarget_hint), driver.text(R.id.multifactor_telormail_hint_msg));

        driver.tap(driver.view(R.id.multifactor_reqfactor_btn));
        driver.until("the code's mail", AppDriver.TIMEOUT, () -> code() != null);
        driver.until("the countdown", AppDriver.TIMEOUT,
            () -> driver.text(R.id.multifactor_reqfactor_btn).startsWith(verify.getString(R.string.re_get_factor)));

        driver.type(driver.view(R.id.multifactor_factor_et), "x" + code());
        driver.tap(driver.view(R.id.multifactor_commit));
        driver.until("the refusal", AppDriver.TIMEOUT,
            () -> verify.getString(R.string.check_failure).equals(StartSteps.toastText()));
        assertTrue(driver.top() instanceof MultiFactorActivity);

        driver.type(driver.view(R.id.multifactor_factor_et), code());
        driver.tap(driver.view(R.id.multifactor_commit));
        driver.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
    }

    /** The code in the verification mail that reached the user's mailbox, or null. */
    private String code() {
        for (MimeMessage m : server.receivedMessages()) {
            try {
                Matcher code = Pattern.compile("\\b(\\d{6})\\b").matcher(String.valueOf(m.getContent()));
                if ("Verification code".equals(m.getSubject()) && code.find()) {
                    assertNotNull(m.getAllRecipients());
                    assertEquals(server.address(), m.getAllRecipients()[0].toString());
                    return code.group(1);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }
}
