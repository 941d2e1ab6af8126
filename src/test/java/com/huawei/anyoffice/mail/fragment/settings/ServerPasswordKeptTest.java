/*
 * Tests a server-page change of domain alone. The password field is left as shown, and after the
 * confirm the engine must still hold the account's real password, not the masked text.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.saved;
import static org.junit.Assert.assertEquals;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server: an account change that leaves the password as shown (masked) signs in again with the
 * stored password, which the engine keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPasswordKeptTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void passwordLeftAsShownIsKept() {
        SettingsSteps.signIn(driver, server);
        page(driver, R.id.settings_id_server);
        // Only the domain changes. The password field keeps the masked value it showed when the
        // page opened.
        driver.type(in(driver, R.id.id_ed_yu), "corp");
        driver.tap(in(driver, R.id.id_finish));
        // The confirm button is the same centre button as in the sureLogin dialog of the gateway
        // test.
        driver.tap(driver.inDialog(R.id.centerBtn));
        driver.until("the page closed", AppDriver.TIMEOUT, () -> !(SettingsSteps.top(driver) instanceof FragmentServer));
        assertEquals("corp", saved("mailDomain"));
        // Equality with the rule's password shows that the masked text was not stored as a new
        // password.
        assertEquals(server.password(), saved("password"));
    }
}
