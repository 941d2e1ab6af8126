/*
 * Stand-in for the SDK's key store: items grouped by name, kept in the app's private
 * preferences so they outlive the process. The device id is made once and kept there too.
 */
package com.huawei.anyoffice.sdk.keyspace;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.anyoffice.sdk.SDKContext;

import java.util.UUID;

public class KeySpace {

    private static final String STORE = "sdk_keyspace";

    private static final String DEVICE_GROUP = "device";

    private static final String DEVICE_ID = "deviceID";

    private static SharedPreferences store() {
        Context context = SDKContext.getAppContext();
        if (context == null) {
            throw new IllegalStateException("KeySpace used before the application started");
        }
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static String key(String group, String item) {
        return group + "/" + item;
    }

    /**
     * @return the stored value, or "" when there is none
     */
    public static String getGroupItem(String group, String item) {
        return store().getString(key(group, item), "");
    }

    public static void setGroupItem(String group, String item, String value) {
        store().edit().putString(key(group, item), value).commit();
    }

    /**
     * @return this installation's id: made at first use, then the same on every call
     */
    public static synchronized String getDeviceID() {
        String id = getGroupItem(DEVICE_GROUP, DEVICE_ID);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            setGroupItem(DEVICE_GROUP, DEVICE_ID, id);
        }
        return id;
    }
}
