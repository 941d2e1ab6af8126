/*
 * Signs in at the gateway on a fresh start that already has its permissions, which leads to the
 * set-up guide. Going back from the guide must return to the gateway sign-in with automatic
 * sign-in off, both in the stored settings and on the form's checkbox. Signing in again and
 * choosing to configure must open the mail account screen in its first-login form.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.sdk.ui.LoginAuthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The set-up guide after the first gateway sign-in: back to the sign-in, or on to the mail account. */
@RunWith(RobolectricTestRunner.class)
public class StartGuideTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    @Test
    public void guideGoesBackToTheSignInOrOnToTheMailAccount() {
        // Permissions are granted before the launch, so the start goes directly to the sign-in
        // with no permission dialog.
        AppDriver driver = new AppDriver().grantPermissions();
        driver.launch();
        driver.signInAtGateway(server.login(), server.password());
        driver.waitFor(StartGuideActivity.class, AppDriver.TIMEOUT);

        driver.tap(driver.view(R.id.back_login_btn));
        driver.waitFor(LoginAuthActivity.class, AppDriver.TIMEOUT);
        // The settings are reloaded so the flag read is the one stored by going back.
        SettingsBSImpl.getInstance().loadSettings();
        assertEquals("back to the sign-in turns the automatic sign-in off", "0",
            SettingsBSImpl.getInstance().getMailServerSettings().getRememberPwdFlag());
        // The form's checkbox must agree with the stored "0".
        assertFalse(((CheckBox) driver.viewWithTag("gateway_auto_login")).isChecked());

        driver.signInAtGateway(server.login(), server.password());
        driver.waitFor(StartGuideActivity.class, AppDriver.TIMEOUT);
        driver.tap(driver.view(R.id.config_btn));
        SettingsEmailLoginActivity login = driver.waitFor(SettingsEmailLoginActivity.class, AppDriver.TIMEOUT);
        // The account screen reached from the guide carries mailLoginFirst set to true and shows
        // the guide_email view.
        assertTrue(login.getIntent().getBooleanExtra("mailLoginFirst", false));
        assertTrue(driver.view(R.id.guide_email).isShown());
    }
}
