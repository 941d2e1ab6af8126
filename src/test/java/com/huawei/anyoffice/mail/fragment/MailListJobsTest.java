/*
 * Checks paging and refresh of the mail list. With 25 mails the list first shows one page, and a
 * tap on the more area loads up to one more page. A pull-down then takes in a new mail, a read
 * flag and a deletion made by another IMAP client. The page size is read from the app's settings,
 * so every expectation scales with it.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.mails;
import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mail list shows a folder's mails, loads older ones, and on a pull takes in the
 * server's new mails, states and deletions.
 */
@RunWith(RobolectricTestRunner.class)
public class MailListJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void listsMailsPullsNewOnesAndLoadsOlderOnes() throws Exception {
        int count = 25;
        for (int i = 1; i <= count; i++) {
            server.deliver("alice@mail.test", "Mail " + i, "Text " + i);
        }
        driver.signIn(server);
        // Sizes follow from the setting: with a page of 10 the list shows 10, then 20, and more
        // stays visible; with a page of 20 the second load stops at 25 and more is hidden.
        int page = Integer.parseInt(SettingsBSImpl.getInstance().getCommonSettings().getMailNumPerPage());
        int more = Math.min(count, 2 * page);
        driver.until("the first page", AppDriver.TIMEOUT, () -> subjects().size() == page);
        // The newest mail is on top, and the counter reads shown/total.
        assertEquals("Mail " + count, subjects().get(0));
        assertEquals(View.VISIBLE, driver.view(R.id.moreContainer).getVisibility());
        assertEquals(page + "/" + count, driver.text(R.id.moreMailNumText));

        driver.tap(driver.view(R.id.moreContainer));
        driver.until("older mails", AppDriver.TIMEOUT, () -> subjects().size() == more);
        // The last row is the oldest mail loaded: with more at 20, that is Mail 6.
        assertEquals("Mail " + (count - more + 1), subjects().get(more - 1));
        assertEquals(more == count ? View.GONE : View.VISIBLE, driver.view(R.id.moreContainer).getVisibility());

        // Meanwhile another client reads the newest mail and deletes the one after it.
        Store store = server.imap();
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        // Message numbers follow delivery order, so count is the newest mail and count - 1 the one
        // below it; close(true) expunges the deleted one.
        inbox.getMessage(count).setFlag(Flags.Flag.SEEN, true);
        inbox.getMessage(count - 1).setFlag(Flags.Flag.DELETED, true);
        inbox.close(true);
        store.close();
        // The new mail arrives after the other client's changes, so one pull must bring in all
        // three.
        server.deliver("bob@mail.test", "Fresh", "Just in");
        MailListSteps.pullDown(driver);
        driver.until("the new mail on top", AppDriver.TIMEOUT, () -> "Fresh".equals(subjects().get(0)));
        driver.until("the deleted mail gone", AppDriver.TIMEOUT, () -> !subjects().contains("Mail " + (count - 1)));
        // One mail added and one removed keeps the size at more; the newest old mail is now second
        // and read (flag 1), while Fresh is unread (0).
        assertEquals(more, subjects().size());
        assertEquals("Mail " + count, subjects().get(1));
        assertEquals("1", mails().get(1).getFlag());
        assertEquals("0", mails().get(0).getFlag());
    }
}
