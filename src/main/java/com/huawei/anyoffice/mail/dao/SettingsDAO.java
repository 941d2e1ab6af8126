/*
 * Declares the settings calls; those without a parameter send no request. SettingsDAOImpl answers
 * them natively, so a signature changed here must be matched there and in the native code.
 */
package com.huawei.anyoffice.mail.dao;

/**
 * settings calls into the native engine: each takes and returns one JSON string.
 */
public interface SettingsDAO {
    String getAllSettings();
    String saveMailSettings(String param);
    String saveMailServerSettings(String param);
    String saveIcon(String param);
    String saveAutoLogin(String param);
    String clearSettingsInfo();
    String setMailCustomConfig(String param);
    String saveLoginModeType(String param);
    String clearMailDBData();
    String updateMailPWD(String param);
    String sendLogToGateWay(String param);
    String clearCacheData();
    String w3Cookies(String param);
    String getCachedFolderSize();
}
