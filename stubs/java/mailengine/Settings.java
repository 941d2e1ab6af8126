/*
 * Stand-in for the app's native mail engine: the settings part (SettingsDAO). The settings are
 * one flat JSON object in <data>/settings.json over the defaults below; the gateway policy keys
 * come from the policy file.
 */
package mailengine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

final class Settings {
    private static final String[] DEFAULTS = {
        // SettingsCommonBD
        "icon", "", "logLevelEn", "0", "showPicture", "1", "showPortrait", "1", "mailNumPerPage", "20",
        "mailSummaryRowsNum", "2", "mailAutoDownloadNum", "50", "mailSyncDays", "7", "mailDownloadMode", "2",
        "calendarSyncDays", "30", "mailArrivalRmdMode", "0", "mailSendRmdMode", "0", "dateRmdMode", "0",
        "doNotDisturbMode", "0", "mailSignature", "", "isPushEnable", "1", "mailSaveDays", "0",
        "alwaysSaveMarkedMail", "1", "defaultFldPath", "", "showMailContacts", "0", "showCalendarContacts", "0",
        "displayName", "", "isSimplePWDEnable", "0", "fetchMailInterval", "0", "loginModeType", "0",
        "sendSucSoundEn", "1",
        // SettingsMailServerBD
        "mailDomain", "", "userName", "", "mailAddress", "", "password", "", "passwordEnc", "", "serverType", "0",
        "easServerAddress", "", "easTransSecurityCfg", "0", "easServerPort", "80", "sendServerAddress", "",
        "sendServerPort", "25", "receiveServerAddress", "", "receiveTransSecurityCfg", "0", "receiveServerPort", "143",
        "rememberPwdFlag", "1", "gatewayUserName", "", "deviceID", "", "easTraveler", "/servlet/traveler",
        // SettingsGatewayBD
        "internetAddress", "", "intranetAddress", "", "gatewayAccount", "", "gatewayAutoLogin", "0",
        "internetPort", "443", "intranetPort", "443",
    };
    private static final String[] GATEWAY_KEYS = {"internetAddress", "intranetAddress", "internetPort", "intranetPort"};

    private Settings() {
    }

    private static File file() {
        return new File(Engine.dataDir(), "settings.json");
    }

    /** Defaults, then the saved values, then the gateway policy: never null, every key present. */
    static synchronized JsonObject load() {
        JsonObject all = Engine.obj(DEFAULTS);
        for (Map.Entry<String, JsonElement> e : Engine.readJson(file()).entrySet()) {
            all.add(e.getKey(), e.getValue());
        }
        for (String key : Gateway.POLICY_KEYS) {
            all.addProperty(key, Gateway.policy(key));
        }
        return all;
    }

    static String get(String key) {
        return Engine.str(load(), key);
    }

    static synchronized void save(JsonObject changes) {
        JsonObject saved = Engine.readJson(file());
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            if (!e.getValue().isJsonNull()) {
                saved.add(e.getKey(), e.getValue());
            }
        }
        // the gateway account is the gateway user the mail account was last saved or logged in with
        if (!Engine.str(changes, "gatewayUserName").isEmpty()) {
            saved.addProperty("gatewayAccount", Engine.str(changes, "gatewayUserName"));
        }
        Engine.writeJson(file(), saved);
    }

    /** A mail account is set up once a login has succeeded and not been logged out since. */
    static boolean loggedIn() {
        return "1".equals(get("loginOk"));
    }

    static String call(String name, JsonObject req) {
        switch (name) {
            case "getAllSettings":
                return load().toString();
            case "saveMailSettings":
            case "setMailCustomConfig": {
                JsonObject changes = new JsonObject();
                JsonArray configs = req.has("configs") && req.get("configs").isJsonArray() ? req.getAsJsonArray("configs") : new JsonArray();
                for (JsonElement c : configs) {
                    changes.addProperty(Engine.str(c.getAsJsonObject(), "key"), Engine.str(c.getAsJsonObject(), "value"));
                }
                if (name.equals("setMailCustomConfig")) {
                    // the packaged configuration seeds the gateway addresses; the user's own choice stays
                    JsonObject saved = Engine.readJson(file());
                    JsonObject seeds = new JsonObject();
                    for (String key : GATEWAY_KEYS) {
                        if (changes.has(key) && !saved.has(key)) {
                            seeds.add(key, changes.get(key));
                        }
                    }
                    seeds.add("customConfig", changes);
                    changes = seeds;
                }
                save(changes);
                return Engine.reply("0");
            }
            case "saveMailServerSettings":
                save(req);
                return Engine.reply("0");
            case "saveIcon": {
                // the engine keeps its own copy: the app deletes the picture it hands in
                String icon = Engine.str(req, "icon");
                File picture = new File(icon.startsWith("file://") ? icon.substring(7) : icon);
                if (picture.isFile()) {
                    File copy = new File(Engine.dataDir(), "head.png");
                    try {
                        Files.copy(picture.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        return Engine.reply("1");
                    }
                    icon = "file://" + copy.getPath();
                }
                save(Engine.obj("icon", icon));
                return Engine.reply("0", Engine.obj("icon", icon));
            }
            case "saveAutoLogin":
            case "saveLoginModeType":
                save(req);
                return Engine.reply("0");
            case "updateMailPWD": {
                String password = Engine.str(req, "password");
                save(password.isEmpty() ? Engine.obj("password", "", "loginOk", "0") : Engine.obj("password", password));
                return Engine.reply("0");
            }
            case "clearSettingsInfo":
                // the account goes with its cached mail and folders
                Mail.logout();
                Mail.clear(true);
                file().delete();
                return Engine.reply("0");
            case "clearMailDBData":
                Mail.clear(true);
                return Engine.reply("0");
            case "clearCacheData":
                Mail.clear(false);
                return Engine.reply("0");
            case "getCachedFolderSize":
                return Engine.reply("0", Engine.obj("folderSize", String.valueOf(Engine.size(Mail.cacheDir()))));
            case "sendLogToGateWay":
            case "w3Cookies":
                return Gateway.call(name, req.toString());
            default:
                return Engine.reply("1");
        }
    }
}
