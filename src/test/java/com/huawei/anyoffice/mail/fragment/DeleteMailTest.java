/*
 * Checks, in a Robolectric run against a local mail server, that deleting the mail being read
 * moves the reader on to the remaining mail and sends the deleted one to the server's trash. It
 * also checks that deleting the last mail returns to the main activity with an empty list. Mails
 * are delivered before sign-in, and the driver runs the app until each expected state holds.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.waitForBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deleting the mail being read. */
@RunWith(RobolectricTestRunner.class)
public class DeleteMailTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void deletingShowsTheNextMailAndTheLastOneGoesBackToTheList() throws Exception {
        server.deliver("bob@mail.test", "Second", "two");
        server.deliver("bob@mail.test", "First", "one");
        d.signIn(server);
        MailListSteps.waitForMails(d, "First", "Second");
        // The list order is not assumed: whichever subject is on top is opened, and the other one
        // is expected to be shown after the delete.
        String top = subjects().get(0);
        String other = top.equals("First") ? "Second" : "First";
        open(d, top);

        d.tap(d.view(R.id.delete_mail_layout));
        waitForBody(d, other);
        // subjects() reads the app's own mail list, so -1 means the mail left the data, not only
        // the screen.
        assertEquals(-1, subjects().indexOf(top));
        // The server-side move happens after the screen changes, so it is polled: the mail must be
        // in Trash and no longer in INBOX.
        d.until("the mail in the trash", AppDriver.TIMEOUT,
            () -> server.subjectsIn("Trash").contains(top) && !server.subjectsIn("INBOX").contains(top));

        d.tap(d.view(R.id.delete_mail_layout));
        // With no mail left to show, the reader closes and the main activity is on top again.
        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        d.until("the other mail in the trash", AppDriver.TIMEOUT, () -> server.subjectsIn("Trash").contains(other));
        assertTrue(subjects().isEmpty());
    }
}
