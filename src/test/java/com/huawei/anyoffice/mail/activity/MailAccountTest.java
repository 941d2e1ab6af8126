/*
 * Walks the mail account set-up from the guide screen. The test first submits without an address
 * and expects a toast. A wrong password opens a failure dialog whose details dialog lists possible
 * reasons. A receive port with nothing listening gives a connection failure, and native init
 * afterwards reports no account. The real IMAP port then reaches the mail list, and every stored
 * server setting is checked.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.sdk.keyspace.KeySpace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/**
 * The mail account set-up. A wrong password and an unreachable server each end in their
 * dialog; the right account logs in and is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class MailAccountTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    /**
     * A field, so the private helpers below can use the same driver.
     */
    private AppDriver driver;

    @Test
    public void wrongPasswordAndUnreachableServerAreToldThenTheAccountLogsIn() throws Exception {
        driver = new AppDriver().grantPermissions();
        driver.launch();
        driver.signInAtGateway(server.login(), server.password());
        driver.waitFor(StartGuideActivity.class, AppDriver.TIMEOUT);
        driver.tap(driver.view(R.id.config_btn));
        driver.waitFor(SettingsEmailLoginActivity.class, AppDriver.TIMEOUT);

        driver.type(driver.view(R.id.guide_user), server.login());
        driver.type(driver.view(R.id.guide_pwd), server.password());
        driver.tap(driver.view(R.id.next_btn));
        // Only the user and password were typed; the missing mail address is reported in a toast.
        assertEquals(text(R.string.emailaddressEmpty), driver.toast());

        driver.fillMailAccount(server, "not-the-password");
        Dialog wrong = login();
        assertEquals(text(R.string.label_login_fail_incorrect_account_or_pwd), shown(R.id.dialog_content_text));
        assertEquals(text(R.string.detail), shown(R.id.leftBtn));
        assertEquals(text(R.string.close), shown(R.id.rightBtn));
        driver.tap(driver.inDialog(R.id.leftBtn));
        // "detail" replaces the failure dialog with a new one that lists possible reasons.
        assertTrue(ShadowDialog.getLatestDialog() != wrong);
        assertEquals(text(R.string.possibleReason), shown(R.id.calendar_button_dialog_title));
        assertEquals(text(R.string.reasons), shown(R.id.dialog_content_text));
        driver.tap(driver.inDialog(R.id.rightBtn));

        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening, so the
        // login's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The password is typed again because the earlier fill used a wrong one.
        driver.type(driver.view(R.id.guide_pwd), server.password());
        receivePort(closedPort);
        login();
        assertEquals(text(R.string.label_login_fail_connect_server), shown(R.id.dialog_content_text));
        assertEquals(text(R.string.ok), shown(R.id.leftBtn));
        driver.tap(driver.inDialog(R.id.leftBtn));
        assertTrue(driver.top() instanceof SettingsEmailLoginActivity);
        // Native init is run again, and its result must equal the value that the assertion's
        // message ties to having no account set up.
        assertEquals("failed logins set no account up", 1006,
            LoginManager.getInstance().doNativeInitSync(KeySpace.getDeviceID(), false));

        receivePort(server.imapPort());
        // Tapped directly rather than through login(), because success leads to the mail list, not
        // to a dialog.
        driver.tap(driver.view(R.id.next_btn));
        driver.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        // Reloaded so the checks read the stored settings.
        SettingsBSImpl.getInstance().loadSettings();
        SettingsMailServerBD saved = SettingsBSImpl.getInstance().getMailServerSettings();
        assertEquals(server.address(), saved.getMailAddress());
        assertEquals(server.login(), saved.getUserName());
        assertEquals(server.password(), saved.getPassword());
        assertEquals(server.host(), saved.getReceiveServerAddress());
        assertEquals(String.valueOf(server.imapPort()), saved.getReceiveServerPort());
        assertEquals(String.valueOf(server.smtpPort()), saved.getSendServerPort());
    }

    /** Taps "next" and waits for the dialog that answers the login. */
    private Dialog login() {
        // The previous dialog is kept so the wait can tell the login's dialog from an older one
        // still recorded.
        Dialog before = ShadowDialog.getLatestDialog();
        driver.tap(driver.view(R.id.next_btn));
        driver.until("the login's dialog", AppDriver.TIMEOUT,
            () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return driver.dialog();
    }

    private void receivePort(int port) {
        // The advanced panel holds the receive port field; finish applies it before the next
        // login.
        driver.tap(driver.view(R.id.advanceLayout));
        driver.type(driver.view(R.id.id_ed_receive_port), String.valueOf(port));
        driver.tap(driver.view(R.id.advancefinish));
    }

    private String text(int id) {
        return driver.top().getString(id);
    }

    private String shown(int id) {
        View view = driver.inDialog(id);
        // Fails if the dialog element is hidden, so only visible text is compared.
        assertEquals(View.VISIBLE, view.getVisibility());
        return ((TextView) view).getText().toString();
    }
}
