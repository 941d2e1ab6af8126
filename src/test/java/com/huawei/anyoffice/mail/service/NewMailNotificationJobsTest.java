/*
 * Runs the new-mail reminder path from delivery to opening the mail. Reminders are switched on in
 * settings, a mail is delivered on the server, and the test polls for notification 200 and for the
 * last badge broadcast. The notification's saved intent is then passed to DoPushClickService,
 * which stands for a tap and must open MailMainActivity on the inbox showing the mail. Lastly,
 * INBOX's quota is set on the server through IMAP, and the test waits for notification 206.
 */
package com.huawei.anyoffice.mail.service;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.awaitSaved;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.check;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.StartActivity;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;

import jakarta.mail.Quota;
import jakarta.mail.QuotaAwareStore;
import jakarta.mail.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;

/**
 * Reminders: with new-mail notices on, a mail that reaches the server while the
 * user is in settings is announced by a notification and the launcher badge; tapping the
 * notification opens the inbox with the mail. A mailbox whose quota is used up is announced too.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMailNotificationJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newMailIsAnnouncedAndOpensTheInbox() throws Exception {
        // The device manufacturer is set before sign-in. The badge broadcast checked below is
        // expected under this setting.
        ShadowBuild.setManufacturer("samsung");
        SettingsSteps.signIn(driver, server);
        page(driver, R.id.settings_id_remind);
        check(driver, in(driver, R.id.id_text_cbox2));
        // Blocks until the reminder setting is saved with this value, so the delivery below
        // happens with notices switched on.
        awaitSaved(driver, "mailArrivalRmdMode", "31");

        server.deliver("ann@mail.test", "Quarterly figures", "See the attachment.");
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls, because the mail reaches the app only through the app's own fetching from the
        // server.
        driver.until("the new-mail notice", AppDriver.TIMEOUT, () -> shadowOf(notices).getNotification(200) != null);
        Notification notice = shadowOf(notices).getNotification(200);
        // Only the end of the text is checked: it must finish with ": " and the subject, whatever
        // comes before.
        assertTrue(shadowOf(notice).getContentText().toString().endsWith(": Quarterly figures"));
        driver.until("the launcher badge", AppDriver.TIMEOUT, () -> badge() != null);
        // badge() returns the last badge broadcast, so after one new mail its count must be
        // exactly 1.
        assertEquals(1, badge().getIntExtra("badge_count", -1));
        assertEquals(StartActivity.class.getName(), badge().getStringExtra("badge_count_class_name"));

        // getSavedIntent returns the intent held inside the notification's PendingIntent.
        // Robolectric does not fire a PendingIntent, so the tap is replayed by giving that intent
        // to the service directly.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(DoPushClickService.class, tap).create().startCommand(0, 1);
        MailMainActivity main = driver.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        // The service must pass the inbox path as folderPath, so the main activity opens on the
        // inbox.
        assertEquals(MailMainFragment.getInboxPath(), main.getIntent().getStringExtra("folderPath"));
        driver.until("the new mail in the list", AppDriver.TIMEOUT, () -> {
            ArrayList<View> found = new ArrayList<>();
            driver.top().getWindow().getDecorView().findViewsWithText(found, "Quarterly figures", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });

        // the server's quota of the mailbox is used up
        try (Store store = server.imap()) {
            Quota quota = new Quota("INBOX");
            // Gives INBOX a STORAGE limit of 1 on the server.
            quota.setResourceLimit("STORAGE", 1);
            ((QuotaAwareStore) store).setQuota(quota);
        }
        driver.until("the mailbox-full notice", AppDriver.TIMEOUT, () -> shadowOf(notices).getNotification(206) != null);
    }

    /**
     * Scans every broadcast sent so far and keeps the last one with the badge action, so a later
     * update replaces an earlier one. Returns null until a badge broadcast has been sent.
     */
    private Intent badge() {
        Intent last = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }
}
