/*
 * Stand-in for the SDK's local installer state: no package install is ever under way here.
 */
package com.huawei.anyoffice.sdk.app;

public class LocalInstall {

    public static boolean isStartInstall() {
        return false;
    }
}
