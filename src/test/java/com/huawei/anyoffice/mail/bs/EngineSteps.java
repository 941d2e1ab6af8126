package com.huawei.anyoffice.mail.bs;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.sdk.keyspace.KeySpace;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

/** The engine as the app starts it, and a mail login as the login screens ask for it. */
final class EngineSteps {
    private EngineSteps() {
    }

    /**
     * A new install on storage of its own (the storage is mounted and the log opened on it before
     * the lazily loaded app is created), its engine started as the start screen does: 1006, no
     * account yet.
     */
    static int newInstall() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        L.initLogFile("AnyMail");
        RuntimeEnvironment.getApplication();
        return LoginManager.getInstance().doNativeInitSync(KeySpace.getDeviceID(), false);
    }

    /** The account as a user types it on the mail login screen, with the server under "advanced". */
    static SettingsMailServerBD account(MailServerRule server, String password, int imapPort) {
        SettingsMailServerBD bd = new SettingsMailServerBD();
        bd.setServerType("0");
        bd.setMailAddress(server.address());
        bd.setUserName(server.login());
        bd.setPassword(password);
        bd.setReceiveServerAddress(server.host());
        bd.setReceiveServerPort(String.valueOf(imapPort));
        bd.setSendServerAddress(server.host());
        bd.setSendServerPort(String.valueOf(server.smtpPort()));
        return bd;
    }

    /** LoginManager.doMailLogin as the screens call it: the reply is 1002 (logged in) or 1003 with the code. */
    static Message mailLogin(SettingsMailServerBD bd) {
        AtomicReference<Message> reply = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = new Message();
                copy.copyFrom(msg);
                reply.set(copy);
            }
        };
        LoginManager.getInstance().doMailLogin(bd, handler);
        long end = System.currentTimeMillis() + 30000;
        while (reply.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (reply.get() == null) {
            throw new AssertionError("no mail login reply");
        }
        return reply.get();
    }
}
