/*
 * Checks how the reader handles links in an HTML mail: a phone link starts a dial intent and a web
 * link starts a view intent. A special log link starts a chooser to send a zip of the app's logs,
 * and a mail link opens the compose screen with the subject and recipients taken from it. Each tap
 * calls the WebView client's shouldOverrideUrlLoading directly. The intent each link starts
 * outside the app is then taken from the driver.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.bd.PersonBD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Links in the body of the mail being read. A tap on a link reaches the reader as the
 * WebView's call of its client; there is no page renderer here, so the test makes that call.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void followsMailPhoneAndWebLinks() throws Exception {
        jakarta.mail.internet.MimeMessage m = server.newMail("alice@mail.test", "Links");
        // The mail link carries both a subject and a cc parameter so that both can be checked in
        // the compose screen.
        m.setText("<a href=\"mailto:carol@mail.test?subject=Hi&cc=dave@mail.test\">mail</a>"
            + " <a href=\"tel:+15550100\">call</a> <a href=\"http://intranet.example/page\">web</a>", "UTF-8", "html");
        m.saveChanges();
        server.deliver(m);
        d.signIn(server);
        open(d, "Links");

        // true means the reader handled the link itself instead of letting the WebView load it.
        assertTrue(tap("tel:+15550100"));
        Intent dial = d.nextOutsideIntent(AppDriver.TIMEOUT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        assertTrue(tap("http://intranet.example/page"));
        Intent web = d.nextOutsideIntent(AppDriver.TIMEOUT);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://intranet.example/page", web.getDataString());

        // The log link zips the app's logs and offers them to be sent.
        assertTrue(tap("http://getanymaillog"));
        Intent chooser = d.nextOutsideIntent(AppDriver.TIMEOUT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream extra points at the zip; a non-empty
        // file on disk shows the logs were written.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(zip.toString(), new java.io.File(zip.getPath()).length() > 0);

        assertTrue(tap("mailto:carol@mail.test?subject=Hi&cc=dave@mail.test"));
        // A mail link opens the app's own compose screen rather than an outside intent, so the
        // activity is awaited instead.
        Intent write = d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT).getIntent();
        assertEquals(5, write.getIntExtra("from", -1));
        assertEquals("Hi", write.getStringExtra("subject"));
        assertEquals("carol@mail.test", address(write, "personBD"));
        assertEquals("dave@mail.test", address(write, "personBDCC"));
    }

    private boolean tap(String url) {
        WebView web = webView(d);
        // Robolectric's shadow exposes the client the reader installed on its WebView.
        WebViewClient client = shadowOf(web).getWebViewClient();
        return client.shouldOverrideUrlLoading(web, url);
    }

    /**
     * Reads the address of the first person in a serialized recipient list extra; the cast is
     * unchecked because the extra loses its generic type.
     */
    @SuppressWarnings("unchecked")
    private static String address(Intent intent, String key) {
        return ((List<PersonBD>) intent.getSerializableExtra(key)).get(0).getAddress();
    }
}
