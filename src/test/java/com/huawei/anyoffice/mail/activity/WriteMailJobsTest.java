/*
 * Composes and sends one mail from the mail list, checking what the server delivers. A signature
 * saved through SettingsBSImpl before the compose screen opens must already be in the body. Send
 * stays disabled while there are no recipients. The test fills To with Enter, Cc after showing its
 * row, and Bcc by picking a suggestion, then sets subject, body and importance. After Send it
 * polls the server until each of the three inboxes holds exactly one mail, then inspects the copy
 * that reached the To address.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Writing a mail from the mail list and sending it. */
@RunWith(RobolectricTestRunner.class)
public class WriteMailJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    /**
     * WriteSteps.newInstall registers the fake media store before the driver is built.
     */
    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void writesAndSendsToCapsulesWithImportanceAndSignature() throws Exception {
        d.signIn(server);
        // Saved before compose, because the body is filled with the signature when the screen
        // opens, as the next assertion checks.
        SettingsBSImpl.getInstance().saveKeyValue("mailSignature", "Kind regards, User");
        WriteSteps.compose(d);
        assertTrue(WriteSteps.text(d, R.id.write_mail_body).contains("Kind regards, User"));
        assertFalse(d.view(R.id.send).isEnabled());

        WriteSteps.enter(d, R.id.to_capsule_container, "bob@mail.test");
        d.tap(d.view(R.id.cc_bcc_hide_label));
        WriteSteps.enter(d, R.id.cc_capsule_container, "carol@mail.test");
        // Bcc is filled from a suggestion rather than typed, so the address comes from the match
        // for "gra".
        WriteSteps.pickSuggestion(d, R.id.bcc_capsule_container, "gra", "grace.lee@example.com");
        d.view(R.id.subject).requestFocus();
        d.type(d.view(R.id.subject), "Plans");
        // The new sentence is put in front of the body's current text (the signature, trimmed), so
        // both reach the sent body.
        d.type(d.view(R.id.write_mail_body), "See you at ten.\n\n" + WriteSteps.text(d, R.id.write_mail_body).trim());
        d.tap(d.view(R.id.important_img));
        assertEquals(Arrays.asList("bob@mail.test"), WriteSteps.addresses(d, R.id.to_capsule_container));
        assertEquals(Arrays.asList("grace.lee@example.com"), WriteSteps.addresses(d, R.id.bcc_capsule_container));
        d.tap(d.view(R.id.send));

        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        // All three mailboxes are polled together; arrived reports 0 until the server has a
        // mailbox for an address, so an early check does not fail.
        d.until("the mail at every recipient", AppDriver.TIMEOUT, () -> WriteSteps.arrived(server, "bob@mail.test") == 1
            && WriteSteps.arrived(server, "carol@mail.test") == 1 && WriteSteps.arrived(server, "grace.lee@example.com") == 1);
        MimeMessage mail = WriteSteps.inbox(server, "bob@mail.test").get(0);
        assertEquals("Plans", mail.getSubject());
        assertEquals(server.address(), mail.getFrom()[0].toString());
        assertEquals("carol@mail.test", mail.getRecipients(Message.RecipientType.CC)[0].toString());
        // The delivered copy carries no Bcc header, although the Bcc address got its own copy.
        assertEquals(null, mail.getRecipients(Message.RecipientType.BCC));
        // The tap on the importance icon shows up as X-Priority "1".
        assertEquals("1", mail.getHeader("X-Priority", null));
        String body = (String) mail.getContent();
        // The body is sent as HTML with spaces written as &nbsp;, so both sentences are searched
        // for in that form.
        assertTrue(body, body.contains("See&nbsp;you&nbsp;at&nbsp;ten.") && body.contains("Kind&nbsp;regards,&nbsp;User"));
    }
}
