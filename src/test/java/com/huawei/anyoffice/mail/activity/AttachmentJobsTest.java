/*
 * Puts one text file, one picture and one video into the emulated storage and media store, signs
 * in, and composes a mail. It attaches one item through each picker: the file manager, the
 * gallery's albums twice, and a camera intent that the test answers itself. It then sends the
 * mail, fetches it from bob's inbox, and checks the attachment names in order and the text file's
 * bytes.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Attachments from the file manager, the gallery's pictures and videos, and the
 * camera, sent with the mail unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = WriteSteps.newInstall();

    @Test
    public void attachesAFileAPictureAVideoAndAPhotoAndSendsThem() throws Exception {
        File documents = new File(Environment.getExternalStorageDirectory(), "Documents");
        documents.mkdirs();
        // The bytes are US-ASCII with bare \n line ends. The last assertion shows the app sends
        // them unchanged rather than as \r\n.
        byte[] report = "Sales rose.\nCosts fell.\nDone.\n".getBytes(StandardCharsets.US_ASCII);
        WriteSteps.write(new File(documents, "report.txt"), report);
        // The names to expect are read from the files behind the inserted media entries.
        String picture = WriteSteps.file(WriteSteps.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/",
            "beach.jpg", "image/jpeg", WriteSteps.jpeg())).getName();
        String video = WriteSteps.file(WriteSteps.media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "clip.mp4",
            "video/mp4", new byte[5000])).getName();
        d.signIn(server);
        WriteMailActivity write = WriteSteps.compose(d);
        WriteSteps.enter(d, R.id.to_capsule_container, "bob@mail.test");
        d.view(R.id.subject).requestFocus();
        d.type(d.view(R.id.subject), "Holiday");

        // a file from the file manager, in a folder of the storage
        WriteSteps.attach(d, R.id.add_file);
        FileManageActivity files = d.waitFor(FileManageActivity.class, AppDriver.TIMEOUT);
        WriteSteps.tapFile(d, "Documents");
        WriteSteps.tapFile(d, "report.txt");
        d.tap(d.view(R.id.btnfinish));
        // write is reassigned because back returns the compose activity that is on top once the
        // picker has closed.
        write = WriteSteps.back(d, files, WriteMailActivity.class);

        // a picture, then a video, from the gallery's albums
        for (int type : new int[] {R.id.add_picture, R.id.add_video}) {
            WriteSteps.attach(d, type);
            MainPhotoActivity gallery = d.waitFor(MainPhotoActivity.class, AppDriver.TIMEOUT);
            ListView albums = (ListView) d.view(R.id.folderList);
            d.until("the albums", AppDriver.TIMEOUT, () -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1);
            // performItemClick with a freshly built row view acts as a tap on the first album
            // without any scrolling.
            albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
            GridView grid = (GridView) d.until("the album", AppDriver.TIMEOUT, () -> gallery.findViewById(R.id.gridview) != null)
                .findViewById(R.id.gridview);
            d.until("its items", AppDriver.TIMEOUT, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
            d.tap(grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_image));
            d.tap(d.view(R.id.btnfinish));
            write = WriteSteps.back(d, gallery, WriteMailActivity.class);
        }

        // a photo from the camera app, which writes it where the app asks
        WriteSteps.attach(d, R.id.take_picture);
        // No camera runs. The test takes the intent the app started for a result, writes a JPEG to
        // the output path the app put in it, and returns RESULT_OK with no data.
        Intent capture = shadowOf(write).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        WriteSteps.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), WriteSteps.jpeg());
        shadowOf(write).receiveResult(capture, Activity.RESULT_OK, null);
        // settle(0) lets the result be handled before counting: the file, the picture, the video
        // and the photo make 4.
        d.settle(0);
        assertEquals(4, ((GridView) d.view(R.id.write_mail_attchments)).getAdapter().getCount());

        d.tap(d.view(R.id.send));
        d.until("the mail at bob", AppDriver.TIMEOUT, () -> WriteSteps.arrived(server, "bob@mail.test") == 1);
        MimeMessage mail = WriteSteps.inbox(server, "bob@mail.test").get(0);
        Multipart parts = (Multipart) mail.getContent();
        List<String> names = new ArrayList<String>();
        // Part 0 holds the body text, so the attachment names start at index 1.
        for (int i = 1; i < parts.getCount(); i++) {
            names.add(parts.getBodyPart(i).getFileName());
        }
        assertEquals(Arrays.asList("report.txt", picture, video), names.subList(0, 3));
        // The photo's name is generated by the app: IMG_, then groups of four, two, two and six
        // digits joined by underscores, then .jpg.
        assertEquals(true, names.get(3).matches("IMG_\\d{4}_\\d\\d_\\d\\d_\\d{6}\\.jpg"));
        // byte for byte: its line ends as written
        assertArrayEquals(report, parts.getBodyPart(1).getInputStream().readAllBytes());
    }
}
