/*
 * Follows a directory contact found by search through its detail screen. Call, SMS and mail
 * actions go out as intents, which the driver captures or opens as a screen. The contact is then
 * saved locally and saved again to trigger the replace dialog, and finally exported. Under
 * Robolectric the export fails, which closes the detail and returns to the search screen. The
 * detail activity is kept to look up the expected toast strings.
 */
package com.huawei.anyoffice.mail.activity;

import static com.huawei.anyoffice.mail.activity.ContactSteps.names;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** A contact's detail: call, SMS, mail, save a directory contact locally, export to the phone. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailJobTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final ContactSteps s = new ContactSteps();

    private final AppDriver d = s.d;

    @Test
    @SuppressWarnings("unchecked")
    public void detailOfADirectoryContactCallsTextsMailsSavesAndExports() {
        d.signIn(server);
        s.openContacts();
        d.tap(d.view(R.id.head_search));
        d.waitFor(ContactSearchActivity.class, AppDriver.TIMEOUT);
        ListView results = (ListView) d.view(R.id.search_contact_listview);
        d.type(d.view(R.id.searchText), "grace");
        d.until("directory results", AppDriver.TIMEOUT, () -> names(results).equals(Arrays.asList("Grace Lee")));
        d.tapItem(results, 0);
        ContactDetailActivity detail = d.waitFor(ContactDetailActivity.class, AppDriver.TIMEOUT);
        assertEquals("0755-2000007", d.text(R.id.relation_info_operation));
        assertEquals("Customer Service", d.text(R.id.relation_info_department));

        d.tap(d.view(R.id.relation_info_phone_call));
        // Intents aimed outside the app are captured by the driver rather than started; the mobile
        // number goes out as tel: data.
        assertEquals("tel:13800000007", d.nextOutsideIntent(AppDriver.TIMEOUT).getDataString());
        d.tap(d.view(R.id.relation_info_operation_call));
        assertEquals("tel:0755-2000007", d.nextOutsideIntent(AppDriver.TIMEOUT).getDataString());
        d.tap(d.view(R.id.relation_info_phone_message));
        // An SMS goes out as ACTION_SENDTO with smsto: data rather than opening a screen.
        Intent sms = d.nextOutsideIntent(AppDriver.TIMEOUT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000007", sms.getDataString());
        d.tap(d.view(R.id.relation_info_email_email));
        // Mail opens the app's own write screen, and the contact arrives in its intent's extras.
        WriteMailActivity write = d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT);
        Intent mail = write.getIntent();
        assertEquals(0, mail.getIntExtra("from", -1));
        assertEquals("grace.lee@example.com",
            ((List<ContactBD>) mail.getSerializableExtra("selectedContacts")).get(0).getEmail());
        // Finished directly, so the detail screen is back on top.
        write.finish();
        d.waitFor(ContactDetailActivity.class, AppDriver.TIMEOUT);

        // saved locally it joins the address book; saving it again asks to replace it
        d.tap(d.view(R.id.relation_info_add_to_localcontact));
        d.until("saved", AppDriver.TIMEOUT, () -> detail.getString(R.string.succeed_save_contact).equals(d.toast()));
        // The engine's local lookup by e-mail now answers with error code "0".
        assertEquals("0",
            ContactBSImpl.getInstance().getLocalOrBufferContact("0", "grace.lee@example.com").getErrorCode());
        d.tap(d.view(R.id.relation_info_add_to_localcontact));
        assertEquals(detail.getString(R.string.cover_contact), s.dialogText());
        d.tap(d.inDialog(R.id.rightBtn));
        // Two toasts in all: one for the first save and one for the replace.
        d.until("replaced", AppDriver.TIMEOUT, () -> ShadowToast.shownToastCount() == 2);
        // The replace keeps the address book at one contact.
        assertEquals(1, MailMainActivity.getContactList().size());

        // the export hands the contact's rows to the phone's contacts; with no provider there
        // (Robolectric has none) the app reports the export as failed and closes the detail
        d.tap(d.view(R.id.relation_info_export_pbone));
        d.until("export", AppDriver.TIMEOUT, () -> detail.getString(R.string.failed_export).equals(d.toast()));
        // Checks the rows handed to the resolver, even though the export is reported as failed.
        s.assertExported("Grace Lee", "grace.lee@example.com", "13800000007", "0755-2000007");
        d.waitFor(ContactSearchActivity.class, AppDriver.TIMEOUT);
    }
}
