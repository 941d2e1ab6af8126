package com.huawei.anyoffice.mail.bs;

/**
 * <br>
 * 功能简述: SettingsBS业务接口接口
 * <br>
 */
public interface SettingsBS {
}
