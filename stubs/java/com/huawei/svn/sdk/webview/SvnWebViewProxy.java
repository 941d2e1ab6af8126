/*
 * Stand-in for the SDK's web view tunnel proxy: there is no gateway tunnel, so web views keep
 * their direct connection; the address lists that would bypass the tunnel are only kept.
 */
package com.huawei.svn.sdk.webview;

import android.util.Log;
import android.webkit.WebView;

public class SvnWebViewProxy {

    private static final SvnWebViewProxy INSTANCE = new SvnWebViewProxy();

    private volatile String includeList;

    private volatile String excludeList;

    public static SvnWebViewProxy getInstance() {
        return INSTANCE;
    }

    /**
     * @param include true for the addresses that go through the tunnel, false for those that
     *            do not
     */
    public void setExceptionAddressList(boolean include, String addressList) {
        if (include) {
            includeList = addressList;
        } else {
            excludeList = addressList;
        }
    }

    public void setWebViewUseSVN(WebView webView) {
        Log.i("SvnWebViewProxy", "no tunnel: web view connects directly");
    }
}
