package com.huawei.anyoffice.mail.bs;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.sdk.keyspace.KeySpace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.net.ServerSocket;

/** The engine's mail login, as the login screens call it through LoginManager and MailJNIBridge. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EngineLoginTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    @Test
    public void loginAnswersByPasswordAndServerAndKeepsOnlyTheAccountThatLoggedIn() throws Exception {
        assertEquals("a new install has no account", 1006, EngineSteps.newInstall());

        Message wrong = EngineSteps.mailLogin(EngineSteps.account(server, "not-the-password", server.imapPort()));
        assertEquals(1003, wrong.what);
        assertEquals("wrong account or password", 2005, wrong.arg1);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Message unreachable = EngineSteps.mailLogin(EngineSteps.account(server, server.password(), closedPort));
        assertEquals(1003, unreachable.what);
        assertEquals("cannot connect", 1007, unreachable.arg1);
        assertEquals("failed logins set no account up", 1006,
            LoginManager.getInstance().doNativeInitSync(KeySpace.getDeviceID(), false));

        Message right = EngineSteps.mailLogin(EngineSteps.account(server, server.password(), server.imapPort()));
        assertEquals(1002, right.what);
        SettingsBSImpl.getInstance().loadSettings();
        SettingsMailServerBD saved = SettingsBSImpl.getInstance().getMailServerSettings();
        assertEquals(server.address(), saved.getMailAddress());
        assertEquals(server.login(), saved.getUserName());
        assertEquals(server.password(), saved.getPassword());
        assertEquals(String.valueOf(server.imapPort()), saved.getReceiveServerPort());
        assertEquals(String.valueOf(server.smtpPort()), saved.getSendServerPort());
        assertEquals("the next start finds the account", 0,
            LoginManager.getInstance().doNativeInitSync(KeySpace.getDeviceID(), false));
    }
}
