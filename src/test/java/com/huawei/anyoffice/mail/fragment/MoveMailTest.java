package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.ReaderSteps.inFolder;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.indexOf;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.MailFolderBD;

import jakarta.mail.Folder;
import jakarta.mail.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** J17: moving the mail being read to another folder. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MoveMailTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = ReaderSteps.newInstall();

    @Test
    public void movesTheMailToAFolderPickedFromTheList() throws Exception {
        try (Store store = ReaderSteps.imap(server)) {
            store.getFolder("Projects").create(Folder.HOLDS_MESSAGES);
        }
        server.deliver("bob@mail.test", "Plans", "for the project");
        d.signIn(server);
        open(d, "Plans");

        d.tap(d.view(R.id.move_mail_layout));
        ListView folders = (ListView) d.view(R.id.mailbox_container_folder);
        d.until("the folders to move to", AppDriver.TIMEOUT, () -> position(folders, "Projects") >= 0);
        int at = position(folders, "Projects");
        folders.performItemClick(folders.getAdapter().getView(at, null, folders), at, at);

        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        assertEquals(-1, indexOf("Plans"));
        d.until("the mail in the folder", AppDriver.TIMEOUT,
            () -> inFolder(server, "Projects", "Plans") && !inFolder(server, "INBOX", "Plans"));
    }

    private static int position(ListView folders, String path) {
        for (int i = 0; folders.getAdapter() != null && i < folders.getAdapter().getCount(); i++) {
            Object item = folders.getAdapter().getItem(i);
            if (item instanceof MailFolderBD && path.equals(((MailFolderBD) item).getFolderPath())) {
                return i;
            }
        }
        return -1;
    }
}
