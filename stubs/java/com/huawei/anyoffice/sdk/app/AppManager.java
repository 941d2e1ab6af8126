/*
 * Stand-in for the SDK's app store client. There is no store: no update is offered (only a test
 * may set an offer), and an install request fails (it is logged and nothing is installed).
 */
package com.huawei.anyoffice.sdk.app;

import android.content.Context;
import android.util.Log;

public class AppManager {

    private static final String TAG = "AppManager";

    private static volatile AppInfo offered;

    /** For a test's own call only: the newer version the store offers from now on. */
    public static void offerForTest(AppInfo info) {
        offered = info;
    }

    /**
     * @return the newer version the store offers, or null: the stand-in store offers none unless a test set one
     */
    public AppInfo checkUpdateWithAppid(String packageName, String currentVersion, int language) {
        Log.i(TAG, "checkUpdateWithAppid " + packageName + " " + currentVersion + ": offered " + offered);
        return offered;
    }

    public void installPackage(Context context, String packageName) {
        Log.w(TAG, "installPackage " + packageName + " failed: no app store");
    }

    public void installPackage(Context context, int mode, String packageUrl) {
        Log.w(TAG, "installPackage mode " + mode + " " + packageUrl + " failed: no app store");
    }
}
