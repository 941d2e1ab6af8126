/*
 * Delivers mails from two named senders, taps the portrait on the top row and checks the contact
 * card popup and its all-mails action. That action closes the card and turns the list into a
 * search by sender, whose results are polled.
 */
package com.huawei.anyoffice.mail.fragment;

import static com.huawei.anyoffice.mail.fragment.MailListSteps.subjects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A sender's portrait in the list opens the contact card, which finds all their mails. */
@RunWith(RobolectricTestRunner.class)
public class MailSenderCardJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void portraitOpensTheCardThatFindsAllMailsOfTheSender() throws Exception {
        server.deliver("Bob Baker <bob@mail.test>", "First from Bob", "a");
        server.deliver("Alice <alice@mail.test>", "From Alice", "b");
        server.deliver("Bob Baker <bob@mail.test>", "Second from Bob", "c");
        driver.signIn(server);
        driver.until("the inbox", AppDriver.TIMEOUT, () -> subjects().size() == 3);

        // Row 0 holds the newest mail, "Second from Bob", so the card belongs to Bob.
        driver.tap(MailListSteps.row(driver, 0).findViewById(R.id.basic_head));
        PopupWindow card = driver.popup();
        View content = card.getContentView();
        // The card splits the From header: the display name goes to the name view and the bare
        // address to the email view.
        assertEquals("Bob Baker", ((TextView) content.findViewById(R.id.tvCardName)).getText().toString());
        assertEquals("bob@mail.test", ((TextView) content.findViewById(R.id.tvCardEmail)).getText().toString());

        driver.tap(content.findViewById(R.id.tv_card_allEmail));
        assertFalse(card.isShowing());
        assertEquals(View.VISIBLE, driver.view(R.id.mail_search_layout).getVisibility());
        // The search field picker is set to sender, the same label MailSearchJobsTest reaches
        // through position 1.
        assertEquals(driver.top().getString(R.string.search_from), driver.text(R.id.search_type));
        // Only Bob's two mails remain, newest first; Alice's mail between them drops out.
        driver.until("the sender's mails", AppDriver.TIMEOUT,
            () -> subjects().equals(Arrays.asList("Second from Bob", "First from Bob")));
    }
}
