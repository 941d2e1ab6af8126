/*
 * Serializable record for one row of the mail list: uid, sender, To, Cc and Bcc lists, subject,
 * summary and its flag, dates, priority, assorted string flags, reply state, content class, mail
 * type, an icon path and a selection boolean. Strings start as "", the sender and recipient lists
 * start as empty objects, and selection starts false, so a fresh row is blank rather than null.
 */
package com.huawei.anyoffice.mail.bd;

public class MailListItemBD extends BasicBD
{
    private static final long serialVersionUID = 3470171415886451730L;

    /**
     * All string fields start as "" rather than null, so rows built from partial data can still be
     * displayed or compared without null checks.
     */
    private String uid = "";

    /**
     * The sender and the three recipient lists start as empty objects; the setters store their
     * argument as given, including null.
     */
    private PersonBD from = new PersonBD();

    private MailContactList to = new MailContactList();
    
    private MailContactList cc = new MailContactList();
    
    private MailContactList bcc = new MailContactList();    

    private String subject = "";

    private String summary = "";// 摘要

    /**
     * summaryFlag is kept apart from summary so that an empty summary can be told apart from one
     * that was not fetched correctly.
     */
    private String summaryFlag = "";// 摘要标识，摘要是否正常获取
    
    private String date = "";

    /**
     * The field is spelled serverdate but its accessors are getServerDate and setServerDate, so
     * reflection or bean tools see the property name serverDate.
     */
    private String serverdate = "";
    
    //报文重要级别
    private String priority = "";
    
    private String flag = "";
    
    private String starFlag = "";

    private String hasAttachment = "";
    
    /**
     * nForwardDeny is a string flag with no validation here; its meaning comes from whoever sets
     * it.
     */
    private String nForwardDeny = "";
    
    //待办标志 1：正常 0：删除 2：代办
    private String mailReplyState = "";
    
    //邮件类型:普通邮件、会议请求、会议应答(exchange特有)
    private String contentClass = "";
    
    //邮件类型
    private String mailType = "";

    
    /**
     * @return 返回 contentClass
     * @see #contentClass
     */
    public String getContentClass()
    {
        return contentClass;
    }

    
    /**
     * @param 将contentClass 设置为
     * @see #contentClass
     */
    public void setContentClass(String contentClass)
    {
        this.contentClass = contentClass;
    }

    /**
     * Selection is per-row interface state and starts false.
     */
    private boolean isSelected = false;

    /**
     * 存放icon的路径
     */
    private String icon = "";

   
    /**
     * isSelected and setSelected follow the JavaBean naming for a boolean property whose field
     * starts with "is".
     */
    public boolean isSelected()
    {
        return isSelected;
    }

    public void setSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
    }

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public PersonBD getFrom()
    {
        return from;
    }

    public void setFrom(PersonBD from)
    {
        this.from = from;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public String getSummaryFlag()
    {
        return summaryFlag;
    }

    public void setSummaryFlag(String summaryFlag)
    {
        this.summaryFlag = summaryFlag;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }
    
    /**
     * Returns the field serverdate, which is separate from date; nothing keeps the two in step.
     */
    public String getServerDate()
    {
        return serverdate;
    }

    public void setServerDate(String serverdate)
    {
        this.serverdate = serverdate;
    }

    public String getPriority()
    {
        return priority;
    }
    
    public void setPriority(String priority)
    {
        this.priority = priority;
    }
    
    public String getFlag()
    {
        return flag;
    }
    
    public void setFlag(String flag)
    {
        this.flag = flag;
    }
    
    public String getStarFlag()
    {
        return starFlag;
    }
    
    public void setStarFlag(String starFlag)
    {
        this.starFlag = starFlag;
    }
    
    public String getHasAttachment()
    {
        return hasAttachment;
    }

    public void setHasAttachment(String hasAttachment)
    {
        this.hasAttachment = hasAttachment;
    }
    
    public String getnForwardDeny()
    {
        return nForwardDeny;
    }
    
    public void setnForwardDeny(String nForwardDeny)
    {
        this.nForwardDeny = nForwardDeny;
    }
    
    /**
     * @return 返回 mailReplyState
     * @see #mailReplyState
     */
    public String getMailReplyState()
    {
        return mailReplyState;
    }

    
    /**
     * @param 将mailReplyState 设置为
     * @see #mailReplyState
     */
    public void setMailReplyState(String mailReplyState)
    {
        this.mailReplyState = mailReplyState;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    /**
     * Returns the stored list object itself, so changes made through it alter this row.
     */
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

    public String getMailType()
    {
        return mailType;
    }

    public void setMailType(String mailType)
    {
        this.mailType = mailType;
    }
}
