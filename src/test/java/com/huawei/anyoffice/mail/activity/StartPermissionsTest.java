/*
 * Launches with no permissions granted and checks the start screen's request for four permissions.
 * It answers with storage denied and the rest granted. This must bring up a dialog whose OK opens
 * the app's system settings page for a result. When storage is granted there and that result comes
 * back, the start must go on to the gateway sign-in.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.sdk.ui.LoginAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The first start asks for its permissions. Storage denied brings the dialog, whose OK opens
 * the app's settings; allowed there, the start goes on to the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPermissionsTest {
    @Test
    public void storageDeniedAsksForTheSettingsThenTheStartGoesOn() {
        // No permissions are granted beforehand, so the launch must ask for them.
        AppDriver driver = new AppDriver();
        StartActivity start = (StartActivity) driver.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        // The request code 1 is passed back unchanged to onRequestPermissionsResult below.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);

        String[] allowed = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS};
        // The grants match the results passed next, with storage the only permission left out, so
        // either way of checking sees the same answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(allowed);
        start.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Settling lets posted work run, so the dialog is showing before it is read.
        driver.settle(100);
        assertEquals(start.getString(R.string.promptc_content_sd),
            ((TextView) driver.inDialog(R.id.dialog_content_text)).getText().toString());
        // OK is the center button and cancel the right one, so the tap below uses centerBtn.
        assertEquals(start.getString(R.string.ok), ((TextView) driver.inDialog(R.id.centerBtn)).getText().toString());
        assertEquals(start.getString(R.string.cancel), ((TextView) driver.inDialog(R.id.rightBtn)).getText().toString());

        driver.tap(driver.inDialog(R.id.centerBtn));
        // The settings screen is started for a result, and that result is what brings the start
        // back below.
        Intent settings = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The data Uri names this app's package, so the settings page is the page for this app.
        assertEquals("package:" + start.getPackageName(), settings.getDataString());

        // Storage is granted as if the user allowed it in the settings page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result code is RESULT_CANCELED, so going on to the sign-in must rest on the
        // permission now held, not on the code.
        shadowOf(start).receiveResult(settings, Activity.RESULT_CANCELED, null);
        driver.waitFor(LoginAuthActivity.class, AppDriver.TIMEOUT);
    }
}
