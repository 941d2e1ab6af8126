/*
 * Holds shared steps for the start and sign-in tests. restart ends the process held by one driver
 * and resets process-wide state, then returns a fresh driver for a new launch. mailedCode picks
 * the six-digit code out of the verification mail in the test server. gatewayPolicy writes
 * key=value lines to a temp file and points the "mailengine.policy" system property at it. The
 * tests that call gatewayPolicy clear that property in @After, and each sets the policy before
 * restart so that the new start reads it.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;

import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.sdk.login.LoginAgent;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Steps the start and sign-in tests share: a later start, the mailed code, another gateway policy. */
final class StartSteps {
    /**
     * The private constructor allows no instances. Only the static steps are used.
     */
    private StartSteps() {
    }

    /**
     * The user leaves the app and its process ends: the screens close and what the process held
     * in memory goes (the login state, the gateway session), while its files stay. The returned
     * driver launches the app again.
     */
    static AppDriver restart(AppDriver old) {
        // The process is ended first, and then the singletons it used are reset. They would
        // otherwise keep the login state into the new start, because the test JVM keeps them
        // across the simulated restart.
        old.endProcess();
        ((AnyMailApplication) RuntimeEnvironment.getApplication()).setNetworkReady(false);
        LoginManager.getInstance().setNativeInitResult(-1);
        LoginAgent.getInstance().clearUserInfo();
        // The old driver is not used again. Every later step goes through this new one.
        return new AppDriver();
    }

    /** The code in the verification mail that reached the user's mailbox, or null. */
    static String mailedCode(MailServerRule server) {
        // Received messages are scanned in order, and the first one with the subject "Verification
        // code" and a six-digit run in its content wins. For "Your code is 482913." the result is
        // "482913". A run like "1234567" is not matched, because \b needs a boundary after six
        // digits.
        for (MimeMessage m : server.receivedMessages()) {
            try {
                Matcher code = Pattern.compile("\\b(\\d{6})\\b").matcher(String.valueOf(m.getContent()));
                if ("Verification code".equals(m.getSubject()) && code.find()) {
                    // The code must have been mailed to the user's own address, which is the first
                    // recipient.
                    assertEquals(server.address(), m.getAllRecipients()[0].toString());
                    return code.group(1);
                }
            } catch (MessagingException | IOException e) {
                // The checked exceptions are wrapped in an AssertionError, so lambdas passed to
                // until can call this method directly.
                throw new AssertionError(e);
            }
        }
        // A null here means no matching mail yet, and callers poll with until until it is not
        // null.
        return null;
    }

    /** From now on the gateway answers with the packaged policy changed by these lines (key=value). */
    static void gatewayPolicy(String... lines) throws IOException {
        // Each call writes a new temp file, deleted when the JVM exits. For example,
        // ("factorType=2", "factorCodeSeconds=0") writes two lines joined by "\n".
        File file = File.createTempFile("gateway-policy", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        // Setting the property again replaces the previous file path. It stays set until a test's
        // @After clears it.
        System.setProperty("mailengine.policy", file.getAbsolutePath());
    }
}
