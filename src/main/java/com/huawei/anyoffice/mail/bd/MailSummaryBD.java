/*
 * Adds one uid to BasicBD's fields; onSummary reads it to find the summarised mail.
 */
package com.huawei.anyoffice.mail.bd;

public class MailSummaryBD extends BasicBD
{
    private static final long serialVersionUID = 1L;

    private String uid;

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }
}
