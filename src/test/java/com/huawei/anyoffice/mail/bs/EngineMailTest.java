package com.huawei.anyoffice.mail.bs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bd.MailSendBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;

import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Mail through the engine as the list, the reader and the compose screen call MailBSImpl. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EngineMailTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    @Test
    public void deliveredMailIsListedAndReadAndSentMailArrives() throws Exception {
        EngineSteps.newInstall();
        assertEquals(1002, EngineSteps.mailLogin(EngineSteps.account(server, server.password(), server.imapPort())).what);
        server.deliver("sender@mail.test", "Quarterly figures", "The figures are attached below.");

        BlockingQueue<BasicBD> replies = new ArrayBlockingQueue<>(4);
        MailBSImpl mail = MailBSImpl.getInstance();
        mail.getCachedMailList("INBOX", "0", "20", (task, code, bd) -> replies.add(bd), 1, 0, System.currentTimeMillis());
        MailListBD list = (MailListBD) replies.poll(30, TimeUnit.SECONDS);
        assertEquals("0", list.getErrorCode());
        assertEquals(1, list.getItems().size());
        MailListItemBD item = (MailListItemBD) list.getItems().get(0);
        assertEquals("Quarterly figures", item.getSubject());
        assertEquals("sender@mail.test", item.getFrom().getAddress());

        MailDetailBD detail = mail.getMailDetailBD("INBOX", item.getUid(), "0", "0", 0, System.currentTimeMillis());
        assertEquals("Quarterly figures", detail.getSubject());
        assertTrue(detail.getContent(), detail.getContent().contains("The figures are attached below."));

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
        mail.sendMail(send, (task, code, bd) -> replies.add(bd), 2);
        assertEquals("0", replies.poll(30, TimeUnit.SECONDS).getErrorCode());
        MimeMessage arrived = null;
        for (MimeMessage m : server.receivedMessages()) {
            if ("Re: figures".equals(m.getSubject())) {
                arrived = m;
            }
        }
        assertTrue("the sent mail reached the server", arrived != null);
        assertEquals("colleague@mail.test", arrived.getAllRecipients()[0].toString());
        assertEquals(server.address(), arrived.getFrom()[0].toString().replaceAll(".*<|>.*", ""));
    }
}
