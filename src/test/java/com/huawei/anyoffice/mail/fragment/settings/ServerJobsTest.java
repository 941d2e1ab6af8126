/*
 * Tests the server page. A gateway address with an impossible port must be refused with the
 * ip_wrong dialog. A valid gateway, the domain "corp" and the password typed again must then bring
 * up the sureLogin dialog. Confirming it signs in again, closes the page, and leaves the new
 * domain and the same password in the engine.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server: a wrong gateway address is refused on the spot; with the gateway address and a
 * changed mail account (domain, password typed again) the app signs in again through the gateway
 * and the mail server, the engine keeps the account, and the page closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void changedAccountSignsInAgain() {
        SettingsSteps.signIn(driver, server);
        page(driver, R.id.settings_id_server);
        assertTrue(SettingsSteps.top(driver) instanceof FragmentServer);

        // 99999 is above the highest TCP port, 65535, so the address is refused with a dialog
        // before any sign-in starts.
        driver.type(in(driver, R.id.id_ed_internet), "localhost:99999");
        driver.tap(in(driver, R.id.id_finish));
        assertEquals(driver.top().getString(R.string.ip_wrong),
            ((TextView) driver.inDialog(R.id.dialog_content_text)).getText().toString());
        // The error dialog must be dismissed before the page takes more input.
        driver.tap(driver.inDialog(R.id.centerBtn));

        driver.type(in(driver, R.id.id_ed_internet), "localhost:443");
        driver.type(in(driver, R.id.id_ed_yu), "corp");
        driver.type(in(driver, R.id.et_pwd), server.password());
        driver.tap(in(driver, R.id.id_finish));
        // A valid entry first asks for confirmation. Only tapping centerBtn starts the new
        // sign-in.
        assertEquals(driver.top().getString(R.string.sureLogin),
            ((TextView) driver.inDialog(R.id.dialog_content_text)).getText().toString());
        driver.tap(driver.inDialog(R.id.centerBtn));
        // Signing in again is asynchronous and the page closes when it ends, so the wait must come
        // before the saved values are read.
        driver.until("the page closed", AppDriver.TIMEOUT, () -> !(SettingsSteps.top(driver) instanceof FragmentServer));
        assertEquals("corp", saved("mailDomain"));
        assertEquals(server.password(), saved("password"));
    }
}
