/*
 * Creates a second folder, opens a mail and moves it there through the reader's folder list. After
 * the move the app returns to the main activity; the list drops the mail at once, while the server
 * side is polled.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving the mail being read to another folder. */
@RunWith(RobolectricTestRunner.class)
public class MoveMailTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void movesTheMailToAFolderPickedFromTheList() throws Exception {
        server.createFolder("Projects", false);
        server.deliver("bob@mail.test", "Plans", "for the project");
        d.signIn(server);
        open(d, "Plans");

        d.tap(d.view(R.id.move_mail_layout));
        ListView folders = (ListView) d.view(R.id.mailbox_container_folder);
        // The folder list fills after the tap, so the wait must finish before the index is looked
        // up; on an unfilled list indexOf would give -1.
        d.until("the folders to move to", AppDriver.TIMEOUT, () -> MailListSteps.folderPaths(folders).contains("Projects"));
        d.tapItem(folders, MailListSteps.folderPaths(folders).indexOf("Projects"));

        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        // Checked without waiting: the list has lost the mail as soon as the main screen is back.
        assertEquals(-1, subjects().indexOf("Plans"));
        d.until("the mail in the folder", AppDriver.TIMEOUT,
            () -> server.subjectsIn("Projects").contains("Plans") && !server.subjectsIn("INBOX").contains("Plans"));
    }
}
