/*
 * Sends one mail through MailBSImpl.sendMail after a driver sign-in, then checks what the mail
 * server received. The MailSendBD gets every field set, with empty strings where a plain new mail
 * has no value. The callback puts each reply's BasicBD in a queue; the test waits for the first
 * reply, expects error code "0", and then searches the server's received messages by subject to
 * check the recipient and the sender.
 */
package com.huawei.anyoffice.mail.bs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailSendBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;

import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sending through the engine as the compose screen calls MailBSImpl; listing and reading go the
 * same way from the list and the reader, whose tests cover them.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineMailTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    @Test
    public void sentMailArrivesFromTheAccount() throws Exception {
        new AppDriver().signIn(server);
        // Holds up to four replies; add throws IllegalStateException if a fifth arrives before any
        // is taken.
        BlockingQueue<BasicBD> replies = new ArrayBlockingQueue<>(4);
        MailSendBD send = new MailSendBD();
        send.setTo("colleague@mail.test");
        send.setCc("");
        send.setBcc("");
        send.setSubject("Re: figures");
        send.setPriority("0");
        send.setContent("<div>Thanks, received.</div>");
        send.setReplyHead("");
        send.setReplyContent("");
        send.setUid("");
        send.setMailType("0");
        MailBSImpl.getInstance().sendMail(send, (task, code, bd) -> replies.add(bd), 2);
        // Waits up to 30 seconds; poll returns null on timeout, which ends the test with an
        // exception on getErrorCode.
        assertEquals("0", replies.poll(30, TimeUnit.SECONDS).getErrorCode());
        MimeMessage arrived = null;
        // If several mails have this subject, the last one received is kept.
        for (MimeMessage m : server.receivedMessages()) {
            if ("Re: figures".equals(m.getSubject())) {
                arrived = m;
            }
        }
        assertTrue("the sent mail reached the server", arrived != null);
        assertEquals("colleague@mail.test", arrived.getAllRecipients()[0].toString());
        // The regex drops everything up to "<" and from ">" on, e.g. "Name <a@b>" becomes "a@b"; a
        // bare address is left unchanged.
        assertEquals(server.address(), arrived.getFrom()[0].toString().replaceAll(".*<|>.*", ""));
    }
}
