/*
 * Stand-in for the SDK's network recovery: there is no gateway tunnel to rebuild, so it checks
 * the device's connectivity and logs what it finds.
 */
package com.huawei.anyoffice.sdk.network;

import android.util.Log;

public class NetStatusManager {

    private static final NetStatusManager INSTANCE = new NetStatusManager();

    public static NetStatusManager getInstance() {
        return INSTANCE;
    }

    public void detectAndSolve() {
        Log.i("NetStatusManager", "detectAndSolve network available = " + NetStatusUtils.isNetworkAvailable());
    }
}
