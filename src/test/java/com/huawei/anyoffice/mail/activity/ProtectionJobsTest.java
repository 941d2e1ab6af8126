/*
 * Sets a gateway policy with data isolation and screenshot blocking, then signs in. It checks that
 * the main screen's window is secure. A text is copied to the clipboard and the app goes to the
 * home screen, where the clipboard must read empty. Then the activity's restart, start and resume
 * callbacks are invoked by hand, and the clipboard must hold the copied text again.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Clipboard isolation and screenshot blocking: with the gateway's data isolation on, text
 * copied in the app leaves the device's clipboard while the app is in the background, and comes
 * back with the app; with screenshots forbidden, the app's screens are secure.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectionJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh driver.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * This clears the policy even when an assertion failed, so later tests see the packaged
     * policy.
     */
    @After
    public void packagedPolicy() {
        System.clearProperty("mailengine.policy");
    }

    @Test
    public void copiedTextStaysInTheApp() throws Exception {
        // the gateway administrator turns data isolation on and forbids screenshots
        StartSteps.gatewayPolicy("dataIsolationEn=1", "disableScreenShot=1");
        // The policy was set just before this, so the session this sign-in starts already carries
        // it.
        SettingsSteps.signIn(driver, server);
        Activity main = driver.top();
        // Masking with FLAG_SECURE keeps only that bit. The equality holds whenever the flag is
        // set, whatever other window flags are on.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
            main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        Context app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is null and the text is plain. The copy is made while the app is in the
        // foreground.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "quarterly figures"));

        // the user goes to the home screen
        driver.goHome();
        // In the background the first clip item must read as an empty string, not the copied text.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // and back to the app
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // The callbacks follow the order the system uses when an activity comes back from being
        // stopped: restart, then start, then resume.
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        // The text copied before going home is back on the clipboard once the app has resumed.
        assertEquals("quarterly figures", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
