/*
 * Drives one reply against the local mail server from start to send. Two mails are delivered and a
 * reply is opened on the later one, "Dinner". The test waits beyond the one-minute save period
 * until the server holds exactly one draft and the app has flagged its drafts folder for a
 * refresh. It then edits and sends, and checks that the draft is gone, that the reply answers
 * Dinner, and that the reply carries the final text.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;

import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The compose screen saves the mail to the drafts on its minute timer while the user writes
 * (here a reply); sending it then takes the saved draft away, and the reply still answers the
 * mail it was written to.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSaveDraftJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    /**
     * Built by WriteSteps rather than as a plain AppDriver, and used by every step of the test.
     */
    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void savesTheDraftOnTheTimerAndDropsItOnSend() throws Exception {
        server.deliver("alice@mail.test", "Lunch", "Where shall we go?");
        server.deliver("alice@mail.test", "Dinner", "And tonight?");
        MailMainActivity main = d.signIn(server);
        d.until("the mails in the list", AppDriver.TIMEOUT, () -> WriteSteps.listed("Dinner") != null);
        // Opens the Dinner mail in the reader and replies from it; the 8 and false arguments are
        // passed to WriteSteps as they stand.
        WriteMailActivity write = WriteSteps.fromReader(d, main, 8, WriteSteps.listed("Dinner"), false);
        d.type(d.view(R.id.write_mail_body), "The usual place");

        // The app has taken the saved draft in once it marks the drafts list for a refresh.
        MailMainFragment.getFolderRefreshState().remove(MailMainFragment.getDraftPath());
        // The 75-second limit is longer than the standard timeout so that at least one tick of the
        // minute timer falls inside the wait. Because the refresh flag was cleared just before,
        // its return proves that the save happened during this wait.
        d.until("the draft saved on the timer", 75000, () -> WriteSteps.drafts(server).size() == 1
            && Boolean.TRUE.equals(MailMainFragment.getFolderRefreshState().get(MailMainFragment.getDraftPath())));
        assertEquals("Re: Dinner", WriteSteps.drafts(server).get(0).getSubject());
        // The automatic save must leave the compose screen open and on top.
        assertSame(write, d.top());

        d.type(d.view(R.id.write_mail_body), "The usual place, at eight");
        d.tap(d.view(R.id.send));
        d.until("the reply at alice", AppDriver.TIMEOUT, () -> WriteSteps.arrived(server, "alice@mail.test") == 1);
        d.until("the draft gone", AppDriver.TIMEOUT, () -> WriteSteps.drafts(server).isEmpty());
        MimeMessage reply = WriteSteps.inbox(server, "alice@mail.test").get(0);
        // Index 1 of INBOX is taken to be Dinner, the second of the two delivered mails; the
        // reply's In-Reply-To must equal its Message-ID.
        String dinner = WriteSteps.folder(server, server.login(), server.password(), "INBOX").get(1).getMessageID();
        assertEquals(dinner, reply.getHeader("In-Reply-To", null));
        // The content is read as a String that must hold the edited text with its space encoded as
        // an HTML entity.
        assertEquals(true, ((String) reply.getContent()).contains("at&nbsp;eight"));
    }
}
