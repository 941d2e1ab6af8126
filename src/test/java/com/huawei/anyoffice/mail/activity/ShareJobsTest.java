/*
 * Puts two JPEGs in the media store and builds a gallery-style multiple share with a recipient,
 * subject and text. The share must resolve to the compose activity. The app is not signed in, so
 * the compose activity finishes in onCreate and hands the share on. The test then goes through the
 * gateway sign-in and the mail account set-up. After that the compose screen must reopen with the
 * shared fields and both pictures. Sending must deliver one mail to bob whose parts are the body
 * and the two pictures in the order shared.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pictures shared from the gallery to the app while it is not running: the user signs in
 * first, then writes the mail the share began.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void composesTheSharedPicturesAfterSigningIn() throws Exception {
        // Each picture is written into the media store and gives a content Uri. Both are used as
        // EXTRA_STREAM below.
        Uri sunset = WriteSteps.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/", "sunset.jpg", "image/jpeg",
            WriteSteps.jpeg());
        Uri beach = WriteSteps.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/", "beach.jpg", "image/jpeg",
            WriteSteps.jpeg());
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
            .putExtra(Intent.EXTRA_EMAIL, new String[] {"bob@mail.test"}).putExtra(Intent.EXTRA_SUBJECT, "Evening")
            .putExtra(Intent.EXTRA_TEXT, "Two views")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(sunset, beach)));
        Application app = RuntimeEnvironment.getApplication();
        // resolveActivity checks the manifest routes this share to the compose screen before the
        // test starts that activity directly.
        ResolveInfo target = app.getPackageManager().resolveActivity(share, 0);
        assertEquals(WriteMailActivity.class.getName(), target.activityInfo.name);

        // Permissions are granted first, so the start screen the share is handed to asks for none.
        d.grantPermissions();
        // Not signed in, the compose screen hands the share to the start screen and finishes in
        // onCreate, which the system then destroys without resuming it (the driver would resume it).
        ActivityController<WriteMailActivity> first =
            Robolectric.buildActivity(WriteMailActivity.class, share.setClassName(app, target.activityInfo.name)).create();
        // isFinishing right after create shows the compose screen handed the share off in
        // onCreate.
        assertTrue(first.get().isFinishing());
        // The controller finishes the lifecycle the way the system would for a finished activity.
        first.destroy();
        // No launch call is needed, because the start screen opened by the handoff leads to the
        // gateway sign-in.
        d.signInAtGateway(server.login(), server.password());
        d.waitFor(StartGuideActivity.class, AppDriver.TIMEOUT);
        d.tap(d.view(R.id.config_btn));
        d.waitFor(SettingsEmailLoginActivity.class, AppDriver.TIMEOUT);
        d.fillMailAccount(server, server.password());
        // After the account is saved the app continues the share and does not open the mail list.
        d.tap(d.view(R.id.next_btn));

        WriteSteps.focused(d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT));
        assertEquals("Evening", WriteSteps.text(d, R.id.subject));
        // The check uses startsWith, so anything the compose screen adds after the shared text
        // does not fail it.
        assertTrue(WriteSteps.text(d, R.id.write_mail_body).startsWith("Two views"));
        assertEquals(Arrays.asList("bob@mail.test"), WriteSteps.addresses(d, R.id.to_capsule_container));
        // Both shared pictures must be listed as attachments before sending.
        assertEquals(2, ((GridView) d.view(R.id.write_mail_attchments)).getAdapter().getCount());
        d.tap(d.view(R.id.send));

        d.until("the mail at bob", AppDriver.TIMEOUT, () -> WriteSteps.arrived(server, "bob@mail.test") == 1);
        MimeMessage mail = WriteSteps.inbox(server, "bob@mail.test").get(0);
        Multipart parts = (Multipart) mail.getContent();
        // There are three parts: the body, then the pictures in EXTRA_STREAM order, so sunset is
        // at 1 and beach at 2.
        assertEquals(3, parts.getCount());
        assertEquals("sunset.jpg", parts.getBodyPart(1).getFileName());
        // The decoded size of the second picture must equal the shared file's length, so it was
        // sent whole.
        assertEquals(WriteSteps.file(beach).length(), parts.getBodyPart(2).getInputStream().readAllBytes().length);
    }
}
