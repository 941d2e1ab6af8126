/*
 * Goes from the sign-in screen's diagnostics entry to sending the log. The test turns on detailed
 * logging with the slide switch and checks the setting's stored value. It registers a mail app
 * that can receive a CSV share. Tapping send must then produce a chooser whose inner intent is
 * addressed to support and carries the zipped log file.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.view.SlidButton;
import com.huawei.anyoffice.sdk.ui.LoginAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** From the sign-in screen's "Diagnostics" entry, detailed logs are turned on and sent by mail. */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseBeforeSignInTest {
    @Test
    public void diagnosticsTurnOnTheDetailedLogAndSendIt() throws Exception {
        // Permissions are granted before launch so the app starts without permission prompts.
        AppDriver driver = new AppDriver().grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        driver.launch();
        driver.waitFor(LoginAuthActivity.class, AppDriver.TIMEOUT);
        // The entry is found by a tag equal to the diagnose activity's class name.
        View entry = driver.viewWithTag(StartDiagnoseActivity.class.getName());
        driver.tap(entry);
        StartDiagnoseActivity diagnose = driver.waitFor(StartDiagnoseActivity.class, AppDriver.TIMEOUT);
        assertEquals(diagnose.getString(R.string.diagnosePrompt, "support@example.com"),
            driver.text(R.id.diagnosePromptTV));

        SlidButton logSwitch = (SlidButton) driver.view(R.id.id_sBtn_diagnose);
        long now = SystemClock.uptimeMillis();
        logSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A down then an up 50 ms later at the same point acts as a tap that flips the switch.
        logSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Reloading reads the stored value, so the check sees what the switch saved rather than a
        // cached one.
        SettingsBSImpl.getInstance().loadSettings();
        assertEquals("1", SettingsBSImpl.getInstance().getCommonSettings().getLogLevelEn());

        // a mail app that takes the log
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/csv");
        ResolveInfo mailer = new ResolveInfo();
        mailer.activityInfo = new ActivityInfo();
        mailer.activityInfo.packageName = "org.example.mailer";
        mailer.activityInfo.name = "org.example.mailer.Compose";
        // Without a resolvable ACTION_SEND target for "text/csv", the package manager would offer
        // no mail app to share the log with.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(share, mailer);

        // the log goes out from a thread of its own
        driver.tap(driver.view(R.id.bt_send));
        // Waits for the outgoing intent, since the send happens off the main thread.
        Intent chooser = driver.nextOutsideIntent(AppDriver.TIMEOUT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mailer", mail.getPackage());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        File zip = new File(((AnyMailApplication) app).getSdcardPath(), "AnyMail/log.zip");
        // The attachment is the zip at "AnyMail/log.zip" under the application's sdcard path.
        assertEquals(Uri.fromFile(zip), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue("the log is zipped", zip.length() > 0);
    }
}
