/*
 * Opens one mail in the reader, then toggles its read and star buttons, checking the toast, the
 * button's state and the server's IMAP flags after each tap. Server checks are polled because the
 * flag change reaches the server after the tap returns. The star is also checked in the list's
 * mail model through MailListSteps.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static com.huawei.anyoffice.mail.fragment.MailListSteps.mails;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.Flags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Marking the mail being read unread or read, starred or not. */
@RunWith(RobolectricTestRunner.class)
public class MarkMailTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void marksTheMailUnreadAndReadAndStarsIt() throws Exception {
        server.deliver("bob@mail.test", "Flags", "flag me");
        d.signIn(server);
        open(d, "Flags");
        // Opening the mail sets SEEN on the server; the toggles below start from that state.
        d.until("the mail marked read", AppDriver.TIMEOUT, () -> server.subjectsIn("INBOX", Flags.Flag.SEEN).contains("Flags"));

        d.tap(d.view(R.id.read_mail_layout));
        assertEquals(text(R.string.mail_flag_unread), d.toast());
        // After marking unread the button offers the opposite action, so its text becomes the
        // mark-read string.
        assertEquals(text(R.string.mail_read), d.text(R.id.read_mail_text));
        d.until("the mail unread on the server", AppDriver.TIMEOUT, () -> !server.subjectsIn("INBOX", Flags.Flag.SEEN).contains("Flags"));
        d.tap(d.view(R.id.read_mail_layout));
        // A second tap on the same button reverses the first and sets SEEN again.
        d.until("the mail read again", AppDriver.TIMEOUT, () -> server.subjectsIn("INBOX", Flags.Flag.SEEN).contains("Flags"));

        d.tap(d.view(R.id.flag_mail_layout));
        assertEquals(text(R.string.mail_star_mark), d.toast());
        assertEquals(View.VISIBLE, d.view(R.id.star).getVisibility());
        d.until("the mail starred on the server", AppDriver.TIMEOUT, () -> server.subjectsIn("INBOX", Flags.Flag.FLAGGED).contains("Flags"));
        // The list keeps the star as the string "1"; the index from subjects is used on mails, so
        // both lists must follow the same order.
        d.until("the mail starred in the list", AppDriver.TIMEOUT, () -> "1".equals(mails().get(subjects().indexOf("Flags")).getStarFlag()));
        d.tap(d.view(R.id.flag_mail_layout));
        // The star view hides at once, before the server catches up.
        assertEquals(View.GONE, d.view(R.id.star).getVisibility());
        d.until("the star taken off", AppDriver.TIMEOUT, () -> !server.subjectsIn("INBOX", Flags.Flag.FLAGGED).contains("Flags"));
    }
}
