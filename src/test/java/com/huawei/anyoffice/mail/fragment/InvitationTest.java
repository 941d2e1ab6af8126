/*
 * Checks accepting and refusing meeting invitations from the reader. Each answer sends a reply
 * whose subject adds a prefix, removes the invitation from the list and moves the reader on to the
 * next mail. Invitations and an attendee's answer are built by ReaderSteps and delivered before
 * sign-in. Replies the app sent are found among the messages the test server received.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.waitForBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Accepting and refusing meeting invitations from the reader. */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void acceptsOneInvitationAndRefusesTheOther() throws Exception {
        // An attendee's answer, not an invitation; it is the mail left to show once both
        // invitations are answered.
        server.deliver(ReaderSteps.answer(server, "bob@mail.test", "bob", "Accepted: Party", "party-1"));
        server.deliver(ReaderSteps.invitation(server, "alice@mail.test", "Review", "review-1"));
        server.deliver(ReaderSteps.invitation(server, "alice@mail.test", "Standup", "standup-1"));
        d.signIn(server);
        MailListSteps.waitForMails(d, "Review", "Standup");
        // The list order is not assumed; the invitation on top is accepted and the other one
        // refused.
        String first = subjects().get(0);
        String second = first.equals("Review") ? "Standup" : "Review";
        open(d, first);
        // An invitation shows the schedule panel with the location and start time that ReaderSteps
        // put in it.
        assertEquals(View.VISIBLE, d.view(R.id.scheduleBtn).getVisibility());
        assertEquals("Room 1", d.text(R.id.location));
        assertTrue(d.text(R.id.start_time), d.text(R.id.start_time).startsWith("2030-01-0"));

        d.tap(d.view(R.id.acceptBtn));
        waitForBody(d, second);
        // The reply is sent in the background, so it is polled for; its subject is the
        // invitation's with an Accepted prefix.
        d.until("the acceptance sent", AppDriver.TIMEOUT, () -> sent("Accepted: " + first));
        assertEquals(-1, subjects().indexOf(first));
        // The accepted invitation also moves to the trash on the server.
        assertTrue(server.subjectsIn("Trash").contains(first));

        // Refusing the second invitation leaves only the attendee's answer, which the reader then
        // shows.
        d.tap(d.view(R.id.refuseBtn));
        waitForBody(d, "Accepted: Party");
        d.until("the refusal sent", AppDriver.TIMEOUT, () -> sent("Rejected: " + second));
        assertEquals(-1, subjects().indexOf(second));

        // An attendee's answer tells who accepted and offers nothing to answer.
        assertTrue(ReaderSteps.body(d), ReaderSteps.body(d).contains("bob@mail.test"
            + ReaderSteps.text(R.string.reply_mail_accepted).replace(" ", "&nbsp;")));
        assertEquals(View.GONE, d.view(R.id.scheduleBtn).getVisibility());
    }

    /**
     * True once the server has received a message with exactly this subject.
     */
    private boolean sent(String subject) {
        return Arrays.stream(server.receivedMessages()).anyMatch(m -> subject.equals(subjectOf(m)));
    }

    /**
     * Wraps the checked exception of getSubject so it can be called inside a stream lambda; any
     * failure fails the test.
     */
    private static String subjectOf(MimeMessage m) {
        try {
            return m.getSubject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
