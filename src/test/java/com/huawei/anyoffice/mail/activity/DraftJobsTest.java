package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.List;

/** J28: leaving the compose screen with the back button saves the mail to the drafts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DraftJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void savesTheMailToTheDraftsOnBack() throws Exception {
        d.signIn(server);
        WriteSteps.compose(d);
        WriteSteps.enter(d, R.id.to_capsule_container, "bob@mail.test");
        d.view(R.id.subject).requestFocus();
        d.type(d.view(R.id.subject), "Agenda");
        d.type(d.view(R.id.write_mail_body), "First point");

        d.tap(d.view(R.id.back));
        Dialog ask = d.dialog();
        d.tap(d.inDialog(R.id.rightBtn));
        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        d.until("the draft on the server", AppDriver.TIMEOUT, () -> WriteSteps.drafts(server).size() == 1);
        List<MimeMessage> drafts = WriteSteps.drafts(server);
        assertEquals("Agenda", drafts.get(0).getSubject());
        assertEquals("bob@mail.test", drafts.get(0).getRecipients(Message.RecipientType.TO)[0].toString());
        assertTrue(((String) drafts.get(0).getContent()).contains("First&nbsp;point"));
        assertTrue(!ask.isShowing());
    }
}
