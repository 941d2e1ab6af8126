package com.huawei.anyoffice.mail.bs;

/**
 * <br>
 * 功能简述: MailBS业务接口接口
 * <br>
 */
public interface MailBS {
}
