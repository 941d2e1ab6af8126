/*
 * Opens a mail with an attachment, then replies and forwards with attachments through the reader's
 * reply popup. Each pick starts the compose activity; the test checks the intent extras, waits for
 * the compose screen to fill its fields, and closes it before the next pick. Forwarding hands the
 * attachment to compose as a downloaded file, whose length shows it was fetched whole.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.ReadMailActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.bd.AttachmentBD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Replying to and forwarding the mail being read, with and without its attachments. */
@RunWith(RobolectricTestRunner.class)
public class ReplyForwardTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void repliesAndForwardsWithTheAttachmentsDownloadedFirst() throws Exception {
        server.deliver(ReaderSteps.withPictureAndFile(server, "alice@mail.test", "Report", "<p>see the report</p>"));
        d.signIn(server);
        open(d, "Report");

        d.tap(d.view(R.id.reply_mail_layout));
        d.tap(d.popup().getContentView().findViewById(R.id.mail_reply));
        WriteMailActivity write = d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT);
        // The reply pick passes from 8 and the folder the mail came from; the forward pick below
        // passes from 7.
        assertEquals(8, write.getIntent().getIntExtra("from", -1));
        assertEquals("INBOX", write.getIntent().getStringExtra("folderPath"));
        // The subject is filled after the activity starts, so it is polled.
        d.until("the reply pre-filled", AppDriver.TIMEOUT,
            () -> ((EditText) d.view(R.id.subject)).getText().toString().contains("Report"));
        // Leaving the compose screen belongs to the sending jobs; it is closed here.
        write.finish();
        // Finishing compose returns to the reader, whose reply button is tapped again.
        d.waitFor(ReadMailActivity.class, AppDriver.TIMEOUT);

        // Forwarding with the attachments downloads them first and hands the files on.
        d.tap(d.view(R.id.reply_mail_layout));
        d.tap(d.popup().getContentView().findViewById(R.id.mail_forward_with_attachment));
        write = d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT);
        Intent forward = write.getIntent();
        assertEquals(7, forward.getIntExtra("from", -1));
        @SuppressWarnings("unchecked")
        List<AttachmentBD> files = (List<AttachmentBD>) forward.getSerializableExtra("attachments");
        // Only report.txt is handed on; the inline picture is not in the list.
        assertEquals(1, files.size());
        assertEquals("report.txt", files.get(0).getFileName());
        // 100000 bytes matches the builder's default report, so the file on disk holds the whole
        // attachment before compose opens.
        assertEquals(100000, new File(files.get(0).getFilePath()).length());
        d.until("the forward pre-filled", AppDriver.TIMEOUT,
            () -> ((GridView) d.view(R.id.write_mail_attchments)).getAdapter() != null
                && ((GridView) d.view(R.id.write_mail_attchments)).getAdapter().getCount() == 1);
        assertTrue(((EditText) d.view(R.id.subject)).getText().toString().contains("Report"));
    }
}
