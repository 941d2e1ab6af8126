package com.huawei.anyoffice.mail.bd;

import java.util.List;

/**
 * 日程安排例外事件bd类 <br>
 */
public class CalendarExceptionBD extends BasicBD
{
    
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 7862822590137561126L;
    
    /**
     * 例外事件开始时间
     */
    private String exceptionStartTime;
    
    /**
     * 是否删除子事件
     */
    private String deleted;
    
    /**
     * 主题
     */
    private String subject;
    
    /**
     * 日程开始时间
     */
    private String start;
    
    /**
     * 日程结束时间
     */
    private String end;
    
    /**
     * UTCStamp
     */
    private String dtStamp;
    
    /**
     * 地点
     */
    private String location;
    
    /**
     * 约会应答时间
     */
    private String appointmentReplyTime;
    
    /**
     * 是否不包括时间
     */
    private String isAllDayEvent;
    
    /**
     * 日程提前提醒时间
     */
    private String triggerTime;
    
    /**
     * 忙碌状态
     */
    private String busyStatus;
    
    /**
     * 状态
     */
    private String status;
    
    /**
     * 敏感度
     */
    private String sensitivity;
    
    /**
     * 会议状态
     */
    private String meetingStatus;
    
    /**
     * 参会人
     */
    protected List<PersonBD> persons;
    
    /**
     * desc
     */
    private String summary;
    
    /**
     * id
     */
    private String id;
    
    /**
     * 是否为本人会议
     */
    private String isOrganizer;
    
    /**
     * 会议创建者
     */
    private PersonBD creator;
    
    /**
     * 重复规则
     */
    private CalendarRecurBD hasRecur;
    
    /** 是否更新全部事件 */
    private String updateAllEvent;
    
    /**
     * @return updateAllEvent updateAllEvent
     */
    public String getUpdateAllEvent()
    {
        // No field has a default, so every getter returns null until its setter is called. The
        // yes/no fields (updateAllEvent, deleted, isAllDayEvent, isOrganizer) are Strings and are
        // never interpreted in this class.
        return updateAllEvent;
    }
    
    /**
     *set updateAllEvent
     * * @param updateAllEvent
     */
    public void setUpdateAllEvent(String updateAllEvent)
    {
        this.updateAllEvent = updateAllEvent;
    }
    
    /**
     * @return exceptionStartTime
     */
    public String getExceptionStartTime()
    {
        return exceptionStartTime;
    }
    
    /**
     * set exceptionStartTime
     * @param exceptionStartTime
     */
    public void setExceptionStartTime(String exceptionStartTime)
    {
        this.exceptionStartTime = exceptionStartTime;
    }
    
    /**
     * @return deleted
     */
    public String getDeleted()
    {
        return deleted;
    }
    
    /**
     * set deleted
     * @param deleted
     */
    public void setDeleted(String deleted)
    {
        this.deleted = deleted;
    }
    
    /**
     * @return subject
     */
    public String getSubject()
    {
        return subject;
    }
    
    /**
     * set subject
     * @param subject
     */
    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    
    /**
     * @return start
     */
    public String getStart()
    {
        // start and end are stored as given, with no parsing and no check of their order.
        return start;
    }
    
    /**
     * set start
     * @param start
     */
    public void setStart(String start)
    {
        this.start = start;
    }
    
    /**
     * @return end
     */
    public String getEnd()
    {
        return end;
    }
    
    /**
     * set end
     * @param end
     */
    public void setEnd(String end)
    {
        this.end = end;
    }
    
    /**
     * @return dtStamp
     */
    public String getDtStamp()
    {
        return dtStamp;
    }
    
    /**
     * set dtStamp
     * @param dtStamp
     */
    public void setDtStamp(String dtStamp)
    {
        this.dtStamp = dtStamp;
    }
    
    /**
     * @return location
     */
    public String getLocation()
    {
        return location;
    }
    
    /**
     * set location
     * @param location
     */
    public void setLocation(String location)
    {
        this.location = location;
    }
    
