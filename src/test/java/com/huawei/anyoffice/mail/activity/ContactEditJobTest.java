/*
 * Creates a contact through the new-contact form and walks through the form's refusals on the way.
 * First comes an empty name, then two malformed e-mails, then an e-mail already taken, each
 * refused with a toast. The contact is then saved, edited, and read back both on the detail screen
 * and from a list rebuilt after leaving contacts. Each refusal reuses the same form activity, so
 * fillContact overwrites the fields each time.
 */
package com.huawei.anyoffice.mail.activity;

import static com.huawei.anyoffice.mail.activity.ContactSteps.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.util.Arrays;

/** Create a contact, with the checks on its name and e-mail, then edit it. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditJobTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final ContactSteps s = new ContactSteps();

    private final AppDriver d = s.d;

    @Test
    public void createThenEditContact() {
        d.signIn(server);
        // An existing contact whose e-mail the form must refuse later.
        s.saveLocally("Yan", "yan@mail.test");
        s.openContacts();
        s.addMenu(R.id.add_relation);
        Activity form = d.waitFor(ContactNewActivity.class, AppDriver.TIMEOUT);
        // a name, and one e-mail address not taken yet, are needed
        s.fillContact("", "zoe.adams@mail.test", "13900000009", "Sales");
        d.tap(d.view(R.id.new_relation_finish));
        // The toast joins the name label and the not-empty text with a space.
        assertEquals(form.getString(R.string.name) + " " + form.getString(R.string.not_empty), d.toast());
        for (String wrong : new String[] {"zoe.mail.test", "a@b.test,c@d.test"}) {
            s.fillContact("Zoe Adams", wrong, "13900000009", "Sales");
            d.tap(d.view(R.id.new_relation_finish));
            // The wrong input is the assertion's message: one address without @, and two addresses
            // joined by a comma.
            assertEquals(wrong, form.getString(R.string.email_form), d.toast());
        }
        // Padded and upper-cased, the taken address is still refused, so the duplicate check trims
        // and ignores case.
        s.fillContact("Zoe Adams", " YAN@mail.test ", "13900000009", "Sales");
        d.tap(d.view(R.id.new_relation_finish));
        assertEquals(form.getString(R.string.email_address_exist), d.toast());
        // After a refusal the finish button stays enabled, so the form can be sent again.
        assertTrue(d.view(R.id.new_relation_finish).isEnabled());

        s.fillContact("Zoe Adams", "zoe.adams@mail.test", "13900000009", "Sales");
        d.tap(d.view(R.id.new_relation_finish));
        d.waitFor(ContactDetailActivity.class, AppDriver.TIMEOUT);
        // The detail shows the name followed by two spaces.
        assertEquals("Zoe Adams  ", d.text(R.id.relation_info_name_id));
        assertEquals("13900000009", d.text(R.id.relation_info_phone));

        d.tap(d.view(R.id.contact_detail_edit));
        d.waitFor(ContactNewActivity.class, AppDriver.TIMEOUT);
        // The e-mail given at creation is kept; only the name and the phone change.
        assertEquals("zoe.adams@mail.test", d.text(R.id.relation_add_email));
        d.type(d.view(R.id.relation_add_name), "Zoe Baker");
        d.type(d.view(R.id.relation_add_phone), "13900000010");
        d.tap(d.view(R.id.new_relation_finish));
        d.waitFor(ContactDetailActivity.class, AppDriver.TIMEOUT);
        assertEquals("Zoe Baker  ", d.text(R.id.relation_info_name_id));
        assertEquals("13900000010", d.text(R.id.relation_info_phone));
        d.tap(d.view(R.id.contact_detail_back));
        d.waitFor(ContactMainActivity.class, AppDriver.TIMEOUT);
        assertEquals(Arrays.asList("Yan", "Zoe Baker"), names((ListView) d.view(R.id.country_lvcountry)));

        // the engine kept the change: the list opened again reads it back
        d.tap(d.view(R.id.head_set));
        d.tap(d.popup().getContentView().findViewById(R.id.email));
        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
        s.openContacts();
        ListView list = (ListView) d.view(R.id.country_lvcountry);
        assertEquals(Arrays.asList("Yan", "Zoe Baker"), names(list));
        // The adapter's items are ContactBD records, so the stored phone, e-mail and department
        // can be read directly.
        ContactBD zoe = (ContactBD) list.getAdapter().getItem(1);
        assertEquals("13900000010", zoe.getMobilePhone());
        assertEquals("zoe.adams@mail.test", zoe.getEmail());
        assertEquals("Sales", zoe.getDepartment());
    }
}
