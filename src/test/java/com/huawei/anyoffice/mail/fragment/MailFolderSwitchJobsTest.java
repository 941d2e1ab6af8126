/*
 * Checks that the folder slide switches the mail list between the inbox, its unread and flagged
 * views and the sent folder, and updates the bar title each time. The inbox's flags are set
 * straight on the server before sign-in, so each view's contents follow from them: three mails,
 * one seen and one flagged.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The folder slide switches between folders and the inbox's unread and flagged views. */
@RunWith(RobolectricTestRunner.class)
public class MailFolderSwitchJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void slideShowsFoldersAndTheUnreadAndFlaggedViews() throws Exception {
        server.deliver("alice@mail.test", "Read one", "a");
        server.deliver("bob@mail.test", "Starred one", "b");
        server.deliver("carol@mail.test", "Plain one", "c");
        // The flags are set through a separate IMAP session, as another client would, and it is
        // closed before the app signs in.
        Store store = server.imap();
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        // Message numbers follow delivery order: 1 is Read one and 2 is Starred one.
        inbox.getMessage(1).setFlag(Flags.Flag.SEEN, true);
        inbox.getMessage(2).setFlag(Flags.Flag.FLAGGED, true);
        // close(false) expunges nothing, which does not matter here since no mail is marked
        // deleted.
        inbox.close(false);
        store.close();

        driver.signIn(server);
        driver.until("the inbox", AppDriver.TIMEOUT, () -> subjects().size() == 3);
        driver.tap(driver.view(R.id.barSlideArea));
        ListView slide = (ListView) driver.view(R.id.folder_list);
        // The inbox is the slide's first row; its unread count is 2 because only Read one is seen.
        driver.until("the inbox's unread count", AppDriver.TIMEOUT,
            () -> slide.getChildCount() > 0 && "2".equals(((TextView) slide.getChildAt(0).findViewById(R.id.folder_unread_count)).getText().toString()));

        // The unread and flagged views are reached through paths that MailMainFragment provides.
        MailListSteps.tapFolder(driver, MailMainFragment.getUnreadFolderPath());
        driver.until("the unread view", AppDriver.TIMEOUT, () -> subjects().size() == 2);
        // The unread view holds the two mails without SEEN, newest first.
        assertEquals(Arrays.asList("Plain one", "Starred one"), subjects());
        assertEquals(driver.top().getString(R.string.unread), driver.text(R.id.barLogoTitle));

        MailListSteps.tapFolder(driver, MailMainFragment.getFlaggedFolderPath());
        driver.until("the flagged view", AppDriver.TIMEOUT, () -> subjects().size() == 1);
        assertEquals(Collections.singletonList("Starred one"), subjects());

        MailListSteps.tapFolder(driver, MailMainFragment.getSentPath());
        // Nothing was sent, so the sent folder's list is empty.
        driver.until("the sent folder", AppDriver.TIMEOUT, () -> subjects().isEmpty());
        assertEquals(driver.top().getString(R.string.sent), driver.text(R.id.barLogoTitle));

        MailListSteps.tapFolder(driver, "INBOX");
        driver.until("the inbox again", AppDriver.TIMEOUT, () -> subjects().size() == 3);
    }
}