    /**
     * @return appointmentReplyTime
     */
    public String getAppointmentReplyTime()
    {
        return appointmentReplyTime;
    }
    
    /**
     * set appointmentReplyTime
     * @param appointmentReplyTime
     */
    public void setAppointmentReplyTime(String appointmentReplyTime)
    {
        this.appointmentReplyTime = appointmentReplyTime;
    }
    
    /**
     * @return isAllDayEvent
     */
    public String getIsAllDayEvent()
    {
        return isAllDayEvent;
    }
    
    /**
     *set isAllDayEvent
     * @param isAllDayEvent
     */
    public void setIsAllDayEvent(String isAllDayEvent)
    {
        this.isAllDayEvent = isAllDayEvent;
    }
    
    /**
     * @return triggerTime
     */
    public String getTriggerTime()
    {
        return triggerTime;
    }
    
    /**
     *set triggerTime
     * @param triggerTime
     */
    public void setTriggerTime(String triggerTime)
    {
        this.triggerTime = triggerTime;
    }
    
    /**
     * @return busyStatus
     */
    public String getBusyStatus()
    {
        return busyStatus;
    }
    
    /**
     * set busyStatus
     * @param busyStatus
     */
    public void setBusyStatus(String busyStatus)
    {
        this.busyStatus = busyStatus;
    }
    
    /**
     * @return status
     */
    public String getStatus()
    {
        return status;
    }
    
    /**
     * set status
     * @param status
     */
    public void setStatus(String status)
    {
        this.status = status;
    }
    
    /**
     * @return sensitivity
     */
    public String getSensitivity()
    {
        return sensitivity;
    }
    
    /**
     * set sensitivity
     * @param sensitivity
     */
    public void setSensitivity(String sensitivity)
    {
        this.sensitivity = sensitivity;
    }
    
    /**
     * @return meetingStatus
     */
    public String getMeetingStatus()
    {
        return meetingStatus;
    }
    
    /**
     * set meetingStatus
     * @param meetingStatus
     */
    public void setMeetingStatus(String meetingStatus)
    {
        this.meetingStatus = meetingStatus;
    }
    
    /**
     * @return persons
     */
    public List<PersonBD> getPersons()
    {
        // Returns the stored list itself, so changes made through it change this object. persons
        // is protected, so subclasses can also read and replace it directly.
        return persons;
    }
    
    /**
     * set persons
     * @param persons
     */
    public void setPersons(List<PersonBD> persons)
    {
        // Stores the caller's list without copying it, so the caller and this object share it
        // afterwards. null is accepted.
        this.persons = persons;
    }
    
    /**
     * @return summary
     */
    public String getSummary()
    {
        return summary;
    }
    
    /**
     * set summary
     * @param summary
     */
    public void setSummary(String summary)
    {
        this.summary = summary;
    }
    
    /**
     * @return id
     */
    public String getId()
    {
        return id;
    }
    
    /**
     * set id
     * @param id
     */
    public void setId(String id)
    {
        this.id = id;
    }
    
    /**
     * @return isOrganizer
     */
    public String getIsOrganizer()
    {
        return isOrganizer;
    }
    
    /**
     * set isOrganizer
     * @param isOrganizer
     */
    public void setIsOrganizer(String isOrganizer)
    {
        this.isOrganizer = isOrganizer;
    }
    
    /**
     * @return creator
     */
    public PersonBD getCreator()
    {
        // Returns the stored PersonBD instance, not a copy.
        return creator;
    }
    
    /**
     * set creator
     * @param creator
     */
    public void setCreator(PersonBD creator)
    {
        this.creator = creator;
    }
    
    /**
     * @return hasRecur
     */
    public CalendarRecurBD getHasRecur()
    {
        // Returns the stored rule instance, so edits to it show up in this exception.
        return hasRecur;
    }
    
    /**
     * set hasRecur
     * @param hasRecur
     */
    public void setHasRecur(CalendarRecurBD hasRecur)
    {
        // Stores the reference without copying it. Later edits to the passed rule are visible
        // here.
        this.hasRecur = hasRecur;
    }
    
}
