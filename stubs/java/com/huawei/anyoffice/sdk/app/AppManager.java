/*
 * Stand-in for the SDK's app store client. There is no store: no update is ever offered, and an
 * install request fails (it is logged and nothing is installed).
 */
package com.huawei.anyoffice.sdk.app;

import android.content.Context;
import android.util.Log;

public class AppManager {

    private static final String TAG = "AppManager";

    /**
     * @return the newer version the store offers, or null: the stand-in store offers none
     */
    public AppInfo checkUpdateWithAppid(String packageName, String currentVersion, int language) {
        Log.i(TAG, "checkUpdateWithAppid " + packageName + " " + currentVersion + ": no store, no update");
        return null;
    }

    public void installPackage(Context context, String packageName) {
        Log.w(TAG, "installPackage " + packageName + " failed: no app store");
    }

    public void installPackage(Context context, int mode, String packageUrl) {
        Log.w(TAG, "installPackage mode " + mode + " " + packageUrl + " failed: no app store");
    }
}
