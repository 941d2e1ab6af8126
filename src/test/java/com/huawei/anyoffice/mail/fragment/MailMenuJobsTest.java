/*
 * Drives the mail list's header menu against a MailServerRule server and checks where each entry
 * leads. openMenu taps the header settings view and returns the popup the driver finds. choose
 * opens the menu anew for every entry, clicks it and pops the activity intent that click started,
 * so each pick reads only its own intent.
 */
package com.huawei.anyoffice.mail.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.AboutActivity;
import com.huawei.anyoffice.mail.activity.CalendarMonthActivity;
import com.huawei.anyoffice.mail.activity.ContactMainActivity;
import com.huawei.anyoffice.mail.activity.SettingsMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The mail list's menu leads to the other parts of the app and to the account. */
@RunWith(RobolectricTestRunner.class)
public class MailMenuJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    private PopupWindow openMenu() {
        driver.tap(driver.view(R.id.head_set));
        return driver.popup();
    }

    /** Taps a menu entry; the screen it asks for is checked, not built, as others own those screens. */
    private Intent choose(int id) {
        PopupWindow menu = openMenu();
        // performClick returns true only when the entry has a click listener, so an entry wired to
        // nothing fails here rather than at the intent check.
        assertTrue(menu.getContentView().findViewById(id).performClick());
        assertFalse(menu.isShowing());
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so
        // successive calls each see the next start; a null here makes assertOpens throw.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertOpens(Class<? extends Activity> screen, Intent intent) {
        // Only the target class is compared; extras are left to the caller, as for the account
        // entry below.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void menuShowsTheAccountAndOpensEachPart() {
        driver.signIn(server);
        View menu = openMenu().getContentView();
        assertEquals(server.login(), ((TextView) menu.findViewById(R.id.name)).getText().toString());
        // The header names the account by its login and keeps the email line hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.email).getVisibility());
        // Closed here because each choose call opens the menu again itself.
        driver.popup().dismiss();

        assertOpens(CalendarMonthActivity.class, choose(R.id.calendar));
        assertOpens(ContactMainActivity.class, choose(R.id.contact));
        assertOpens(SettingsMainActivity.class, choose(R.id.set));
        assertOpens(AboutActivity.class, choose(R.id.about));
        Intent account = choose(R.id.set_head_img);
        assertOpens(SettingsMainActivity.class, account);
        // The portrait entry opens the same settings screen as the settings entry; only the
        // setAccount extra, true here, tells the two apart.
        assertTrue(account.getBooleanExtra("setAccount", false));
    }
}
