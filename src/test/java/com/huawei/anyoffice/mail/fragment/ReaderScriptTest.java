/*
 * Delivers an HTML mail carrying a script, opens it in the reader and checks that the reader's
 * WebView has JavaScript disabled. The check reads the WebView setting rather than the document
 * title, so it does not depend on a script engine running under Robolectric.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.webView;
import static org.junit.Assert.assertFalse;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reading a mail: the body the sender wrote loads with JavaScript off, so a script in it does
 * not run.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScriptTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void senderScriptIsNotRun() throws Exception {
        jakarta.mail.internet.MimeMessage m = server.newMail("alice@mail.test", "Script");
        // The html subtype makes the single part text/html, so the reader renders it in the
        // WebView with the script inside.
        m.setText("<p>Hello</p><script>document.title = 'ran';</script>", "UTF-8", "html");
        m.saveChanges();
        server.deliver(m);
        d.signIn(server);
        open(d, "Script");
        assertFalse(webView(d).getSettings().getJavaScriptEnabled());
    }
}
