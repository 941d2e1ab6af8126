/*
 * On a pad, checks that saving a directory contact from the contacts pane over a local contact
 * with the same e-mail replaces it rather than adding a second entry. A local contact is saved and
 * loaded first, then found by a local search. The directory search's result is shown in the pane
 * and saved over the local contact once the dialog is confirmed. The check is made both in the
 * main screen's contact list and in the engine's stored record.
 */
package com.huawei.anyoffice.mail.activity;

import static com.huawei.anyoffice.mail.activity.ContactSteps.names;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.utils.ContactUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * On a pad, a directory contact shown in the contacts pane is saved over the local contact with
 * the same e-mail: the address book then holds the directory contact's details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class ContactCoverPaneTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    /**
     * Shared contact steps; the driver is the one they use.
     */
    private final ContactSteps s = new ContactSteps();

    private final AppDriver d = s.d;

    @Test
    public void savingADirectoryContactOverALocalOneInThePaneReplacesItsDetails() {
        d.signIn(server);
        s.saveLocally("Grace Old", "grace.lee@example.com");
        // loaded as the sign-in's contact sync loads it: the pane opens on the first local contact
        ContactUtils.getInstance().initLocalContactList();
        ContactMainActivity main = s.openContacts();
        d.tap(d.view(R.id.head_search));
        ListView results = (ListView) d.view(R.id.search_contact_listview);
        d.type(d.view(R.id.searchText), "grace");
        d.until("local result", AppDriver.TIMEOUT, () -> names(results).equals(Arrays.asList("Grace Old")));
        // The list's footer carries the search on to the directory, whose result then replaces the
        // local one.
        d.tap(ContactSteps.footer(results));
        d.until("directory result", AppDriver.TIMEOUT, () -> names(results).equals(Arrays.asList("Grace Lee")));
        // On a pad the chosen result fills the pane, so its department can be read without waiting
        // for another screen.
        d.tapItem(results, 0);
        assertEquals("Customer Service", d.text(R.id.relation_info_department));

        d.tap(d.view(R.id.relation_info_add_to_localcontact));
        assertEquals(main.getString(R.string.cover_contact), s.dialogText());
        // The right button confirms the replace dialog that the save raised.
        d.tap(d.inDialog(R.id.rightBtn));
        d.until("replaced in the list", AppDriver.TIMEOUT,
            () -> "Grace Lee".equals(MailMainActivity.getContactList().get(0).getName()));
        // A replaced contact leaves the list at one entry rather than two.
        assertEquals(1, MailMainActivity.getContactList().size());
        // Looked up by e-mail, so the stored record must hold every detail of the directory
        // contact.
        ContactBD saved = ContactBSImpl.getInstance().getLocalOrBufferContact("0", "grace.lee@example.com");
        assertEquals("Grace Lee", saved.getName());
        assertEquals("Customer Service", saved.getDepartment());
        assertEquals("13800000007", saved.getMobilePhone());
    }
}
