/*
 * Helpers the compose tests share, grouped around one AppDriver. newInstall registers the fake
 * media store; compose, fromReader, back and focused bring the compose screen or a picker's caller
 * to the front with window focus. enter, pickSuggestion, attach and tapFile work the recipient
 * rows and pickers; media, file, write and jpeg put pictures into the media store. folder, inbox,
 * arrived and drafts read the server over IMAP, as another client would.
 */
package com.huawei.anyoffice.mail.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.view.ReadCapsule;
import com.huawei.anyoffice.mail.view.WriteCapsule;
import com.huawei.anyoffice.mail.view.WriteCapsuleContainer;
import com.huawei.anyoffice.sdk.fsm.SvnFile;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Steps the writing tests share: a new device, the compose screen, and the server as other clients see it. */
final class WriteSteps {
    private WriteSteps() {
    }

    /** A new device (MountedStorage gives it its own storage) with the media store that the gallery reads. */
    static AppDriver newInstall() {
        // Registers FakeMediaProvider under MediaStore.AUTHORITY, so the resolver calls in media()
        // and file() go to it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        return new AppDriver();
    }

    /** The mail list's "write" button. */
    static WriteMailActivity compose(AppDriver d) {
        d.tap(d.view(R.id.head_write));
        // The focus is set as soon as the screen is in front, before any step that needs
        // suggestions.
        return focused(d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT));
    }

    /**
     * The window on top gets the input focus, as the system gives it; the driver leaves it out,
     * and the recipient suggestions show only in a focused window.
     */
    static <T extends Activity> T focused(T activity) {
        // The view root's shadow can report a window focus change, which the decor view on its own
        // does not receive.
        ShadowViewRootImpl root = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        return activity;
    }

    /**
     * Back on the caller once a picker has closed, with the picker's result handed over as the
     * system does (the driver starts and closes activities but passes no results).
     */
    static <T extends Activity> T back(AppDriver d, Activity picker, Class<T> caller) {
        // Waits for the caller first, then delivers the picker's request intent, result code and
        // result data to it as onActivityResult would receive them.
        T activity = d.waitFor(caller, AppDriver.TIMEOUT);
        shadowOf(activity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
            shadowOf(picker).getResultIntent());
        // settle(0) runs the work the result handler posts before focus is given back.
        d.settle(0);
        return focused(activity);
    }

    /**
     * The next activity the app starts for the given action, looked at before the driver steps on
     * (it drops intents that no activity of the app takes, such as a viewer's).
     */
    static Intent started(String action) {
        // Polls until AppDriver.TIMEOUT: it idles the main looper so that posted starts happen,
        // then takes the next started intent. getNextStartedActivity removes each intent it
        // returns, so intents for other actions are dropped on the way.
        long end = System.currentTimeMillis() + AppDriver.TIMEOUT;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) {
                return next;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop still runs until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when no intent with the action appeared before the deadline.
        throw new AssertionError("no " + action + " started");
    }

    /**
     * Opens the compose screen as the reader does for its reply and forward buttons ("from" 6 to
     * 11): the mail's detail in the global params, its folder, and for 7 and 11 its attachments.
     */
    static WriteMailActivity fromReader(AppDriver d, MailMainActivity main, int from, MailListItemBD item, boolean withAttachments) {
        // Reads the mail's detail from the engine by its uid in INBOX and puts it in the global
        // params under the MailDetailBD class name, which is where the compose screen is given it.
        MailDetailBD detail = MailBSImpl.getInstance().getMailDetailBD("INBOX", item.getUid(), "0", "0", 0, 0L);
        AnyMailApplication.getGlobalParams().put(MailDetailBD.class.getName(), detail);
        Intent intent = new Intent(main, WriteMailActivity.class).putExtra("folderPath", "INBOX").putExtra("from", from);
        if (withAttachments) {
            // Copied into an ArrayList so the list goes into the intent as a Serializable extra.
            intent.putExtra("attachments", new ArrayList<>(detail.getAttachments()));
        }
        main.startActivity(intent);
        return focused(d.waitFor(WriteMailActivity.class, AppDriver.TIMEOUT));
    }

    /** The mail of the list with the given subject, or null. */
    static MailListItemBD listed(String subject) {
        // Walks the application's current list in order and returns the first mail with an exactly
        // equal subject.
        for (BasicBD bd : ((AnyMailApplication) RuntimeEnvironment.getApplication()).getBdList()) {
            if (subject.equals(((MailListItemBD) bd).getSubject())) {
                return (MailListItemBD) bd;
            }
        }
        return null;
    }

    static WriteCapsuleContainer capsules(AppDriver d, int containerId) {
        // The container holds the capsule row as its first child.
        return (WriteCapsuleContainer) ((ViewGroup) d.view(containerId)).getChildAt(0);
    }

    /** The field a recipient is typed into, last in its row. */
    static WriteCapsule field(AppDriver d, int containerId) {
        WriteCapsuleContainer row = capsules(d, containerId);
        // Address capsules come first in the row and the field for typing is always the last
        // child; in an empty row it is the only one.
        return (WriteCapsule) row.getChildAt(row.getChildCount() - 1);
    }

    /** Types an address into a recipient row and presses the keyboard's Enter. */
    static void enter(AppDriver d, int containerId, String address) {
        WriteCapsule field = field(d, containerId);
        field.requestFocus();
        d.type(field, address);
        // Sends IME_ACTION_DONE through the field's input connection, as the keyboard's Enter
        // does; settle(0) lets the capsule that this creates appear.
        field.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
        d.settle(0);
    }

    /** The addresses of the capsules in a recipient row. */
    static List<String> addresses(AppDriver d, int containerId) {
        List<String> list = new ArrayList<String>();
        for (ReadCapsule capsule : capsules(d, containerId).getContactCapsuleList()) {
            list.add(capsule.getEmailAddress());
        }
        return list;
    }

    /** Types the start of a name and taps the suggestion with the given address. */
    static void pickSuggestion(AppDriver d, int containerId, String typed, String email) {
        WriteCapsule field = field(d, containerId);
        field.requestFocus();
        d.type(field, typed);
        // Waits until the popup is showing and its first item is the wanted contact, so the click
        // below lands on that address and no other.
        d.until("a suggestion for " + typed, AppDriver.TIMEOUT, () -> field.isPopupShowing() && field.getAdapter().getCount() > 0
            && email.equals(((com.huawei.anyoffice.mail.bd.ContactBD) field.getAdapter().getItem(0)).getEmail()));
        ListView list = findList(d.popup().getContentView());
        // Builds the row from the adapter, because the popup's list may not have laid out any
        // child yet.
        View row = field.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        d.settle(0);
    }

    /**
     * Depth-first search of the popup's views; returns the first ListView found, or null if there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The compose screen's attachment button, then a source in its menu. */
    static void attach(AppDriver d, int source) {
        d.tap(d.view(R.id.attachment_img));
        // The menu is a popup, so the source is looked up in its content view, not in the
        // activity.
        d.tap(d.popup().getContentView().findViewById(source));
    }

    /** Taps a file or folder in the file manager's list once it is listed. */
    static void tapFile(AppDriver d, String name) {
        ListView list = (ListView) d.view(R.id.file_list);
        d.until(name + " in the list", AppDriver.TIMEOUT, () -> position(list, name) >= 0);
        // The position is looked up again after the wait, since the list may change while it
        // loads; -1 cannot occur here because until has passed.
        int position = position(list, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        d.settle(0);
    }

    private static int position(ListView list, String name) {
        // A list without an adapter yet counts as empty and gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((SvnFile) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static String text(AppDriver d, int id) {
        return ((EditText) d.view(id)).getText().toString();
    }

    /**
     * The mails in a folder of a mailbox on the server, read by IMAP as another client would. The
     * server opens a mailbox for each address it takes mail for, with the address as login and password.
     */
    static List<MimeMessage> folder(MailServerRule server, String login, String password, String path)
        throws MessagingException {
        List<MimeMessage> mails = new ArrayList<MimeMessage>();
        // A fresh session with empty properties, so no setting of the app's own mail engine
        // applies.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect(server.host(), server.imapPort(), login, password);
        try {
            Folder folder = store.getFolder(path);
            // A folder the server lacks yields an empty list instead of an error.
            if (folder.exists()) {
                folder.open(Folder.READ_ONLY);
                for (Message m : folder.getMessages()) {
                    // Each message is copied before the folder closes, so its headers and content
                    // can still be read after close.
                    mails.add(new MimeMessage((MimeMessage) m));
                }
                folder.close(false);
            }
        } finally {
            // The store is closed in finally, even when opening or reading the folder fails.
            store.close();
        }
        return mails;
    }

    /** How many mails reached an address's inbox; 0 while the server knows no such mailbox. */
    static int arrived(MailServerRule server, String address) {
        try {
            // A login the server does not know yet throws MessagingException, which is counted as
            // no mail.
            return inbox(server, address).size();
        } catch (MessagingException e) {
            return 0;
        }
    }

    static void write(File file, byte[] content) throws IOException {
        // The parent folders are created first; mkdirs makes nothing when they already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    /** A small JPEG picture, as a camera writes one. */
    static byte[] jpeg() {
        // A 64 by 48 bitmap filled with one colour, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A picture or video saved to the media store as a device's apps save them: a row, whose file
     * the store places in the shared storage, then the file's content.
     */
    static Uri media(Uri collection, String folder, String name, String mimeType, byte[] content) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        // The insert only makes the row; the store then gives its file path, which file() reads
        // and write() fills with the content.
        Uri uri = resolver.insert(collection, values);
        write(file(uri), content);
        return uri;
    }

    /** The file of a media store row. */
    static File file(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
            new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Reads the DATA column of the first row; the uri names a single row.
            c.moveToFirst();
            return new File(c.getString(0));
        }
    }

    /** The user's drafts on the server; none while the folder is not there. */
    static List<MimeMessage> drafts(MailServerRule server) {
        try {
            // The drafts are read with the account's own login and password, unlike inbox, which
            // logs in as the recipient.
            return folder(server, server.login(), server.password(), "Drafts");
        } catch (MessagingException e) {
            return new ArrayList<MimeMessage>();
        }
    }

    /** The mails that reached an address's inbox. */
    static List<MimeMessage> inbox(MailServerRule server, String address) throws MessagingException {
        // Recipients' mailboxes use the address as both login and password, as the class comment
        // on folder says.
        return folder(server, address, address, "INBOX");
    }
}
