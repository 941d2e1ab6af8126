package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * Leaving the compose screen: with nothing written it closes at once; otherwise it asks, "cancel"
 * stays and "discard" closes without a draft.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LeaveRulesTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void asksOnlyWhenSomethingIsWrittenAndDiscardsWithoutADraft() throws Exception {
        d.signIn(server);
        WriteSteps.compose(d);
        Dialog before = ShadowDialog.getLatestDialog();
        d.tap(d.view(R.id.back));
        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        assertSame(before, ShadowDialog.getLatestDialog());

        WriteMailActivity write = WriteSteps.compose(d);
        d.view(R.id.subject).requestFocus();
        d.type(d.view(R.id.subject), "Thoughts");
        d.tap(d.view(R.id.back));
        d.tap(d.inDialog(R.id.leftBtn));
        assertSame(write, d.top());
        assertFalse(write.isFinishing());
        d.tap(d.view(R.id.back));
        d.tap(d.inDialog(R.id.centerBtn));
        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);

        // a draft saved next is the only one
        WriteSteps.compose(d);
        d.view(R.id.subject).requestFocus();
        d.type(d.view(R.id.subject), "Kept");
        d.tap(d.view(R.id.back));
        d.tap(d.inDialog(R.id.rightBtn));
        d.until("the kept draft", AppDriver.TIMEOUT, () -> !WriteSteps.drafts(server).isEmpty());
        assertEquals(1, WriteSteps.drafts(server).size());
        assertEquals("Kept", WriteSteps.drafts(server).get(0).getSubject());
    }
}
