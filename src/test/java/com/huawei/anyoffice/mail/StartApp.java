/*
 * Runs the app against a local mail server so a person can look at it. It grants permissions,
 * launches the app, waits, saves a screenshot and prints the server's connection details and the
 * activity on top.
 */
package com.huawei.anyoffice.mail;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (README): starts the mail server, launches StartActivity as the launcher
 * would, lets the app run, then saves a picture of the window on top to target/start.png and
 * prints which activity that is. Each start is a new install: the app keeps its data on the
 * emulated device's external storage (see MountedStorage), a new folder each time. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final MailServerRule mailServer = new MailServerRule();

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver().grantPermissions();
        driver.launch();
        // The wait comes from the system property start.millis and defaults to 8000 ms. For
        // example, -Dstart.millis=15000 waits 15 seconds.
        Activity top = driver.settle(Long.getLong("start.millis", 8000));
        File picture = driver.screenshot(new File("target/start.png"));
        // These are the values a user would type into the app's server settings to reach this
        // server.
        System.out.println("Mail server: IMAP " + mailServer.host() + ":" + mailServer.imapPort()
            + ", SMTP " + mailServer.host() + ":" + mailServer.smtpPort() + ", user "
            + mailServer.login() + " / " + mailServer.password() + " <" + mailServer.address() + ">");
        System.out.println("On top: " + top.getClass().getName() + " (picture: " + picture + ")");
    }
}
