/*
 * Runs the account page against a server account from the rule. It signs in, opens the page from
 * the head image in the navigation menu, and checks the login, the directory contact's name and
 * the one-letter placeholder. Next it answers the gallery pick and crop requests through the
 * Robolectric shadow of the settings activity and waits until the engine stores an icon path. It
 * then checks that the placeholder is hidden and the picture loads. Last, it flips auto sign-in
 * and checks that the saved flag follows the switch.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.flip;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.menu;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.SettingsMainActivity;
import com.huawei.anyoffice.mail.utils.HeadImageUtil;
import com.huawei.anyoffice.mail.view.SlidButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * From the head in the menu to the account page of a person the directory knows,
 * which shows the initial of the person's name; a picture picked and cropped in
 * the gallery becomes the head photo the engine keeps, and the auto sign-in switch is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The rule fixes the account's address, login and password in advance, so the login shown on
     * the page and the contact's name can be compared with known values.
     */
    @Rule
    public final MailServerRule server = new MailServerRule("frank.miller@example.com", "frank", "secret");

    private final AppDriver driver = new AppDriver();

    @Test
    public void headPhotoAndAutoSignIn() {
        SettingsSteps.signIn(driver, server);
        menu(driver, R.id.set_head_img);
        SettingsMainActivity settings = driver.waitFor(SettingsMainActivity.class, AppDriver.TIMEOUT);
        assertTrue(SettingsSteps.top(driver) instanceof FragmentAccount);
        assertEquals(server.login(), driver.text(R.id.text_account));
        assertEquals("Frank Miller", MailMainActivity.getCurrentContact().getName());
        // The placeholder is the first letter of the contact name checked just above, so it must
        // read "F".
        assertEquals("F", ((TextView) in(driver, R.id.head_img_tv)).getText().toString());

        in(driver, R.id.iv_icon).performClick();
        ShadowActivity screen = shadowOf(settings);
        // getNextStartedActivityForResult takes the request off the shadow's queue. The crop
        // request is queued only after the pick result is delivered, so the two receiveResult
        // calls must come in this order.
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries its bitmap under the "data" extra. The red fill only makes sure
        // the pixels are not empty.
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The photo is saved off the main flow, so the test polls until the engine's "icon"
        // setting holds a file URI instead of asserting at once.
        driver.until("the head photo saved", AppDriver.TIMEOUT, () -> saved("icon").startsWith("file://"));
        driver.settle(300);
        assertEquals(View.INVISIBLE, in(driver, R.id.head_img_tv).getVisibility());
        assertNotNull(((ImageView) in(driver, R.id.iv_icon)).getDrawable());
        assertNotNull("the engine keeps the picture", HeadImageUtil.getInstance().loadHeadBitmap(saved("icon")));

        SlidButton autoSignIn = (SlidButton) in(driver, R.id.id_sBtn_login);
        // The switch's starting state is read, not assumed, so the test holds whichever default
        // the install has. The saved flag must first match it ("1" when on) and then invert after
        // one flip.
        boolean wasOn = autoSignIn.checked;
        assertEquals(wasOn ? "1" : "0", saved("rememberPwdFlag"));
        flip(driver, autoSignIn);
        assertEquals(wasOn ? "0" : "1", saved("rememberPwdFlag"));
    }
}
