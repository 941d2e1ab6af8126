package com.huawei.anyoffice.mail.bs;

/**
 * <br>
 * 功能简述: CalendarBS业务接口接口
 * <br>
 */
public interface CalendarBS {
}
