/*
 * Walks the diagnose feedback flow from settings: open the send page, pick the second question
 * type and type a description. A gallery result is then passed back, and the picture grid must
 * still hold only its add cell. The log folder is renamed away so the first send fails with the
 * zip-log error toast; it is renamed back and a second send returns to FragmentDiagnose. Finally
 * UploadLogToWebsiteService is started, and the zip it leaves in the engine uploads folder must
 * contain bugDescription.txt and log.zip.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.service.UploadLogToWebsiteService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Feedback to the support website (a build configured with sendDebugLogToSupportWebsite=1):
 * the question type, description and log go up in one zip through UploadLogToWebsiteService. A
 * picture that the gallery gives no file for is not added, and a failed send can be tried again.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    /**
     * JUnit builds a new instance per test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    @Test
    public void feedbackGoesUpWithTheLog() {
        AnyMailApplication.setLastSyncTime("1");
        SettingsSteps.signIn(driver, server);
        // Taken before sending so uploaded() skips zips left by earlier runs.
        long since = System.currentTimeMillis();
        page(driver, R.id.settings_id_diagnose);
        driver.tap(in(driver, R.id.bt_send));
        assertTrue(SettingsSteps.top(driver) instanceof FragmentSendDiagnose);
        ListView types = (ListView) in(driver, R.id.log_feedback_question_type_listview);
        // Position 1 selects the second question type in the list.
        types.performItemClick(types.getChildAt(1), 1, 1);
        driver.type(in(driver, R.id.et_log_feedback_question_and_suggestion), "The list stops scrolling.");

        // a gallery that finds no file for the picked picture: nothing is added
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        GridView pictures = (GridView) in(driver, R.id.img_horizontal_container);
        // Cell 0 is built with no recycled view; tapping its image starts the picture picker.
        pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.imgview).performClick();
        ShadowActivity screen = shadowOf(driver.top());
        // The picker request recorded by the shadow is answered in the next step with a content
        // URI as its data.
        Intent pick = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // A count of 1 means only the add cell is there and no picture was appended.
        assertEquals("only the add icon", 1, pictures.getAdapter().getCount());

        // no log folder yet: the send fails, and a second try goes up once the folder is there
        String sdcard = ((AnyMailApplication) RuntimeEnvironment.getApplication()).getSdcardPath();
        File log = new File(sdcard, "AnyMail/log");
        File aside = new File(log.getPath() + ".aside");
        // renameTo reports failure by returning false, so the assert makes sure the folder is
        // really gone before the failing send.
        assertTrue(log.renameTo(aside));
        driver.tap(in(driver, R.id.tv_feedback_send));
        driver.until("the failure", AppDriver.TIMEOUT,
            () -> driver.top().getString(R.string.diagnose_ziplog_error).equals(driver.toast()));
        // Restored before the retry so the second send can build its log zip.
        assertTrue(aside.renameTo(log));
        driver.tap(in(driver, R.id.tv_feedback_send));
        driver.until("the feedback page closed", AppDriver.TIMEOUT, () -> SettingsSteps.top(driver) instanceof FragmentDiagnose);

        // The service is started directly to push the queued feedback.
        SettingsSteps.startService(driver, UploadLogToWebsiteService.class);
        File uploads = new File(sdcard, "AnyMail/engine/uploads");
        driver.until("the feedback uploaded", AppDriver.TIMEOUT, () -> uploaded(uploads, since) != null);
        Set<String> entries = new HashSet<>();
        try (ZipFile zip = new ZipFile(uploaded(uploads, since))) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                entries.add(e.getName());
            }
        } catch (IOException e) {
            // A zip that cannot be read fails the test instead of passing silently.
            throw new AssertionError(e);
        }
        // The entry list is the failure message, showing what the zip held instead.
        assertTrue(entries.toString(), entries.contains("bugDescription.txt") && entries.contains("log.zip"));
    }

    /**
     * Returns a zip in the folder, other than one named log.zip, changed no earlier than one
     * second before since, else null. The second of slack admits times kept in whole seconds:
     * since 10500 accepts 10000.
     */
    private static File uploaded(File dir, long since) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".zip") && !name.equals("log.zip"));
        // listFiles gives null when the folder does not exist yet; that is treated as no files.
        for (File f : files == null ? new File[0] : files) {
            // listFiles order is unspecified, so if several recent zips exist, any of them may be
            // returned.
            if (f.lastModified() >= since - 1000) {
                return f;
            }
        }
        return null;
    }
}
