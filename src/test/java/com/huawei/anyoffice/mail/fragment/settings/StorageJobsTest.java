/*
 * Tests the storage page. Once a delivered mail is cached, the page's tip must show the size with
 * the allCached prefix. Clearing must switch the tip to already_clear, show the success toast and
 * bring the engine's cache size to zero.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.cached;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Storage: the page shows how much the mail cache holds, and clearing it empties it. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void cacheIsMeasuredAndCleared() throws Exception {
        server.deliver("ann@mail.test", "Plans", "The plans for next year.");
        SettingsSteps.signIn(driver, server);
        // Waiting for the cache before opening the page makes sure the size it measures is not
        // zero.
        driver.until("a cached mail", AppDriver.TIMEOUT, () -> cached() > 0);

        page(driver, R.id.settings_id_storage);
        TextView tip = (TextView) in(driver, R.id.clear_tv);
        String all = driver.top().getString(R.string.allCached);
        // The page measures the size asynchronously, so the tip is polled until it shows the
        // allCached prefix.
        driver.until("the cache size", AppDriver.TIMEOUT, () -> tip.getText().toString().startsWith(all));
        driver.tap(in(driver, R.id.clear_cache));
        driver.until("the cache cleared", AppDriver.TIMEOUT,
            () -> tip.getText().toString().startsWith(driver.top().getString(R.string.already_clear)));
        assertEquals(driver.top().getString(R.string.cleardata_success), driver.toast());
        assertEquals(0, cached());
    }
}
