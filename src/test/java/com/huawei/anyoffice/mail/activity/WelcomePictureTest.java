/*
 * Checks the welcome leaflet across two starts of the app. A gateway policy with leafletStatus=3
 * makes the first driver's sign-in fetch a picture, and the test waits until DownloadWelPicUtils
 * reports status "1" for the vertical one. A second driver from StartSteps.restart then launches
 * StartActivity, which must show that picture with a skip button counting down, and stay on the
 * start screen until skip is tapped. The @After clears the policy property so later tests don't
 * inherit this one.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.utils.DownloadWelPicUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gateway's leaflet, fetched at a sign-in, welcomes the next start until the user skips it. */
@RunWith(RobolectricTestRunner.class)
public class WelcomePictureTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    @After
    public void packagedPolicy() {
        System.clearProperty("mailengine.policy");
    }

    @Test
    public void leafletShowsAtTheNextStartAndSkipLeadsToTheMail() throws Exception {
        StartSteps.gatewayPolicy("leafletStatus=3");
        AppDriver first = new AppDriver();
        first.signIn(server);
        DownloadWelPicUtils leaflets = DownloadWelPicUtils.getInstance((AnyMailApplication) RuntimeEnvironment.getApplication());
        // The restart must wait for this: if the picture were not stored yet, the second start
        // would have nothing to show.
        first.until("the leaflet fetched", AppDriver.TIMEOUT, () -> "1".equals(leaflets.getCurrentStatus("vertical")));

        AppDriver second = StartSteps.restart(first);
        StartActivity start = (StartActivity) second.launch();
        ImageView picture = (ImageView) start.findViewById(R.id.welcome_pic);
        second.until("the welcome picture", AppDriver.TIMEOUT, () -> picture.getVisibility() == View.VISIBLE);
        // Comparing the top-left pixel with a fixed colour shows that the fetched picture is
        // shown, not some other image.
        assertEquals("the leaflet's own picture", 0xFF1E887A, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0));
        Button skip = (Button) start.findViewById(R.id.welcome_skip_btn);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The button reads the label, a space and one digit from 1 to 4, e.g. the label followed
        // by " 3"; the next check confirms the countdown has not yet left the start screen on its
        // own.
        second.until("the countdown", AppDriver.TIMEOUT, () -> skip.getText().toString().matches(
            start.getString(R.string.welcomePageText) + " [1-4]"));
        assertTrue(second.top() instanceof StartActivity);

        second.tap(skip);
        second.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);
    }
}
