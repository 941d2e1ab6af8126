/*
 * Signs in, saves "Regards" as the signature and opens the compose screen. It then enters an
 * invalid address, a valid one, and the valid one a second time, checking the send button after
 * each step. A subject is typed last, and only then must sending be allowed. The mail server must
 * receive the mail at the valid address alone, with it as the only To recipient.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;

import jakarta.mail.Address;
import jakarta.mail.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The rules sending rests on: the send button waits for a valid recipient and for a subject or a
 * text beyond the signature; an address typed twice is one recipient; an invalid one is not sent to.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipientRulesTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void sendsOnlyToValidRecipientsOnceSomethingIsWritten() throws Exception {
        d.signIn(server);
        // The signature is saved before composing, so the body starts with it. A body holding only
        // the signature must not count as written text, so send stays disabled until the subject
        // below is typed.
        SettingsBSImpl.getInstance().saveKeyValue("mailSignature", "Regards");
        WriteSteps.compose(d);

        WriteSteps.enter(d, R.id.to_capsule_container, "bob");
        // "bob" is not a valid address, so it alone does not enable sending.
        assertFalse(d.view(R.id.send).isEnabled());
        WriteSteps.enter(d, R.id.to_capsule_container, "carol@mail.test");
        // There is now a valid recipient but nothing written yet, so send stays disabled.
        assertFalse(d.view(R.id.send).isEnabled());
        WriteSteps.enter(d, R.id.to_capsule_container, "carol@mail.test");
        assertEquals(Arrays.asList("bob", "carol@mail.test"), WriteSteps.addresses(d, R.id.to_capsule_container));
        d.view(R.id.subject).requestFocus();
        d.type(d.view(R.id.subject), "Hello");
        // A valid recipient plus a subject is enough, even though the body holds only the
        // signature.
        assertTrue(d.view(R.id.send).isEnabled());

        d.tap(d.view(R.id.send));
        d.until("the mail at carol", AppDriver.TIMEOUT, () -> WriteSteps.arrived(server, "carol@mail.test") == 1);
        Address[] to = WriteSteps.inbox(server, "carol@mail.test").get(0).getRecipients(Message.RecipientType.TO);
        // The To header has carol alone, so the invalid "bob" capsule is dropped when sending.
        assertEquals("[carol@mail.test]", Arrays.toString(to));
    }
}
