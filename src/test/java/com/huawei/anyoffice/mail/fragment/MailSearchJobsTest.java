/*
 * Seeds three mails, opens local search from the list header and narrows the inbox by key and by
 * field. search types a key and fires the keyboard's search action; searchIn opens the field
 * picker dialog and taps an item by position. Results are read through MailListSteps.subjects and
 * polled with until, since filtering finishes after the action returns.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Local search of the shown folder, in all fields or in the one the user picks. */
@RunWith(RobolectricTestRunner.class)
public class MailSearchJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    private void search(String key) {
        EditText field = (EditText) driver.view(R.id.searchText);
        driver.type(field, key);
        // The search runs on the editor action, not on typing, so without this call the list stays
        // unfiltered.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void searchIn(int field) {
        driver.tap(driver.view(R.id.search_type));
        // Positions index the dialog's list: 1 labels the field as sender, as the check after it
        // shows, and 3 narrows to subjects.
        driver.tapItem((ListView) driver.inDialog(R.id.dialog_listview), field);
    }

    @Test
    public void searchesAllFieldsOrTheSenderOrTheSubject() throws Exception {
        server.deliver("alice@mail.test", "Budget", "Numbers for the year");
        server.deliver("bob@mail.test", "Lunch", "Shall we eat at noon?");
        server.deliver("bob@mail.test", "Note for alice", "Pass it on");
        driver.signIn(server);
        driver.until("the inbox", AppDriver.TIMEOUT, () -> subjects().size() == 3);

        driver.tap(driver.view(R.id.head_search));
        assertEquals(View.VISIBLE, driver.view(R.id.mail_search_layout).getVisibility());
        search("noon");
        driver.until("mails with the word anywhere", AppDriver.TIMEOUT,
            () -> subjects().equals(Collections.singletonList("Lunch")));

        searchIn(1);
        assertEquals(driver.top().getString(R.string.search_from), driver.text(R.id.search_type));
        search("alice");
        driver.until("mails from the sender", AppDriver.TIMEOUT,
            () -> subjects().equals(Collections.singletonList("Budget")));

        // No search call follows: picking a field reruns the key still typed, "alice", which in
        // the subject field matches only "Note for alice".
        searchIn(3);
        driver.until("mails with the word in the subject", AppDriver.TIMEOUT,
            () -> subjects().equals(Collections.singletonList("Note for alice")));
        search("dinner");
        driver.until("no mail found", AppDriver.TIMEOUT, () -> subjects().isEmpty());
        // An empty result shows the not-found layout instead of a blank list.
        assertEquals(View.VISIBLE, driver.view(R.id.search_no_found_layout).getVisibility());

        driver.tap(driver.view(R.id.search_back));
        // Back restores the full inbox newest first: "Note for alice" was delivered last and
        // Budget first.
        assertEquals(Arrays.asList("Note for alice", "Lunch", "Budget"), subjects());
        assertEquals(View.VISIBLE, driver.view(R.id.mail_head_layout).getVisibility());
    }
}
