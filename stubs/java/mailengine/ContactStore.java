/*
 * Part of the stand-in for the app's native engine: the contact side of ContactDAOImpl's natives.
 * It keeps the local address book (with the flag that tells whether a contact was exported to the
 * phone) and the buffer of server contacts already looked up in contacts.json in the engine's data
 * folder. The server directory is mailengine/directory.json on the class path. Records use the
 * server field names of assets/custom/ContactMap.properties.
 */
package mailengine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactStore {
    /** Fields every contact record carries in a reply, "" when unknown. */
    private static final String[] FIELDS = {"id", "type", "name", "displayName", "clientDisplayName",
        "asciiName", "emailAddress1", "number", "mobilePhone", "homePhone", "businessPhone", "department",
        "address", "icon"};

    private static final String EMAIL = "emailAddress1";

    /** Internal flag: "1" once the local contact has been exported to the phone. */
    private static final String SYNCED = "syncStatus";

    /** Batch size of getNoDisplayNameContactList; the app asks again while a batch is full. */
    private static final int BATCH = 100;

    private ContactStore() {
    }

    public static synchronized String call(String method, String arg) {
        try {
            JSONObject req = (arg == null || arg.trim().isEmpty()) ? new JSONObject() : new JSONObject(arg);
            JSONObject db = load();
            JSONArray local = db.getJSONArray("local");
            JSONArray buffer = db.getJSONArray("buffer");
            JSONObject ok = new JSONObject().put("errorCode", "0");
            switch (method.substring(method.indexOf('.') + 1)) {
                case "addContact": {
                    int id = db.optInt("nextId", 1);
                    JSONObject c = new JSONObject(req.toString());
                    c.remove("errorCode");
                    c.put("id", String.valueOf(id)).put("type", "0").put(SYNCED, "0");
                    local.put(c);
                    save(db.put("nextId", id + 1));
                    return ok.put("id", String.valueOf(id)).toString();
                }
                case "editContact": {
                    JSONObject c = find(local, "id", req.optString("id"));
                    if (c == null) {
                        return error();
                    }
                    for (Iterator<String> keys = req.keys(); keys.hasNext();) {
                        String key = keys.next();
                        if (!"errorCode".equals(key) && !"id".equals(key) && !"type".equals(key)) {
                            c.put(key, req.get(key));
                        }
                    }
                    // the changed contact is exported to the phone again
                    c.put(SYNCED, "0");
                    save(db);
                    return ok.toString();
                }
                case "delContact": {
                    Set<String> ids = idSet(req);
                    int before = local.length();
                    for (int i = local.length() - 1; i >= 0; i--) {
                        if (ids.contains(local.getJSONObject(i).optString("id"))) {
                            local.remove(i);
                        }
                    }
                    save(db);
                    return before > local.length() ? ok.toString() : error();
                }
                case "getLocalContacts": {
                    List<JSONObject> hits = new ArrayList<JSONObject>();
                    for (JSONObject c : all(local)) {
                        if (!req.has("type") || req.optString("type").equals(c.optString("type"))) {
                            hits.add(c);
                        }
                    }
                    return list(hits, "name");
                }
                case "getUnSyncContacts": {
                    List<JSONObject> hits = new ArrayList<JSONObject>();
                    for (JSONObject c : all(local)) {
                        if (!"1".equals(c.optString(SYNCED))) {
                            hits.add(c);
                        }
                    }
                    return list(hits, "name");
                }
                case "setContactSyncStatus": {
                    Set<String> ids = idSet(req);
                    for (JSONObject c : all(local)) {
                        if (ids.contains(c.optString("id"))) {
                            c.put(SYNCED, "1");
                        }
                    }
                    save(db);
                    return ok.toString();
                }
                case "getNoDisplayNameContactList": {
                    List<JSONObject> hits = new ArrayList<JSONObject>();
                    for (JSONObject c : localAndBuffer(local, buffer)) {
                        if (hits.size() < BATCH && c.optString("clientDisplayName").isEmpty()) {
                            hits.add(c);
                        }
                    }
                    return list(hits, null);
                }
                case "updateDisplayNameList": {
                    JSONArray items = req.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject c = find("-2".equals(item.optString("type")) ? buffer : local, "id",
                                item.optString("id"));
                        if (c != null) {
                            c.put("clientDisplayName", item.optString("clientDisplayName"));
                        }
                    }
                    save(db);
                    return ok.toString();
                }
                case "getLocalAndBufferContacts":
                    return list(search(localAndBuffer(local, buffer), cond(req)),
                            req.optString("sortField", "department"));
                case "getRemoteContacts": {
                    List<JSONObject> hits = new ArrayList<JSONObject>();
                    for (JSONObject c : search(all(directory()), cond(req))) {
                        hits.add(remember(buffer, c));
                    }
                    save(db);
                    return list(hits, req.optString("sortField", "department"));
                }
                case "getRemoteContact": {
                    JSONObject c = find(directory(), EMAIL, req.optString(EMAIL));
                    if (c == null) {
                        return single(null, "1");
                    }
                    c = remember(buffer, c);
                    save(db);
                    return single(c, "0");
                }
                case "getLocalOrBufferContact": {
                    String email = req.optString(EMAIL);
                    if ("0".equals(req.optString("type"))) {
                        JSONObject c = find(local, EMAIL, email);
                        return single(c, c == null ? "1" : "0");
                    }
                    JSONObject c = find(buffer, EMAIL, email);
                    if (c == null && (c = find(directory(), EMAIL, email)) != null) {
                        c = remember(buffer, c);
                        save(db);
                    }
                    return single(c, c == null ? "1" : "0");
                }
                case "syncLocalContact": {
                    // buffered server contacts are refreshed from the directory; gone ones drop out
                    JSONArray dir = directory();
                    for (int i = buffer.length() - 1; i >= 0; i--) {
                        JSONObject old = buffer.getJSONObject(i);
                        JSONObject now = find(dir, "id", old.optString("id"));
                        if (now == null) {
                            buffer.remove(i);
                        } else {
                            buffer.put(i, new JSONObject(now.toString()).put("type", "-2")
                                    .put("clientDisplayName", old.optString("clientDisplayName")));
                        }
                    }
                    save(db);
                    return ok.put("count", String.valueOf(local.length() + buffer.length())).toString();
                }
                case "clearUIDiplayName": {
                    for (JSONObject c : localAndBuffer(local, buffer)) {
                        c.put("clientDisplayName", "");
                    }
                    save(db);
                    return ok.toString();
                }
                default:
                    return error();
            }
        } catch (JSONException | IOException e) {
            return error();
        }
    }

    private static String error() {
        return "{\"errorCode\":\"1\"}";
    }

    private static Set<String> idSet(JSONObject req) {
        return new HashSet<String>(Arrays.asList(req.optString("ids").split(",")));
    }

    private static List<JSONObject> all(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private static List<JSONObject> localAndBuffer(JSONArray local, JSONArray buffer) throws JSONException {
        List<JSONObject> out = all(local);
        out.addAll(all(buffer));
        return out;
    }

    /** First record whose field equals the value, ignoring case; null when none. */
    private static JSONObject find(JSONArray a, String field, String value) throws JSONException {
        for (JSONObject c : all(a)) {
            if (!value.isEmpty() && value.equalsIgnoreCase(c.optString(field))) {
                return c;
            }
        }
        return null;
    }

    /** Records whose name, pinyin, address or department contain cond; all of them for no cond. */
    private static List<JSONObject> search(List<JSONObject> from, String cond) {
        if (cond == null) {
            return from;
        }
        String key = squeeze(cond);
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject c : from) {
            for (String f : new String[] {"name", "displayName", "asciiName", "pingyin", EMAIL, "department"}) {
                if (squeeze(c.optString(f)).contains(key)) {
                    hits.add(c);
                    break;
                }
            }
        }
        return hits;
    }

    private static String cond(JSONObject req) throws JSONException {
        return req.isNull("cond") ? null : req.getString("cond");
    }

    private static String squeeze(String s) {
        return s.replace(" ", "").toLowerCase(Locale.ROOT);
    }

    /** Keeps a server contact in the buffer (type "-2") and returns the buffered copy. */
    private static JSONObject remember(JSONArray buffer, JSONObject dirEntry) throws JSONException {
        JSONObject c = find(buffer, "id", dirEntry.optString("id"));
        if (c == null) {
            c = new JSONObject(dirEntry.toString()).put("type", "-2");
            buffer.put(c);
        }
        return c;
    }

    private static JSONObject out(JSONObject c) throws JSONException {
        JSONObject o = new JSONObject(c.toString());
        o.remove(SYNCED);
        // nothing is selected in a freshly read list; the app only compares this flag
        o.put("isSelected", "0");
        for (String f : FIELDS) {
            if (!o.has(f)) {
                o.put(f, "");
            }
        }
        return o;
    }

    private static String single(JSONObject c, String errorCode) throws JSONException {
        return out(c == null ? new JSONObject() : c).put("errorCode", errorCode).toString();
    }

    private static String list(List<JSONObject> items, final String sortField) throws JSONException {
        List<JSONObject> sorted = new ArrayList<JSONObject>(items);
        Comparator<JSONObject> byName = Comparator.comparing(c -> c.optString("name").toLowerCase(Locale.ROOT));
        sorted.sort(sortField == null ? (a, b) -> 0
                : Comparator.<JSONObject, String>comparing(c -> c.optString(sortField)).thenComparing(byName));
        JSONArray a = new JSONArray();
        for (JSONObject c : sorted) {
            a.put(out(c));
        }
        return new JSONObject().put("errorCode", "0").put("count", sorted.size()).put("items", a).toString();
    }

    private static JSONArray directory() throws IOException, JSONException {
        try (InputStream in = ContactStore.class.getResourceAsStream("/mailengine/directory.json")) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static File file() {
        return new File(Engine.dataDir(), "contacts.json");
    }

    private static JSONObject load() throws IOException, JSONException {
        File f = file();
        JSONObject db = f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                : new JSONObject();
        if (!db.has("local")) {
            db.put("local", new JSONArray()).put("buffer", new JSONArray());
        }
        return db;
    }

    private static void save(JSONObject db) throws IOException {
        File f = file();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
    }
}
