/*
 * Shared helpers for the reader tests: builders for MIME mails shaped like those mail and calendar
 * programs send, and lookups into the reader's views. The builders use the MailServerRule only for
 * newMail and the user's address, and return saved messages for the caller to deliver. open,
 * waitForBody and body let a test wait until the reader has loaded a given mail; body reads what
 * the reader last passed to loadDataWithBaseURL through the Robolectric shadow.
 */
package com.huawei.anyoffice.mail.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.ReadMailActivity;

import jakarta.activation.DataHandler;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.robolectric.RuntimeEnvironment;

/** Steps the reading tests share: mails as senders write them, and the reader. */
public final class ReaderSteps {
    /**
     * Bytes of the inline picture; ReadMailTest compares the file the reader serves against them
     * byte for byte.
     */
    public static final byte[] PNG = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private ReaderSteps() {
    }

    /** An HTML mail with a picture in its body (cid:pic) and a report of 100000 bytes attached. */
    static MimeMessage withPictureAndFile(MailServerRule server, String from, String subject, String html)
        throws Exception {
        // 100000 bytes, all 'r'; ReplyForwardTest checks that the downloaded file has exactly this
        // length.
        byte[] report = new byte[100000];
        java.util.Arrays.fill(report, (byte) 'r');
        return withPictureAndFile(server, from, subject, html, "report.txt", report);
    }

    /** An HTML mail with a picture in its body (cid:pic) and a text file attached, as mail programs send them. */
    public static MimeMessage withPictureAndFile(MailServerRule server, String from, String subject, String html,
        String fileName, byte[] content) throws Exception {
        // The layout is mixed holding first a related part, the HTML and the picture it points at,
        // then the attachment, so the picture belongs to the body and the file stands apart.
        MimeMessage m = server.newMail(from, subject);
        MimeMultipart related = new MimeMultipart("related");
        MimeBodyPart body = new MimeBodyPart();
        body.setText(html, "UTF-8", "html");
        related.addBodyPart(body);
        MimeBodyPart picture = new MimeBodyPart();
        picture.setDataHandler(new DataHandler(new ByteArrayDataSource(PNG, "image/png")));
        // The angle brackets belong to the Content-ID header value; the HTML refers to it as
        // cid:pic without them.
        picture.setContentID("<pic>");
        picture.setDisposition(MimeBodyPart.INLINE);
        related.addBodyPart(picture);
        MimeBodyPart relatedPart = new MimeBodyPart();
        relatedPart.setContent(related);
        MimeMultipart mixed = new MimeMultipart("mixed");
        mixed.addBodyPart(relatedPart);
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new ByteArrayDataSource(content, "text/plain")));
        file.setFileName(fileName);
        file.setDisposition(MimeBodyPart.ATTACHMENT);
        mixed.addBodyPart(file);
        m.setContent(mixed);
        // Fills in the headers for the nested parts; a caller that edits the message afterwards
        // must save it again.
        m.saveChanges();
        return m;
    }

    /** A meeting invitation from the organizer, as calendar programs send them. */
    static MimeMessage invitation(MailServerRule server, String organizer, String subject, String uid)
        throws Exception {
        // The user is the attendee, with CN user and the address server.address() gives.
        return calendarMail(server, organizer, subject, uid, "REQUEST", "ATTENDEE;CN=user:mailto:" + server.address());
    }

    /** An attendee's answer to the user's invitation ("Accepted: ..."), with its iCalendar REPLY. */
    static MimeMessage answer(MailServerRule server, String attendee, String name, String subject, String uid)
        throws Exception {
        return calendarMail(server, attendee, subject, uid, "REPLY", "ATTENDEE;PARTSTAT=ACCEPTED;CN=" + name + ":mailto:" + attendee);
    }

    private static MimeMessage calendarMail(MailServerRule server, String from, String subject, String uid, String method,
        String attendee) throws Exception {
        MimeMessage m = server.newMail(from, subject);
        // In a REQUEST the sender organizes; in a REPLY the user does, since the answer is to the
        // user's own invitation.
        String organizer = method.equals("REQUEST") ? from : server.address();
        String ics = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "METHOD:" + method, "BEGIN:VEVENT",
            "UID:" + uid, "DTSTART:20300105T090000Z", "DTEND:20300105T100000Z", "SUMMARY:" + subject,
            "LOCATION:Room 1", "ORGANIZER:mailto:" + organizer, attendee, "END:VEVENT", "END:VCALENDAR", "");
        // alternative offers the plain text to readers that ignore calendars and the calendar part
        // to those that read it.
        MimeMultipart alt = new MimeMultipart("alternative");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Please come", "UTF-8");
        alt.addBodyPart(text);
        MimeBodyPart cal = new MimeBodyPart();
        // The method parameter on the content type repeats the METHOD line of the calendar.
        cal.setDataHandler(new DataHandler(new ByteArrayDataSource(ics, "text/calendar; charset=UTF-8; method=" + method)));
        alt.addBodyPart(cal);
        m.setContent(alt);
        m.saveChanges();
        return m;
    }

    /** Opens the mail from the list and waits until the reader shows its body. */
    static ReadMailActivity open(AppDriver d, String subject) {
        MailListSteps.tapMail(d, subject);
        // waitFor returns once the reader activity is up; waitForBody then confirms that its
        // content is loaded.
        ReadMailActivity reader = d.waitFor(ReadMailActivity.class, AppDriver.TIMEOUT);
        waitForBody(d, subject);
        return reader;
    }

    static void waitForBody(AppDriver d, String subject) {
        // All three must hold: the subject keeps the previous mail's body from passing after next
        // or previous, a non-null body means data was loaded, and the loading view must be gone.
        d.until("the body of " + subject, AppDriver.TIMEOUT, () -> subject.equals(d.text(R.id.read_mail_subject))
            && body(d) != null && d.view(R.id.loading_content).getVisibility() == View.GONE);
    }

    static WebView webView(AppDriver d) {
        // getChildAt gives null while the container is empty, so this returns null until the
        // WebView is added.
        return (WebView) ((ViewGroup) d.view(R.id.mail_content_webview_container)).getChildAt(0);
    }

    /** The HTML the reader handed to its WebView last, or null. */
    static String body(AppDriver d) {
        WebView web = webView(d);
        // null while there is no WebView or nothing has been loaded yet, which lets waitForBody
        // poll without throwing.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null
            : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The first capsule in a row of the reader's header. */
    static TextView capsule(AppDriver d, int rowId) {
        // The row's first child holds the capsules; the first of those is the TextView returned.
        ViewGroup capsules = (ViewGroup) ((ViewGroup) d.view(rowId)).getChildAt(0);
        return (TextView) capsules.getChildAt(0);
    }

    static String capsuleText(AppDriver d, int rowId) {
        return capsule(d, rowId).getText().toString();
    }

    static String text(int id) {
        // Resolves string resources through the application, so toast and label checks compare
        // against the app's own strings.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
