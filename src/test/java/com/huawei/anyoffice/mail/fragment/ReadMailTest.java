/*
 * Delivers an older plain mail and a newer HTML mail with an inline picture, an attachment and a
 * Cc, then opens the newer one. It checks the body handed to the WebView, the sender and recipient
 * capsules, the attachment grid, the read flag on the server, the picture served from its local
 * file, the details toggle and next/previous navigation. ReaderSteps supplies the mail builder and
 * the view lookups; picture asks the reader's WebViewClient for a URL as a WebView would.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.ReaderSteps.body;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.capsuleText;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.waitForBody;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.GridView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reading a mail opened from the list. */
@RunWith(RobolectricTestRunner.class)
public class ReadMailTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void readsAMailWithItsPictureRecipientsAndAttachmentsThenTheNextAndPrevious() throws Exception {
        server.deliver("bob@mail.test", "Older", "the older body");
        MimeMessage m = ReaderSteps.withPictureAndFile(server, "alice@mail.test", "Pictures",
            "<p>Look at <b>this</b></p><img src=\"cid:pic\">");
        m.setRecipients(Message.RecipientType.CC, "carol@mail.test");
        // The Cc is added after the builder has already saved the message, so it is saved again
        // before delivery.
        m.saveChanges();
        server.deliver(m);
        d.signIn(server);
        open(d, "Pictures");

        assertTrue(body(d), body(d).contains("Look at <b>this</b>"));
        assertEquals("alice", capsuleText(d, R.id.read_mail_from_container));
        String summary = d.text(R.id.read_mail_to_cc_detail);
        // The collapsed summary names both the To recipient, shown as user, and the Cc recipient.
        assertTrue(summary, summary.contains("user") && summary.contains("carol"));
        GridView grid = (GridView) d.view(R.id.attachment_list);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // One item only: the inline picture does not count as an attachment, report.txt does.
        assertEquals(1, grid.getAdapter().getCount());
        // Opening an unread mail marks it read on the server.
        d.until("the mail marked read", AppDriver.TIMEOUT, () -> server.subjectsIn("INBOX", Flags.Flag.SEEN).contains("Pictures"));

        // The picture is fetched after the body and served to the WebView from its file.
        Matcher src = Pattern.compile("src=\"(file://[^\"]+)\"").matcher(body(d));
        // By now the body's cid:pic reference has been rewritten to a file URL, which the pattern
        // captures.
        assertTrue(body(d), src.find());
        String url = src.group(1);
        // picture returns null until the file is there, so the fetch is polled.
        d.until("the picture served", AppDriver.TIMEOUT, () -> picture(url) != null);
        // The served bytes must equal the bytes the builder attached.
        assertArrayEquals(ReaderSteps.PNG, picture(url).getData().readAllBytes());

        // "Details" opens the To and Cc rows and closes them again.
        d.tap(d.view(R.id.hide_detail_container));
        assertEquals(View.VISIBLE, ((View) d.view(R.id.read_mail_to).getParent()).getVisibility());
        assertEquals(View.VISIBLE, d.view(R.id.read_mail_cc).getVisibility());
        assertEquals("user", capsuleText(d, R.id.read_mail_to));
        assertEquals("carol", capsuleText(d, R.id.read_mail_cc_container));
        d.tap(d.view(R.id.hide_detail_container));
        assertEquals(View.GONE, ((View) d.view(R.id.read_mail_to).getParent()).getVisibility());
        // Closing the details leaves the collapsed summary row visible.
        assertEquals(View.VISIBLE, d.view(R.id.read_mail_to_container).getVisibility());

        // The newest mail has no previous one, the oldest no next one.
        assertFalse(d.view(R.id.previous_mail).isEnabled());
        d.tap(d.view(R.id.next_mail));
        waitForBody(d, "Older");
        // Plain-text bodies reach the WebView with their spaces turned into &nbsp;.
        assertTrue(body(d), body(d).contains("the&nbsp;older&nbsp;body"));
        // With two mails, Older is the last one, so next is disabled.
        assertFalse(d.view(R.id.next_mail).isEnabled());
        d.tap(d.view(R.id.previous_mail));
        waitForBody(d, "Pictures");
    }

    private WebResourceResponse picture(String url) {
        // Calls the client through the Robolectric shadow, since no real WebView loads resources
        // here; the WebView is looked up afresh on each call.
        return shadowOf(webView(d)).getWebViewClient().shouldInterceptRequest(webView(d), url);
    }
}
