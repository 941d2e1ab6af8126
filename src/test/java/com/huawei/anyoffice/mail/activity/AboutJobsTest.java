/*
 * Signs in and then walks the About screen. It checks the version text and the hidden upgrade
 * entry, reads the dial intent started by tapping the hotline, opens and leaves the two notice
 * pages, and sends a feedback mail that must reach the server and raise a notification.
 */
package com.huawei.anyoffice.mail.activity;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * About: the version with no upgrade on offer, the hotline, the open-source notice, the
 * privacy statement from the gateway, and feedback written to the configured address.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsTheAppAndItsNotices() {
        SettingsSteps.signIn(driver, server);
        menu(driver, R.id.about);
        AboutActivity about = driver.waitFor(AboutActivity.class, AppDriver.TIMEOUT);
        assertEquals(about.getString(R.string.about_is_the_latest_version), driver.text(R.id.version_tv));
        // GONE rather than INVISIBLE means the upgrade entry takes no space at all.
        assertEquals(View.GONE, driver.view(R.id.update_tv).getVisibility());

        String hotline = driver.text(R.id.about_contact_number);
        driver.view(R.id.about_contact_number).performClick();
        // Robolectric records started intents instead of launching them, so the dial request is
        // read back here.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number to dial is the displayed hotline with its dashes removed. For example,
        // 400-123-456 becomes tel:400123456.
        assertEquals("tel:" + hotline.replace("-", ""), dial.getDataString());

        driver.tap(driver.view(R.id.noticeLL));
        driver.waitFor(NoticeActivity.class, AppDriver.TIMEOUT);
        assertEquals("file:///android_asset/www/openSource.html",
            shadowOf((WebView) driver.view(R.id.openWebview)).getLastLoadedUrl());
        driver.tap(driver.view(R.id.backLL));
        driver.waitFor(AboutActivity.class, AppDriver.TIMEOUT);

        driver.tap(driver.view(R.id.noticePrivacyStatement));
        driver.waitFor(NoticeActivity.class, AppDriver.TIMEOUT);
        // The statement arrives asynchronously, so the test polls until the text is non-empty
        // instead of asserting at once.
        driver.until("the privacy statement", AppDriver.TIMEOUT, () -> !driver.text(R.id.openPrivacyStatement).isEmpty());
        driver.tap(driver.view(R.id.backLL));
        driver.waitFor(AboutActivity.class, AppDriver.TIMEOUT);

        driver.tap(driver.view(R.id.feedbackLL));
        WriteMailActivity write = driver.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT);
        // The recipient travels as a serialized PersonBD extra, so the address is checked on the
        // intent and not on the screen.
        PersonBD to = (PersonBD) write.getIntent().getSerializableExtra("personBD");
        assertEquals("feedback@example.com", to.getAddress());
        // Gives the compose screen time to fill the subject before it is read.
        driver.settle(500);
        assertTrue(driver.text(R.id.subject).contains(about.getString(R.string.app_name)));
        driver.type(driver.view(R.id.write_mail_body), "The list is fast.");
        driver.tap(driver.view(R.id.send));
        // The server started empty for this test, so any received message is the feedback.
        driver.until("the feedback at the server", AppDriver.TIMEOUT, () -> server.receivedMessages().length > 0);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        driver.until("the sent notice", AppDriver.TIMEOUT, () -> shadowOf(notices).getNotification(202) != null);
    }
}
