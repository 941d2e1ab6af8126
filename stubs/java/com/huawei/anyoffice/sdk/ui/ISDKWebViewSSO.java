/*
 * Stand-in for the SDK's web single-sign-on callback: the app tells whether a page needs its
 * sign-on and performs it.
 */
package com.huawei.anyoffice.sdk.ui;

public interface ISDKWebViewSSO {

    void ssoCallback(String url);

    boolean shouldExcuteCallback(String url);
}
