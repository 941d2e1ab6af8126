/*
 * Signs in, stops the mail server, then polls until the list's offline notice appears and checks
 * its text against the no-network string.
 */
package com.huawei.anyoffice.mail.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mail list tells when the mail server cannot be reached: network status reaches it. */
@RunWith(RobolectricTestRunner.class)
public class MailNetworkStateTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void listShowsWhenTheServerCannotBeReached() {
        driver.signIn(server);
        View notice = driver.view(R.id.head_nwLayout);
        // Hidden while the server answers, so any later visibility comes from the stop.
        assertEquals(View.GONE, notice.getVisibility());
        server.stop();
        // Polled rather than asserted at once because the notice changes after stop returns; the
        // lambda reads the view fetched before the stop.
        driver.until("the offline notice", AppDriver.TIMEOUT, () -> notice.getVisibility() == View.VISIBLE);
        assertEquals(driver.top().getString(R.string.net_warn_no_network), driver.text(R.id.nw_text));
    }
}
