/*
 * Stand-in for the SDK's screenshot blocking: marks the activity's window secure.
 */
package com.huawei.anyoffice.sdk.sandbox;

import android.app.Activity;
import android.view.WindowManager;

public class SDKScreenShot {

    public static void disableScreenShot(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
