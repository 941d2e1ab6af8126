/*
 * Serializable record carrying a single mode string, null until set.
 */
package com.huawei.anyoffice.mail.bd;

public class MailModeBD extends BasicBD
{
    private static final long serialVersionUID = -4063761268595282739L;
    
    private String mailMode;//服务器类型
    
    public String getMailMode()
    {
        return mailMode;
    }

    public void setMailMode(String mailMode)
    {
        this.mailMode = mailMode;
    }
    
}
