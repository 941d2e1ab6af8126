/*
 * Stand-in for the app's native mail engine: turning MIME messages into the app's mail beans
 * (list item, detail with body, inline images, attachments and meeting invitation) and
 * building the MIME messages that the app sends, saves as drafts or answers invitations with.
 */
package mailengine;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Mime {
    static final String FORWARDED = "$Forwarded";
    private static final DateTimeFormatter ICS_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");

    private Mime() {
    }

    /** The parts of a message that the app shows: body, images named by Content-ID, attachments, invitation. */
    static final class Body {
        String html;
        String text;
        final Map<String, Part> inline = new LinkedHashMap<>();
        final List<Part> attachments = new ArrayList<>();
        Part calendar;
    }

    static MimeMessage read(Session session, File raw) throws IOException, MessagingException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(raw))) {
            return new MimeMessage(session, in);
        }
    }

    static Body body(Part message) throws MessagingException, IOException {
        Body b = new Body();
        walk(message, b);
        return b;
    }

    private static void walk(Part p, Body b) throws MessagingException, IOException {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                walk(mp.getBodyPart(i), b);
            }
            return;
        }
        String name = fileName(p);
        boolean attached = Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || name != null;
        String cid = p instanceof MimePart ? ((MimePart) p).getContentID() : null;
        if (p.isMimeType("text/calendar") && b.calendar == null) {
            b.calendar = p;
        } else if (!attached && p.isMimeType("text/html") && b.html == null) {
            b.html = text(p);
        } else if (!attached && p.isMimeType("text/plain") && b.text == null) {
            b.text = text(p);
        } else if (cid != null && p.isMimeType("image/*") && !Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
            b.inline.put(cid.replaceAll("^<|>$", ""), p);
        } else if (attached || !p.isMimeType("text/*")) {
            b.attachments.add(p);
        }
    }

    static String text(Part p) throws MessagingException, IOException {
        Object content = p.getContent();
        return content instanceof String ? (String) content : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String fileName(Part p) throws MessagingException {
        String name = p.getFileName();
        try {
            return name == null ? null : MimeUtility.decodeText(name);
        } catch (IOException e) {
            return name;
        }
    }

    static String attachmentName(Part p, int index) throws MessagingException {
        String name = fileName(p);
        return name != null ? name.replaceAll("[/\\\\]", "_") : "attachment" + (index + 1);
    }

    static String date(Date d) {
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    static JsonObject person(Address a) {
        JsonObject o = new JsonObject();
        if (a instanceof InternetAddress) {
            InternetAddress ia = (InternetAddress) a;
            String address = ia.getAddress() == null ? "" : ia.getAddress();
            String name = ia.getPersonal();
            o.addProperty("address", address);
            o.addProperty("displayName", name != null && !name.isEmpty() ? name : address.replaceAll("@.*", ""));
        }
        return o;
    }

    static JsonObject people(Address[] as) {
        JsonArray list = new JsonArray();
        for (Address a : as == null ? new Address[0] : as) {
            list.add(person(a));
        }
        JsonObject o = new JsonObject();
        o.addProperty("mailAddrListNum", list.size());
        o.add("list", list);
        return o;
    }

    private static String priority(MimeMessage m) throws MessagingException {
        String x = m.getHeader("X-Priority", null);
        String importance = m.getHeader("Importance", null);
        return x != null && x.trim().matches("[12].*") || "high".equalsIgnoreCase(importance) ? "2" : "0";
    }

    static String summary(Body b) {
        String s = b.text != null ? b.text : b.html != null ? b.html.replaceAll("(?s)<(style|script).*?</\\1>|<[^>]*>", " ") : "";
        s = s.replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
        return s.length() > 100 ? s.substring(0, 100) : s;
    }

    /** MailListItemBD of a cached message; flags are set apart by flags(). */
    static JsonObject item(String uid, MimeMessage m, Date received) throws MessagingException, IOException {
        Body b = body(m);
        Address[] from = m.getFrom();
        JsonObject o = Engine.obj("uid", uid, "subject", m.getSubject() == null ? "" : m.getSubject(),
            "summary", summary(b), "summaryFlag", "1", "date", date(m.getSentDate()),
            "serverdate", date(received != null ? received : m.getSentDate()), "priority", priority(m),
            "hasAttachment", b.attachments.isEmpty() ? "0" : "1", "nForwardDeny", "0",
            "contentClass", b.calendar != null ? "1" : "0", "mailType", "", "icon", "");
        o.add("from", from != null && from.length > 0 ? person(from[0]) : person(null));
        o.add("to", people(m.getRecipients(Message.RecipientType.TO)));
        o.add("cc", people(m.getRecipients(Message.RecipientType.CC)));
        o.add("bcc", people(m.getRecipients(Message.RecipientType.BCC)));
        return o;
    }

    static void flags(JsonObject item, Flags f) {
        item.addProperty("flag", f.contains(Flags.Flag.SEEN) ? "1" : "0");
        item.addProperty("starFlag", f.contains(Flags.Flag.FLAGGED) ? "1" : "0");
        item.addProperty("mailReplyState", f.contains(Flags.Flag.ANSWERED) ? "1" : f.contains(FORWARDED) ? "3" : "0");
    }

    /** File that attachment index of a cached message is saved to once downloaded. */
    static File attachmentFile(File filesDir, int index, String name) {
        return new File(new File(filesDir, String.valueOf(index)), name);
    }

    /**
     * MailDetailBD; the body links inline images by their local path, which the app turns into
     * file URLs. The images are saved beside the cached message by getMailImage (saveImages);
     * until then imageReady is "0".
     */
    static JsonObject detail(MimeMessage m, String uid, JsonObject item, File filesDir, JsonObject answers,
        boolean saveImages) throws MessagingException, IOException {
        Body b = body(m);
        String content = b.html != null ? b.html : b.text != null ? b.text : "";
        String imageReady = "1";
        for (Map.Entry<String, Part> e : b.inline.entrySet()) {
            File f = new File(filesDir, "inline/" + e.getKey().replaceAll("[^A-Za-z0-9._-]", "_"));
            if (!f.exists() && !saveImages) {
                imageReady = "0";
            } else if (!f.exists()) {
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    e.getValue().getDataHandler().writeTo(out);
                }
            }
            content = content.replace("cid:" + e.getKey(), f.getPath());
        }
        JsonArray attachments = new JsonArray();
        for (int i = 0; i < b.attachments.size(); i++) {
            Part p = b.attachments.get(i);
            String name = attachmentName(p, i);
            File f = attachmentFile(filesDir, i, name);
            String size = String.valueOf(f.exists() ? f.length() : p.getInputStream().transferTo(OutputStream.nullOutputStream()));
            attachments.add(Engine.obj("attachID", uid + "_" + i, "fileName", name, "filePath", f.exists() ? f.getPath() : "",
                "asSavePath", "", "newFileName", "", "newPath", "", "status", f.exists() ? "1" : "0", "size", size,
                "currentSize", f.exists() ? size : "0", "percent", f.exists() ? "100" : "0", "operation", "0", "flag", "0"));
        }
        Address[] from = m.getFrom();
        JsonObject d = Engine.obj("uid", uid, "subject", Engine.str(item, "subject"), "content", content,
            "date", date(m.getSentDate()), "serverDate", Engine.str(item, "serverdate"), "priority", Engine.str(item, "priority"),
            "flag", Engine.str(item, "flag"), "starFlag", Engine.str(item, "starFlag"),
            "hasAttachment", b.attachments.isEmpty() ? "0" : "1", "nForwardDeny", "0", "imageReady", imageReady,
            "ishtml", b.html != null ? "1" : "0", "complete", "1", "leftSize", "0", "isNeedLoadMIME", "0",
            "isCalendar", b.calendar != null ? "1" : "0", "calendarState", "", "replyHead", "", "originalContent", "",
            "contentClass", Engine.str(item, "contentClass"));
        d.add("from", from != null && from.length > 0 ? person(from[0]) : person(null));
        d.add("to", people(m.getRecipients(Message.RecipientType.TO)));
        d.add("cc", people(m.getRecipients(Message.RecipientType.CC)));
        d.add("bcc", people(m.getRecipients(Message.RecipientType.BCC)));
        d.add("attachments", attachments);
        if (b.calendar != null) {
            JsonObject schedule = schedule(text(b.calendar), answers);
            d.addProperty("calendarState", Engine.str(schedule, "status"));
            d.add("schedule", schedule);
        }
        return d;
    }

    /** MailScheduleBD of an iCalendar invitation (first VEVENT); status "4"/"5" once answered here. */
    static JsonObject schedule(String ics, JsonObject answers) {
        String method = "";
        JsonObject s = new JsonObject();
        JsonArray persons = new JsonArray();
        boolean inEvent = false;
        for (String line : ics.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String head = line.substring(0, colon);
            String name = head.split(";")[0].toUpperCase();
            String value = line.substring(colon + 1).trim();
            if (name.equals("METHOD")) {
                method = value.toUpperCase();
            } else if (name.equals("BEGIN") && value.equalsIgnoreCase("VEVENT")) {
                inEvent = !s.has("id");
            } else if (name.equals("END") && value.equalsIgnoreCase("VEVENT")) {
                inEvent = false;
            } else if (inEvent) {
                String unescaped = value.replace("\\n", "\n").replace("\\N", "\n").replaceAll("\\\\([,;\\\\])", "$1");
                switch (name) {
                    case "UID": s.addProperty("id", value); break;
                    case "SUMMARY": s.addProperty("subject", unescaped); break;
                    case "LOCATION": s.addProperty("location", unescaped); break;
                    case "DESCRIPTION": s.addProperty("summary", unescaped); break;
                    case "DTSTART": s.addProperty("start", icsTime(head, value)); break;
                    case "DTEND": s.addProperty("end", icsTime(head, value)); break;
                    case "ORGANIZER": s.addProperty("organizer", value.replaceFirst("(?i)^mailto:", "")); break;
                    case "ATTENDEE": {
                        String address = value.replaceFirst("(?i)^mailto:", "");
                        String cn = head.replaceFirst("(?i).*;CN=\"?([^;\"]*)\"?.*", "$1");
                        persons.add(Engine.obj("address", address, "displayName", cn.equals(head) ? address : cn));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        String answered = Engine.str(answers, Engine.str(s, "id"));
        String status = method.equals("CANCEL") ? "-1" : method.equals("REPLY") ? "3" : answered.isEmpty() ? "0" : answered;
        s.addProperty("status", status);
        s.add("persons", persons);
        if (!s.has("summary")) {
            s.addProperty("summary", Engine.str(s, "subject"));
        }
        return s;
    }

    private static String icsTime(String head, String value) {
        String tz = head.replaceFirst("(?i).*;TZID=\"?([^;\":]*)\"?.*", "$1");
        ZoneId zone;
        try {
            zone = tz.equals(head) ? ZoneId.systemDefault() : ZoneId.of(tz);
        } catch (RuntimeException e) {
            zone = ZoneId.systemDefault();
        }
        try {
            if (value.length() == 8) {
                return String.valueOf(LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(zone).toEpochSecond());
            }
            boolean utc = value.endsWith("Z");
            LocalDateTime t = LocalDateTime.parse(utc ? value.substring(0, value.length() - 1) : value, ICS_TIME);
            return String.valueOf(t.atZone(utc ? ZoneOffset.UTC : zone).toEpochSecond());
        } catch (RuntimeException e) {
            return "";
        }
    }

    static String icsUtc(String epochSeconds) {
        return ICS_TIME.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(epochSeconds)), ZoneOffset.UTC)) + "Z";
    }

    static InternetAddress[] addresses(String commaList) throws MessagingException {
        List<InternetAddress> list = new ArrayList<>();
        for (String a : commaList.split("[,;]")) {
            if (!a.trim().isEmpty()) {
                list.addAll(List.of(InternetAddress.parse(a.trim())));
            }
        }
        return list.toArray(new InternetAddress[0]);
    }

    /**
     * A mail of the app's MailSendBD: the body is content, reply head and quoted content in that
     * order; attachments are local files, else named attachments of the source mail, and
     * attachmentIds pick attachments of the source mail by their attachID.
     */
    static MimeMessage compose(Session session, JsonObject req, InternetAddress from, MimeMessage source)
        throws MessagingException, IOException {
        MimeMessage m = new MimeMessage(session);
        m.setFrom(from);
        m.setRecipients(Message.RecipientType.TO, addresses(Engine.str(req, "to")));
        m.setRecipients(Message.RecipientType.CC, addresses(Engine.str(req, "cc")));
        m.setRecipients(Message.RecipientType.BCC, addresses(Engine.str(req, "bcc")));
        m.setSubject(Engine.str(req, "subject"), "UTF-8");
        if ("2".equals(Engine.str(req, "priority"))) {
            m.setHeader("X-Priority", "1");
            m.setHeader("Importance", "high");
        }
        String type = Engine.str(req, "mailType");
        if (source != null && source.getMessageID() != null && type.matches("[1256]")) {
            String refs = source.getHeader("References", " ");
            m.setHeader("In-Reply-To", source.getMessageID());
            m.setHeader("References", (refs == null ? "" : refs + " ") + source.getMessageID());
        }
        Body original = source == null ? new Body() : body(source);
        String quoted = Engine.str(req, "replyContent");
        // An unedited reply or forward ("2", "1") quotes the original's own body, with its pictures.
        MimeMultipart related = null;
        if (type.matches("[12]") && original.html != null) {
            quoted = "<div name=\"content\" style=\"word-wrap:break-word;\">" + original.html + "</div>";
            related = original.inline.isEmpty() ? null : new MimeMultipart("related");
        }
        String html = Engine.str(req, "content") + Engine.str(req, "replyHead") + quoted;
        List<Part> sourceParts = original.attachments;
        MimeMultipart mixed = new MimeMultipart("mixed");
        MimeBodyPart text = new MimeBodyPart();
        text.setText(html, "UTF-8", "html");
        if (related != null) {
            related.addBodyPart(text);
            for (Map.Entry<String, Part> e : original.inline.entrySet()) {
                MimeBodyPart picture = new MimeBodyPart();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                e.getValue().getDataHandler().writeTo(bytes);
                picture.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes.toByteArray(), e.getValue().getContentType())));
                picture.setContentID("<" + e.getKey() + ">");
                picture.setDisposition(Part.INLINE);
                related.addBodyPart(picture);
            }
            text = new MimeBodyPart();
            text.setContent(related);
        }
        mixed.addBodyPart(text);
        for (String entry : Engine.str(req, "attachments").split("\\|")) {
            if (entry.isEmpty()) {
                continue;
            }
            File f = new File(entry);
            MimeBodyPart part = new MimeBodyPart();
            if (f.isFile()) {
                part.setDataHandler(new DataHandler(new FileDataSource(f)));
                part.setFileName(MimeUtility.encodeText(f.getName(), "UTF-8", null));
            } else if (!copy(sourceParts, f.getName(), -1, part)) {
                throw new IOException("attachment not found: " + entry);
            }
            attach(part);
            mixed.addBodyPart(part);
        }
        for (String id : Engine.str(req, "attachmentIds").split("\\|")) {
            MimeBodyPart part = new MimeBodyPart();
            if (id.matches(".*_\\d+") && copy(sourceParts, null, Integer.parseInt(id.replaceAll(".*_", "")), part)) {
                attach(part);
                mixed.addBodyPart(part);
            }
        }
        if (mixed.getCount() == 1 && related != null) {
            m.setContent(related);
        } else if (mixed.getCount() == 1) {
            m.setText(html, "UTF-8", "html");
        } else {
            m.setContent(mixed);
        }
        m.setSentDate(new Date());
        m.saveChanges();
        return m;
    }

    /** Attachments go as base64, so that no server rewrites their bytes (text line ends, long lines). */
    private static void attach(MimeBodyPart part) throws MessagingException {
        part.setDisposition(Part.ATTACHMENT);
        part.setHeader("Content-Transfer-Encoding", "base64");
    }

    private static boolean copy(List<Part> parts, String name, int index, MimeBodyPart into) throws MessagingException, IOException {
        for (int i = 0; i < parts.size(); i++) {
            String partName = attachmentName(parts.get(i), i);
            if (i == index || partName.equals(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                parts.get(i).getDataHandler().writeTo(bytes);
                into.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes.toByteArray(), parts.get(i).getContentType())));
                into.setFileName(MimeUtility.encodeText(partName, "UTF-8", null));
                return true;
            }
        }
        return false;
    }

    /** A plain text mail; with ics, an iCalendar part of the given method goes alongside. */
    static MimeMessage simple(Session session, InternetAddress from, InternetAddress[] to, String subject, String text,
        String ics, String method) throws MessagingException {
        MimeMessage m = new MimeMessage(session);
        m.setFrom(from);
        m.setRecipients(Message.RecipientType.TO, to);
        m.setSubject(subject, "UTF-8");
        if (ics == null) {
            m.setText(text, "UTF-8");
        } else {
            MimeMultipart alt = new MimeMultipart("alternative");
            MimeBodyPart plain = new MimeBodyPart();
            plain.setText(text, "UTF-8");
            alt.addBodyPart(plain);
            MimeBodyPart cal = new MimeBodyPart();
            try {
                cal.setDataHandler(new DataHandler(new ByteArrayDataSource(ics, "text/calendar; charset=UTF-8; method=" + method)));
            } catch (IOException e) {
                throw new MessagingException("calendar part", e);
            }
            alt.addBodyPart(cal);
            m.setContent(alt);
        }
        m.setSentDate(new Date());
        m.saveChanges();
        return m;
    }
}
