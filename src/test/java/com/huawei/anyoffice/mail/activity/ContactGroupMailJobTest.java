/*
 * Drives the contact-group mailing flow from end to end. It signs in against the rule's mail
 * server and stores one contact through the contact service. It adds two more through the
 * new-contact form, then opens the selection screen from the header's "Add" menu. Choices are
 * toggled so that one is taken back, and the test checks that the compose screen gets exactly the
 * two remaining contacts in its intent.
 */
package com.huawei.anyoffice.mail.activity;

import static com.huawei.anyoffice.mail.activity.ContactSteps.names;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.ContactBD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Mail a group of contacts, some made with the new-contact form, chosen on the selection screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupMailJobTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final ContactSteps s = new ContactSteps();

    /**
     * Taken from the steps object so that the steps and this test drive the same app instance.
     */
    private final AppDriver d = s.d;

    @Test
    @SuppressWarnings("unchecked")
    public void mailAGroupOfSelectedContacts() {
        d.signIn(server);
        s.saveLocally("Ben", "ben@mail.test");
        s.openContacts();
        s.newContact("Ann", "ann@mail.test");
        s.newContact("Cid", "cid@mail.test");
        s.addMenu(R.id.send_emails);
        d.waitFor(ContactSelectActivity.class, AppDriver.TIMEOUT);
        // All three contacts must be listed before any tap, because the positions below assume the
        // full sorted list: Ann at 0, Ben at 1, Cid at 2.
        d.until("choices", AppDriver.TIMEOUT, () -> names((ListView) d.view(R.id.country_lvcountry)).size() == 3);
        ListView choices = (ListView) d.view(R.id.country_lvcountry);
        d.tapItem(choices, 2);
        d.tapItem(choices, 0);
        // a second tap takes a choice back
        d.tapItem(choices, 1);
        d.tapItem(choices, 1);
        // The OK label counts the current choices. Taps on Cid, Ann and Ben, then Ben again, leave
        // two, so "(2)" follows the OK string.
        assertEquals(d.top().getString(R.string.ok) + "(2)", d.text(R.id.btn_ok));
        d.tap(d.view(R.id.btn_ok));
        Activity write = d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT);
        // The default of -1 makes a missing "from" extra fail instead of passing as 0.
        assertEquals(0, write.getIntent().getIntExtra("from", -1));
        List<String> to = new ArrayList<String>();
        // The list follows the rows' order, not the order of the taps, so Ann comes before Cid
        // even though Cid was tapped first.
        for (ContactBD c : (List<ContactBD>) write.getIntent().getSerializableExtra("selectedContacts")) {
            to.add(c.getEmail());
        }
        assertEquals(Arrays.asList("ann@mail.test", "cid@mail.test"), to);
    }
}
