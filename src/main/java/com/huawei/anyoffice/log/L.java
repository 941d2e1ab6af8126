/*
 * Static logger that sends each message to logcat while console output is enabled and, separately,
 * to a native file log when the message level passes the threshold. Every public entry point
 * funnels into logInternalWithTag, which reads the static flags, tag and level that the setters
 * change. initLogFile points the native side at a file once; when the native write has no bound
 * implementation, tryWriteLog absorbs the UnsatisfiedLinkError.
 */
package com.huawei.anyoffice.log;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class L {

	private static boolean enabled = false;
	private static boolean fileLogEnabled = true;
	/**
	 * Threshold for the file only: a message is written when its level is at most this. With DEBUG
	 * (3), levels 1 and 3 pass, but INFO (4) and the 10 used by logInOut and logTrace do not.
	 */
	private static int level = Log.DEBUG;
	private static String tag = "";

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	public static void setFileLogEnabled(boolean enable) {
		fileLogEnabled = enable;
	}

	public static void setLevel(int logLevel) {
		level = logLevel;
	}

	public static void setTag(String myLogTag) {
		tag = myLogTag;
	}

	public static void logWithLevel(int iLevel, String msg) {
		logInternal(iLevel, msg);
	}

	public static void logWithTag(int iLevel, String myTag, String msg) {
		logInternalWithTag(iLevel, myTag, msg);
	}

	public static void info(String msg) {
		logInternal(Log.INFO, msg);
	}

	public static void infoWithTag(String myTag, String msg) {
		logInternalWithTag(Log.INFO, myTag, msg);
	}

	public static void logMethodStart() {
		Exception e = new Exception();
		// Index 0 is this method's own frame, where the exception was built, and index 1 is its
		// direct caller, so the line names whoever called logMethodStart.
		StackTraceElement element = e.getStackTrace()[1];
		String traceInfo = element.toString() + " start";
		logInternal(Log.DEBUG, traceInfo);
	}

	public static void logMethodEnd() {
		Exception e = new Exception();
		StackTraceElement element = e.getStackTrace()[1];
		String traceInfo = element.toString() + " end";
		logInternal(Log.DEBUG, traceInfo);
	}

	public static void logTagged(String mesTag, String message) {
		StringBuilder buf = new StringBuilder();
		buf.append("[").append(mesTag).append("]").append(message);
		logInternal(Log.DEBUG, buf.toString());
	}

	public static void logInOut(String args, String rets) {
		Exception e = new Exception();
		StackTraceElement element = e.getStackTrace()[1];
		StringBuilder buf = new StringBuilder();
		buf.append("[").append(element.toString()).append("]");
		buf.append("[IN]").append(args);
		buf.append("[OUT]").append(rets);
		// Level 10 reaches the file only after setLevel raises the threshold to 10 or more, though
		// it still shows on the console when enabled.
		logInternal(10, buf.toString());
	}

	public static void logTrace(String myTag, String myMessage) {
		logInternalWithTag(10, myTag, myMessage);
	}

	private static void logInternal(int logLevel, String message) {
		logInternalWithTag(logLevel, "", message);
	}

	private static void logInternalWithTag(int logLevel, String mytag, String msg) {
		// The id is truncated to int. Tag AnyMail, mytag UI_START and thread 1 give the console
		// tag "AnyMail UI_START <1>" and the file tag "UI_START< 1>".
		int threadID = (int) Thread.currentThread().getId();
		if (enabled) {
			// Console output ignores level: every message goes out at verbose priority.
			Log.v(tag + " " + mytag + " <" + threadID + ">", msg);
		}
		if (logLevel <= level) {
			if (fileLogEnabled) {
				tryWriteLog(logLevel, mytag + "< " + threadID + ">", msg);
			}
		}
	}

	private static int tryWriteLog(int logLevel, String mytag, String msg) {
		int status = 1;
		// Returns 1 without writing; logInternalWithTag never reads the status.
		if (mytag == null) {
			return 1;
		}
		if (TextUtils.isEmpty(msg)) {
			return 1;
		}

		try {
			status = writeLogToFile(logLevel, mytag, msg);
		} catch (UnsatisfiedLinkError e) {
			Log.e("ERROR", "__@@log write log catch!");
		}
		return status;

	}

	/**
	 * An instance method, so initLogFile builds an L just to call it.
	 */
	private native int Init(String sFileName, String logFileName);

	private static native int writeLogToFile(int mLevel, String tag, String msg);

	public static int initLogFile(String appName) {
		String sDcardPath = "";
		String sDcardRoot = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			try {
				sDcardRoot = sdcardDir.getCanonicalPath();
			} catch (IOException e) {
				// On failure the root stays empty and the directory becomes "/<appName>/log".
				logWithLevel(1, "init error");
			}
			// Drops one trailing separator so the join doesn't double it: root
			// "/storage/emulated/0" with AnyMail gives "/storage/emulated/0/AnyMail/log".
			if (sDcardRoot.endsWith(File.separator)) {
				sDcardRoot = sDcardRoot.substring(0, sDcardRoot.length() - 1);
			}
		} else {
			sDcardRoot = "/mnt/sdcard";
		}
		sDcardPath = sDcardRoot + File.separator + appName + File.separator + "log";
		L log = new L();
		return log.Init(sDcardPath, "anymail_log.txt");
	}
}
