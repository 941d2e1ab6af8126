package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.sdk.login.LoginAgent;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Steps the start and sign-in tests share: a new install, a later start, another gateway policy. */
final class StartSteps {
    private StartSteps() {
    }

    /**
     * A driver for a new install. The app keeps its data on the external storage, else in a fixed
     * folder that every run would share; so the storage is mounted and the log opened on it before
     * the app is created (the test classes load the app lazily): each test has storage of its own.
     */
    static AppDriver newInstall() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        L.initLogFile("AnyMail");
        return new AppDriver();
    }

    /**
     * The user leaves the app and its process ends: the screens close and what the process held
     * in memory goes (the login state, the gateway session), while its files stay. The returned
     * driver launches the app again.
     */
    static AppDriver restart(AppDriver old) {
        while (old.top() != null) {
            old.top().finish();
            old.settle(40);
        }
        ((AnyMailApplication) RuntimeEnvironment.getApplication()).setNetworkReady(false);
        LoginManager.getInstance().setNativeInitResult(-1);
        LoginAgent.getInstance().clearUserInfo();
        return new AppDriver();
    }

    /** The text of the app's last toast (the app's toasts carry a view of their own). */
    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast)).getText().toString().trim();
    }

    /** The code in the verification mail that reached the user's mailbox, or null. */
    static String mailedCode(MailServerRule server) {
        for (MimeMessage m : server.receivedMessages()) {
            try {
                Matcher code = Pattern.compile("\\b(\\d{6})\\b").matcher(String.valueOf(m.getContent()));
                if ("Verification code".equals(m.getSubject()) && code.find()) {
                    assertEquals(server.address(), m.getAllRecipients()[0].toString());
                    return code.group(1);
                }
            } catch (MessagingException | IOException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** From now on the gateway answers with the packaged policy changed by these lines (key=value). */
    static void gatewayPolicy(String... lines) throws IOException {
        File file = File.createTempFile("gateway-policy", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        System.setProperty("mailengine.policy", file.getAbsolutePath());
    }
}
