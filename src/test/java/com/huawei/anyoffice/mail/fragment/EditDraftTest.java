/*
 * Checks that a mail appended to the Drafts folder with the DRAFT and SEEN flags opens in the
 * reader with its reply, star, read and move actions disabled. A tap on its content must start the
 * compose activity for editing. The intent extras are checked at once, while the compose screen's
 * subject field is polled, because it may be filled only after the activity has started.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.bd.MailListItemBD;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A mail of the drafts folder opens in the compose screen to be edited. */
@RunWith(RobolectricTestRunner.class)
public class EditDraftTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void tappingADraftBeingReadOpensItForEditing() throws Exception {
        MimeMessage draft = server.newMail(server.address(), "Half written");
        draft.setText("to be finished", "UTF-8");
        // saveChanges updates the MIME headers before the mail is handed to the server.
        draft.saveChanges();
        Flags flags = new Flags(Flags.Flag.DRAFT);
        flags.add(Flags.Flag.SEEN);
        // Appending rather than delivering places the mail straight in Drafts with its flags
        // already set, as another client saving a draft would.
        server.append("Drafts", draft, flags);
        d.signIn(server);

        MailListSteps.tapFolder(d, "Drafts");
        open(d, "Half written");
        // A draft is not replied to, starred, marked or moved.
        for (int id : new int[] {R.id.reply_mail_layout, R.id.flag_mail_layout, R.id.read_mail_layout, R.id.move_mail_layout}) {
            assertFalse(d.view(id).isEnabled());
        }

        d.tap(d.view(R.id.mail_content));
        WriteMailActivity write = d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT);
        // These extras are what the compose screen gets to load the draft: the from value, the
        // folder the mail came from and the serialized mail item with its subject.
        assertEquals(1, write.getIntent().getIntExtra("from", -1));
        assertEquals("Drafts", write.getIntent().getStringExtra("folderPath"));
        assertEquals("Half written", ((MailListItemBD) write.getIntent().getSerializableExtra("mailDetail")).getSubject());
        d.until("the draft in the compose screen", AppDriver.TIMEOUT,
            () -> "Half written".equals(((EditText) d.view(R.id.subject)).getText().toString()));
    }
}
