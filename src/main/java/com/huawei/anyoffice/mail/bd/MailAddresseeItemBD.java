/*
 * Serializable record that groups one mail's uid with its To, Cc and Bcc recipient lists.
 */
package com.huawei.anyoffice.mail.bd;

import java.io.Serializable;

public class MailAddresseeItemBD implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * None of these fields has a default, so the uid and all three lists are null until their
     * setters run.
     */
    private String uid;// uid
    
    private MailContactList to;// 收件人邮件地址 
    
    private MailContactList cc;//抄送人邮件地址
    
    private MailContactList bcc;//密送人邮件地址
    
    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }
    
    public MailContactList getTo()
    {
        return to;
    }

    public void setTo(MailContactList to)
    {
        this.to = to;
    }

    public MailContactList getCc()
    {
        return cc;
    }

    public void setCc(MailContactList cc)
    {
        this.cc = cc;
    }
    
    public MailContactList getBcc()
    {
        return bcc;
    }

    public void setBcc(MailContactList bcc)
    {
        this.bcc = bcc;
    }
   

}
