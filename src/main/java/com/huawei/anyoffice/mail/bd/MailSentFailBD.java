/*
 * Holds a single int count, 0 by default; unlike its neighbours it neither extends BasicBD nor is
 * Serializable.
 */
package com.huawei.anyoffice.mail.bd;

public class MailSentFailBD
{
    private int totalcount;//发送失败邮件总数
    
    public int getTotalcount()
    {
        return totalcount;
    }

    public void setTotalcount(int totalcount)
    {
        this.totalcount = totalcount;
    }
}
