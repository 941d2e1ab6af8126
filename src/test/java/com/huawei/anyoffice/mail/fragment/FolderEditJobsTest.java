/*
 * Drives the folder edit screen end to end: it creates a folder, switches its push on and checks
 * that a mail reaching it is counted in the folder slide. It then deletes that folder and
 * unsubscribes an existing one, checking each result on the IMAP server. The helpers look views up
 * inside the fragment tagged EDIT, because the mailbox and folder screens share view ids.
 * openFolder and finish wait for that fragment to appear and disappear, so the steps must
 * alternate between them. The folders field holds the mailbox screen's list and is reassigned
 * whenever that screen is reopened.
 */
package com.huawei.anyoffice.mail.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.view.SlidButton;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Create a folder, turn its push on (a mail that reaches it then is counted), delete
 * it; unsubscribe another.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderEditJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    /**
     * Set once the mailbox screen is open and read by the helpers; it must be fetched again after
     * that screen is reopened, since the old view no longer shows.
     */
    private ListView folders;

    /**
     * Tag of the fragment that holds the folder screen; whether it is found tells whether that
     * screen is open.
     */
    private static final String EDIT = "FolderEditFragmentTag";

    private View edit(int id) {
        return MailListSteps.inFragment(driver, EDIT, id);
    }

    /** Taps a switch of the folder screen as a finger does. */
    private void toggle(int id) {
        // A down and an up at the same spot, 50 ms apart, make the switch see a short tap rather
        // than a drag; the settle then lets the app handle it.
        View toggle = edit(id);
        long now = SystemClock.uptimeMillis();
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        driver.settle(100);
    }

    private void openFolder(String path) {
        driver.tapItem(folders, MailListSteps.folderPaths(folders).indexOf(path));
        // The folder screen is a fragment over the list, so its arrival is detected by its tag.
        driver.until("the folder's screen", AppDriver.TIMEOUT, () -> driver.top().getFragmentManager().findFragmentByTag(EDIT) != null);
    }

    private void finish() {
        driver.tap(edit(R.id.new_relation_finish));
        // Later steps rely on the folder screen being gone, so its fragment's removal is awaited.
        driver.until("the mailbox screen again", AppDriver.TIMEOUT, () -> driver.top().getFragmentManager().findFragmentByTag(EDIT) == null);
    }

    private boolean onServer(String path) throws Exception {
        // A fresh IMAP store is opened and closed for each check, so the answer comes from the
        // server, not from the app.
        try (Store store = server.imap()) {
            return store.getFolder(path).exists();
        }
    }

    @Test
    public void createsAFolderSetsItsPushDeletesItAndUnsubscribesAnother() throws Exception {
        // Old exists from the start so that it can be unsubscribed at the end.
        server.createFolder("Old", true);
        driver.signIn(server);
        driver.tap(driver.view(R.id.folder_edit_btn));
        folders = (ListView) driver.view(R.id.mailbox_container_folder);
        driver.until("the folders", AppDriver.TIMEOUT, () -> MailListSteps.folderPaths(folders).contains("Old"));

        driver.tap(driver.view(R.id.new_folder));
        driver.type(edit(R.id.new_childfolder_et), "Reports");
        finish();
        driver.until("the new folder listed", AppDriver.TIMEOUT, () -> MailListSteps.folderPaths(folders).contains("Reports"));
        assertTrue(onServer("Reports"));

        openFolder("Reports");
        assertEquals("Reports", ((TextView) edit(R.id.folderedit_folder_name_tv)).getText().toString());
        // A newly created folder starts with push off.
        assertFalse(((SlidButton) edit(R.id.push_toggle)).checked);
        toggle(R.id.push_toggle);
        finish();
        // Reopening after finish shows the state the app kept, not just the switch's state before
        // it was saved.
        openFolder("Reports");
        assertTrue(((SlidButton) edit(R.id.push_toggle)).checked);

        // a mail that then reaches the pushed folder is counted in the slide, where it is a favourite
        finish();
        // favourite stars the folder, returns to the list and opens the slide, where favourites
        // are listed.
        ListView slide = MailListSteps.favourite(driver, folders, "Reports");
        driver.until("Reports in the slide", AppDriver.TIMEOUT, () -> MailListSteps.folderPaths(slide).contains("Reports"));
        MimeMessage m = server.newMail("carol@mail.test", "Figures");
        m.setText("-");
        // The mail is appended with no flags, so it is unread and must raise the folder's count to
        // 1.
        server.append("Reports", m, new Flags());
        driver.until("its unread count", AppDriver.TIMEOUT, () -> "1".equals(MailListSteps.unreadCount(driver, slide, "Reports")));
        // The mailbox screen is opened again; its list is a new view, so folders is fetched again
        // before it is used.
        driver.tap(driver.view(R.id.folder_edit_btn));
        folders = (ListView) driver.view(R.id.mailbox_container_folder);
        driver.until("the folders", AppDriver.TIMEOUT, () -> MailListSteps.folderPaths(folders).contains("Reports"));
        openFolder("Reports");

        driver.tap(edit(R.id.deletefolder));
        // Confirms the deletion in the dialog.
        driver.tap(driver.inDialog(R.id.rightBtn));
        driver.until("the folder gone", AppDriver.TIMEOUT, () -> !MailListSteps.folderPaths(folders).contains("Reports"));
        assertFalse(onServer("Reports"));

        openFolder("Old");
        toggle(R.id.subcribe_toggle);
        // Right after the unsubscribe switch is tapped, the delete action is expected to be
        // hidden.
        assertEquals(View.GONE, edit(R.id.deletefolder).getVisibility());
        finish();
        try (Store store = server.imap()) {
            // No subscribed folder on the server may still be Old.
            for (Folder f : store.getDefaultFolder().listSubscribed("*")) {
                assertFalse("Old".equals(f.getFullName()));
            }
        }
    }
}
