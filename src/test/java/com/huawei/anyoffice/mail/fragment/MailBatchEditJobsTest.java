/*
 * Drives batch editing of the inbox list: a long press enters selection mode and back leaves it.
 * The bottom bar then marks selected mails read or starred, deletes them or moves them to another
 * folder. After each action both the app's list and the server's flags or folders are checked.
 * Four mails are delivered in order One to Four and the list shows the newest first, so index 0 is
 * Four and index 3 is One.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.mails;
import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.Flags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Select mails in the list, then mark them read or starred, delete or move them. */
@RunWith(RobolectricTestRunner.class)
public class MailBatchEditJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void marksReadAndStarredDeletesAndMovesSelectedMails() throws Exception {
        for (String subject : new String[] {"One", "Two", "Three", "Four"}) {
            server.deliver("alice@mail.test", subject, subject + " text");
        }
        server.createFolder("Archive", false);
        driver.signIn(server);
        driver.until("the inbox", AppDriver.TIMEOUT, () -> subjects().size() == 4);

        // A long press opens the selection bar; the back key must close it and bring back the list
        // header.
        MailListSteps.longPressMail(driver, 0);
        assertEquals(View.VISIBLE, driver.view(R.id.mail_edit_bottom).getVisibility());
        driver.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, driver.view(R.id.mail_edit_bottom).getVisibility());
        assertEquals(View.VISIBLE, driver.view(R.id.mail_head_layout).getVisibility());

        MailListSteps.longPressMail(driver, 0);
        // Tapping another row while selecting adds it, and the title then ends with the count (2).
        MailListSteps.tapMail(driver, 1);
        assertTrue(driver.text(R.id.title).endsWith("(2)"));
        driver.tap(driver.view(R.id.read_mail_layout));
        // Indexes 0 and 1 are Four and Three: their flag becomes 1 (read), while Two at index 2
        // stays 0.
        driver.until("the selected mails read", AppDriver.TIMEOUT, () -> "1".equals(mails().get(1).getFlag()));
        assertEquals("1", mails().get(0).getFlag());
        assertEquals("0", mails().get(2).getFlag());
        assertEquals(View.GONE, driver.view(R.id.mail_edit_bottom).getVisibility());
        // On the server, only Three and Four carry SEEN.
        assertEquals(Arrays.asList("Three", "Four"), server.subjectsIn("INBOX", Flags.Flag.SEEN));

        // A single selection of Four is starred, so the server must flag Four and nothing else.
        MailListSteps.longPressMail(driver, 0);
        driver.tap(driver.view(R.id.flag_mail_layout));
        driver.until("the mail starred", AppDriver.TIMEOUT, () -> "1".equals(mails().get(0).getStarFlag()));
        assertEquals(Arrays.asList("Four"), server.subjectsIn("INBOX", Flags.Flag.FLAGGED));

        // Index 3 is One, the oldest; deleting it leaves Four, Three, Two in the list and puts One
        // in Trash.
        MailListSteps.longPressMail(driver, 3);
        driver.tap(driver.view(R.id.delete_mail_layout));
        driver.until("the mail gone", AppDriver.TIMEOUT, () -> subjects().size() == 3);
        assertEquals(Arrays.asList("Four", "Three", "Two"), subjects());
        assertEquals(Arrays.asList("One"), server.subjectsIn("Trash"));

        // Index 2 is now Two; move opens the folder list, and tapping Archive moves it there on
        // the server.
        MailListSteps.longPressMail(driver, 2);
        driver.tap(driver.view(R.id.move_mail_layout));
        ListView targets = (ListView) driver.view(R.id.mailbox_container_folder);
        driver.until("the folders to move to", AppDriver.TIMEOUT, () -> MailListSteps.folderPaths(targets).contains("Archive"));
        driver.tapItem(targets, MailListSteps.folderPaths(targets).indexOf("Archive"));
        driver.until("the mail moved", AppDriver.TIMEOUT, () -> subjects().size() == 2);
        assertEquals(Arrays.asList("Four", "Three"), subjects());
        assertEquals(Arrays.asList("Two"), server.subjectsIn("Archive"));
        // After the move the selection bar is no longer shown.
        assertFalse(driver.view(R.id.mail_edit_bottom).isShown());
    }
}
