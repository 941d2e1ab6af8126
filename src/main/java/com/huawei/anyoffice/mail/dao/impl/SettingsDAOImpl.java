/*
 * Implements SettingsDAO with native methods only and holds no fields, so one shared instance is
 * enough, and DAOFactory can build it through the implicit constructor. Renaming the class, its
 * package or a method breaks the native binding with UnsatisfiedLinkError.
 */
package com.huawei.anyoffice.mail.dao.impl;

import com.huawei.anyoffice.mail.dao.SettingsDAO;

/**
 * Native side of SettingsDAO, in the anymail library.
 */
public class SettingsDAOImpl implements SettingsDAO {
    public native String getAllSettings();
    public native String saveMailSettings(String param);
    public native String saveMailServerSettings(String param);
    public native String saveIcon(String param);
    public native String saveAutoLogin(String param);
    public native String clearSettingsInfo();
    public native String setMailCustomConfig(String param);
    public native String saveLoginModeType(String param);
    public native String clearMailDBData();
    public native String updateMailPWD(String param);
    public native String sendLogToGateWay(String param);
    public native String clearCacheData();
    public native String w3Cookies(String param);
    public native String getCachedFolderSize();
}
