/*
 * Stand-in for the SDK's network status helper: reads the device's connectivity.
 */
package com.huawei.anyoffice.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.huawei.anyoffice.sdk.SDKContext;

public class NetStatusUtils {

    public static boolean isNetworkAvailable() {
        Context context = SDKContext.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
