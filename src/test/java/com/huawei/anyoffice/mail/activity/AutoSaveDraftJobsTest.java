package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * J28: the compose screen saves the mail to the drafts on its minute timer while the user writes;
 * sending it then takes the saved draft away.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AutoSaveDraftJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void savesTheDraftOnTheTimerAndDropsItOnSend() throws Exception {
        d.signIn(server);
        WriteMailActivity write = WriteSteps.compose(d);
        WriteSteps.enter(d, R.id.to_capsule_container, "bob@mail.test");
        d.view(R.id.subject).requestFocus();
        d.type(d.view(R.id.subject), "Notes");

        // The app has taken the saved draft in once it marks the drafts list for a refresh.
        MailMainFragment.getFolderRefreshState().remove(MailMainFragment.getDraftPath());
        d.until("the draft saved on the timer", 75000, () -> WriteSteps.drafts(server).size() == 1
            && Boolean.TRUE.equals(MailMainFragment.getFolderRefreshState().get(MailMainFragment.getDraftPath())));
        assertEquals("Notes", WriteSteps.drafts(server).get(0).getSubject());
        assertTrue(d.top() == write);

        d.type(d.view(R.id.subject), "Notes, final");
        d.tap(d.view(R.id.send));
        d.until("the mail at bob", AppDriver.TIMEOUT, () -> WriteSteps.arrived(server, "bob@mail.test") == 1);
        d.until("the draft gone", AppDriver.TIMEOUT, () -> WriteSteps.drafts(server).isEmpty());
    }
}
