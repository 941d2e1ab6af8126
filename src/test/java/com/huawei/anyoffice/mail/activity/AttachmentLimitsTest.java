/*
 * Tests the attachment limits three ways: 33 files shared into the compose screen, a file one byte
 * over 20 MB picked twice, and 32 more files chosen in the file manager on top of one already
 * attached. Each case checks the toast text and that the current screen stays open instead of
 * sending or closing.
 */
package com.huawei.anyoffice.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * The limits on attachments: at most 32 (the file manager and the send button both count) and
 * 20 MB in all; a file picked twice is attached once.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentLimitsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver d = WriteSteps.newInstall();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refusesMoreThan32AttachmentsOrMoreThan20Megabytes() throws Exception {
        File many = new File(Environment.getExternalStorageDirectory(), "Many");
        ArrayList<Uri> shared = new ArrayList<Uri>();
        // 33 is one more than the limit of 32. The files are named note00.txt to note32.txt.
        for (int i = 0; i < 33; i++) {
            File f = new File(many, String.format("note%02d.txt", i));
            WriteSteps.write(f, ("note " + i).getBytes("UTF-8"));
            shared.add(Uri.fromFile(f));
        }
        File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength makes the file 20 × 1024 × 1024 + 1 = 20971521 bytes without writing any
            // data. One byte over is enough to cross the size limit.
            file.setLength(20L * 1024 * 1024 + 1);
        }
        d.signIn(server);

        // 33 files shared while the app runs
        app.startActivity(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").setClass(app, WriteMailActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Intent.EXTRA_EMAIL, new String[] {"bob@mail.test"})
            .putExtra(Intent.EXTRA_SUBJECT, "Notes").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
        WriteMailActivity write = WriteSteps.focused(d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT));
        assertEquals(33, attachments());
        d.tap(d.view(R.id.send));
        assertEquals(app.getString(R.string.mail_attachments_exceed_max_number), d.toast());
        // isFinishing returning false shows the compose screen stayed open after the refusal.
        assertFalse(write.isFinishing());
        d.tap(d.view(R.id.back));
        // Leaving the compose screen asks for confirmation. centerBtn is the dialog button that
        // closes it back to the main list.
        d.tap(d.inDialog(R.id.centerBtn));
        d.waitFor(MailMainActivity.class, AppDriver.TIMEOUT);

        // a file over 20 MB, picked twice
        write = WriteSteps.compose(d);
        WriteSteps.enter(d, R.id.to_capsule_container, "bob@mail.test");
        d.view(R.id.subject).requestFocus();
        d.type(d.view(R.id.subject), "Big");
        for (int i = 0; i < 2; i++) {
            // The same file is picked twice, and the count of 1 below shows the second pick adds
            // nothing.
            write = pick("big.bin");
        }
        assertEquals(1, attachments());
        d.tap(d.view(R.id.send));
        assertEquals(app.getString(R.string.mail_attachments_exceed_size), d.toast());
        assertFalse(write.isFinishing());

        // the file manager takes no more than 32 with the one attached
        WriteSteps.attach(d, R.id.add_file);
        FileManageActivity files = d.waitFor(FileManageActivity.class, AppDriver.TIMEOUT);
        WriteSteps.tapFile(d, "Many");
        // 32 new files plus the one attached makes 33, so finishing is refused and the file
        // manager stays on top.
        for (int i = 0; i < 32; i++) {
            WriteSteps.tapFile(d, String.format("note%02d.txt", i));
        }
        d.tap(d.view(R.id.btnfinish));
        assertEquals(app.getString(R.string.size_error), d.toast());
        assertSame(files, d.top());
    }

    private int attachments() {
        return ((GridView) d.view(R.id.write_mail_attchments)).getAdapter().getCount();
    }

    /**
     * Attaches one named file from the storage's top folder through the file manager and returns
     * the compose activity that is back on top.
     */
    private WriteMailActivity pick(String name) {
        WriteSteps.attach(d, R.id.add_file);
        FileManageActivity files = d.waitFor(FileManageActivity.class, AppDriver.TIMEOUT);
        WriteSteps.tapFile(d, name);
        d.tap(d.view(R.id.btnfinish));
        return WriteSteps.back(d, files, WriteMailActivity.class);
    }
}
