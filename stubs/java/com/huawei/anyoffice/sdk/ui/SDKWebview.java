/*
 * Stand-in for the SDK's web view: a plain WebView. The app name set here is added to the user
 * agent of web views made afterwards.
 */
package com.huawei.anyoffice.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SDKWebview extends WebView {

    private static volatile String appName;

    public SDKWebview(Context context) {
        super(context);
        applyAppName();
    }

    public SDKWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAppName();
    }

    public SDKWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAppName();
    }

    public static void setAppName(String name) {
        appName = name;
    }

    private void applyAppName() {
        String name = appName;
        if (name != null && !name.isEmpty()) {
            String agent = getSettings().getUserAgentString();
            getSettings().setUserAgentString(agent == null ? name : agent + " " + name);
        }
    }
}
