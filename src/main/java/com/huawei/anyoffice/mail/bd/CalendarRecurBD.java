package com.huawei.anyoffice.mail.bd;

/**
 * 日历BD <br>
 */
public class CalendarRecurBD extends BasicBD 
{
	
	private static final long serialVersionUID = 8436206021220420793L;
	
	/**
     * 例行事件结束时间
     */
    private String until;

    /**
     * 日历的类型
     */
    private String calendarType;
    
    /**
     * 每几天 / 月 / 周 / 年
     */
    private String interval;
    
    /**
     *事件发生的次数
     */
    private String occurrences;
    
    /**
     *一星期的哪一天
     */
    private String dayOfWeek;
    
    /**
     *一月的哪一天
     */
    private String dayOfMonth;
    
    /**
     *一个月的第几个星期 
     */
    private String weekOfMonth;
    
    /**
     *一年的第几个月 
     */
    private String monthOfYear;
    
    /**
     *一星期的第一天
     */
    private String firstDayOfWeek;
    
    /**
     *是否是农历闰月
     */
    private String isLeapMonth;
    
    /**
     *重复类型
     */
    private String recurType;
        
    /**
     *ICS格式的重复规则
     */
    private String icsRecur;
    
    /**
     * @return 例行事件结束时间
     */
    public String getUntil()
    {
        // All rule parts are kept as unparsed Strings and default to null. Numeric parts such as
        // interval, occurrences and dayOfMonth are never validated here.
        return until;
    }

    /**
     * @param until 例行事件结束时间
     */
    public void setUntil(String until)
    {
        this.until = until;
    }

    /**
     * @return calendarType 日历的类型
     */
    public String getCalendarType()
    {
        return calendarType;
    }

    /**
     * @param calendarType 日历的类型
     */
    public void setCalendarType(String calendarType)
    {
        this.calendarType = calendarType;
    }

    /**
     * @return 每几天 / 月 / 周 / 年
     */
    public String getInterval()
    {
        return interval;
    }

    /**
     * @param interval 每几天 / 月 / 周 / 年
     */
    public void setInterval(String interval)
    {
        this.interval = interval;
    }

    /**
     * @return 事件发生的次数
     */
    public String getOccurrences()
    {
        return occurrences;
    }

    /**
     * @param occurrences 事件发生的次数
     */
    public void setOccurrences(String occurrences)
    {
        this.occurrences = occurrences;
    }

    /**
     * @return dayOfWeek 一星期的哪一天
     */
    public String getDayOfWeek()
    {
        return dayOfWeek;
    }

    /**
     * @param dayOfWeek 一星期的哪一天
     */
    public void setDayOfWeek(String dayOfWeek)
    {
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * @return dayOfMonth 一月的哪一天
     */
    public String getDayOfMonth()
    {
        return dayOfMonth;
    }

    /**
     * @param dayOfMonth 一月的哪一天
     */
    public void setDayOfMonth(String dayOfMonth)
    {
        this.dayOfMonth = dayOfMonth;
    }

    /**
     * @return weekOfMonth 一个月的第几个星期
     */
    public String getWeekOfMonth()
    {
        return weekOfMonth;
    }

    /**
     * @param weekOfMonth 一个月的第几个星期
     */
    public void setWeekOfMonth(String weekOfMonth)
    {
        this.weekOfMonth = weekOfMonth;
    }

    /**
     * @return monthOfYear 一年的第几个月 
     */
    public String getMonthOfYear()
    {
        return monthOfYear;
    }

    /**
     * @param monthOfYear 一年的第几个月
     */
    public void setMonthOfYear(String monthOfYear)
    {
        this.monthOfYear = monthOfYear;
    }

    /**
     * @return firstDayOfWeek 一星期的第一天
     */
    public String getFirstDayOfWeek()
    {
        return firstDayOfWeek;
    }

    /**
     * @param firstDayOfWeek 一星期的第一天
     */
    public void setFirstDayOfWeek(String firstDayOfWeek)
    {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    /**
     * @return isLeapMonth 是否是农历闰月
     */
    public String getIsLeapMonth()
    {
        return isLeapMonth;
    }

    /**
     * @param isLeapMonth 是否是农历闰月
     */
    public void setIsLeapMonth(String isLeapMonth)
    {
        this.isLeapMonth = isLeapMonth;
    }

    /**
     * @return 重复类型
     */
    public String getRecurType()
    {
        return recurType;
    }

    /**
     * @param recurType 重复类型
     */
    public void setRecurType(String recurType)
    {
        this.recurType = recurType;
    }

    /**
     * @return ICS格式的重复规则
     */
    public String getIcsRecur()
    {
        return icsRecur;
    }

    /**
     * @param icsRecur ICS格式的重复规则
     */
    public void setIcsRecur(String icsRecur)
    {
        // Setting icsRecur does not update the separate rule fields, and setting those does not
        // rebuild icsRecur. Keeping the two consistent is up to the caller.
        this.icsRecur = icsRecur;
    }		     
}
