/*
 * Serializable record for one opened mail. It holds the folder and uid, the sender and To, Cc and
 * Bcc lists, subject, body and original content, attachments, dates, assorted string status flags,
 * calendar state and schedule, and an index tying the record to a detail request. Every string
 * starts as "", and every list, the sender and the schedule start as empty objects, so a fresh
 * instance reads as blank rather than null.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.ArrayList;
import java.util.List;

public class MailDetailBD extends BasicBD
{
    private static final long serialVersionUID = 1734119393185210093L;

    /**
     * Every string field below starts as "" rather than null, so callers can compare or check its
     * length without a null check until a setter stores null.
     */
    private String folderPath = "";

    private String uid = "";

    /**
     * The sender and all three recipient lists start as empty objects. The setters store whatever
     * they are given, so setTo(null), for example, makes getTo return null.
     */
    private PersonBD from = new PersonBD();

    private MailContactList to = new MailContactList();
    
    private MailContactList cc = new MailContactList();
    
    private MailContactList bcc = new MailContactList();

    private String subject = "";
    
    private String content = "";
    
    /**
     * The attachment list starts empty and setAttachments keeps the caller's list object itself,
     * so later changes the caller makes to that list show up here.
     */
    private List<AttachmentBD> attachments = new ArrayList<AttachmentBD>();
    
    /**
     * date and serverDate are both kept as unparsed strings; nothing here converts between them or
     * checks their format.
     */
    private String date = "";

    private String serverDate = "";
    
    //报文重要级别
    private String priority = "";
    
    private String flag = "";
    
    private String starFlag = "";

    /**
     * hasAttachment is a string flag and is not derived from the attachments list, so the two can
     * disagree if only one of them is set.
     */
    private String hasAttachment = "";
    
    private String nForwardDeny = "";

    private String imageReady = "";
    
    private String ishtml = "";
    
    /**
     * complete and leftSize are stored as strings with no link enforced between them; callers must
     * parse leftSize before treating it as a number.
     */
    private String complete = "";
    
    private String leftSize = "";
    
    private String isNeedLoadMIME = "";
    
    private String isCalendar = "";
    
    private String calendarState = "";
    
    /**
     * Starts as an empty CalendarScheduleBD rather than null, even when isCalendar says the mail is
     * not a calendar item.
     */
    private CalendarScheduleBD schedule = new CalendarScheduleBD();
    
    private String replyHead = "";
    
    //原文内容
    private String originalContent = "";
   
    //邮件类型:普通邮件、会议请求、会议应答(exchange特有)
    private String contentClass = "";

    /**
     * The getters and setters below only read and write their field; none of them validates, trims
     * or defaults its argument.
     */
    public String getContentClass()
    {
		return contentClass;
	}

	public void setContentClass(String contentClass)
	{
		this.contentClass = contentClass;
	}
    
    /**
     * Returns the stored schedule object itself, so changes made through it alter this record.
     */
    public CalendarScheduleBD getSchedule() 
    {
		return schedule;
	}

	public void setSchedule(CalendarScheduleBD schedule) 
	{
		this.schedule = schedule;
	}

	public String getFolderPath()
    {
        return folderPath;
    }
    
    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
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
    
    public String getContent()
    {
        return content;
    }
    
    public void setContent(String content)
    {
        this.content = content;
    }
    
    public List<AttachmentBD> getAttachments()
    {
        return attachments;
    }

    public void setAttachments(List<AttachmentBD> attachments)
    {
        this.attachments = attachments;
    }
    
    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }
    
    public String getServerDate()
    {
        return serverDate;
    }

    public void setServerDate(String serverDate)
    {
        this.serverDate = serverDate;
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

    
    /**
     * @return 返回 nForwardDeny
     * @see #nForwardDeny
     */
    public String getnForwardDeny()
    {
        return nForwardDeny;
    }

    
    /**
     * @param 将nForwardDeny 设置为
     * @see #nForwardDeny
     */
    public void setnForwardDeny(String nForwardDeny)
    {
        this.nForwardDeny = nForwardDeny;
    }

  
    public String getImageReady()
    {
        return imageReady;
    }

    public void setImageReady(String imageReady)
    {
        this.imageReady = imageReady;
    }
    
    public String getIshtml()
    {
        return ishtml;
    }

    public void setIshtml(String ishtml)
    {
        this.ishtml = ishtml;
    }
    
    public String getComplete()
    {
        return complete;
    }

    public void setComplete(String complete)
    {
        this.complete = complete;
    }
    
    public String getLeftSize()
    {
        return leftSize;
    }

    public void setLeftSize(String leftSize)
    {
        this.leftSize = leftSize;
    }

    /**
     * @return 返回 isNeedLoadMIME
     * @see #isNeedLoadMIME
     */
    public String getIsNeedLoadMIME()
    {
        return isNeedLoadMIME;
    }

    
    /**
     * @param 将isNeedLoadMIME 设置为
     * @see #isNeedLoadMIME
     */
    public void setIsNeedLoadMIME(String isNeedLoadMIME)
    {
        this.isNeedLoadMIME = isNeedLoadMIME;
    }

    
    /**
     * @return 返回 isCalendar
     * @see #isCalendar
     */
    public String getIsCalendar()
    {
        return isCalendar;
    }

    
    /**
     * @param 将isCalendar 设置为
     * @see #isCalendar
     */
    public void setIsCalendar(String isCalendar)
    {
        this.isCalendar = isCalendar;
    }

    
    /**
     * @return 返回 calendarState
     * @see #calendarState
     */
    public String getCalendarState()
    {
        return calendarState;
    }

    
    /**
     * @param 将calendarState 设置为
     * @see #calendarState
     */
    public void setCalendarState(String calendarState)
    {
        this.calendarState = calendarState;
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

    
    /**
     * @return 返回 replyHead
     * @see #replyHead
     */
    public String getReplyHead()
    {
        return replyHead;
    }

    
    /**
     * @param 将replyHead 设置为
     * @see #replyHead
     */
    public void setReplyHead(String replyHead)
    {
        this.replyHead = replyHead;
    }

    
    /**
     * @return 返回 originalContent
     * @see #originalContent
     */
    public String getOriginalContent()
    {
        return originalContent;
    }

    
    /**
     * @param 将originalContent 设置为
     * @see #originalContent
     */
    public void setOriginalContent(String originalContent)
    {
        this.originalContent = originalContent;
    }
    
    /**
     * 获取邮件详情请求索引，表明当前界面对邮件详情请求
     */
    private int mailDetailRequestIndex;

    /**
     * The request index defaults to 0 because it is an int field with no initializer.
     */
    public int getMailDetailRequestIndex()
    {
        return mailDetailRequestIndex;
    }

    public void setMailDetailRequestIndex(int mailDetailRequestIndex)
    {
        this.mailDetailRequestIndex = mailDetailRequestIndex;
    }
}
