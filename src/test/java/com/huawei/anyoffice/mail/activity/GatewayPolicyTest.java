/*
 * Sets a gateway policy with mail disabled, launches, and signs in at the gateway. It then waits
 * for the exit dialog. The dialog must sit over the start screen, show the "not enabled" text and
 * offer only an OK button in the middle.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GatewaySignInTest's error path: a gateway whose policy leaves mail off ends the sign-in with the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class GatewayPolicyTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    @After
    public void packagedPolicy() {
        System.clearProperty("mailengine.policy");
    }

    @Test
    public void mailNotEnabledStopsTheSignIn() throws Exception {
        // The policy must be set before launch so the sign-in reads it.
        StartSteps.gatewayPolicy("mailEn=0");
        AppDriver driver = new AppDriver().grantPermissions();
        driver.launch();
        driver.signInAtGateway(server.login(), server.password());
        driver.until("the exit dialog", AppDriver.TIMEOUT, () -> {
            try {
                // driver.dialog() fails with an AssertionError while no dialog is showing, so the
                // wait treats that as "not yet" and keeps polling.
                return driver.dialog() != null;
            } catch (AssertionError e) {
                return false;
            }
        });
        assertTrue(driver.top() instanceof StartActivity);
        assertEquals(driver.top().getString(R.string.email_not_enabled),
            ((TextView) driver.inDialog(R.id.dialog_content_text)).getText().toString());
        // Only the center button shows, labelled OK; the side buttons are gone.
        assertEquals(View.GONE, driver.inDialog(R.id.leftBtn).getVisibility());
        assertEquals(driver.top().getString(R.string.ok), ((TextView) driver.inDialog(R.id.centerBtn)).getText().toString());
        assertEquals(View.GONE, driver.inDialog(R.id.rightBtn).getVisibility());
    }
}
