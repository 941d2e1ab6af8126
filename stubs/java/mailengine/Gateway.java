/*
 * Stand-in for the app's native mail engine: its gateway side (app policy, device binding,
 * violations, multi-factor codes, welcome leaflet, privacy statement, log upload, SSO cookies).
 * There is no gateway here; its answers come from one policy file,
 * mailengine/gateway-policy.properties on the class path, over which the file that the system
 * property mailengine.policy names (if any) sets its own keys: that is how a test gives the
 * gateway another policy. Multi-factor codes are real: a fresh code is mailed to the account's own
 * address and checked with an expiry. The welcome leaflet is the policy's picture, handed over
 * as the file the gateway would have downloaded.
 */
package mailengine;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Properties;

final class Gateway {
    /** The policy keys that getAllSettings shows (SettingsGatewayPolicyBD) and nativeGetAppPolicy returns. */
    static final String[] POLICY_KEYS = {"dataIsolationEn", "offlineLoginEn", "onlineBrowseEn", "mailEn", "sendMailEn",
        "attachmentSaveEn", "attachmentForwardEn", "attachmentSendEn", "extendWorkingFileEn", "autoLoginEn", "mailProtocol"};
    private static final String[] VIOLATIONS = {"rootFlag", "nopasswdFlag", "decryptFlag", "osverFlag", "appNormalFlag",
        "loginFlag", "appNeedFlag", "mdmcfgFlag"};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String POLICY_PROPERTY = "mailengine.policy";
    private static Properties policy;
    private static String policyFrom;
    private static final Object CODE_LOCK = new Object();
    private static String code;
    private static long codeExpiry;

    private Gateway() {
    }

    static synchronized String policy(String key) {
        String from = System.getProperty(POLICY_PROPERTY, "");
        if (policy == null || !from.equals(policyFrom)) {
            policy = new Properties();
            policyFrom = from;
            try (InputStream in = Gateway.class.getResourceAsStream("/mailengine/gateway-policy.properties")) {
                if (in != null) {
                    policy.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                if (!from.isEmpty()) {
                    policy.load(Files.newBufferedReader(new File(from).toPath(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                Engine.log("policy file unreadable: " + e);
            }
        }
        return policy.getProperty(key, "").trim();
    }

    static String call(String name, String arg) {
        switch (name) {
            case "nativeGetAppPolicy": {
                JsonObject o = new JsonObject();
                for (String key : POLICY_KEYS) {
                    o.addProperty(key, policy(key));
                }
                o.addProperty("mdm", policy("mdm"));
                return Engine.reply("0", o);
            }
            case "nativeCheckBind":
                return Engine.reply("0", Engine.obj("bind", policy("bind")));
            case "nativeCheckViolation": {
                JsonObject webInfo = new JsonObject();
                String set = "," + policy("violations").replace(" ", "") + ",";
                for (String flag : VIOLATIONS) {
                    webInfo.addProperty(flag, set.contains("," + flag + ","));
                }
                JsonObject o = new JsonObject();
                o.add("webInfo", webInfo);
                return Engine.reply("0", o);
            }
            case "nativeMDMCheckBind": {
                JsonObject o = Engine.obj("factorType", policy("factorType"), "phoneNumber", policy("phoneNumber"),
                    "mailAddr", Settings.get("mailAddress"));
                o.addProperty("state", Integer.parseInt(policy("state").isEmpty() ? "0" : policy("state")));
                return Engine.reply("0", o);
            }
            case "nativeRequestFactorValue":
                return requestCode();
            case "nativeCheckFactorValue":
                return checkCode(Engine.str(Engine.parse(arg), "factorValue"));
            case "nativeGetLeafletInfo":
                return leaflet(Engine.str(Engine.parse(arg), "picInfo"));
            case "nativeGetPrivacyStatement":
                return Engine.reply("0", Engine.obj("privacyStatement", policy("privacyStatement." + arg)));
            case "sendLogToGateWay": {
                // the upload lands in the engine's uploads folder, where the gateway would have kept it
                File log = new File(Engine.str(Engine.parse(arg), "postFilePath"));
                try {
                    File dir = new File(Engine.dataDir(), "uploads");
                    Files.createDirectories(dir.toPath());
                    Files.copy(log.toPath(), new File(dir, log.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return Engine.reply("0");
                } catch (IOException e) {
                    return Engine.reply("1");
                }
            }
            case "w3Cookies": {
                JsonArray cookies = new JsonArray();
                for (String c : policy("w3Cookies").split(";;")) {
                    if (!c.trim().isEmpty()) {
                        cookies.add(c.trim());
                    }
                }
                JsonObject o = new JsonObject();
                o.add("cookie", cookies);
                return Engine.reply("0", o);
            }
            default: // nativeSetLogLevel, nativeSetPubAccountUsable, nativeSetSDKAutoKeepAlive
                return Engine.reply("0");
        }
    }

    /** The policy's leaflet picture (a resource beside the policy file), copied to where a download would put it. */
    private static String leaflet(String picInfo) {
        String picture = policy("leaflet");
        String status = policy("leafletStatus");
        if (picture.isEmpty() || status.isEmpty() || "0".equals(status) || "2".equals(status)) {
            return Engine.reply("0", Engine.obj("status", status.isEmpty() ? "0" : status, "fullPath", "", "extension", ""));
        }
        String extension = picture.substring(picture.lastIndexOf('.') + 1);
        File file = new File(Engine.dataDir(), "leaflet/" + picInfo.replaceAll("[^\\w]", "_") + "." + extension);
        try (InputStream in = Gateway.class.getResourceAsStream("/mailengine/" + picture)) {
            if (in == null) {
                return Engine.reply("1");
            }
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return Engine.reply("1");
        }
        return Engine.reply("0", Engine.obj("status", status, "fullPath", file.getAbsolutePath(), "extension", extension));
    }

    private static String requestCode() {
        String issued = String.format("%06d", RANDOM.nextInt(1000000));
        String seconds = policy("factorCodeSeconds");
        String error = Mail.sendToSelf("Verification code", "Your verification code is " + issued + ". It is valid for "
            + seconds + " seconds.");
        if (error != null) {
            JsonObject o = new JsonObject();
            o.addProperty("state", 4);
            return Engine.reply(error, o);
        }
        synchronized (CODE_LOCK) {
            code = issued;
            codeExpiry = System.currentTimeMillis() + Long.parseLong(seconds) * 1000;
        }
        return Engine.reply("0");
    }

    private static String checkCode(String value) {
        JsonObject o = new JsonObject();
        synchronized (CODE_LOCK) {
            if (code == null || !code.equals(value.trim())) {
                o.addProperty("state", 2);
            } else if (System.currentTimeMillis() > codeExpiry) {
                o.addProperty("state", 1);
            } else {
                code = null;
                o.addProperty("state", 0);
            }
        }
        return Engine.reply("0", o);
    }
}
