/*
 * Runs three compose sessions that end with back: an empty one, one where the dialog's cancel and
 * then discard are used, and one saved as a draft. Drafts are read back from the mail server rule.
 * Only the saved mail must be there, with its subject, recipient and body.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Leaving the compose screen with the back button. With nothing written it closes at once;
 * otherwise it asks: "cancel" stays, "discard" closes without a draft, "save" puts the mail in
 * the drafts.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void asksOnBackAndSavesTheDraftOrDiscardsIt() throws Exception {
        d.signIn(server);
        WriteSteps.compose(d);
        // Kept so the check after back can prove that no new dialog opened for an empty mail.
        Dialog before = ShadowDialog.getLatestDialog();
        d.tap(d.view(R.id.back));
        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        assertSame(before, ShadowDialog.getLatestDialog());

        WriteMailActivity write = WriteSteps.compose(d);
        d.view(R.id.subject).requestFocus();
        d.type(d.view(R.id.subject), "Thoughts");
        d.tap(d.view(R.id.back));
        // leftBtn is "cancel": the compose screen stays on top and is not finishing.
        d.tap(d.inDialog(R.id.leftBtn));
        assertSame(write, d.top());
        assertFalse(write.isFinishing());
        d.tap(d.view(R.id.back));
        // centerBtn is "discard": the screen closes without saving.
        d.tap(d.inDialog(R.id.centerBtn));
        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);

        WriteSteps.compose(d);
        WriteSteps.enter(d, R.id.to_capsule_container, "bob@mail.test");
        d.view(R.id.subject).requestFocus();
        d.type(d.view(R.id.subject), "Agenda");
        d.type(d.view(R.id.write_mail_body), "First point");
        d.tap(d.view(R.id.back));
        // rightBtn is "save".
        d.tap(d.inDialog(R.id.rightBtn));
        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        // The draft reaches the server asynchronously, so the reads below wait for it first.
        d.until("the draft on the server", AppDriver.TIMEOUT, () -> !WriteSteps.drafts(server).isEmpty());
        // the discarded mail was never saved
        List<MimeMessage> drafts = WriteSteps.drafts(server);
        assertEquals(1, drafts.size());
        assertEquals("Agenda", drafts.get(0).getSubject());
        assertEquals("bob@mail.test", drafts.get(0).getRecipients(Message.RecipientType.TO)[0].toString());
        // The body is stored as HTML, with the space in "First point" written as &nbsp;.
        assertTrue(((String) drafts.get(0).getContent()).contains("First&nbsp;point"));
    }
}
