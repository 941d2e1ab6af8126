/*
 * Checks that a contact picked from the list becomes a recipient. One contact is stored through
 * the contact service, a mail is composed, and an address is typed into the To row. The row's "+"
 * then opens the selection screen, where the single contact is chosen and confirmed. Back on the
 * compose screen, the To row holds both addresses.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Recipients picked from the contact list with the "+" of a recipient row. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void picksRecipientsFromTheContactList() throws Exception {
        d.signIn(server);
        // Stored directly through the service, so the picker lists exactly this one contact.
        ContactBD dora = new ContactBD();
        dora.setName("Dora Smith");
        dora.setEmail("dora@mail.test");
        dora.setType("0");
        ContactBSImpl.getInstance().addContact(dora);
        WriteSteps.compose(d);
        WriteSteps.enter(d, R.id.to_capsule_container, "bob@mail.test");
        // The To row's "+" must be showing before it can be tapped.
        assertEquals(View.VISIBLE, d.view(R.id.to_img).getVisibility());

        d.tap(d.view(R.id.to_img));
        ContactSelectActivity picker = d.waitFor(ContactSelectActivity.class, AppDriver.TIMEOUT);
        ListView list = (ListView) d.view(R.id.country_lvcountry);
        // The adapter may be absent or still empty while the list loads. Waiting for a count of 1
        // means the stored contact is there.
        d.until("the contacts", AppDriver.TIMEOUT, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The click goes straight to the list with a freshly built row view, position 0 and id 0,
        // so it does not depend on the on-screen layout.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        d.tap(d.view(R.id.btn_ok));

        WriteSteps.back(d, picker, WriteMailActivity.class);
        // The picked contact ends up ahead of the address typed earlier: dora, then bob.
        assertEquals(Arrays.asList("dora@mail.test", "bob@mail.test"), WriteSteps.addresses(d, R.id.to_capsule_container));
    }
}
