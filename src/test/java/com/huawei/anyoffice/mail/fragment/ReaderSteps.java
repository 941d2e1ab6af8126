package com.huawei.anyoffice.mail.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.ReadMailActivity;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.search.SubjectTerm;
import jakarta.mail.util.ByteArrayDataSource;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

/** Steps the reading tests share: mails as senders write them, the list, the reader, the server's view. */
final class ReaderSteps {
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private ReaderSteps() {
    }

    /**
     * A driver for a new install. The app keeps its data on the external storage, else in a fixed
     * folder that every run would share; so the storage is mounted before the app is created (the
     * test classes load the app lazily), and each test gets storage of its own. Robolectric loads
     * the application class, whose static block opens the log, before any test code runs; the log
     * is opened again, as on a device with its storage mounted from the start.
     */
    static AppDriver newInstall() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver driver = new AppDriver();
        L.initLogFile("AnyMail");
        return driver;
    }

    static MimeMessage mail(MailServerRule server, String from, String subject) throws MessagingException {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipients(Message.RecipientType.TO, server.address());
        m.setSubject(subject, "UTF-8");
        m.setSentDate(new Date());
        return m;
    }

    /** An HTML mail with a picture in its body (cid:pic) and a file attached. */
    static MimeMessage withPictureAndFile(MailServerRule server, String from, String subject, String html)
        throws Exception {
        MimeMessage m = mail(server, from, subject);
        MimeMultipart related = new MimeMultipart("related");
        MimeBodyPart body = new MimeBodyPart();
        body.setText(html, "UTF-8", "html");
        related.addBodyPart(body);
        MimeBodyPart picture = new MimeBodyPart();
        picture.setDataHandler(new DataHandler(new ByteArrayDataSource(PNG, "image/png")));
        picture.setContentID("<pic>");
        picture.setDisposition(MimeBodyPart.INLINE);
        related.addBodyPart(picture);
        MimeBodyPart relatedPart = new MimeBodyPart();
        relatedPart.setContent(related);
        MimeMultipart mixed = new MimeMultipart("mixed");
        mixed.addBodyPart(relatedPart);
        MimeBodyPart file = new MimeBodyPart();
        byte[] report = new byte[100000];
        java.util.Arrays.fill(report, (byte) 'r');
        file.setDataHandler(new DataHandler(new ByteArrayDataSource(report, "text/plain")));
        file.setFileName("report.txt");
        file.setDisposition(MimeBodyPart.ATTACHMENT);
        mixed.addBodyPart(file);
        m.setContent(mixed);
        m.saveChanges();
        return m;
    }

    /** A meeting invitation from the organizer, as calendar programs send them. */
    static MimeMessage invitation(MailServerRule server, String organizer, String subject, String uid)
        throws Exception {
        return calendarMail(server, organizer, subject, uid, "REQUEST", "ATTENDEE;CN=user:mailto:" + server.address());
    }

    /** An attendee's answer to the user's invitation ("Accepted: ..."), with its iCalendar REPLY. */
    static MimeMessage answer(MailServerRule server, String attendee, String name, String subject, String uid)
        throws Exception {
        return calendarMail(server, attendee, subject, uid, "REPLY", "ATTENDEE;PARTSTAT=ACCEPTED;CN=" + name + ":mailto:" + attendee);
    }

    private static MimeMessage calendarMail(MailServerRule server, String from, String subject, String uid, String method,
        String attendee) throws Exception {
        MimeMessage m = mail(server, from, subject);
        String organizer = method.equals("REQUEST") ? from : server.address();
        String ics = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "METHOD:" + method, "BEGIN:VEVENT",
            "UID:" + uid, "DTSTART:20300105T090000Z", "DTEND:20300105T100000Z", "SUMMARY:" + subject,
            "LOCATION:Room 1", "ORGANIZER:mailto:" + organizer, attendee, "END:VEVENT", "END:VCALENDAR", "");
        MimeMultipart alt = new MimeMultipart("alternative");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Please come", "UTF-8");
        alt.addBodyPart(text);
        MimeBodyPart cal = new MimeBodyPart();
        cal.setDataHandler(new DataHandler(new ByteArrayDataSource(ics, "text/calendar; charset=UTF-8; method=" + method)));
        alt.addBodyPart(cal);
        m.setContent(alt);
        m.saveChanges();
        return m;
    }

    static List<BasicBD> shownMails() {
        return ((AnyMailApplication) RuntimeEnvironment.getApplication()).getBdList();
    }

    static int indexOf(String subject) {
        List<BasicBD> list = shownMails();
        for (int i = 0; i < list.size(); i++) {
            if (subject.equals(((MailListItemBD) list.get(i)).getSubject())) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the mail in the list on top and taps it. */
    static void tapInList(AppDriver d, String subject) {
        ListView list = (ListView) d.view(R.id.mailListView);
        d.until(subject + " in the list", AppDriver.TIMEOUT, () -> indexOf(subject) >= 0);
        int position = indexOf(subject) + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Opens the mail from the list and waits until the reader shows its body. */
    static ReadMailActivity open(AppDriver d, String subject) {
        tapInList(d, subject);
        ReadMailActivity reader = d.waitFor(ReadMailActivity.class, AppDriver.TIMEOUT);
        waitForBody(d, subject);
        return reader;
    }

    static void waitForBody(AppDriver d, String subject) {
        d.until("the body of " + subject, AppDriver.TIMEOUT, () -> subject.equals(d.text(R.id.read_mail_subject))
            && body(d) != null && d.view(R.id.loading_content).getVisibility() == View.GONE);
    }

    static WebView webView(AppDriver d) {
        return (WebView) ((ViewGroup) d.view(R.id.mail_content_webview_container)).getChildAt(0);
    }

    /** The HTML the reader handed to its WebView last, or null. */
    static String body(AppDriver d) {
        WebView web = webView(d);
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null
            : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Runs the app until it starts an activity that matches, and returns that intent; the driver
     * drops intents that no activity of the app takes, so they are looked at before it steps on.
     */
    static Intent startedIntent(AppDriver d, Predicate<Intent> wanted) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + AppDriver.TIMEOUT;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && wanted.test(next)) {
                return next;
            } else if (next != null && next.getComponent() == null) {
                shadowOf(app).getNextStartedActivity();
            } else if (next != null) {
                d.settle(0);
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }
        throw new AssertionError("no activity started as wanted; on top: " + d.top());
    }

    /** The first capsule in a row of the reader's header. */
    static TextView capsule(AppDriver d, int rowId) {
        ViewGroup capsules = (ViewGroup) ((ViewGroup) d.view(rowId)).getChildAt(0);
        return (TextView) capsules.getChildAt(0);
    }

    static String capsuleText(AppDriver d, int rowId) {
        return capsule(d, rowId).getText().toString();
    }

    /** The text of the last toast; the app's toasts are views of their own, which the driver does not read. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast == null ? null : toast.getView();
        return view != null && view.findViewById(R.id.toast) != null
            ? ((TextView) view.findViewById(R.id.toast)).getText().toString().trim() : ShadowToast.getTextOfLatestToast();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static boolean has(MailServerRule server, String folder, String subject, Flags.Flag flag) {
        Flags f = flags(server, folder, subject);
        return f != null && f.contains(flag);
    }

    static boolean inFolder(MailServerRule server, String folder, String subject) {
        return flags(server, folder, subject) != null;
    }

    static Store imap(MailServerRule server) throws MessagingException {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect(server.host(), server.imapPort(), server.login(), server.password());
        return store;
    }

    /** The flags the server holds for the mail, or null when the folder has no such mail. */
    static Flags flags(MailServerRule server, String folder, String subject) {
        try (Store store = imap(server)) {
            Folder f = store.getFolder(folder);
            if (!f.exists()) {
                return null;
            }
            f.open(Folder.READ_ONLY);
            Message[] found = f.search(new SubjectTerm(subject));
            Flags flags = found.length == 0 ? null : found[0].getFlags();
            f.close(false);
            return flags;
        } catch (MessagingException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts a mail in a folder of the server, as another client of the account would. */
    static void append(MailServerRule server, String folder, MimeMessage m, Flags flags) throws MessagingException {
        Store store = imap(server);
        try {
            Folder f = store.getFolder(folder);
            if (!f.exists()) {
                f.create(Folder.HOLDS_MESSAGES);
            }
            m.setFlags(flags, true);
            f.appendMessages(new Message[] {m});
        } finally {
            store.close();
        }
    }
}
