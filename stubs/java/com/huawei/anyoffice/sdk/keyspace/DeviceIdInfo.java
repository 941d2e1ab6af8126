/*
 * Stand-in for the SDK's device id holder: the id that KeySpace keeps.
 */
package com.huawei.anyoffice.sdk.keyspace;

public class DeviceIdInfo {

    public static String getDeviceId() {
        return KeySpace.getDeviceID();
    }
}
