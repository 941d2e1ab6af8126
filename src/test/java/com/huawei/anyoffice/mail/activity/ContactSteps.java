/*
 * Shared helpers for the contact tests. Each instance owns a fresh AppDriver, and the tests take
 * it through the d field so their own steps and these helpers act on one app. Instance methods
 * move through the contact screens: opening the list, using the "Add" menu, filling and saving the
 * new-contact form, touching the side bar and long-pressing rows. The static methods read adapters
 * directly, building rows on demand so they work whether or not a row is on screen.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.view.ContactSideBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Steps on the contact screens that the contact job tests share. */
final class ContactSteps {
    final AppDriver d = new AppDriver();

    /**
     * Cast so the helpers can reach the application's own content resolver.
     */
    final AnyMailApplication app = (AnyMailApplication) RuntimeEnvironment.getApplication();

    /** From the mail list: the navigation menu's "Contacts", until the list has loaded. */
    ContactMainActivity openContacts() {
        d.tap(d.view(R.id.head_set));
        d.tap(d.popup().getContentView().findViewById(R.id.contact));
        ContactMainActivity main = d.waitFor(ContactMainActivity.class, AppDriver.TIMEOUT);
        // The progress bar stays visible while contacts load, so rows read earlier may be missing.
        d.until("list loaded", AppDriver.TIMEOUT,
            () -> d.view(R.id.contact_main_progress_bar).getVisibility() != View.VISIBLE);
        return main;
    }

    /** Puts contacts (name, e-mail, name, e-mail, ...) in the local address book through the app's contact service. */
    List<String> saveLocally(String... namesAndEmails) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < namesAndEmails.length; i += 2) {
            ContactBD contact = new ContactBD();
            contact.setName(namesAndEmails[i]);
            contact.setEmail(namesAndEmails[i + 1]);
            contact.setType("0");
            try {
                // The service answers with a JSON string holding the new contact's "id". A
                // JSONException becomes an AssertionError, so the calling test fails without
                // declaring a checked exception.
                ids.add(new JSONObject(ContactBSImpl.getInstance().addContact(contact)).getString("id"));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return ids;
    }

    /** Taps an entry of the header's "Add" menu. */
    void addMenu(int item) {
        d.tap(d.view(R.id.head_add));
        // The item id is looked up inside the popup that the "Add" tap just opened.
        d.tap(d.popup().getContentView().findViewById(item));
    }

    void fillContact(String name, String email, String mobile, String department) {
        d.type(d.view(R.id.relation_add_name), name);
        d.type(d.view(R.id.relation_add_email), email);
        d.type(d.view(R.id.relation_add_phone), mobile);
        d.type(d.view(R.id.relation_add_department), department);
    }

    /**
     * Robolectric has no contacts provider: its content resolver keeps the batch an export
     * applies and answers it with no results. Checks the batch: a raw contact, then its rows.
     */
    void assertExported(String... values) {
        // An empty batch makes rows.get(0) throw. Values match by substring of the whole batch's
        // text, so "Ann" is also found inside "data1=Anna".
        List<ContentProviderOperation> rows =
            shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, rows.get(0).getUri());
        String all = rows.toString();
        for (String value : values) {
            assertTrue(value + " in " + all, all.contains("data1=" + value));
        }
    }

    void touchSideBar(String letter) {
        ContactSideBar bar = (ContactSideBar) d.view(R.id.sidebar);
        String[] letters = ContactMainActivity.getSectionLetters();
        // Aims at the middle of the letter's slot. For a letter at index 1 of 27 on a 540-pixel
        // bar, y is (1 + 0.5) × 540 / 27 = 30. A letter not in the array gives index -1 and a y
        // half a slot above the bar.
        float y = (Arrays.asList(letters).indexOf(letter) + 0.5f) * bar.getMeasuredHeight() / letters.length;
        long now = SystemClock.uptimeMillis();
        // The down and up events share one timestamp and x = 5, which makes a tap rather than a
        // drag along the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
        d.settle(100);
    }

    /** Makes a contact with the header's "Add" form, as a user does, and goes back to the list. */
    void newContact(String name, String email) {
        addMenu(R.id.add_relation);
        d.waitFor(ContactNewActivity.class, AppDriver.TIMEOUT);
        // Empty mobile and department fields leave only the name and e-mail filled.
        fillContact(name, email, "", "");
        d.tap(d.view(R.id.new_relation_finish));
        // Saving the form lands on the new contact's detail, so back is needed to return to the
        // list.
        d.waitFor(ContactDetailActivity.class, AppDriver.TIMEOUT);
        d.tap(d.view(R.id.contact_detail_back));
        d.waitFor(ContactMainActivity.class, AppDriver.TIMEOUT);
    }

    /** Long-presses a row, as for its context menu. */
    void pressRow(ListView list, int position) {
        // Calls the listener directly with a freshly built row and the position as id. This throws
        // NullPointerException if the list has no long-click listener.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        d.settle(0);
    }

    String dialogText() {
        return ((TextView) d.inDialog(R.id.dialog_content_text)).getText().toString();
    }

    /** The list's last row: the "search the company directory" footer. */
    static View footer(ListView list) {
        // An empty adapter makes this ask for position -1.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        // A null adapter gives an empty list. Only ContactBD items are named, so header or footer
        // rows with other items are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ContactBD) {
                names.add(((ContactBD) item).getName());
            }
        }
        return names;
    }

    static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared as trimmed strings, and a null item becomes "null".
            items.add(String.valueOf(list.getAdapter().getItem(i)).trim());
        }
        return items;
    }

    static View row(ListView list, int position) {
        // Builds a new row view from the adapter rather than returning the on-screen child, so
        // positions outside the visible area still work.
        return list.getAdapter().getView(position, null, list);
    }

    /** The letter header shown above a row. */
    static String header(ListView list, int position) {
        TextView category = (TextView) row(list, position).findViewById(R.id.category);
        // Fails here if the row has no visible header, instead of returning stale text.
        assertEquals(View.VISIBLE, category.getVisibility());
        return category.getText().toString();
    }
}
