/*
 * Exercises the contact search screen. A local match is shown first, and the list's footer asks
 * the directory. A term with no local match queries the directory on its own. Directory results
 * can be narrowed by department through a popup, and a directory contact opens as a remote
 * contact. A term that matches nothing shows the no-result text and hides the filter.
 */
package com.huawei.anyoffice.mail.activity;

import static com.huawei.anyoffice.mail.activity.ContactSteps.names;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Search the contacts, locally and in the company directory, with the department filter. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchJobTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final ContactSteps s = new ContactSteps();

    private final AppDriver d = s.d;

    @Test
    public void searchFindsLocalThenDirectoryContactsAndFiltersByDepartment() {
        d.signIn(server);
        s.saveLocally("Alice Local", "alice.local@mail.test");
        s.openContacts();
        d.tap(d.view(R.id.head_search));
        ContactSearchActivity search = d.waitFor(ContactSearchActivity.class, AppDriver.TIMEOUT);
        ListView results = (ListView) d.view(R.id.search_contact_listview);

        d.type(d.view(R.id.searchText), "alice");
        // Only the locally stored contact matches at first; the directory has not been asked yet.
        d.until("local results", AppDriver.TIMEOUT, () -> names(results).equals(Arrays.asList("Alice Local")));
        // the footer asks the directory
        d.tap(ContactSteps.footer(results));
        // After the footer's query the list holds only the directory's answer, and the category
        // label marks it as remote.
        d.until("directory results", AppDriver.TIMEOUT, () -> names(results).equals(Arrays.asList("Alice Chen")));
        assertEquals(search.getString(R.string.remote_contact), d.text(R.id.relation_category));

        // no local match: the directory is asked by itself a moment later
        d.type(d.view(R.id.searchText), "example.com");
        // The directory's answer for this term has seven names, which the filter and reset steps
        // below rely on.
        d.until("directory results", AppDriver.TIMEOUT, () -> names(results).size() == 7);
        assertEquals(View.VISIBLE, d.view(R.id.filter_layout).getVisibility());

        // the department filter narrows the directory results; its first entry shows them all
        d.tap(d.view(R.id.filter));
        // The department list lives in a popup window, not in the activity's own views.
        ListView departments = (ListView) d.popup().getContentView().findViewById(R.id.pop_listview);
        assertEquals("All departments", ContactSteps.items(departments).get(0));
        // The index is looked up by name, so the test does not depend on the order of the
        // departments.
        d.tapItem(departments, ContactSteps.items(departments).indexOf("Sales"));
        d.until("Sales only", AppDriver.TIMEOUT, () -> names(results).equals(Arrays.asList("张伟")));
        d.tap(d.view(R.id.filter));
        // Entry 0 is "All departments". Choosing it restores all seven results at once, which the
        // assertion below checks without waiting.
        d.tapItem((ListView) d.popup().getContentView().findViewById(R.id.pop_listview), 0);
        assertEquals(7, names(results).size());

        // a directory contact opens as a remote contact that can be saved locally
        d.tapItem(results, names(results).indexOf("Diana Ross"));
        d.waitFor(ContactDetailActivity.class, AppDriver.TIMEOUT);
        // A directory contact shows two spaces and the number 10004 after its name, where a local
        // contact shows nothing.
        assertEquals("Diana Ross  10004", d.text(R.id.relation_info_name_id));
        assertEquals(View.VISIBLE, d.view(R.id.relation_info_remote_contact).getVisibility());
        assertEquals(View.VISIBLE, d.view(R.id.relation_info_add_to_localcontact).getVisibility());

        // nothing anywhere: the screen says so and offers no filter
        d.tap(d.view(R.id.contact_detail_back));
        d.waitFor(ContactSearchActivity.class, AppDriver.TIMEOUT);
        d.type(d.view(R.id.searchText), "nobody-at-all");
        d.until("no result", AppDriver.TIMEOUT,
            () -> d.view(R.id.search_no_local_contacts).getVisibility() == View.VISIBLE);
        // The text shown is the remote no-result string, even though it appears in the local
        // no-result view.
        assertEquals(search.getString(R.string.search_no_remote_contacts), d.text(R.id.search_no_local_contacts));
        assertEquals(View.GONE, d.view(R.id.filter_layout).getVisibility());
    }
}
