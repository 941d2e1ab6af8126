/*
 * Plain holder, with getters and setters, for one schedule's display fields. Unlike the reply
 * beans, it neither extends BasicBD nor is Serializable, so it carries no error code. Every field
 * but week is text, so start and end keep whatever format the filler wrote. Setters store values
 * exactly as given, with no checks.
 */
package com.huawei.anyoffice.mail.bd;

/**
 * A schedule laid out for the calendar web page: times as text, with its overlap and sort slots.
 */
public class CalendarScheduleJSBD
{
    private String id;
    private String subject;
    private String summary;
    private String location;
    private String start;
    private String end;
    private String isAllDayEvent;
    /**
     * Text, as in the other schedule beans; this class does not interpret it.
     */
    private String exceptionStart;
    private String status;
    /**
     * overlap and sort are text slots filled by whoever lays out the page; nothing here computes
     * them.
     */
    private String overlap;
    private String sort;
    /**
     * The only numeric field; it is 0 until set.
     */
    private int week;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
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

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getStart()
    {
        return start;
    }

    public void setStart(String start)
    {
        this.start = start;
    }

    public String getEnd()
    {
        return end;
    }

    public void setEnd(String end)
    {
        this.end = end;
    }

    public String getIsAllDayEvent()
    {
        return isAllDayEvent;
    }

    public void setIsAllDayEvent(String isAllDayEvent)
    {
        this.isAllDayEvent = isAllDayEvent;
    }

    public String getExceptionStart()
    {
        return exceptionStart;
    }

    public void setExceptionStart(String exceptionStart)
    {
        this.exceptionStart = exceptionStart;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getOverlap()
    {
        return overlap;
    }

    public void setOverlap(String overlap)
    {
        this.overlap = overlap;
    }

    public String getSort()
    {
        return sort;
    }

    public void setSort(String sort)
    {
        this.sort = sort;
    }

    public int getWeek()
    {
        return week;
    }

    public void setWeek(int week)
    {
        this.week = week;
    }
}
