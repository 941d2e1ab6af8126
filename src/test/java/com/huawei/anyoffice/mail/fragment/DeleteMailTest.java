package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.ReaderSteps.inFolder;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.indexOf;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.waitForBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.MailListItemBD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** J16: deleting the mail being read. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DeleteMailTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = ReaderSteps.newInstall();

    @Test
    public void deletingShowsTheNextMailAndTheLastOneGoesBackToTheList() throws Exception {
        server.deliver("bob@mail.test", "Second", "two");
        server.deliver("bob@mail.test", "First", "one");
        d.signIn(server);
        d.until("both mails listed", AppDriver.TIMEOUT, () -> indexOf("First") >= 0 && indexOf("Second") >= 0);
        String top = ((MailListItemBD) ReaderSteps.shownMails().get(0)).getSubject();
        String other = top.equals("First") ? "Second" : "First";
        open(d, top);

        d.tap(d.view(R.id.delete_mail_layout));
        waitForBody(d, other);
        assertEquals(-1, indexOf(top));
        d.until("the mail in the trash", AppDriver.TIMEOUT,
            () -> inFolder(server, "Trash", top) && !inFolder(server, "INBOX", top));

        d.tap(d.view(R.id.delete_mail_layout));
        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        d.until("the other mail in the trash", AppDriver.TIMEOUT, () -> inFolder(server, "Trash", other));
        assertTrue(ReaderSteps.shownMails().isEmpty());
    }
}
