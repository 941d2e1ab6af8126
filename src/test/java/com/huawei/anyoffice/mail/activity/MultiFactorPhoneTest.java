/*
 * Signs in once, then restarts the app under a gateway policy that lists two phones, so the
 * multi-factor screen opens with the first number as its target. The test checks three things: the
 * number is masked, closing the chooser with Back leaves its box usable, and picking the second
 * item switches the shown number. It then turns the diagnose log up, requests the code, and reads
 * back only the bytes the request added to the log file. Those bytes must name the request but not
 * the full picked number.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A code by SMS to one of several phones: the chooser shows the numbers masked, can be closed
 * without a pick and opened again, and the number picked stays out of the log.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiFactorPhoneTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    /**
     * Runs after each test so a policy property set during one test cannot carry into the next.
     */
    @After
    public void packagedPolicy() {
        System.clearProperty("mailengine.policy");
    }

    @Test
    public void chooserClosedWithBackOpensAgainAndThePickedNumberIsNotLogged() throws Exception {
        AppDriver first = new AppDriver();
        first.signIn(server);

        StartSteps.gatewayPolicy("factorType=1", "phoneNumber=13812345678,13987654321");
        AppDriver driver = StartSteps.restart(first);
        driver.launch();
        driver.waitFor(MultiFactorActivity.class, AppDriver.TIMEOUT);
        // Masking keeps the first three and last four digits: 13812345678 becomes 138, four stars,
        // then 5678.
        assertEquals("138****5678", driver.text(R.id.multifactor_target_num));

        View box = driver.view(R.id.multifactor_target_box);
        driver.tap(box);
        // Back dismisses the chooser without a pick; the box must stay clickable or the chooser
        // could never be reopened.
        ShadowDialog.getLatestDialog().onBackPressed();
        driver.settle(0);
        assertTrue("the chooser can open again", box.isClickable());

        driver.tap(box);
        // Item 1 is the second listed phone, 13987654321, so the target becomes 139****4321.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("139****4321", driver.text(R.id.multifactor_target_num));

        // with the diagnose log on, as its switch sets it
        L.setLevel(Log.INFO);
        File log = new File(Environment.getExternalStorageDirectory(), "AnyMail/log/anymail_log.txt");
        // Taken before the tap, so only lines the request appends are read; a file that does not
        // exist yet gives 0.
        long before = log.length();
        driver.tap(driver.view(R.id.multifactor_reqfactor_btn));
        // Waiting for the mailed code means the request has run before the log is read.
        driver.until("the code's mail", AppDriver.TIMEOUT, () -> StartSteps.mailedCode(server) != null);
        byte[] written;
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            written = new byte[(int) (file.length() - before)];
            file.seek(before);
            file.readFully(written);
        }
        String lines = new String(written, StandardCharsets.UTF_8);
        assertTrue(lines, lines.contains("requestFactorValue"));
        // The full number must be absent even though the request itself was logged.
        assertFalse(lines, lines.contains("13987654321"));
    }
}
