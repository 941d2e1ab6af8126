/*
 * Holds policy switches (per the field comments: data isolation, offline login, online browsing,
 * mail, sending, attachment handling, working folder and auto-login) plus a mail protocol type, as
 * a mutable bean extending BasicBD. Unlike SettingsCommonBD, no field has an initializer, so every
 * getter returns null until the matching setter runs, and callers must treat null as unset rather
 * than as a particular code. Each getter and setter touches only its own field, so values can be
 * filled in any order.
 */
package com.huawei.anyoffice.mail.bd;

public class SettingsGatewayPolicyBD extends BasicBD
{
    
    /**
     * Serialization version identifier, read only by Java serialization; altering it breaks
     * reading of instances serialized earlier.
     */
    private static final long serialVersionUID = -1918695357267766741L;
    
    /**
     * 数据隔离开关
     */
    private String dataIsolationEn;
    
    /**
     * 离线登陆开关
     */
    private String offlineLoginEn;
    
    /**
     * 在线浏览开关
     */
    private String onlineBrowseEn;
    
    /**
     * 邮件开关
     */
    private String mailEn;
    
    /**
     * 发送邮件开关
     */
    private String sendMailEn;
    
    /**
     * 附件保存开关
     */
    private String attachmentSaveEn;
    
    /**
     * 附件转发开关
     */
    private String attachmentForwardEn;
    
    /**
     * 附件发送开关
     */
    private String attachmentSendEn;
    
    /**
     * 扩展工作文件夹开关
     */
    private String extendWorkingFileEn;
    
    /**
     * 免登陆开关
     */
    private String autoLoginEn;
    
    /**
     * 邮件协议的类型
     */
    private String mailProtocol;
    
    /**
     * Returns null until setDataIsolationEn is called, as with every field here, so compare with a
     * null-tolerant form such as constant.equals(value).
     */
    public String getDataIsolationEn()
    {
        return dataIsolationEn;
    }
    
    public void setDataIsolationEn(String dataIsolationEn)
    {
        this.dataIsolationEn = dataIsolationEn;
    }
    
    public String getOfflineLoginEn()
    {
        return offlineLoginEn;
    }
    
    public void setOfflineLoginEn(String offlineLoginEn)
    {
        this.offlineLoginEn = offlineLoginEn;
    }
    
    public String getOnlineBrowseEn()
    {
        return onlineBrowseEn;
    }
    
    public void setOnlineBrowseEn(String onlineBrowseEn)
    {
        this.onlineBrowseEn = onlineBrowseEn;
    }
    
    public String getMailEn()
    {
        return mailEn;
    }
    
    public void setMailEn(String mailEn)
    {
        this.mailEn = mailEn;
    }
    
    public String getSendMailEn()
    {
        return sendMailEn;
    }
    
    public void setSendMailEn(String sendMailEn)
    {
        this.sendMailEn = sendMailEn;
    }
    
    /**
     * The three attachment switches for save, forward and send are separate fields with no
     * dependency enforced between them; setting one leaves the others unchanged.
     */
    public String getAttachmentSaveEn()
    {
        return attachmentSaveEn;
    }
    
    public void setAttachmentSaveEn(String attachmentSaveEn)
    {
        this.attachmentSaveEn = attachmentSaveEn;
    }
    
    public String getAttachmentForwardEn()
    {
        return attachmentForwardEn;
    }
    
    public void setAttachmentForwardEn(String attachmentForwardEn)
    {
        this.attachmentForwardEn = attachmentForwardEn;
    }
    
    public String getAttachmentSendEn()
    {
        return attachmentSendEn;
    }
    
    public void setAttachmentSendEn(String attachmentSendEn)
    {
        this.attachmentSendEn = attachmentSendEn;
    }
    
    public String getExtendWorkingFileEn()
    {
        return extendWorkingFileEn;
    }
    
    public void setExtendWorkingFileEn(String extendWorkingFileEn)
    {
        this.extendWorkingFileEn = extendWorkingFileEn;
    }
    
    public String getAutoLoginEn()
    {
        return autoLoginEn;
    }
    
    public void setAutoLoginEn(String autoLoginEn)
    {
        this.autoLoginEn = autoLoginEn;
    }
    
    /**
     * The protocol type is a free string; this class neither validates it nor ties it to mailEn or
     * sendMailEn.
     */
    public String getMailProtocol()
    {
        return mailProtocol;
    }
    
    public void setMailProtocol(String mailProtocol)
    {
        this.mailProtocol = mailProtocol;
    }
}
