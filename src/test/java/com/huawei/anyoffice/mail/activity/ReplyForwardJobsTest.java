/*
 * Delivers an HTML mail with an inline picture and an attached file, signs in and waits for it in
 * the list. It opens a reply-all from the reader, then a forward. For the reply it checks the
 * subject, recipients and quoted body, sends it, and inspects what each recipient received. For
 * the forward it opens the original's attachment from the compose screen, adds a recipient and
 * sends. It then checks the quote, the picture and the attached file in the mail that arrives.
 * assertQuotesWithPicture is the shared check for both sent mails.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.ReaderSteps;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The compose screen opened by the reader's reply and forward (the reader's extras: "from",
 * "folderPath", the detail in the global params, the attachments) loads the original mail and its
 * picture and sends them on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyForwardJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void repliesAndForwardsWithTheOriginalAndItsPicture() throws Exception {
        // The original goes to the user and Dave and is copied to Carol, which the recipient
        // checks below depend on.
        MimeMessage original = withPictureAndFile("alice@mail.test", "Plan");
        server.deliver(original);
        MailMainActivity main = d.signIn(server);
        d.until("the mail in the list", AppDriver.TIMEOUT, () -> WriteSteps.listed("Plan") != null);

        // reply to all: the sender and the others, without the user
        WriteMailActivity write = WriteSteps.fromReader(d, main, 10, WriteSteps.listed("Plan"), false);
        assertEquals("Re: Plan", WriteSteps.text(d, R.id.subject));
        // The original is from alice, to the user and dave, and copied to carol. Reply-all puts
        // the sender and dave in To, keeps carol in Cc and drops the user's own address.
        assertEquals("[alice@mail.test, dave@mail.test]", WriteSteps.addresses(d, R.id.to_capsule_container).toString());
        assertEquals("[carol@mail.test]", WriteSteps.addresses(d, R.id.cc_capsule_container).toString());
        WebView quoted = (WebView) d.view(R.id.reply_forward_bar_container);
        // The quoted original is loaded into the WebView by loadDataWithBaseURL. The shadow
        // exposes the last data loaded, which must hold the original's HTML.
        assertTrue(shadowOf(quoted).getLastLoadDataWithBaseURL().data.contains("the <b>plan</b>"));
        d.type(d.view(R.id.write_mail_body), "Agreed");
        d.tap(d.view(R.id.send));
        // The wait ends only when each of the three recipients has exactly one mail.
        d.until("the reply at everyone", AppDriver.TIMEOUT, () -> WriteSteps.arrived(server, "alice@mail.test") == 1
            && WriteSteps.arrived(server, "dave@mail.test") == 1 && WriteSteps.arrived(server, "carol@mail.test") == 1);
        MimeMessage reply = WriteSteps.inbox(server, "alice@mail.test").get(0);
        assertEquals("Re: Plan", reply.getSubject());
        // In-Reply-To must equal the original's Message-ID, which saveChanges set when the
        // original was built.
        assertEquals(original.getMessageID(), reply.getHeader("In-Reply-To", null));
        assertQuotesWithPicture(reply, "Agreed");

        write = WriteSteps.fromReader(d, main, 7, WriteSteps.listed("Plan"), true);
        assertEquals("Fw: Plan", WriteSteps.text(d, R.id.subject));
        // the original's attachment opens from the compose screen once downloaded
        GridView grid = (GridView) d.view(R.id.write_mail_attchments);
        // This clicks the first cell of the attachment grid, position 0 with id 0, using the view
        // its own adapter builds.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent view = WriteSteps.started(Intent.ACTION_VIEW);
        // The viewer intent points at a local file whose bytes are the attachment's "the plan", so
        // the attachment was downloaded before it opened.
        assertEquals("the plan", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
        // A forward has no recipients of its own, so one is entered.
        WriteSteps.enter(d, R.id.to_capsule_container, "dan@mail.test");
        d.type(d.view(R.id.write_mail_body), "Forwarded");
        d.tap(d.view(R.id.send));
        d.until("the forward at dan", AppDriver.TIMEOUT, () -> WriteSteps.arrived(server, "dan@mail.test") == 1);
        MimeMessage forward = WriteSteps.inbox(server, "dan@mail.test").get(0);
        assertQuotesWithPicture(forward, "Forwarded");
        List<String> files = new ArrayList<String>();
        Multipart mixed = (Multipart) forward.getContent();
        // Only top-level parts with disposition ATTACHMENT are counted. The result must be just
        // plan.txt, so the picture must not be one of them.
        for (int i = 0; i < mixed.getCount(); i++) {
            if (Part.ATTACHMENT.equals(mixed.getBodyPart(i).getDisposition())) {
                files.add(mixed.getBodyPart(i).getFileName());
            }
        }
        assertEquals("[plan.txt]", files.toString());
    }

    /** The new text, then the original's text with its picture, which the mail carries by Content-ID. */
    private static void assertQuotesWithPicture(MimeMessage mail, String text) throws Exception {
        // html keeps the first text/html part found, and picture keeps the last image/png part.
        String html = null;
        BodyPart picture = null;
        List<Part> parts = new ArrayList<Part>();
        parts.add(mail);
        // parts works as a queue. A multipart's children are appended to it, so nested parts, such
        // as a related part inside a mixed one, are searched breadth first.
        while (!parts.isEmpty()) {
            Part p = parts.remove(0);
            if (p.isMimeType("multipart/*")) {
                Multipart mp = (Multipart) p.getContent();
                for (int i = 0; i < mp.getCount(); i++) {
                    parts.add(mp.getBodyPart(i));
                }
            } else if (p.isMimeType("text/html") && html == null) {
                html = (String) p.getContent();
            } else if (p.isMimeType("image/png")) {
                picture = (BodyPart) p;
            }
        }
        // The new text must come before the quoted original. For example, "Agreed" at index 12 and
        // "the <b>plan</b>" at index 150 passes. A missing quote makes indexOf return -1, which
        // fails the second comparison. The html is the failure message.
        assertTrue(html, html.indexOf(text) >= 0 && html.indexOf(text) < html.indexOf("the <b>plan</b>"));
        assertTrue(html, html.contains("src=\"cid:pic\""));
        // The Content-ID "<pic>" is what the html's cid:pic reference resolves to, so the picture
        // stays inline and is not lost.
        assertEquals("<pic>", ((MimeBodyPart) picture).getContentID());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.getDataHandler().writeTo(bytes);
        // The bytes sent must equal ReaderSteps.PNG, so the picture is carried over unchanged, not
        // just referenced.
        assertTrue(java.util.Arrays.equals(ReaderSteps.PNG, bytes.toByteArray()));
    }

    /** An HTML mail with a picture in its body (cid:pic) and a file attached, to the user and Dave, copied to Carol. */
    private MimeMessage withPictureAndFile(String from, String subject) throws Exception {
        // This builds the mail with the inline picture and the attached file. The recipient lines
        // below replace whatever recipients the builder set.
        MimeMessage m = ReaderSteps.withPictureAndFile(server, from, subject,
            "<p>see the <b>plan</b></p><img src=\"cid:pic\">", "plan.txt", "the plan".getBytes("UTF-8"));
        // The user's own address is a To recipient, which lets the reply-all check that it is
        // dropped.
        m.setRecipients(Message.RecipientType.TO, server.address() + ", dave@mail.test");
        m.setRecipients(Message.RecipientType.CC, "carol@mail.test");
        // saveChanges updates the headers, Message-ID among them, that the In-Reply-To check
        // compares against.
        m.saveChanges();
        return m;
    }
}
