/*
 * Stand-in for the app's native mail engine: the mail part (MailDAO and nativeMailLogin). It
 * talks IMAP and SMTP (angus-mail) to the server of the account that the app logs in with, and
 * keeps a local cache under <data>/cache (one index.json of list items per folder plus each
 * message as .eml) so that lists, details and search work offline. A background poll syncs the
 * folders that have push on and pushes newmail/updatemail to the app, and authenticationFailed or
 * mailBoxFull when the server refuses the password or reports the account's quota used up.
 */
package mailengine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderClosedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Quota;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.StoreClosedException;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.search.MessageIDTerm;

import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Mail {
    private static final Object LOCK = new Object();
    private static final String[] ROLES = {"inbox", "draft", "sent", "outbox", "trash"};
    /** Per role: its SPECIAL-USE attribute, the names it is known by, and the name it is created with. */
    private static final String[][] KNOWN = {{"draft", "\\Drafts", "drafts", "draft", "Drafts"},
        {"sent", "\\Sent", "sent", "sent items", "sent messages", "sent mail", "Sent"}, {"outbox", "", "outbox", "Outbox"},
        {"trash", "\\Trash", "trash", "deleted items", "deleted messages", "Trash"}};
    private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();
    private static final Set<String> EDITING = ConcurrentHashMap.newKeySet();
    private static final Set<String> TRIED = ConcurrentHashMap.newKeySet();
    private static Session session;
    private static String sessionKey = "";
    private static Store store;
    private static char separator = '/';
    private static Thread poller;
    private static volatile boolean online = true;
    private static volatile boolean suspended;
    private static volatile boolean refused;
    private static boolean full;

    private Mail() {
    }

    /** Where the account's mail lives, from the server settings the app sends at login. */
    private static final class Account {
        final String address;
        final String user;
        final String password;
        final String imapHost;
        final String smtpHost;
        final String displayName;
        final int imapPort;
        final int smtpPort;
        final boolean ssl;

        Account(JsonObject s) {
            // EAS (server type "1", or the gateway's protocol "0") is reached as IMAP/SMTP at the EAS address
            boolean eas = "1".equals(Engine.str(s, "serverType")) || "0".equals(Engine.str(s, "mailProtocol"));
            String easHost = eas ? Engine.str(s, "easServerAddress").trim() : "";
            address = Engine.str(s, "mailAddress").trim();
            user = Engine.str(s, "userName").trim().isEmpty() ? address : Engine.str(s, "userName").trim();
            password = Engine.str(s, "password");
            imapHost = easHost.isEmpty() ? Engine.str(s, "receiveServerAddress").trim() : easHost;
            String send = Engine.str(s, "sendServerAddress").trim();
            smtpHost = !easHost.isEmpty() ? easHost : send.isEmpty() ? imapHost : send;
            imapPort = number(Engine.str(s, "receiveServerPort"), 143);
            smtpPort = number(Engine.str(s, "sendServerPort"), 25);
            ssl = "1".equals(Engine.str(s, eas ? "easTransSecurityCfg" : "receiveTransSecurityCfg"));
            displayName = Engine.str(s, "displayName");
        }

        String key() {
            return String.join("|", user, password, imapHost, "" + imapPort, smtpHost, "" + smtpPort, "" + ssl);
        }

        Session newSession() {
            Properties p = new Properties();
            String imap = ssl ? "imaps" : "imap";
            String smtp = smtpPort == 465 ? "smtps" : "smtp";
            p.put("mail.store.protocol", imap);
            p.put("mail.transport.protocol", smtp);
            for (String proto : new String[] {imap, smtp}) {
                p.put("mail." + proto + ".connectiontimeout", "10000");
                p.put("mail." + proto + ".timeout", "30000");
            }
            p.put("mail." + imap + ".peek", "true");
            p.put("mail." + smtp + ".auth", "true");
            p.put("mail.smtp.starttls.enable", String.valueOf(ssl));
            return Session.getInstance(p);
        }

        InternetAddress from() throws IOException {
            return new InternetAddress(address, displayName.isEmpty() ? null : displayName, "UTF-8");
        }
    }

    static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // connection

    private static Session session() {
        synchronized (LOCK) {
            Account a = new Account(Settings.load());
            if (session == null || !a.key().equals(sessionKey)) {
                close();
                session = a.newSession();
                sessionKey = a.key();
            }
            return session;
        }
    }

    private static Store store() throws MessagingException {
        if (!Settings.loggedIn()) {
            throw new MessagingException("no mail account");
        }
        Session s = session();
        if (store == null || !store.isConnected()) {
            Account a = new Account(Settings.load());
            Store st = s.getStore();
            st.connect(a.imapHost, a.imapPort, a.user, a.password);
            store = st;
            separator = st.getDefaultFolder().getSeparator();
        }
        if (!folderState().has("system")) {
            systemFolders(store);
        }
        return store;
    }

    private static void close() {
        synchronized (LOCK) {
            try {
                if (store != null) {
                    store.close();
                }
            } catch (MessagingException e) {
                Engine.log("close: " + e);
            }
            store = null;
        }
    }

    private static void transport(MimeMessage m) throws MessagingException {
        Account a = new Account(Settings.load());
        Transport t = session().getTransport();
        try {
            t.connect(a.smtpHost, a.smtpPort, a.user, a.password);
            t.sendMessage(m, m.getAllRecipients());
        } catch (AuthenticationFailedException e) {
            // the server no longer takes the account's password: the app asks the user to sign in again
            Engine.push(Engine.obj("msgCode", "authenticationFailed"));
            throw e;
        } finally {
            t.close();
        }
    }

    /** The app's error code for a failure: 1007 when the server cannot be reached. */
    private static String code(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SocketException || t instanceof UnknownHostException || t instanceof SocketTimeoutException
                || t instanceof javax.net.ssl.SSLException || t instanceof StoreClosedException
                || t instanceof FolderClosedException) {
                return "1007";
            }
            if (t instanceof IOException && String.valueOf(t.getMessage()).contains("No space left")) {
                return "10028";
            }
        }
        Engine.log("mail: " + e);
        return "1";
    }

    static String login(JsonObject req) {
        JsonObject s = Settings.load();
        for (Map.Entry<String, JsonElement> e : req.entrySet()) {
            s.add(e.getKey(), e.getValue());
        }
        Account a = new Account(s);
        if (a.address.isEmpty()) {
            return Engine.reply("2002");
        } else if (a.imapHost.isEmpty()) {
            return Engine.reply("2003");
        }
        synchronized (LOCK) {
            Session ses = a.newSession();
            try {
                Store st = ses.getStore();
                st.connect(a.imapHost, a.imapPort, a.user, a.password);
                st.close();
                Transport t = ses.getTransport();
                t.connect(a.smtpHost, a.smtpPort, a.user, a.password);
                t.close();
            } catch (AuthenticationFailedException e) {
                return Engine.reply("2005");
            } catch (MessagingException e) {
                String code = code(e);
                return Engine.reply("1007".equals(code) ? code : "2006");
            }
            if (!a.address.equalsIgnoreCase(Settings.get("mailAddress"))) {
                clear(true); // another account: the old one's mail goes
            }
            JsonObject save = req.deepCopy();
            save.addProperty("loginOk", "1");
            if (!Engine.str(req, "gatewayUserName").isEmpty()) {
                save.addProperty("gatewayAccount", Engine.str(req, "gatewayUserName"));
            }
            Settings.save(save);
            // each login learns the mailbox's own drafts, sent and trash folders anew
            JsonObject state = folderState();
            state.remove("system");
            Engine.writeJson(stateFile(), state);
            close();
            try {
                store();
            } catch (MessagingException e) {
                Engine.log("login: " + e);
            }
        }
        online = true;
        refused = false;
        start();
        Engine.push(Engine.obj("msgCode", "online"));
        return Engine.reply("0");
    }

    static void logout() {
        synchronized (LOCK) {
            Settings.save(Engine.obj("loginOk", "0"));
            close();
        }
    }

    static File cacheDir() {
        return new File(Engine.dataDir(), "cache");
    }

    /** Drops the mail cache; with db also the folder list and its flags. */
    static void clear(boolean db) {
        synchronized (LOCK) {
            Engine.deleteTree(cacheDir());
            if (db) {
                new File(Engine.dataDir(), "folders.json").delete();
            }
        }
    }

    static void suspend(boolean on) {
        suspended = on;
    }

    // background poll and pushes

    static synchronized void start() {
        if (poller == null) {
            poller = Engine.daemon(Mail::poll, "engine-poll");
            poller.start();
        }
    }

    private static void poll() {
        long last = 0;
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            JsonObject s = Settings.load();
            if ("1".equals(Engine.str(s, "loginOk"))) {
                CalendarStore.remind();
            }
            long every = "1".equals(Engine.str(s, "isPushEnable")) ? 5000 : number(Engine.str(s, "fetchMailInterval"), 0) * 60000L;
            every = suspended ? every * 6 : every;
            if ("1".equals(Engine.str(s, "loginOk")) && every > 0 && System.currentTimeMillis() - last >= every) {
                last = System.currentTimeMillis();
                check();
            }
        }
    }

    private static void check() {
        synchronized (LOCK) {
            try {
                if (suspended) {
                    close(); // in the background each poll signs in anew, so a password changed on the server shows
                }
                for (String path : pushFolders()) {
                    JsonObject before = index(path);
                    List<String> fresh = sync(path);
                    JsonObject after = index(path);
                    if (!before.has("uidValidity") || before.equals(after)) {
                        continue;
                    }
                    Engine.push(Engine.obj("msgCode", "updatemail", "folderPath", path));
                    JsonObject refreshed = Engine.obj("msgCode", "mailRefresh");
                    JsonArray folders = new JsonArray();
                    folders.add(path);
                    refreshed.add("items", folders);
                    Engine.push(refreshed);
                    Engine.push(Engine.obj("msgCode", "refreshFolderList"));
                    JsonObject newest = null;
                    int unseen = 0;
                    for (String uid : fresh) {
                        JsonObject item = after.getAsJsonObject("items").getAsJsonObject(uid);
                        if (!"1".equals(Engine.str(item, "flag"))) {
                            unseen++;
                            newest = item;
                        }
                    }
                    if (newest != null) {
                        JsonObject msg = Engine.obj("msgCode", "newmail", "folderPath", path,
                            "from", Engine.str(newest.getAsJsonObject("from"), "displayName"), "subject", Engine.str(newest, "subject"));
                        msg.addProperty("newMailCount", unseen);
                        Engine.push(msg);
                    }
                }
                if (!online) {
                    online = true;
                    TRIED.clear();
                    Engine.push(Engine.obj("msgCode", "online", "orgNetStatus", "offline"));
                }
                resendOutbox();
                refused = false;
                quota();
            } catch (AuthenticationFailedException e) {
                // the server no longer takes the account's password: the app asks the user to sign in again, once
                if (!refused) {
                    refused = true;
                    Engine.push(Engine.obj("msgCode", "authenticationFailed"));
                }
            } catch (MessagingException | IOException e) {
                if (online && "1007".equals(code(e))) {
                    online = false;
                    Engine.push(Engine.obj("msgCode", "offline", "errorCode", "1007"));
                }
            }
        }
    }

    /** The account's quota on the server (IMAP QUOTA): mailBoxFull is pushed when it is used up. */
    private static void quota() throws MessagingException {
        IMAPStore st = (IMAPStore) store();
        boolean used = false;
        if (st.hasCapability("QUOTA")) {
            for (Quota q : st.getQuota(role("inbox"))) {
                for (Quota.Resource r : q.resources == null ? new Quota.Resource[0] : q.resources) {
                    used |= r.usage >= r.limit;
                }
            }
        }
        if (used && !full) {
            Engine.push(Engine.obj("msgCode", "mailBoxFull"));
        }
        full = used;
    }

    private static List<String> pushFolders() {
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : folderState().getAsJsonObject("folders").entrySet()) {
            if ("1".equals(Engine.str(e.getValue().getAsJsonObject(), "pushFlag"))) {
                paths.add(e.getKey());
            }
        }
        return paths.isEmpty() ? List.of(role("inbox")) : paths;
    }

    /** Sends what waits in the outbox and is not being edited; each mail is tried once per connection. */
    private static void resendOutbox() throws MessagingException, IOException {
        IMAPFolder f = folder(role("outbox"));
        if (!f.exists() || f.getMessageCount() == 0) {
            return;
        }
        int sent = 0;
        f.open(Folder.READ_WRITE);
        try {
            for (Message m : f.getMessages()) {
                String uid = String.valueOf(f.getUID(m));
                if (EDITING.contains(role("outbox") + "/" + uid) || !TRIED.add(uid)) {
                    continue;
                }
                MimeMessage copy = new MimeMessage((MimeMessage) m);
                try {
                    transport(copy);
                } catch (MessagingException e) {
                    Engine.push(failedPush(f.getMessageCount()));
                    continue;
                }
                append(role("sent"), copy, new Flags(Flags.Flag.SEEN));
                m.setFlag(Flags.Flag.DELETED, true);
                sent++;
            }
        } finally {
            f.close(true);
        }
        if (sent > 0) {
            sync(role("outbox"));
            Engine.push(Engine.obj("msgCode", "mailSendSuccess"));
        }
    }

    private static JsonObject failedPush(int waiting) {
        JsonObject msg = Engine.obj("msgCode", "outboxBackgroundSendFailed");
        msg.addProperty("totalcount", waiting);
        return msg;
    }

    /** Sends a text mail from the account to itself (multi-factor codes); null when sent, else the error code. */
    static String sendToSelf(String subject, String text) {
        return sendSystem(new Account(Settings.load()).address, subject, text, null);
    }

    /** A mail of the engine's own, with an iCalendar part when ics is given; kept in Sent when the account is open. */
    static String sendSystem(String to, String subject, String text, String ics) {
        Account a = new Account(Settings.load());
        if (a.address.isEmpty() || a.smtpHost.isEmpty()) {
            return "1";
        }
        try {
            String method = ics == null ? null : ics.replaceFirst("(?s).*METHOD:(\\w+).*", "$1");
            MimeMessage m = Mime.simple(session(), a.from(), Mime.addresses(to), subject, text, ics, method);
            synchronized (LOCK) {
                transport(m);
                if (Settings.loggedIn()) {
                    append(role("sent"), m, new Flags(Flags.Flag.SEEN));
                }
            }
            return null;
        } catch (MessagingException | IOException e) {
            Engine.log("system mail not sent: " + e);
            return code(e);
        }
    }

    // folders

    private static File stateFile() {
        return new File(Engine.dataDir(), "folders.json");
    }

    /** {"system": {role: path}, "folders": {path: {favourite, pushFlag, subscribeFlag, unreadNum}}} */
    private static JsonObject folderState() {
        JsonObject state = Engine.readJson(stateFile());
        if (!state.has("folders")) {
            state.add("folders", new JsonObject());
        }
        return state;
    }

    private static String role(String role) {
        JsonObject system = folderState().getAsJsonObject("system");
        String path = system == null ? "" : Engine.str(system, role);
        return !path.isEmpty() ? path : role.equals("inbox") ? "INBOX" : role.substring(0, 1).toUpperCase(Locale.US)
            + role.substring(1) + (role.equals("draft") ? "s" : "");
    }

    private static String roleOf(String path) {
        for (String r : ROLES) {
            if (role(r).equals(path)) {
                return r;
            }
        }
        return null;
    }

    private static void systemFolders(Store st) throws MessagingException {
        JsonObject system = Engine.obj("inbox", "INBOX");
        Folder[] all = st.getDefaultFolder().list("*");
        for (String[] known : KNOWN) {
            String found = null;
            List<String> names = Arrays.asList(known).subList(2, known.length - 1);
            for (Folder f : all) {
                List<String> attributes = Arrays.asList(((IMAPFolder) f).getAttributes());
                if (found == null && (attributes.contains(known[1]) || names.contains(f.getName().toLowerCase(Locale.US)))) {
                    found = local(f);
                }
            }
            if (found == null) {
                Folder f = st.getFolder(known[known.length - 1]);
                if (!f.exists()) {
                    f.create(Folder.HOLDS_MESSAGES);
                    f.setSubscribed(true);
                }
                found = local(f);
            }
            system.addProperty(known[0], found);
        }
        JsonObject state = folderState();
        state.add("system", system);
        Engine.writeJson(stateFile(), state);
    }

    private static String local(Folder f) {
        return f.getFullName().replace(separator, '/');
    }

    private static IMAPFolder folder(String path) throws MessagingException {
        Store st = store();
        return (IMAPFolder) st.getFolder(path.replace('/', separator));
    }

    /** The unread (mailType "1") and flagged ("2") views of the inbox, as the mail list asks for them. */
    private static String view(String path, JsonObject req) {
        String type = Engine.str(req, "mailType");
        return type.equals("1") ? "Unread" : type.equals("2") ? "Flag" : path;
    }

    /** The unread and flagged views stand over the inbox. */
    private static String real(String path) {
        return path.isEmpty() || path.equals("Unread") || path.equals("Flag") ? role("inbox") : path;
    }

    private static JsonObject folderItem(String path, JsonObject e, int unread) {
        boolean system = roleOf(path) != null;
        JsonObject o = Engine.obj("folderPath", path, "favourite", Engine.str(e, "favourite"), "pushFlag",
            Engine.str(e, "pushFlag"), "isSystem", system ? "1" : "0", "subscribeFlag", Engine.str(e, "subscribeFlag"));
        o.addProperty("type", 0);
        o.addProperty("isFixedFolder", system);
        o.addProperty("unreadNum", unread);
        o.addProperty("isSelectedFolder", false);
        return o;
    }

    private static String folderList(boolean remote) throws MessagingException {
        JsonObject state = folderState();
        if (remote || state.getAsJsonObject("folders").size() == 0) {
            JsonObject old = state.getAsJsonObject("folders");
            JsonObject folders = new JsonObject();
            for (Folder f : store().getDefaultFolder().list("*")) {
                if ((f.getType() & Folder.HOLDS_MESSAGES) == 0) {
                    continue;
                }
                String path = local(f);
                JsonObject e = old.has(path) ? old.getAsJsonObject(path)
                    : Engine.obj("favourite", "0", "pushFlag", path.equals(role("inbox")) ? "1" : "0");
                e.addProperty("subscribeFlag", f.isSubscribed() ? "1" : "0");
                e.addProperty("unreadNum", f.getUnreadMessageCount());
                folders.add(path, e);
            }
            state = folderState();
            state.add("folders", folders);
            Engine.writeJson(stateFile(), state);
        }
        List<String> paths = new ArrayList<>(state.getAsJsonObject("folders").keySet());
        paths.sort(Comparator.comparing((String p) -> roleOf(p) == null ? ROLES.length : Arrays.asList(ROLES).indexOf(roleOf(p)))
            .thenComparing(p -> p.toLowerCase(Locale.US)));
        JsonArray items = new JsonArray();
        for (String path : paths) {
            JsonObject e = state.getAsJsonObject("folders").getAsJsonObject(path);
            int unread = e.has("unreadNum") ? e.get("unreadNum").getAsInt() : 0;
            if (!remote && index(path).has("uidValidity")) {
                unread = (int) cached(path).stream().filter(i -> !"1".equals(Engine.str(i, "flag"))).count();
            }
            items.add(folderItem(path, e, unread));
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        return Engine.reply("0", o);
    }

    private static void setFolderFlag(String path, String key, String value) {
        synchronized (LOCK) {
            JsonObject state = folderState();
            JsonObject e = state.getAsJsonObject("folders").getAsJsonObject(path);
            if (e == null) {
                e = Engine.obj("favourite", "0", "pushFlag", "0", "subscribeFlag", "1");
                state.getAsJsonObject("folders").add(path, e);
            }
            e.addProperty(key, value);
            Engine.writeJson(stateFile(), state);
        }
    }

    // cache

    private static File dir(String path) {
        return new File(cacheDir(), URLEncoder.encode(path, StandardCharsets.UTF_8));
    }

    private static File rawFile(String path, String uid) {
        return new File(dir(path), uid + ".eml");
    }

    private static File filesDir(String path, String uid) {
        return new File(dir(path), uid + ".files");
    }

    private static JsonObject index(String path) {
        JsonObject idx = Engine.readJson(new File(dir(path), "index.json"));
        if (!idx.has("items")) {
            idx.add("items", new JsonObject());
        }
        return idx;
    }

    private static void saveIndex(String path, JsonObject idx) {
        Engine.writeJson(new File(dir(path), "index.json"), idx);
    }

    /** Brings the cached list of a folder up to the server's; returns the uids that are new. */
    private static List<String> sync(String path) throws MessagingException, IOException {
        IMAPFolder f = folder(path);
        f.open(Folder.READ_ONLY);
        try {
            JsonObject idx = index(path);
            if (!idx.has("uidValidity") || idx.get("uidValidity").getAsLong() != f.getUIDValidity()) {
                Engine.deleteTree(dir(path));
                idx = new JsonObject();
                idx.addProperty("uidValidity", f.getUIDValidity());
                idx.add("items", new JsonObject());
            }
            JsonObject items = idx.getAsJsonObject("items");
            Message[] ms = f.getMessages();
            FetchProfile fp = new FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            fp.add(FetchProfile.Item.FLAGS);
            f.fetch(ms, fp);
            Set<String> present = new HashSet<>();
            List<String> fresh = new ArrayList<>();
            for (Message m : ms) {
                String uid = String.valueOf(f.getUID(m));
                present.add(uid);
                JsonObject item = items.getAsJsonObject(uid);
                if (item == null) {
                    item = Mime.item(uid, download(path, uid, m), m.getReceivedDate());
                    items.add(uid, item);
                    fresh.add(uid);
                }
                Mime.flags(item, m.getFlags());
            }
            for (String uid : new ArrayList<>(items.keySet())) {
                if (!present.contains(uid)) {
                    forget(path, items, uid);
                }
            }
            saveIndex(path, idx);
            return fresh;
        } finally {
            f.close(false);
        }
    }

    private static MimeMessage download(String path, String uid, Message m) throws MessagingException, IOException {
        File raw = rawFile(path, uid);
        Files.createDirectories(raw.getParentFile().toPath());
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(raw))) {
            m.writeTo(out);
        }
        return Mime.read(session(), raw);
    }

    private static void forget(String path, JsonObject items, String uid) {
        items.remove(uid);
        rawFile(path, uid).delete();
        Engine.deleteTree(filesDir(path, uid));
    }

    /** The cached message, fetched from the server when it is not cached yet; null when the server has no such mail. */
    private static MimeMessage message(String path, String uid) throws MessagingException, IOException {
        File raw = rawFile(path, uid);
        if (raw.isFile()) {
            return Mime.read(session(), raw);
        }
        synchronized (LOCK) {
            IMAPFolder f = folder(path);
            f.open(Folder.READ_ONLY);
            try {
                Message m = uid.matches("\\d+") ? f.getMessageByUID(Long.parseLong(uid)) : null;
                return m == null ? null : download(path, uid, m);
            } finally {
                f.close(false);
            }
        }
    }

    /** Cached list items of a folder (or of the unread/flagged view), newest first. */
    private static List<JsonObject> cached(String path) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : index(real(path)).getAsJsonObject("items").entrySet()) {
            JsonObject item = e.getValue().getAsJsonObject();
            if (!(path.equals("Unread") && "1".equals(Engine.str(item, "flag")) || path.equals("Flag")
                && !"1".equals(Engine.str(item, "starFlag")))) {
                list.add(item);
            }
        }
        list.sort(Comparator.comparingLong((JsonObject o) -> Long.parseLong(Engine.str(o, "uid"))).reversed());
        return list;
    }

    /** Syncs when the server is reachable; lists fall back to the cache when it is not. */
    private static void refresh(String path) {
        synchronized (LOCK) {
            try {
                sync(real(path));
            } catch (MessagingException | IOException e) {
                Engine.log("offline list of " + path + ": " + e);
            }
        }
    }

    private static JsonObject listReply(String path, List<JsonObject> items, int limit) {
        JsonArray array = new JsonArray();
        items.stream().limit(limit).forEach(array::add);
        JsonObject o = Engine.obj("folderPath", path, "maxCount", String.valueOf(items.size()));
        o.add("items", array);
        return o;
    }

    private static Set<String> uids(JsonObject req) {
        Set<String> set = new HashSet<>();
        for (String uid : Engine.str(req, "uids").split(",")) {
            if (!uid.trim().isEmpty()) {
                set.add(uid.trim());
            }
        }
        return set;
    }

    // changes on the server, then in the cache

    private interface Job {
        void run(IMAPFolder f, Message[] ms) throws MessagingException, IOException;
    }

    private static void onServer(String path, Set<String> uids, boolean expunge, Job job) throws MessagingException, IOException {
        synchronized (LOCK) {
            IMAPFolder f = folder(path);
            f.open(Folder.READ_WRITE);
            try {
                List<Message> ms = new ArrayList<>();
                for (String uid : uids) {
                    Message m = uid.matches("\\d+") ? f.getMessageByUID(Long.parseLong(uid)) : null;
                    if (m != null) {
                        ms.add(m);
                    }
                }
                job.run(f, ms.toArray(new Message[0]));
            } finally {
                f.close(expunge);
            }
            sync(path);
        }
    }

    private static void move(String src, String dst, Set<String> uids) throws MessagingException, IOException {
        onServer(src, uids, true, (f, ms) -> {
            IMAPFolder to = folder(dst);
            if (((IMAPStore) store()).hasCapability("MOVE")) {
                f.moveMessages(ms, to);
            } else {
                f.copyMessages(ms, to);
                f.setFlags(ms, new Flags(Flags.Flag.DELETED), true);
            }
        });
        refresh(dst);
    }

    /** Appends a message to a folder and returns its uid. */
    private static String append(String path, MimeMessage m, Flags flags) throws MessagingException {
        IMAPFolder f = folder(path);
        m.setFlags(flags, true);
        AppendUID[] added = f.appendUIDMessages(new Message[] {m});
        if (added != null && added[0] != null) {
            return String.valueOf(added[0].uid);
        }
        f.open(Folder.READ_ONLY);
        try {
            Message[] found = f.search(new MessageIDTerm(m.getMessageID()));
            return found.length == 0 ? "" : String.valueOf(f.getUID(found[found.length - 1]));
        } finally {
            f.close(false);
        }
    }

    // the MailDAO calls

    static String call(String name, JsonObject req) {
        String path = Engine.str(req, "folderPath");
        String uid = Engine.str(req, "uid");
        try {
            switch (name) {
                case "getCachedMailList":
                case "getElderMailList": {
                    refresh(path);
                    List<JsonObject> items = cached(view(path, req));
                    int limit = number(Engine.str(req, name.equals("getElderMailList") ? "count" : "displayCount"), 0);
                    limit = limit > 0 ? limit : number(Settings.get("mailNumPerPage"), 20);
                    long minUid = number(Engine.str(req, "minUid"), Integer.MAX_VALUE);
                    JsonObject o = listReply(path, items, Integer.MAX_VALUE);
                    items.removeIf(i -> Long.parseLong(Engine.str(i, "uid")) >= minUid);
                    o.add("items", listReply(path, items, limit).get("items"));
                    return Engine.reply("0", o);
                }
                case "getUidList": {
                    refresh(path);
                    List<JsonObject> items = cached(view(path, req));
                    int limit = number(Engine.str(req, "displayCount"), 0);
                    JsonArray list = new JsonArray();
                    items.stream().limit(limit > 0 ? limit : Integer.MAX_VALUE).forEach(i -> list.add(Engine.str(i, "uid")));
                    JsonObject o = Engine.obj("folderPath", path, "maxCount", String.valueOf(items.size()));
                    o.add("uids", list);
                    return Engine.reply("0", o);
                }
                case "getSpecificMailList":
                case "getUpdateStatus": {
                    Set<String> wanted = uids(req);
                    refresh(path);
                    JsonObject items = index(real(path)).getAsJsonObject("items");
                    List<JsonObject> list = new ArrayList<>();
                    for (String u : wanted) {
                        JsonObject item = items.getAsJsonObject(u);
                        if (name.equals("getUpdateStatus")) {
                            list.add(Engine.obj("uid", u, "flag", Engine.str(item, "flag"), "starFlag", Engine.str(item, "starFlag"),
                                "deleted", item == null ? "1" : "0", "mailReplyState", Engine.str(item, "mailReplyState"), "icon", ""));
                        } else if (item != null) {
                            list.add(item);
                        }
                    }
                    list.sort(Comparator.comparingLong((JsonObject o) -> Long.parseLong(Engine.str(o, "uid"))).reversed());
                    JsonObject o = listReply(path, list, Integer.MAX_VALUE);
                    o.addProperty("mailType", Engine.str(req, "mailType"));
                    o.addProperty("isContinue", "0");
                    return Engine.reply("0", o);
                }
                case "getMailCount": {
                    List<JsonObject> items = cached(path);
                    return Engine.reply("0", Engine.obj("folderPath", path, "maxCount", String.valueOf(items.size()),
                        "unreadCount", String.valueOf(items.stream().filter(i -> !"1".equals(Engine.str(i, "flag"))).count()),
                        "flagCount", String.valueOf(items.stream().filter(i -> "1".equals(Engine.str(i, "starFlag"))).count())));
                }
                case "getMailSummary": {
                    JsonObject item = index(real(path)).getAsJsonObject("items").getAsJsonObject(uid);
                    return Engine.reply(item == null ? "10014" : "0", Engine.obj("uid", uid, "summary", Engine.str(item, "summary")));
                }
                case "searchLocalMail":
                    return search(req);
                case "getMailAddresseeList": {
                    JsonObject items = index(real(path)).getAsJsonObject("items");
                    JsonArray list = new JsonArray();
                    for (String u : uids(req)) {
                        JsonObject item = items.getAsJsonObject(u);
                        if (item != null) {
                            JsonObject a = Engine.obj("uid", u);
                            for (String key : new String[] {"to", "cc", "bcc"}) {
                                a.add(key, item.get(key));
                            }
                            list.add(a);
                        }
                    }
                    JsonObject o = new JsonObject();
                    o.add("items", list);
                    return Engine.reply("0", o);
                }
                case "getMailDetail":
                case "getMailImage":
                    return detail(name, path, uid);
                case "getAttachment":
                    return attachment(req, path, uid);
                case "cancelDownload":
                    CANCELLED.add(Engine.str(req, "attachID"));
                    return Engine.reply("0");
                case "getAttachDownloadPolicy":
                    return Engine.reply("0", Engine.obj("downloadBrokenPolicy", "0"));
                case "markRead":
                case "markStar": {
                    boolean on = "1".equals(Engine.str(req, name.equals("markRead") ? "flag" : "starFlag"));
                    Flags flag = new Flags(name.equals("markRead") ? Flags.Flag.SEEN : Flags.Flag.FLAGGED);
                    onServer(real(path), uids(req), false, (f, ms) -> f.setFlags(ms, flag, on));
                    return Engine.reply("0");
                }
                case "moveMail":
                    move(real(Engine.str(req, "srcfolderPath")), Engine.str(req, "dstfolderPath"), uids(req));
                    return Engine.reply("0");
                case "deleteMail":
                    if (real(path).equals(role("trash"))) {
                        onServer(role("trash"), uids(req), true, (f, ms) -> f.setFlags(ms, new Flags(Flags.Flag.DELETED), true));
                    } else {
                        move(real(path), role("trash"), uids(req));
                    }
                    return Engine.reply("0");
                case "sendMail":
                    return send(req);
                case "updateDraft":
                    return draft(req);
                case "enterEditMail":
                    EDITING.add(path + "/" + uid);
                    return Engine.reply("0", Engine.obj("mailMode", Settings.get("serverType")));
                case "leaveEditMail":
                    EDITING.remove(path + "/" + uid);
                    return Engine.reply("0");
                case "getMailboxInfo": {
                    JsonArray folders = new JsonArray();
                    synchronized (LOCK) {
                        store();
                    }
                    for (String r : ROLES) {
                        folders.add(Engine.obj("folderPath", role(r), "type", r.equals("draft") ? "drafts" : r));
                    }
                    JsonObject o = Engine.obj("serverType", Settings.get("serverType"));
                    o.add("folders", folders);
                    return Engine.reply("0", o);
                }
                case "getLocalFolderList":
                case "getRemoteFolderList":
                    synchronized (LOCK) {
                        return folderList(name.equals("getRemoteFolderList"));
                    }
                case "favouriteFolder": {
                    List<String> favourites = Arrays.asList(Engine.str(req, "folders").split(","));
                    synchronized (LOCK) {
                        JsonObject state = folderState();
                        for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("folders").entrySet()) {
                            e.getValue().getAsJsonObject().addProperty("favourite", favourites.contains(e.getKey()) ? "1" : "0");
                        }
                        Engine.writeJson(stateFile(), state);
                    }
                    return Engine.reply("0");
                }
                case "pushFolder":
                    setFolderFlag(path, "pushFlag", Engine.str(req, "pushFlag"));
                    if ("1".equals(Engine.str(req, "pushFlag")) && !index(path).has("uidValidity")) {
                        // the folder's baseline: the poll announces what arrives after it, not what is there
                        refresh(path);
                    }
                    return Engine.reply("0");
                case "subscribeFolder":
                    synchronized (LOCK) {
                        folder(path).setSubscribed("1".equals(Engine.str(req, "subscribeFlag")));
                    }
                    setFolderFlag(path, "subscribeFlag", Engine.str(req, "subscribeFlag"));
                    return Engine.reply("0");
                case "newFolder":
                case "deleteFolder":
                    return editFolder(name.equals("newFolder"), path);
                case "processCalendarMail":
                    return answerInvitation(path, uid, Engine.str(req, "id"), Engine.str(req, "dealType"));
                case "mailLogout":
                    logout();
                    return Engine.reply("0");
                default:
                    return Engine.reply("1");
            }
        } catch (MessagingException | IOException | RuntimeException e) {
            return Engine.reply(code(e instanceof RuntimeException ? new MessagingException(e.toString(), e) : e),
                Engine.obj("uid", uid, "folderPath", path));
        }
    }

    private static String search(JsonObject req) {
        String path = Engine.str(req, "folderPath");
        String type = Engine.str(req, "searchType");
        List<String> keys = new ArrayList<>();
        if (req.has("searchKey") && req.get("searchKey").isJsonArray()) {
            req.getAsJsonArray("searchKey").forEach(k -> keys.add(k.getAsString().toLowerCase(Locale.ROOT)));
        }
        List<String> paths = new ArrayList<>();
        if (path.isEmpty()) {
            File[] dirs = cacheDir().listFiles(File::isDirectory);
            for (File d : dirs == null ? new File[0] : dirs) {
                paths.add(java.net.URLDecoder.decode(d.getName(), StandardCharsets.UTF_8));
            }
        } else {
            paths.add(view(path, req));
        }
        List<JsonObject> found = new ArrayList<>();
        for (String p : paths) {
            for (JsonObject item : cached(p)) {
                String from = item.get("from").toString();
                String to = item.get("to").toString() + item.get("cc").toString();
                String text = (type.equals("1") ? from : type.equals("2") ? to : type.equals("3") ? Engine.str(item, "subject")
                    : type.equals("4") ? Engine.str(item, "summary")
                    : from + to + Engine.str(item, "subject") + Engine.str(item, "summary")).toLowerCase(Locale.ROOT);
                if (keys.stream().allMatch(text::contains)) {
                    found.add(item);
                }
            }
        }
        int limit = number(Engine.str(req, "count"), 0);
        JsonObject o = listReply(path, found, limit > 0 ? limit : Integer.MAX_VALUE);
        o.addProperty("mailType", Engine.str(req, "mailType"));
        o.addProperty("searchType", type);
        o.addProperty("searchKey", String.join(" ", keys));
        return Engine.reply("0", o);
    }

    private static File answersFile() {
        return new File(Engine.dataDir(), "invitations.json");
    }

    private static String detail(String name, String path, String uid) throws MessagingException, IOException {
        MimeMessage m = message(real(path), uid);
        if (m == null) {
            return Engine.reply("1008", Engine.obj("uid", uid, "folderPath", path));
        }
        JsonObject item = index(real(path)).getAsJsonObject("items").getAsJsonObject(uid);
        JsonObject d = Mime.detail(m, uid, item, filesDir(real(path), uid), Engine.readJson(answersFile()),
            name.equals("getMailImage"));
        d.addProperty("folderPath", path);
        return Engine.reply("0", name.equals("getMailImage") ? Engine.obj("uid", uid) : d);
    }

    private static String attachment(JsonObject req, String path, String uid) throws MessagingException, IOException {
        String id = Engine.str(req, "attachID");
        JsonObject reply = Engine.obj("uid", uid, "attachID", id, "filePath", "", "asSavePath", "");
        String newName = Engine.str(req, "fileNewName");
        if (Engine.str(req, "fileName").length() > 255 || newName.length() > 255) {
            return Engine.reply("10003", reply);
        }
        MimeMessage m = message(real(path), uid);
        List<Part> parts = m == null ? List.of() : Mime.body(m).attachments;
        int index = id.matches(".*_\\d+") ? Integer.parseInt(id.replaceAll(".*_", "")) : -1;
        if (index < 0 || index >= parts.size()) {
            return Engine.reply("1", reply);
        }
        Part p = parts.get(index);
        String name = Mime.attachmentName(p, index);
        File out = Mime.attachmentFile(filesDir(real(path), uid), index, name);
        CANCELLED.remove(id);
        if (!out.exists()) {
            File partial = new File(out.getPath() + ".part");
            Files.createDirectories(out.getParentFile().toPath());
            long done = 0;
            try (InputStream in = p.getInputStream(); OutputStream o = new FileOutputStream(partial)) {
                byte[] buf = new byte[32768];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (CANCELLED.remove(id)) {
                        o.close();
                        partial.delete();
                        return Engine.reply("1003", reply);
                    }
                    o.write(buf, 0, n);
                    done += n;
                    MailJNIBridge.attachmentSizeChanged(uid, id, done, name);
                }
            }
            Files.move(partial.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            MailJNIBridge.attachmentSizeChanged(uid, id, done, name);
        }
        reply.addProperty("filePath", out.getPath());
        String saveDir = Engine.str(req, "path");
        // a save names the file (an open does not): with no path it goes to the device's public downloads
        if (saveDir.isEmpty() && !newName.isEmpty()) {
            saveDir = new File(Engine.storage(), "Download").getPath();
        }
        // "cloudpath://" asks for the file to be handed to the cloud app, which the app does itself
        if (!saveDir.isEmpty() && !saveDir.startsWith("cloudpath://")) {
            File saved = new File(saveDir, newName.isEmpty() ? name : newName);
            Files.createDirectories(saved.getParentFile().toPath());
            Files.copy(out.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
            reply.addProperty("asSavePath", saved.getPath());
        }
        return Engine.reply("0", reply);
    }

    /**
     * The mail a send or draft starts from: the one replied to or forwarded (replyUid), else the
     * draft or outbox mail itself; an edited draft has replyUid "0".
     */
    private static MimeMessage source(JsonObject req) throws MessagingException, IOException {
        String path = real(Engine.str(req, "folderPath"));
        String replied = Engine.str(req, "replyUid");
        String uid = replied.isEmpty() || replied.equals("0") ? Engine.str(req, "uid") : replied;
        return Engine.str(req, "folderPath").isEmpty() || uid.isEmpty() ? null : message(path, uid);
    }

    private static MimeMessage compose(JsonObject req) throws MessagingException, IOException {
        return Mime.compose(session(), req, new Account(Settings.load()).from(), source(req));
    }

    private static String send(JsonObject req) throws MessagingException, IOException {
        MimeMessage m;
        try {
            m = compose(req);
        } catch (IOException e) {
            return Engine.reply("4002");
        }
        String path = real(Engine.str(req, "folderPath"));
        String uid = Engine.str(req, "uid");
        synchronized (LOCK) {
            try {
                transport(m);
            } catch (MessagingException e) {
                Engine.log("send failed, kept in the outbox: " + e);
                TRIED.add(append(role("outbox"), m, new Flags(Flags.Flag.SEEN)));
                removeSource(sourcePath(req), uid);
                refresh(role("outbox"));
                Engine.push(failedPush(index(role("outbox")).getAsJsonObject("items").size()));
                return Engine.reply("0");
            }
            append(role("sent"), m, new Flags(Flags.Flag.SEEN));
            removeSource(sourcePath(req), uid);
            String replied = Engine.str(req, "replyUid");
            String type = Engine.str(req, "mailType");
            if (!replied.isEmpty() && type.matches("[1256]")) {
                Flags answered = type.matches("[26]") ? new Flags(Flags.Flag.ANSWERED) : new Flags(Mime.FORWARDED);
                onServer(path, Set.of(replied), false, (f, ms) -> f.setFlags(ms, answered, true));
            }
            refresh(role("sent"));
        }
        Engine.push(Engine.obj("msgCode", "mailSendSuccess"));
        return Engine.reply("0");
    }

    /**
     * The folder of the mail (uid) a send or draft replaces: the outbox when that is the folder
     * named, else the drafts, where a mail saved while being written is, whatever it replies to.
     */
    private static String sourcePath(JsonObject req) {
        String path = real(Engine.str(req, "folderPath"));
        return path.equals(role("outbox")) ? path : role("draft");
    }

    /** A draft or outbox mail that has been sent (or saved anew) leaves its folder. */
    private static void removeSource(String path, String uid) throws MessagingException, IOException {
        if (!uid.isEmpty() && (path.equals(role("draft")) || path.equals(role("outbox")))) {
            onServer(path, Set.of(uid), true, (f, ms) -> f.setFlags(ms, new Flags(Flags.Flag.DELETED), true));
        }
    }

    private static String draft(JsonObject req) throws MessagingException, IOException {
        MimeMessage m;
        try {
            m = compose(req);
        } catch (IOException e) {
            return Engine.reply("4002");
        }
        synchronized (LOCK) {
            Flags flags = new Flags(Flags.Flag.DRAFT);
            flags.add(Flags.Flag.SEEN);
            String uid = append(role("draft"), m, flags);
            removeSource(sourcePath(req), Engine.str(req, "uid").equals(uid) ? "" : Engine.str(req, "uid"));
            refresh(role("draft"));
            return Engine.reply("0", Engine.obj("uid", uid));
        }
    }

    private static String editFolder(boolean create, String path) throws MessagingException {
        synchronized (LOCK) {
            if (!create && roleOf(path) != null) {
                return Engine.reply("12001");
            }
            IMAPFolder f = folder(path);
            if (create ? f.exists() || !f.create(Folder.HOLDS_MESSAGES) : !f.exists() || !f.delete(true)) {
                return Engine.reply("1");
            }
            JsonObject state = folderState();
            if (create) {
                f.setSubscribed(true);
                state.getAsJsonObject("folders").add(path, Engine.obj("favourite", "0", "pushFlag", "0", "subscribeFlag", "1"));
            } else {
                for (String p : new ArrayList<>(state.getAsJsonObject("folders").keySet())) {
                    if (p.equals(path) || p.startsWith(path + "/")) {
                        state.getAsJsonObject("folders").remove(p);
                        Engine.deleteTree(dir(p));
                    }
                }
            }
            Engine.writeJson(stateFile(), state);
        }
        Engine.push(Engine.obj("msgCode", "refreshFolderList"));
        return Engine.reply("0");
    }

    /**
     * Accepts (dealType "0") or refuses ("1") an invitation: the schedule goes to the calendar part,
     * and an iCalendar REPLY goes to the organizer.
     */
    private static String answerInvitation(String path, String uid, String id, String dealType)
        throws MessagingException, IOException {
        MimeMessage m = message(real(path), uid);
        Mime.Body b = m == null ? null : Mime.body(m);
        if (b == null || b.calendar == null) {
            return Engine.reply("1");
        }
        JsonObject s = Mime.schedule(Mime.text(b.calendar), new JsonObject());
        boolean accept = "0".equals(dealType);
        String scheduleId = id.isEmpty() ? Engine.str(s, "id") : id;
        String organizer = Engine.str(s, "organizer");
        if (organizer.isEmpty() && m.getFrom() != null) {
            organizer = ((InternetAddress) m.getFrom()[0]).getAddress();
        }
        // the calendar part answers for the schedule; one it does not know yet is added first
        JsonObject answers = Engine.readJson(answersFile());
        String known = Engine.str(answers, "id:" + Engine.str(s, "id"));
        JsonObject q = s.deepCopy();
        q.addProperty("id", known.isEmpty() ? scheduleId : known);
        q.addProperty("exceptionStart", "0");
        q.addProperty("isOrganizer", "0");
        q.addProperty("isAllDayEvent", "0");
        q.add("creator", Engine.obj("address", organizer, "displayName", organizer));
        String op = accept ? "calendar.acceptSchedule" : "calendar.rejectSchedule";
        String code = Engine.str(Engine.parse(CalendarStore.call(op, q.toString())), "errorCode");
        if (!"0".equals(code) && known.isEmpty()) {
            q.remove("status");
            JsonObject created = Engine.parse(CalendarStore.call("calendar.createSchedule", q.toString()));
            q.addProperty("id", Engine.str(created, "id"));
            code = "0".equals(Engine.str(created, "errorCode")) ? Engine.str(Engine.parse(CalendarStore.call(op, q.toString())), "errorCode") : "1";
        }
        if (!"0".equals(code)) {
            return Engine.reply(code.isEmpty() ? "1" : code);
        }
        InternetAddress me = new Account(Settings.load()).from();
        String ics = String.join("\r\n", "BEGIN:VCALENDAR", "PRODID:-//mailengine//EN", "VERSION:2.0", "METHOD:REPLY",
            "BEGIN:VEVENT", "UID:" + Engine.str(s, "id"), "DTSTAMP:" + Mime.icsUtc(String.valueOf(System.currentTimeMillis() / 1000)),
            Engine.str(s, "start").isEmpty() ? "" : "DTSTART:" + Mime.icsUtc(Engine.str(s, "start")),
            Engine.str(s, "end").isEmpty() ? "" : "DTEND:" + Mime.icsUtc(Engine.str(s, "end")),
            "SUMMARY:" + Engine.str(s, "subject"), "ORGANIZER:mailto:" + organizer,
            "ATTENDEE;PARTSTAT=" + (accept ? "ACCEPTED" : "DECLINED") + ":mailto:" + me.getAddress(),
            "END:VEVENT", "END:VCALENDAR", "").replace("\r\n\r\n", "\r\n");
        String subject = (accept ? "Accepted: " : "Rejected: ") + Engine.str(s, "subject");
        MimeMessage answer = Mime.simple(session(), me, InternetAddress.parse(organizer), subject,
            me.getAddress() + (accept ? " has accepted " : " has declined ") + Engine.str(s, "subject"), ics, "REPLY");
        synchronized (LOCK) {
            transport(answer);
            append(role("sent"), answer, new Flags(Flags.Flag.SEEN));
            answers = Engine.readJson(answersFile());
            answers.addProperty(Engine.str(s, "id"), accept ? "4" : "5");
            answers.addProperty("id:" + Engine.str(s, "id"), Engine.str(q, "id"));
            Engine.writeJson(answersFile(), answers);
        }
        // the answered invitation leaves its folder, as the app takes it off the list
        move(real(path), role("trash"), Set.of(uid));
        return Engine.reply("0");
    }
}
