/*
 * Captures uncaught exceptions for the whole process. init stores the context and the previous
 * default handler, then installs this singleton in its place. On a crash with external storage
 * mounted, device and build details are gathered into a shared map and written, together with the
 * stack trace and its causes, to a timestamped text file; after a three-second pause every
 * registered proxy is notified. The previous handler then runs and the process is killed. init
 * must run before a crash, because the context and the previous handler come only from it.
 */
package com.huawei.anyoffice.mail.svn.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.anyoffice.log.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly; the private constructor keeps other instances from being made.
     */
    private static CrashHandler instance = new CrashHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Filled by collectDeviceInfo and read by saveCrashInfo2File. Entries persist and are
     * overwritten by key on later calls.
     */
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    /**
     * Uses the default locale, unlike the Locale.US format used for the file name.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private String logDirName = "";
    /**
     * Notified in the order added, and only when external storage is mounted at crash time.
     */
    private List<CrashHandlerProxy> proxies = new ArrayList<CrashHandlerProxy>();

    public void addProxy(CrashHandlerProxy proxy) {
        proxies.add(proxy);
    }

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        context = ctx;
        // Keeps the handler that was installed before, so each crash is still passed on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // When storage is not mounted, nothing is saved and no proxy runs; control goes straight
        // to the previous handler.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (!handleException(ex)) {
                defaultHandler.uncaughtException(thread, ex);
                return;
            }

            try {
                // An interrupt during this wait skips every proxy call, because the calls sit in
                // the same try block.
                Thread.sleep(3000);

                if (proxies.size() > 0) {
                    for (CrashHandlerProxy p : proxies) {
                        p.onCrash(ex);
                    }
                }
            } catch (InterruptedException e) {
                L.logWithLevel(1, "CrashHandler -> uncaughtException throw InterruptedException");
            }
        }

        // Runs on both the mounted and unmounted paths, always before the process kill.
        defaultHandler.uncaughtException(thread, ex);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public boolean handleException(Throwable ex) {
        collectDeviceInfo(context);
        saveCrashInfo2File(ex);
        return true;
    }

    public void collectDeviceInfo(Context ctx) {
        String time = dateFormat.format(new Date());

        deviceInfo.put("CrashTime", time);

        try {
            PackageManager pm = ctx.getPackageManager();
            // A NameNotFoundException leaves the version entries out of the map. A null
            // versionName is stored as the text "null".
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            L.logWithLevel(1, "NameNotFoundException");
        }

        // Reads every field declared on Build by reflection; field.get ignores its argument for
        // static fields. A field that cannot be read is logged and skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                deviceInfo.put(field.getName(), field.get("").toString());
                Log.d("CrashHandler", field.getName() + ":" + field.get(""));
            } catch (IllegalArgumentException e) {
                L.logWithLevel(1, "IllegalArgumentException");
            } catch (IllegalAccessException e) {
                L.logWithLevel(1, "IllegalAccessException");
            }
        }
    }

    private String saveCrashInfo2File(Throwable ex) {

        if (ex == null) {
            return null;
        }

        // Each map entry becomes one key=value line ending in CRLF, in HashMap iteration order,
        // placed before the trace.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\r\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();

        // print cause log
        L.logWithLevel(1, "crashHandler = " + writer.toString());
        // printStackTrace above already includes a Caused by section. This loop then appends each
        // cause's own trace, from outer to inner. The log call before the loop holds only the
        // first trace.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);

        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        // The name is the timestamp in yyyy-MM-dd-HH-mm-ss form followed by
        // -anymail-crash-Java.txt, so two crashes within the same second write to the same name.
        String fileName = time + "-anymail-crash-" + "Java" + ".txt";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileOutputStream fos = null;
            try {
                // A null or empty logDirName falls back to AnyOffice, giving the path <external
                // storage>/AnyOffice/log/crash.
                String outputPath = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator
                        + (TextUtils.isEmpty(logDirName) ? "AnyOffice" : logDirName) + File.separator + "log"
                        + File.separator + "crash";

                File dir = new File(outputPath);

                if (!dir.exists()) {
                    try {
                        // A failed mkdirs is only logged. The FileOutputStream below then throws
                        // FileNotFoundException, which is caught and logged.
                        if(!dir.mkdirs()){
                            L.logWithLevel(1, "saveCrashInfo2File mkdirs filed");
                        }
                    } catch (Exception e) {
                        L.logWithLevel(1, "saveCrashInfo2File mkdirs filed");
                    }
                }

                fos = new FileOutputStream(new File(dir, fileName));
                fos.write(sb.toString().getBytes("UTF-8"));

                // the file name is only returned when the file was written
                return fileName;
            } catch (FileNotFoundException e) {
                L.logWithLevel(1, "FileNotFoundException");
            } catch (IOException e) {
                L.logWithLevel(1, "IOException");
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        L.infoWithTag("CrashHandler", "saveCrashInfo2File IOException");
                    }

                }
            }
        }

        return null;
    }

    /**
     * Takes effect on the next crash write; saveCrashInfo2File checks it only for being null or
     * empty.
     */
    public void setLogDirName(String logDirName) {
        this.logDirName = logDirName;
    }
}
