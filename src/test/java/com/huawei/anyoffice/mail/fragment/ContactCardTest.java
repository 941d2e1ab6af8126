/*
 * Works the contact card that a capsule in the reader's header opens. A mail from a named sender
 * is delivered and opened. The sender's card must show the name and address from the directory,
 * list numbers for call and SMS, open the contact's detail, and start a compose screen addressed
 * to the sender. Each action starts from a newly tapped card, and each screen it opens is finished
 * before the next step. Last, after the header's details are shown, a recipient's capsule must
 * open a card with the account's own address.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.ReaderSteps.capsule;
import static com.huawei.anyoffice.mail.fragment.ReaderSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.ContactDetailActivity;
import com.huawei.anyoffice.mail.activity.ReadMailActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.PersonBD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The contact card of a sender or recipient in the reader (the list's card: MailSenderCardJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = new AppDriver();

    @Test
    public void theCardOfASenderCallsTextsShowsAndWrites() throws Exception {
        // The sender has a display name, which the card must show apart from the address.
        server.deliver("Alice Chen <alice.chen@example.com>", "Budget", "numbers");
        d.signIn(server);
        open(d, "Budget");

        // The sender's capsule shows the card, filled from the directory.
        View card = card(R.id.read_mail_from_container);
        assertEquals("Alice Chen", ((TextView) card.findViewById(R.id.tvCardName)).getText().toString());
        assertEquals("alice.chen@example.com", ((TextView) card.findViewById(R.id.tvCardEmail)).getText().toString());

        // Call and SMS list the numbers; picking one hands it to the dialer or the messages app.
        assertTrue(card.findViewById(R.id.iv_cardTel_layout).performClick());
        Intent dial = pick(card, 0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Call and SMS pick the same first number, so the dialer and the messages app receive the
        // same digits.
        assertEquals("tel:13800000001", dial.getDataString());
        card = card(R.id.read_mail_from_container);
        assertTrue(card.findViewById(R.id.iv_cardMessage_layout).performClick());
        Intent sms = pick(card, 0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000001", sms.getDataString());

        // Detail opens the contact.
        card = card(R.id.read_mail_from_container);
        d.tap(card.findViewById(R.id.iv_cardDetail_layout));
        ContactDetailActivity detail = d.waitFor(ContactDetailActivity.class, AppDriver.TIMEOUT);
        // The detail screen is asked to fetch the contact remotely and gets the ContactBD as
        // "relationObject".
        assertTrue(detail.getIntent().getBooleanExtra("getRemoteContactDetail", false));
        assertEquals("Alice Chen", ((ContactBD) detail.getIntent().getSerializableExtra("relationObject")).getName());
        detail.finish();
        d.waitFor(ReadMailActivity.class, AppDriver.TIMEOUT);

        // Write opens the compose screen addressed to them.
        card = card(R.id.read_mail_from_container);
        d.tap(card.findViewById(R.id.iv_cardEmail_layout));
        WriteMailActivity write = d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT);
        // The compose screen is started with "from" set to 5 and the recipients as a list of
        // PersonBD under "personBD".
        assertEquals(5, write.getIntent().getIntExtra("from", -1));
        @SuppressWarnings("unchecked")
        List<PersonBD> to = (List<PersonBD>) write.getIntent().getSerializableExtra("personBD");
        assertEquals("alice.chen@example.com", to.get(0).getAddress());
        write.finish();
        d.waitFor(ReadMailActivity.class, AppDriver.TIMEOUT);

        // A recipient's capsule shows a card too.
        d.tap(d.view(R.id.hide_detail_container));
        card = card(R.id.read_mail_to);
        // The mail was delivered to the signed-in account, so its card shows the account's own
        // address.
        assertEquals(server.address(), ((TextView) card.findViewById(R.id.tvCardEmail)).getText().toString());
    }

    /** Taps the first capsule of a header row and returns the card it shows. */
    private View card(int rowId) {
        // Taps the row's first capsule; the card is the popup that the driver reports as showing.
        d.tap(capsule(d, rowId));
        return d.popup().getContentView();
    }

    /** Picks a number the card lists and returns what it sent to the dialer or the messages app. */
    private Intent pick(View card, int position) {
        ListView numbers = (ListView) card.findViewById(R.id.lvDetails);
        // The list of numbers shows only after the call or SMS button; the assertion checks that
        // before the tap.
        assertEquals(View.VISIBLE, numbers.getVisibility());
        d.tapItem(numbers, position);
        // The picked number leaves the app as an intent, which nextOutsideIntent waits for until
        // AppDriver.TIMEOUT.
        return d.nextOutsideIntent(AppDriver.TIMEOUT);
    }
}
