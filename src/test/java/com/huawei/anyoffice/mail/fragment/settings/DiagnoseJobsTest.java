/*
 * Tests the diagnose page. One flip of the debug switch must store logLevelEn "1". The send button
 * must then produce a chooser whose wrapped ACTION_SEND carries the configured recipient and a
 * non-empty zip file as its stream.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.flip;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.saved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Diagnose: the debug log switch is saved, and "send" zips the log folder and hands it to a
 * mail app, addressed to the configured support address.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void debugLogIsSwitchedOnAndSent() {
        SettingsSteps.signIn(driver, server);
        page(driver, R.id.settings_id_diagnose);
        assertTrue(SettingsSteps.top(driver) instanceof FragmentDiagnose);
        flip(driver, in(driver, R.id.id_sBtn_diagnose));
        assertEquals("1", saved("logLevelEn"));

        driver.tap(in(driver, R.id.bt_send));
        // The hand-off leaves the app as a chooser intent that wraps the real send intent, so the
        // send intent is unwrapped from EXTRA_INTENT before it is checked.
        Intent chooser = driver.nextOutsideIntent(AppDriver.TIMEOUT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The recipient list must hold exactly the one configured address and nothing else.
        assertArrayEquals(new String[] {"support@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The stream URI's path is read as a local file. A non-zero length shows the zip was
        // written before the hand-off.
        File zip = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(zip.length() > 0);
    }
}
