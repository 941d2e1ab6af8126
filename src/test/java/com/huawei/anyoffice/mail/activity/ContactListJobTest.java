/*
 * Checks the contact list's grouping and navigation. Contacts are stored through the service, and
 * the test reads the sorted names and their letter headers from the adapter. It then touches a
 * side-bar letter, which scrolls the list and opens a quick bar of first characters. Choosing one
 * of those characters moves the list again. Last, a row is tapped to open the contact detail.
 */
package com.huawei.anyoffice.mail.activity;

import static com.huawei.anyoffice.mail.activity.ContactSteps.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** The contact list, sorted under A–Z letters, with the side bar that jumps to them. */
@RunWith(RobolectricTestRunner.class)
public class ContactListJobTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final ContactSteps s = new ContactSteps();

    private final AppDriver d = s.d;

    @Test
    public void listSortsContactsUnderLettersAndTheSideBarJumpsToThem() {
        d.signIn(server);
        // Thirteen name and e-mail pairs mix a leading digit, lower and upper case, two-word names
        // and a Chinese name. The expected order shows that "3M Desk" comes first, "alice" sorts
        // before "Amy Wong" regardless of case, and 张伟 comes last.
        s.saveLocally("Rita", "rita@mail.test", "张伟", "zw@mail.test", "alice", "alice@mail.test", "Bob Martin",
            "bob@mail.test", "Amy Wong", "amy@mail.test", "3M Desk", "desk@mail.test", "Carl", "carl@mail.test",
            "Dora", "dora@mail.test", "Ed", "ed@mail.test", "Mia", "mia@mail.test", "Nora", "nora@mail.test",
            "Olga", "olga@mail.test", "Paul", "paul@mail.test");
        s.openContacts();
        ListView list = (ListView) d.view(R.id.country_lvcountry);
        assertEquals(Arrays.asList("3M Desk", "alice", "Amy Wong", "Bob Martin", "Carl", "Dora", "Ed", "Mia", "Nora",
            "Olga", "Paul", "Rita", "张伟"), names(list));
        // a header opens each letter's group; a Chinese name sorts by its pinyin
        assertEquals("#", ContactSteps.header(list, 0));
        assertEquals("A", ContactSteps.header(list, 1));
        // Amy Wong at position 2 shares the "A" group with alice at 1, so its header is hidden.
        // Only a group's first row shows one.
        assertEquals(View.GONE, ContactSteps.row(list, 2).findViewById(R.id.category).getVisibility());
        // Position 12, the last of the thirteen rows, is 张伟 under "Z".
        assertEquals("Z", ContactSteps.header(list, 12));

        // touching "A" on the side bar scrolls to alice and offers the first characters there
        s.touchSideBar("A");
        // Position 1 is alice, the first row under "A", since 3M Desk holds position 0 under "#".
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, d.view(R.id.quick_bar_layout).getVisibility());
        ListView initials = (ListView) d.view(R.id.firstname_listview);
        // The quick bar lists the group's distinct first characters as written: "a" from alice,
        // then "A" from Amy Wong.
        assertEquals(Arrays.asList("a", "A"), ContactSteps.items(initials));
        // choosing "A" there goes to the first name that starts with it
        d.tapItem(initials, 1);
        // Item 1 is "A", and the first name starting with it is Amy Wong at position 2. Choosing
        // it also closes the quick bar.
        assertEquals(2, list.getFirstVisiblePosition());
        assertEquals(View.GONE, d.view(R.id.quick_bar_layout).getVisibility());

        // a row opens the contact's detail
        d.tapItem(list, 3);
        d.waitFor(ContactDetailActivity.class, AppDriver.TIMEOUT);
        // The name field holds the name followed by two spaces and nothing after them for this
        // locally stored contact.
        assertEquals("Bob Martin  ", d.text(R.id.relation_info_name_id));
        assertTrue(d.view(R.id.contact_detail_edit).isShown());
    }
}
