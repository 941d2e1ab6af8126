/*
 * Test helper for the stand-in of the app's native mail engine: a mail server (GreenMail, IMAP
 * and SMTP on 127.0.0.1, free ports) with one user, started before a test and stopped after. The
 * app reaches it only through the server settings a user types (address and ports).
 */
package com.huawei.anyoffice.mail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.rules.ExternalResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * JUnit calls before() ahead of each test and after() once it ends, so greenMail and user are null
 * outside a test, and any accessor that reads them then throws NullPointerException.
 */
public class MailServerRule extends ExternalResource {
    /**
     * host() hands this same loopback address to the app's settings and to imap(), so both reach
     * the server by the same route.
     */
    private static final String HOST = "127.0.0.1";
    private final String address;
    private final String login;
    private final String password;
    private GreenMail greenMail;
    private GreenMailUser user;

    /**
     * Tests that sign in read these values back through address(), login() and password() rather
     * than repeating them.
     */
    public MailServerRule() {
        this("user@mail.test", "user", "secret");
    }

    public MailServerRule(String address, String login, String password) {
        this.address = address;
        this.login = login;
        this.password = password;
    }

    @Override
    protected void before() {
        // Port 0 with dynamicPort lets the system choose free ports, so parallel test JVMs never
        // compete for a fixed port. The real ports exist only after start, which is why imapPort
        // and smtpPort ask the running server each time.
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(0, HOST, ServerSetup.PROTOCOL_IMAP).dynamicPort(),
            new ServerSetup(0, HOST, ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        // Registers the mailbox under address with the login and password that imap() and the app
        // authenticate with.
        user = greenMail.setUser(address, login, password);
    }

    @Override
    protected void after() {
        greenMail.stop();
    }

    /** Stops the server before the test ends, as when it can no longer be reached. */
    public void stop() {
        greenMail.stop();
    }

    public String host() {
        return HOST;
    }

    public int imapPort() {
        return greenMail.getImap().getPort();
    }

    public int smtpPort() {
        return greenMail.getSmtp().getPort();
    }

    public String address() {
        return address;
    }

    public String login() {
        return login;
    }

    public String password() {
        return password;
    }

    /** Changes the user's password on the server, as elsewhere than in the app. */
    public void changePassword(String newPassword) {
        // Only the server's copy changes. The field is left alone, so password() still returns the
        // value given at construction.
        user.setPassword(newPassword);
    }

    /** Puts a mail straight into the user's inbox, as if another sender had sent it. */
    public void deliver(MimeMessage message) {
        user.deliver(message);
    }

    /** Puts a plain text mail from the given sender into the user's inbox. */
    public void deliver(String from, String subject, String text) throws MessagingException {
        MimeMessage m = newMail(from, subject);
        m.setText(text, "UTF-8");
        // saveChanges fills in headers such as Message-ID and the content type from the text part
        // before the mail is handed over.
        m.saveChanges();
        deliver(m);
    }

    /** A mail from the given sender to the user, sent now; its body is still to be set. */
    public MimeMessage newMail(String from, String subject) throws MessagingException {
        // This session only builds the message. deliver passes the message straight to the server,
        // with no transport.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipients(MimeMessage.RecipientType.TO, address);
        m.setSubject(subject, "UTF-8");
        m.setSentDate(new Date());
        return m;
    }

    /** Another mail client's connection to the user's mailbox. */
    public Store imap() throws MessagingException {
        // Each call opens a new connection that the caller must close. createFolder, append and
        // subjectsIn close theirs with try-with-resources.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect(host(), imapPort(), login, password);
        return store;
    }

    /** Makes a folder in the mailbox, subscribed or not, as another client would. */
    public void createFolder(String path, boolean subscribed) throws MessagingException {
        try (Store store = imap()) {
            Folder folder = store.getFolder(path);
            folder.create(Folder.HOLDS_MESSAGES);
            folder.setSubscribed(subscribed);
        }
    }

    /** Puts a mail with the given flags in a folder of the mailbox (made if missing), as another client would. */
    public void append(String folder, MimeMessage m, Flags flags) throws MessagingException {
        try (Store store = imap()) {
            Folder f = store.getFolder(folder);
            if (!f.exists()) {
                f.create(Folder.HOLDS_MESSAGES);
            }
            // The flags are set on the local message before the append, so the IMAP APPEND carries
            // them. For example, SEEN makes the mail arrive already read.
            m.setFlags(flags, true);
            f.appendMessages(new Message[] {m});
        }
    }

    /** The subjects of the mails in a folder of the mailbox, oldest first; none when there is no such folder. */
    public List<String> subjectsIn(String folder) {
        // A null flag makes the filter below accept every mail.
        return subjectsIn(folder, null);
    }

    /** The subjects of the mails in a folder of the mailbox that carry the flag (any mail when it is null). */
    public List<String> subjectsIn(String folder, Flags.Flag flag) {
        List<String> subjects = new ArrayList<String>();
        try (Store store = imap()) {
            Folder f = store.getFolder(folder);
            if (f.exists()) {
                // Read-only access leaves the mailbox's flags as the app left them.
                f.open(Folder.READ_ONLY);
                for (Message m : f.getMessages()) {
                    if (flag == null || m.isSet(flag)) {
                        subjects.add(m.getSubject());
                    }
                }
                // false means nothing is expunged on close.
                f.close(false);
            }
        } catch (MessagingException e) {
            // The failure is wrapped so that callers need no throws clause. A missing folder is
            // not an error and yields an empty list.
            throw new IllegalStateException(e);
        }
        return subjects;
    }

    /** Every mail the server has taken in over SMTP or delivery. */
    public MimeMessage[] receivedMessages() {
        // Counts both paths, so a test that waits for the app's SMTP send also sees mails put
        // there by deliver().
        return greenMail.getReceivedMessages();
    }
}
