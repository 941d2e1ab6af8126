/*
 * Stand-in for the SDK's web app launcher: opens the address in the device's browser
 * (ACTION_VIEW). The browser has its own sign-on, so the app's sign-on callback is only kept.
 */
package com.huawei.anyoffice.sdk.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.huawei.anyoffice.sdk.ui.ISDKWebViewSSO;

public class WebApp {

    private static volatile ISDKWebViewSSO ssoCallback;

    private static volatile long ssoAppId;

    public static void setSSOCallback(ISDKWebViewSSO callback, long appId) {
        ssoCallback = callback;
        ssoAppId = appId;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("WebApp", "no browser for " + url);
        }
    }
}
