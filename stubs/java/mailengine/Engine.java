/*
 * Stand-in for the app's native mail engine (libanymail and libanyoffice_Log). Every native
 * method of MailJNIBridge, L and the dao impls forwards here by name. Engine keeps the data
 * folder and the log file, dispatches to the settings, mail, gateway, contact and calendar
 * parts, and pushes events back to the app from one background thread.
 */
package mailengine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Engine {
    private static volatile File dataDir;
    private static PrintWriter logFile;
    private static final ExecutorService PUSHES = Executors.newSingleThreadExecutor(r -> daemon(r, "engine-push"));

    private Engine() {
    }

    public static String call(String method, String[] args) {
        String arg = args != null && args.length > 0 ? args[0] : null;
        try {
            if (method.startsWith("contact.")) {
                return ContactStore.call(method, arg);
            } else if (method.startsWith("calendar.")) {
                return CalendarStore.call(method, arg);
            } else if (method.startsWith("settings.")) {
                return Settings.call(method.substring(9), parse(arg));
            } else if (method.startsWith("mail.")) {
                return Mail.call(method.substring(5), parse(arg));
            } else if (method.equals("log.Init")) {
                return initLog(args[0], args[1]);
            } else if (method.equals("log.writeLogToFile")) {
                return writeLog(args[0], args[1], args[2]);
            }
            return bridge(method.substring(method.indexOf('.') + 1), arg);
        } catch (Exception e) {
            log("call " + method + " failed: " + e);
            return reply("1");
        }
    }

    private static String bridge(String name, String arg) {
        switch (name) {
            case "nativeInit": {
                JsonObject req = parse(arg);
                dataDir = new File(str(req, "sdcardPath"), "AnyMail/engine");
                Settings.save(obj("deviceID", str(req, "deviceID")));
                if (!Settings.loggedIn()) {
                    return reply("1006");
                }
                Mail.start();
                push(obj("msgCode", "online"));
                return reply("0");
            }
            case "nativeMailLogin":
                return Mail.login(parse(arg));
            case "nativeSuspendThread":
            case "nativeResumeThread":
                Mail.suspend(name.equals("nativeSuspendThread"));
                return reply("0");
            default:
                return Gateway.call(name, arg);
        }
    }

    /**
     * Sends a mail of the engine's own (calendar invitations and cancellations) from the account to
     * a comma list of addresses, with an iCalendar part when ics is given; null when sent, else the
     * error code.
     */
    static String sendSystemMail(String to, String subject, String body, String ics) {
        return Mail.sendSystem(to, subject, body, ics);
    }

    /** A key of the gateway's policy (mailengine/gateway-policy.properties), for the SDK stand-ins. */
    public static String policy(String key) {
        return Gateway.policy(key);
    }

    /** The engine's own files: <sdcard>/AnyMail/engine, told by nativeInit or derived from the log folder last opened. */
    static File dataDir() {
        File dir = dataDir;
        return dir != null ? dir : new File(System.getProperty("java.io.tmpdir"), "AnyMail/engine");
    }

    /** The device's storage (the sdcardPath of nativeInit), in which the engine's own files lie. */
    static File storage() {
        return dataDir().getParentFile().getParentFile();
    }

    private static synchronized String initLog(String dir, String fileName) {
        File folder = new File(dir);
        dataDir = new File(folder.getParentFile(), "engine"); // the log's storage, until nativeInit names it
        try {
            Files.createDirectories(folder.toPath());
            if (logFile != null) {
                logFile.close();
            }
            logFile = new PrintWriter(new FileWriter(new File(folder, fileName), StandardCharsets.UTF_8, true), true);
            return "0";
        } catch (IOException e) {
            return "-1";
        }
    }

    private static synchronized String writeLog(String level, String tag, String msg) {
        if (logFile == null) {
            return "1";
        }
        logFile.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + tag + " " + msg);
        return "0";
    }

    static void log(String msg) {
        writeLog("3", "engine", msg);
    }

    /** Pushes go out one by one on the engine's thread: pushJNICallback waits for the app's MessageService. */
    static void push(JsonObject msg) {
        String json = msg.toString();
        PUSHES.execute(() -> MailJNIBridge.pushJNICallback(json));
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.setContextClassLoader(Engine.class.getClassLoader());
        return t;
    }

    // JSON helpers shared by the parts

    static JsonObject parse(String json) {
        try {
            JsonElement e = json == null || json.isEmpty() ? null : JsonParser.parseString(json);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static String reply(String errorCode) {
        return obj("errorCode", errorCode).toString();
    }

    static String reply(String errorCode, JsonObject o) {
        o.addProperty("errorCode", errorCode);
        return o.toString();
    }

    static JsonObject readJson(File f) {
        try {
            return f.isFile() ? parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JsonObject();
        } catch (IOException e) {
            return new JsonObject();
        }
    }

    static void writeJson(File f, JsonObject o) {
        try {
            Files.createDirectories(f.getParentFile().toPath());
            Files.write(f.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log("cannot write " + f + ": " + e);
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    static long size(File f) {
        File[] children = f.listFiles();
        long n = f.isFile() ? f.length() : 0;
        if (children != null) {
            for (File c : children) {
                n += size(c);
            }
        }
        return n;
    }
}
