/*
 * Works the attachment grid of one mail in the reader: open, cancel, save, share, and a name too
 * long. The mail from ReaderSteps gets two more parts, a text part whose file name is 304
 * characters long and 100000 bytes of binary data, so the grid has report.txt at 0, the long name
 * at 1 and data.bin at 2. Each step taps a grid item, answers the dialog that follows, and checks
 * the item's status, the intents that leave the app, a toast or the files in the downloads folder.
 * Order matters: sharing checks the path of the file that opening downloaded earlier.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.GridView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.AttachmentBD;

import jakarta.activation.DataHandler;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

/** Attachments of the mail being read: download and open, cancel, save, share; a name too long. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    /**
     * The action the cloud app's filter takes; the shared intent must carry the same action.
     */
    private static final String CLOUD_ACTION = "android.intent.action.huaweiapp.data";

    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void opensCancelsSavesAndSharesAnAttachment() throws Exception {
        MimeMessage m = ReaderSteps.withPictureAndFile(server, "alice@mail.test", "Report", "<p>see the report</p>");
        MimeMultipart parts = (MimeMultipart) m.getContent();
        MimeBodyPart longName = new MimeBodyPart();
        longName.setText("notes");
        // 300 "n" plus ".txt" makes a 304-character name, which the last step expects to be
        // refused.
        longName.setFileName("n".repeat(300) + ".txt");
        longName.setDisposition(MimeBodyPart.ATTACHMENT);
        parts.addBodyPart(longName);
        byte[] bytes = new byte[100000];
        // The cast wraps each value, so the bytes run 0 to 127, -128 to -1 and repeat, and the
        // saved file can be checked byte for byte.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        MimeBodyPart data = new MimeBodyPart();
        data.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, "application/octet-stream")));
        data.setFileName("data.bin");
        data.setDisposition(MimeBodyPart.ATTACHMENT);
        parts.addBodyPart(data);
        m.setContent(parts);
        // saveChanges updates the headers for the new parts before the mail is delivered.
        m.saveChanges();
        server.deliver(m);
        d.signIn(server);
        open(d, "Report");
        // the body's picture comes first: its arrival drops the reader's queued attachment progress
        d.until("the body's picture", AppDriver.TIMEOUT, () -> shadowOf(ReaderSteps.webView(d)).getReloadInvocations() > 0);
        GridView grid = (GridView) d.view(R.id.attachment_list);

        // Open: the file is downloaded with its progress, then handed to the viewer.
        tapAttachment(grid);
        // The centre button downloads and opens the attachment.
        d.inDialog(R.id.centerBtn).performClick();
        Intent view = d.nextOutsideIntent(AppDriver.TIMEOUT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File file = new File(view.getData().getPath());
        assertEquals("report.txt", file.getName());
        assertEquals(100000, file.length());
        // Status "1" marks the attachment as downloaded.
        assertEquals("1", attachment(grid).getStatus());
        // the last progress reaches the screen through its own queue, which may come after the viewer
        d.until("the downloaded size", AppDriver.TIMEOUT, () -> "100000".equals(attachment(grid).getCurrentSize()));

        // Cancel: a second tap while a file downloads stops it, and nothing opens.
        int opened = d.outsideIntents().size();
        // A first tap on data.bin starts its download (status "2"); a second tap during the
        // download cancels it and sets status "0".
        tapAttachment(grid, 2);
        d.inDialog(R.id.centerBtn).performClick();
        assertEquals("2", attachment(grid, 2).getStatus());
        tapAttachment(grid, 2);
        assertEquals("0", attachment(grid, 2).getStatus());
        d.settle(500);
        // Counting the outside intents before and after shows that the cancelled download opened
        // no viewer.
        assertEquals("nothing opens", opened, d.outsideIntents().size());

        // Save: after the notice, the attachment is kept in the device's downloads and the user told so,
        // whether it was never downloaded or opened before.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        tapAttachment(grid, 2);
        // The right button chooses save, and the second tap on it confirms the notice that
        // follows.
        d.tap(d.inDialog(R.id.rightBtn));
        d.tap(d.inDialog(R.id.rightBtn));
        d.until("the saved toast", AppDriver.TIMEOUT,
            () -> ReaderSteps.text(R.string.attachment_save_success_tip).equals(d.toast()));
        assertArrayEquals(bytes, Files.readAllBytes(new File(downloads, "data.bin").toPath()));
        tapAttachment(grid);
        d.tap(d.inDialog(R.id.rightBtn));
        d.tap(d.inDialog(R.id.rightBtn));
        // report.txt was downloaded already, so the test checks only that the file appears in the
        // downloads folder with its full length.
        d.until("the opened one saved", AppDriver.TIMEOUT, () -> new File(downloads, "report.txt").length() == 100000);

        // Share: with a cloud app on the device, saving offers it, and the file goes to it.
        installCloudApp();
        tapAttachment(grid);
        d.tap(d.inDialog(R.id.rightBtn));
        // With an app that takes the action installed, save first asks where to save; the centre
        // button chooses the app.
        assertEquals(ReaderSteps.text(R.string.choose_save_tip), ((android.widget.TextView) d.inDialog(R.id.dialog_content_text)).getText().toString());
        d.inDialog(R.id.centerBtn).performClick();
        Intent chooser = d.nextOutsideIntent(AppDriver.TIMEOUT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(CLOUD_ACTION, share.getAction());
        assertEquals("com.example.cloud", share.getPackage());
        // The path handed to the app is that of the file opened in the first step.
        assertEquals(file.getPath(), share.getStringExtra("fileEnPath"));

        // A name longer than files may have cannot be downloaded: the user is told, nothing stays pending.
        tapAttachment(grid, 1);
        d.tap(d.inDialog(R.id.centerBtn));
        d.until("the name refused", AppDriver.TIMEOUT,
            () -> ReaderSteps.text(R.string.download_attachment_name_too_long).equals(d.toast()));
        // After the refusal the item is back at status "0", so nothing stays pending.
        assertEquals("0", attachment(grid, 1).getStatus());
    }

    private void tapAttachment(GridView grid) {
        tapAttachment(grid, 0);
    }

    private void tapAttachment(GridView grid, int position) {
        d.tapItem(grid, position);
    }

    private static AttachmentBD attachment(GridView grid) {
        return attachment(grid, 0);
    }

    private static AttachmentBD attachment(GridView grid, int position) {
        return (AttachmentBD) grid.getAdapter().getItem(position);
    }

    private static void installCloudApp() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cloud = new ComponentName("com.example.cloud", "com.example.cloud.Receive");
        pm.addActivityIfNotPresent(cloud);
        IntentFilter filter = new IntentFilter(CLOUD_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("huaweiapp/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME pattern is fixed, so the checked exception can only mean a broken test and
            // is rethrown as a failure.
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(cloud, filter);
    }
}
