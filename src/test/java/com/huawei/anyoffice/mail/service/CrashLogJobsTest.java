/*
 * Runs crash-log upload from start to finish on a simulated Wi-Fi connection. The upload flag is
 * set and an active Wi-Fi network is installed before sign-in, so the consent dialog appears at
 * the first sign-in. After consent, an uncaught exception on a separate thread produces a crash
 * file. A Wi-Fi state broadcast plus a manual start of SendDebugLogToBackerService then have to
 * produce a fresh crash.zip and remove the crash folder.
 */
package com.huawei.anyoffice.mail.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/**
 * In a build configured with shouldUpLoadCrashLog=1, on Wi-Fi: at the first sign-in
 * the user agrees to crash-log upload; a crash is written to the log folder by CrashHandler, and
 * when Wi-Fi connects again the crash log goes up to the gateway, and the sent crash files are
 * deleted from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    private final AnyMailApplication app = (AnyMailApplication) RuntimeEnvironment.getApplication();

    @Test
    public void agreedCrashLogGoesUpOnWifi() throws Exception {
        // Set to "1" before sign-in, so the consent dialog below is offered during the first
        // sign-in.
        AnyMailApplication.setSendToBackerFlag("1");
        // A connected Wi-Fi NetworkInfo that serves as the active network now and as the extra of
        // the network broadcast later.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        SettingsSteps.signIn(driver, server);

        AlertDialog consent = (AlertDialog) driver.dialog();
        // Checking the positive button's text shows that the dialog is the consent dialog and not
        // some other one.
        assertEquals(app.getString(R.string.update_to_log_agree), consent.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        driver.tap(consent.getButton(DialogInterface.BUTTON_POSITIVE));
        // The agreement must be stored as "1" under isUserAgree through the JNI bridge before the
        // service runs.
        assertEquals("1", app.getJniBridge().getValue("isUserAgree", ""));
        // agreeing on Wi-Fi sends at once, with no crash to send yet; the start that counts is Wi-Fi's below
        SettingsSteps.startService(driver, SendDebugLogToBackerService.class);

        // The exception is thrown on a fresh thread, so it reaches the default uncaught-exception
        // handler instead of failing the test.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("a crash for the log");
        });
        crashing.start();
        // The uncaught handler runs on the dying thread, so once join returns the handler has
        // finished and any crash file it writes exists.
        crashing.join();
        File crashes = new File(Environment.getExternalStorageDirectory(), "AnyMail/log/crash");
        // list() returns null when the folder was never created, which ends the test here with a
        // NullPointerException.
        assertTrue(crashes.list().length > 0);

        // The one-second margin allows for file timestamps coarser than milliseconds, so a zip
        // written right after this point still counts as at least since.
        long since = System.currentTimeMillis() - 1000;
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        driver.settle(100);
        SettingsSteps.startService(driver, SendDebugLogToBackerService.class);
        File uploaded = new File(app.getSdcardPath(), "AnyMail/engine/uploads/crash.zip");
        // Both conditions must hold: the zip is newer than since, and the crash folder no longer
        // exists at all.
        driver.until("the crash log uploaded and deleted", AppDriver.TIMEOUT,
            () -> uploaded.lastModified() >= since && !crashes.exists());
    }
}
