/*
 * Checks that the mailbox screen lists the server's folders and that starring one makes it a
 * favourite. A favourite shows in the folder slide with its unread count and opens its mails when
 * tapped, while a folder left unstarred does not appear there. Mails are appended to Projects
 * directly on the server before sign-in.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The mailbox screen lists the folders; starred ones become favourites in the slide. */
@RunWith(RobolectricTestRunner.class)
public class FolderFavouriteJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    /**
     * seen decides whether the mail carries the SEEN flag; only mails without it add to the unread
     * count.
     */
    private void putMail(String subject, boolean seen) throws Exception {
        MimeMessage m = server.newMail("carol@mail.test", subject);
        m.setText(subject);
        server.append("Projects", m, seen ? new Flags(Flags.Flag.SEEN) : new Flags());
    }

    @Test
    public void listsFoldersAndMakesTheStarredOnesFavourites() throws Exception {
        server.createFolder("Projects", true);
        // One unseen and one seen mail, so the favourite's count must be 1 and its list must hold
        // 2 mails.
        putMail("Plan", false);
        putMail("Minutes", true);
        server.createFolder("Receipts", false);
        driver.signIn(server);

        driver.tap(driver.view(R.id.folder_edit_btn));
        ListView folders = (ListView) driver.view(R.id.mailbox_container_folder);
        driver.until("the folders", AppDriver.TIMEOUT, () -> MailListSteps.folderPaths(folders).contains("Receipts"));
        assertTrue(MailListSteps.folderPaths(folders).containsAll(Arrays.asList("INBOX", "Projects", "Receipts")));

        ListView slide = MailListSteps.favourite(driver, folders, "Projects");
        driver.until("the favourite in the slide with its unread count", AppDriver.TIMEOUT,
            () -> "1".equals(MailListSteps.unreadCount(driver, slide, "Projects")));
        // Receipts was not starred, so the slide has no row for it and folderRow returns null.
        assertEquals(null, MailListSteps.folderRow(driver, slide, "Receipts"));

        driver.tapItem(slide, MailListSteps.folderPaths(slide).indexOf("Projects"));
        driver.until("the favourite's mails", AppDriver.TIMEOUT, () -> subjects().size() == 2);
        // After the tap, the bar title shows the folder's path.
        assertEquals("Projects", driver.text(R.id.barLogoTitle));
    }
}
