/*
 * Runs a script in a WebView, using evaluateJavascript on KitKat and later and a javascript: URL
 * before that; results are discarded.
 */
package com.huawei.anyoffice.mail.utils;

import android.os.Build;
import android.webkit.WebView;

/**
 * Js Util
 *
 */
public class JsUtil {

	/**
	 * Execute Js
	 * 
	 * @param wv the web view to run the script in
	 * @param script the script to run
	 */
	public static void evaluate(WebView wv, String script) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			wv.evaluateJavascript(script, null);
		} else {
			wv.loadUrl("javascript:" + script);
		}
	}
}
