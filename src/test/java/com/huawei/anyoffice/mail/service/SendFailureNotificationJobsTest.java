/*
 * Runs the send-failure path. New-mail reminders are switched on first. The SMTP service of the
 * rule's GreenMail is stopped, and a feedback mail is composed from the About page and sent. The
 * test waits for notification 205, whose text has to begin with the count of waiting mails.
 * Replaying its saved intent through DoPushClickService must open MailMainActivity marked
 * fromMailSentFail and switch the list to the sent folder.
 */
package com.huawei.anyoffice.mail.service;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.awaitSaved;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.check;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.menu;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.AboutActivity;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Send failure: a mail that the SMTP server cannot take waits in the outbox; a
 * notification tells how many wait, and tapping it opens the mail list at the sent mail.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFailureNotificationJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void unsentMailIsAnnounced() throws Exception {
        SettingsSteps.signIn(driver, server);
        page(driver, R.id.settings_id_remind);
        check(driver, in(driver, R.id.id_text_cbox2));
        // Blocks until the reminder setting is saved with this value, before the main screen is
        // used again.
        awaitSaved(driver, "mailArrivalRmdMode", "31");
        driver.tap(driver.view(R.id.back));
        driver.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);

        // The rule's private greenMail field is read by reflection. Renaming that field makes this
        // line throw NoSuchFieldException.
        java.lang.reflect.Field mail = MailServerRule.class.getDeclaredField("greenMail");
        mail.setAccessible(true);
        ((GreenMail) mail.get(server)).getSmtp().stopService();
        menu(driver, R.id.about);
        driver.waitFor(AboutActivity.class, AppDriver.TIMEOUT);
        // The feedback entry on the About page opens WriteMailActivity. The half-second settle
        // comes before Send is tapped.
        driver.tap(driver.view(R.id.feedbackLL));
        driver.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT);
        driver.settle(500);
        driver.tap(driver.view(R.id.send));

        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        driver.until("the unsent notice", AppDriver.TIMEOUT, () -> shadowOf(notices).getNotification(205) != null);
        Notification notice = shadowOf(notices).getNotification(205);
        // The text must start with "1 ", meaning one mail waits; a second failed mail would make
        // it start with "2 ".
        assertTrue(shadowOf(notice).getContentText().toString().startsWith("1 "));

        Robolectric.buildService(DoPushClickService.class, shadowOf(notice.contentIntent).getSavedIntent())
            .create().startCommand(0, 1);
        MailMainActivity main = driver.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        // The tap is told apart from other ways of opening the main screen by this fromType extra.
        assertEquals("fromMailSentFail", main.getIntent().getStringExtra("fromType"));
        // Waits until the fragment's current folder is the sent folder; the main activity opening
        // is not enough on its own.
        driver.until("the sent folder", AppDriver.TIMEOUT,
            () -> MailMainFragment.getSentPath().equals(MailMainFragment.getCurrentFolderPath()));
    }
}
