/*
 * Signs in, then broadcasts a locale change as the system would. The alert must ask for a restart
 * with an affirm button. Tapping that button must exit the process with status 0, caught through
 * SettingsSteps' exit trap.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's language changes while the app runs; it asks to restart and exits on OK. */
@RunWith(RobolectricTestRunner.class)
public class LocaleChangeJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void languageChangeAsksForARestart() {
        SettingsSteps.signIn(driver, server);
        // Sent through the application context, as a system broadcast would reach the app.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AlertActivity alert = driver.waitFor(AlertActivity.class, AppDriver.TIMEOUT);
        assertEquals(alert.getString(R.string.locale_change), driver.text(R.id.dialog_content_text));
        assertEquals(alert.getString(R.string.affirm), driver.text(R.id.rightBtn));
        // Set before the tap so the exit call surfaces as SettingsSteps.Exit instead of ending the
        // test run.
        SettingsSteps.trapExit();
        try {
            driver.tap(driver.view(R.id.rightBtn));
            // Reached only if tapping OK returns normally, meaning the app did not exit.
            fail("the app went on");
        } catch (SettingsSteps.Exit e) {
            assertEquals("System.exit(0)", e.getMessage());
        }
    }
}
