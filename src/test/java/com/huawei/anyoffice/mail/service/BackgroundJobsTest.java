/*
 * Runs the background services through a single scripted sequence of boot, screen, lifecycle and
 * server events. New-mail reminders are switched on in settings first. After a boot broadcast,
 * AutoConnectService and MessageService are started by hand, because Robolectric does not start
 * them on its own. Notices are read from the shadow NotificationManager by id: 200 is what the
 * test waits on for new mail, and 1243 for the sign-in notice. Each screen broadcast comes before
 * the matching delivery, so the app sees the intended screen state when the mail arrives.
 */
package com.huawei.anyoffice.mail.service;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.awaitSaved;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.check;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.fragment.settings.SettingsSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Keep-alive: a boot starts the background services again; with the screen on and the mail
 * list in front, new mail only refreshes the list; with the screen off (ScreenBroadcast, which
 * AutoConnectService registers) it is announced; a MessageService that ends is started again.
 * A password changed on the server while the app is in the background is announced.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Shared by the whole test. getNotification looks a notice up by id, and null means no notice
     * with that id is showing.
     */
    private final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void servicesKeepWatchAndFollowTheScreen() throws Exception {
        SettingsSteps.signIn(driver, server);
        page(driver, R.id.settings_id_remind);
        check(driver, in(driver, R.id.id_text_cbox2));
        // Blocks until the reminder setting is stored with this value, so later steps do not race
        // the save.
        awaitSaved(driver, "mailArrivalRmdMode", "31");
        driver.tap(driver.view(R.id.back));
        driver.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);

        // The boot broadcast goes to the receivers Robolectric matched for the boot action. A
        // short settle follows before the services are started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        driver.settle(100);
        SettingsSteps.startService(driver, AutoConnectService.class, MessageService.class);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        server.deliver("ann@mail.test", "Seen in the list", "-");
        driver.until("the mail in the list", AppDriver.TIMEOUT, () -> shown("Seen in the list"));
        // The extra half-second pause gives a late notice time to appear. Without it, the null
        // check below could pass only because it ran too early.
        driver.settle(500);
        assertNull(shadowOf(notices).getNotification(200));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        server.deliver("bob@mail.test", "Announced", "-");
        // This time the screen-off broadcast came before the delivery, so the same notice id must
        // show up.
        driver.until("the new-mail notice", AppDriver.TIMEOUT, () -> shadowOf(notices).getNotification(200) != null);

        // A fresh MessageService is created and destroyed, which runs its teardown path. The start
        // on the next lines brings the service back for the remaining steps.
        Robolectric.buildService(MessageService.class).create().destroy();
        driver.settle(100);
        SettingsSteps.startService(driver, MessageService.class);

        // the password is changed on the server while the app is in the background
        server.changePassword("changed-elsewhere");
        // Sending the app home puts it in the background before the changed password is detected.
        driver.goHome();
        SettingsSteps.trapExit(); // the app exits after the notice
        // Twice the usual timeout: the changed password is noticed only on a later contact with
        // the server.
        driver.until("the sign-in notice", 2 * AppDriver.TIMEOUT, () -> shadowOf(notices).getNotification(1243) != null);
    }

    /**
     * Searches the front activity's whole view tree for views whose text contains the given text,
     * ignoring case. An empty result means the text is not on screen yet.
     */
    private boolean shown(String text) {
        ArrayList<View> found = new ArrayList<>();
        driver.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
