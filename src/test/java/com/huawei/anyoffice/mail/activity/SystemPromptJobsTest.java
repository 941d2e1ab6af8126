/*
 * Checks that a password changed on the server, outside the app, ends in a sign-in prompt and an
 * exit. The test signs in, changes the account's password in the mail server behind
 * MailServerRule, and then sends feedback from the About screen, so that the refused send is
 * reported while About is in front. It waits for the relogin dialog and prepares for the app's
 * exit to arrive as SettingsSteps.Exit. It then taps OK and checks that the saved password is
 * empty.
 */
package com.huawei.anyoffice.mail.activity;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.menu;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * System prompts: after the first sign-in, the account's password is changed on the server;
 * the next send is refused, and the screen in front asks the user to sign in again. OK forgets
 * the password and exits.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemPromptJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void refusedPasswordAsksToSignInAgain() throws Exception {
        SettingsSteps.signIn(driver, server);
        // MailServerRule offers no call to change a password, so its private greenMail field is
        // read by reflection, and the password of the signed-in login is reset on the server
        // itself.
        Field field = MailServerRule.class.getDeclaredField("greenMail");
        field.setAccessible(true);
        GreenMailUser user = ((GreenMail) field.get(server)).getUserManager().getUser(server.login());
        user.setPassword("changed-elsewhere");

        menu(driver, R.id.about);
        driver.waitFor(AboutActivity.class, AppDriver.TIMEOUT);
        driver.tap(driver.view(R.id.feedbackLL));
        driver.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT);
        driver.settle(500);
        driver.tap(driver.view(R.id.send));
        driver.waitFor(AboutActivity.class, AppDriver.TIMEOUT);
        SettingsSteps.focusBack(driver);

        driver.until("the sign-in prompt", AppDriver.TIMEOUT, () -> prompt(R.string.label_mail_config_relogin));
        // Must come before the tap: the OK button is expected to end in SettingsSteps.Exit, and
        // fail() catches the case where the dialog closes and the app goes on.
        SettingsSteps.trapExit();
        try {
            driver.tap(driver.inDialog(R.id.centerBtn));
            fail("the app went on");
        } catch (SettingsSteps.Exit e) {
            assertEquals("System.exit(0)", e.getMessage());
        }
        // Only after the exit: the password must already be forgotten by the time the app leaves.
        assertEquals("", saved("password"));
    }

    /**
     * Polled by until: inDialog raises AssertionError while no dialog is showing, which counts
     * here as "not yet" rather than as a failure.
     */
    private boolean prompt(int text) {
        try {
            return driver.top().getString(text)
                .equals(((TextView) driver.inDialog(R.id.dialog_content_text)).getText().toString());
        } catch (AssertionError notYet) {
            return false;
        }
    }
}
