/*
 * Test helper for the stand-in of the app's native mail engine: a mail server (GreenMail, IMAP
 * and SMTP on 127.0.0.1, free ports) with one user, started before a test and stopped after. The
 * app reaches it only through the server settings a user types (address and ports).
 */
package com.huawei.anyoffice.mail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.rules.ExternalResource;

public class MailServerRule extends ExternalResource {
    private static final String HOST = "127.0.0.1";
    private final String address;
    private final String login;
    private final String password;
    private GreenMail greenMail;
    private GreenMailUser user;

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
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(0, HOST, ServerSetup.PROTOCOL_IMAP).dynamicPort(),
            new ServerSetup(0, HOST, ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        user = greenMail.setUser(address, login, password);
    }

    @Override
    protected void after() {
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

    /** Puts a mail straight into the user's inbox, as if another sender had sent it. */
    public void deliver(MimeMessage message) {
        user.deliver(message);
    }

    /** Puts a plain text mail from the given sender into the user's inbox. */
    public void deliver(String from, String subject, String text) throws MessagingException {
        MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipients(MimeMessage.RecipientType.TO, address);
        m.setSubject(subject, "UTF-8");
        m.setText(text, "UTF-8");
        m.setSentDate(new java.util.Date());
        m.saveChanges();
        deliver(m);
    }

    /** Every mail the server has taken in over SMTP or delivery. */
    public MimeMessage[] receivedMessages() {
        return greenMail.getReceivedMessages();
    }
}
