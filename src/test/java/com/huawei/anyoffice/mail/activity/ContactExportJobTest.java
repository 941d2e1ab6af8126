/*
 * Exports local contacts from the selection screen, where every contact starts out chosen. Tapping
 * one row un-chooses it, so only the other contact is exported. Robolectric's resolver stores the
 * rows but no provider answers, so the export is reported as failed and the main contacts screen
 * is back on top.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Export contacts to the phone from the selection screen, where all start chosen. */
@RunWith(RobolectricTestRunner.class)
public class ContactExportJobTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final ContactSteps s = new ContactSteps();

    private final AppDriver d = s.d;

    @Test
    public void exportOffersEveryContactChosen() {
        d.signIn(server);
        s.saveLocally("Ann", "ann@mail.test", "Ben", "ben@mail.test");
        s.openContacts();
        s.addMenu(R.id.export_to_phone);
        d.waitFor(ContactSelectActivity.class, AppDriver.TIMEOUT);
        d.until("all chosen", AppDriver.TIMEOUT,
            () -> (d.top().getString(R.string.ok) + "(2)").equals(d.text(R.id.btn_ok)));
        // All start chosen, so tapping the second row un-chooses it and leaves one contact to
        // export.
        d.tapItem((ListView) d.view(R.id.country_lvcountry), 1);
        d.tap(d.view(R.id.btn_ok));
        // as in ContactDetailJobTest, Robolectric's resolver keeps the rows but no provider answers them
        d.until("export", AppDriver.TIMEOUT, () -> d.top().getString(R.string.failed_export).equals(d.toast()));
        // Only the still-chosen contact's rows reached the resolver.
        s.assertExported("Ann", "ann@mail.test");
        assertTrue(d.top() instanceof ContactMainActivity);
    }
}
