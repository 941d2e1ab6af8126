package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J09: the mail list shows a folder's mails, pulls new ones in and loads older ones. */
@RunWith(RobolectricTestRunner.class)
public class MailListJobsTest {
    @Rule
    public final MailListSteps.Server server = new MailListSteps.Server();

    private final AppDriver driver = new AppDriver();

    @Test
    public void listsMailsPullsNewOnesAndLoadsOlderOnes() throws Exception {
        int page = Integer.parseInt(SettingsBSImpl.getInstance().getCommonSettings().getMailNumPerPage());
        for (int i = 1; i <= page + 2; i++) {
            server.deliver("alice@mail.test", "Mail " + i, "Text " + i);
        }
        MailListSteps.signIn(driver, server);
        driver.until("the first page", AppDriver.TIMEOUT, () -> subjects().size() == page);
        assertEquals("Mail " + (page + 2), subjects().get(0));
        assertEquals(View.VISIBLE, driver.view(R.id.moreContainer).getVisibility());
        assertEquals(page + "/" + (page + 2), driver.text(R.id.moreMailNumText));

        driver.tap(driver.view(R.id.moreContainer));
        driver.until("older mails", AppDriver.TIMEOUT, () -> subjects().size() == page + 2);
        assertEquals("Mail 1", subjects().get(page + 1));
        assertEquals(View.GONE, driver.view(R.id.moreContainer).getVisibility());

        server.deliver("bob@mail.test", "Fresh", "Just in");
        MailListSteps.pullDown(driver);
        driver.until("the new mail on top", AppDriver.TIMEOUT, () -> "Fresh".equals(subjects().get(0)));
        assertEquals(page + 3, subjects().size());
    }
}
