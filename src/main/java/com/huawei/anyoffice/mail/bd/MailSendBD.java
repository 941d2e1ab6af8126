/*
 * Holds an outgoing mail or draft as plain Strings filled through setters: recipients, subject,
 * body, attachments, the reply context, and the folder and uid it is stored under. Nothing is
 * checked or converted here. clone gives a field-for-field copy, and because Strings cannot
 * change, the copy's fields stay independent of the original's.
 */
package com.huawei.anyoffice.mail.bd;

/**
 * A mail to send or to save as a draft, as the engine takes it.
 */
public class MailSendBD implements Cloneable
{
    private String folderPath;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String priority;
    private String content;
    private String attachments;
    private String attachmentIds;
    private String replyHead;
    private String replyContent;
    private String replyUid;
    private String uid;
    private String mailType;

    public String getFolderPath()
    {
        return folderPath;
    }

    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
    }

    public String getTo()
    {
        return to;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    public String getCc()
    {
        return cc;
    }

    public void setCc(String cc)
    {
        this.cc = cc;
    }

    public String getBcc()
    {
        return bcc;
    }

    public void setBcc(String bcc)
    {
        this.bcc = bcc;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getPriority()
    {
        return priority;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getAttachments()
    {
        return attachments;
    }

    public void setAttachments(String attachments)
    {
        this.attachments = attachments;
    }

    public String getAttachmentIds()
    {
        return attachmentIds;
    }

    public void setAttachmentIds(String attachmentIds)
    {
        this.attachmentIds = attachmentIds;
    }

    public String getReplyHead()
    {
        return replyHead;
    }

    public void setReplyHead(String replyHead)
    {
        this.replyHead = replyHead;
    }

    public void setReplyContent(String replyContent)
    {
        this.replyContent = replyContent;
    }

    public void setReplyUid(String replyUid)
    {
        this.replyUid = replyUid;
    }

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getMailType()
    {
        return mailType;
    }

    public void setMailType(String mailType)
    {
        this.mailType = mailType;
    }

    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen while the class implements Cloneable, so the checked exception becomes
            // an error instead of a throws clause that every caller would have to handle.
            throw new AssertionError(e);
        }
    }
}
