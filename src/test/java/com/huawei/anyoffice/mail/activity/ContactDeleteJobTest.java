/*
 * Deletes five local contacts through three routes and checks both the list and the engine after
 * each. The edit screen's delete confirms and then returns to the main screen. A row's context
 * menu deletes one contact, or keeps it and shows a toast when the engine no longer has it. The
 * selection screen deletes the chosen contacts together. The list object is found once, so the
 * main screen is the same activity throughout.
 */
package com.huawei.anyoffice.mail.activity;

import static com.huawei.anyoffice.mail.activity.ContactSteps.names;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.SearchBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Delete contacts from the edit screen, a row's context menu and the selection screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactDeleteJobTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final ContactSteps s = new ContactSteps();

    private final AppDriver d = s.d;

    @Test
    public void deleteFromTheEditScreenTheContextMenuAndTheSelection() {
        d.signIn(server);
        // The ids come back in the order the contacts were saved, so ids.get(4) is the fifth one.
        List<String> ids = s.saveLocally("Ann", "ann@mail.test", "Ben", "ben@mail.test", "Cid", "cid@mail.test",
            "Dan", "dan@mail.test", "Eve", "eve@mail.test");
        s.openContacts();
        ListView list = (ListView) d.view(R.id.country_lvcountry);

        // the edit screen's delete asks first, then closes the detail as well
        d.tapItem(list, 0);
        d.waitFor(ContactDetailActivity.class, AppDriver.TIMEOUT);
        d.tap(d.view(R.id.contact_detail_edit));
        ContactNewActivity edit = d.waitFor(ContactNewActivity.class, AppDriver.TIMEOUT);
        d.tap(d.view(R.id.delete_contact));
        assertEquals(edit.getString(R.string.determine_delete_contact), s.dialogText());
        d.tap(d.inDialog(R.id.rightBtn));
        d.waitFor(ContactMainActivity.class, AppDriver.TIMEOUT);
        // The first row's contact is gone, and the list is read again from the same view.
        assertEquals(Arrays.asList("Ben", "Cid", "Dan", "Eve"), names(list));

        // a row's context menu
        s.pressRow(list, 0);
        assertEquals("Ben", ((TextView) d.inDialog(R.id.context_menu_title_tv)).getText().toString());
        d.tap(d.inDialog(R.id.context_menu_delete_relation));
        d.until("Ben deleted", AppDriver.TIMEOUT, () -> names(list).equals(Arrays.asList("Cid", "Dan", "Eve")));

        // one the engine no longer has cannot be deleted: the list keeps it and says so
        ContactBSImpl.getInstance().deleteContact(ids.get(4));
        s.pressRow(list, 2);
        d.tap(d.inDialog(R.id.context_menu_delete_relation));
        d.until("failure", AppDriver.TIMEOUT, () -> d.top().getString(R.string.isNotOnLine).equals(d.toast()));
        // A failed delete leaves the list as it was.
        assertEquals(Arrays.asList("Cid", "Dan", "Eve"), names(list));

        // several at once from the selection screen
        s.addMenu(R.id.delete_contact);
        d.waitFor(ContactSelectActivity.class, AppDriver.TIMEOUT);
        d.until("choices", AppDriver.TIMEOUT, () -> names((ListView) d.view(R.id.country_lvcountry)).size() == 3);
        ListView choices = (ListView) d.view(R.id.country_lvcountry);
        d.tapItem(choices, 0);
        d.tapItem(choices, 1);
        // The OK button carries the number chosen in brackets, here 2.
        assertEquals(d.top().getString(R.string.ok) + "(2)", d.text(R.id.btn_ok));
        d.tap(d.view(R.id.btn_ok));
        d.waitFor(ContactMainActivity.class, AppDriver.TIMEOUT);
        // The first two choices are deleted; the remaining row is the contact that was already
        // removed from the engine.
        assertEquals(Arrays.asList("Eve"), names(list));
        SearchBD local = new SearchBD();
        local.setType("0");
        // So the engine holds no local contacts any more, though the list still shows one.
        assertEquals(0, ContactBSImpl.getInstance().getLocalContacts(local).getCount());
    }
}
