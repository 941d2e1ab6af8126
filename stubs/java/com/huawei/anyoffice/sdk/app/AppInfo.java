/*
 * Stand-in for the SDK's app-store entry: the version, description and package address of an
 * app as the store describes it.
 */
package com.huawei.anyoffice.sdk.app;

public class AppInfo {

    private final String appVersion;

    private final String description;

    private final String packageURL;

    private final boolean canDoSelfInstall;

    public AppInfo(String appVersion, String description, String packageURL, boolean canDoSelfInstall) {
        this.appVersion = appVersion;
        this.description = description;
        this.packageURL = packageURL;
        this.canDoSelfInstall = canDoSelfInstall;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getPackageURL() {
        return packageURL;
    }

    public boolean getCanDoSelfInstall() {
        return canDoSelfInstall;
    }
}
