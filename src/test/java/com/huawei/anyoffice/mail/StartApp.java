package com.huawei.anyoffice.mail;

import android.app.Activity;
import android.os.Environment;

import com.huawei.anyoffice.log.L;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The start command (README): starts the mail server, launches StartActivity as the launcher
 * would, lets the app run, then saves a picture of the window on top to target/start.png and
 * prints which activity that is. Each start is a new install: the app keeps its data on the
 * external storage, mounted (with the log opened on it) before the app is created, a new folder each
 * time. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartApp {
    @Rule
    public final MailServerRule mailServer = new MailServerRule();

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        L.initLogFile("AnyMail");
        AppDriver driver = new AppDriver().grantPermissions();
        driver.launch();
        Activity top = driver.settle(Long.getLong("start.millis", 8000));
        File picture = driver.screenshot(new File("target/start.png"));
        System.out.println("Mail server: IMAP " + mailServer.host() + ":" + mailServer.imapPort()
            + ", SMTP " + mailServer.host() + ":" + mailServer.smtpPort() + ", user "
            + mailServer.login() + " / " + mailServer.password() + " <" + mailServer.address() + ">");
        System.out.println("On top: " + top.getClass().getName() + " (picture: " + picture + ")");
    }
}
