/*
 * Models one calendar event. start and end are decimal strings of seconds since the epoch, and the
 * event also holds attendees, a creator, a recurrence rule and one exception event. The layout
 * counters overlap, week and sort are changed through their increment methods and setters.
 * Ordering, equality and hashing depend only on start: compareTo parses it as a number, while
 * equals and hashCode use the string itself. clone makes its own copies of the attendee list and
 * shares the other object fields.
 */
package com.huawei.anyoffice.mail.bd;

import com.huawei.anyoffice.mail.utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarScheduleBD extends BasicBD implements Cloneable,Comparable<CalendarScheduleBD>{

	private static final long serialVersionUID = 1581920117254555297L;

	/**
     * 日程安排编号
     */
    private String id;
    
    /**
     * 是否删除
     */
    private String isDelete;
    
    /**
     * 日程开始时间
     */
    private String start;
    
    /**
     * 日程结束时间
     */
    private String end;
    
    /**
     * 是否不包括时间
     */
    private String isAllDayEvent;
    
    /**
     * 例外事件开始时间
     */
    private String exceptionStart;
    
    /**
     * 地点
     */
    private String location;
    
    /**
     * 备忘录
     */
    private String summary;
    
    /**
     * 状态
     */
    private String status;
    
    /**
     * 重复类型
     */
    private String repeatMode;
    
    /**
     * 是否为本人会议
     */
    private String isOrganizer;
    
    /**
     * 日程提前提醒时间
     */
    private String triggerTime;
    
    /**
     * 会议创建者
     */
    private PersonBD creator;
    
    /**
     * 例外事件
     */
    private CalendarExceptionBD exception;
    
    /**
     * 重复规则
     */
    private CalendarRecurBD hasRecur;
    
    /**
     * 主题
     */
    private String subject;
    
    /**
     * 参会人
     */
    protected List<PersonBD> persons;
    
    /**
     * 例外事件个数
     */
    private String exceptionCount;
    
    /**
     * 源id
     */
    private String originalId;
    /*
     * 参会人数
     */
    private String totalpersons;
    
    

	/**
	 * overlap starts at 1, not 0. overlayAdd raises it by one per call and setOverlap replaces it.
	 * sort starts at 0 and week starts at 0.
	 */
	private int overlap = 1;
    
    private int week;
    
    private int sort;
    

    public List<PersonBD> getPersons() {
		return persons;
	}

	public void setPersons(List<PersonBD> persons) {
		this.persons = persons;
	}

    public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getTriggerTime() {
		return triggerTime;
	}

	public void setTriggerTime(String triggerTime) {
		this.triggerTime = triggerTime;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getIsOrganizer() {
		return isOrganizer;
	}

	public void setIsOrganizer(String isOrganizer) {
		this.isOrganizer = isOrganizer;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public PersonBD getCreator() {
		return creator;
	}

	public void setCreator(PersonBD creator) {
		this.creator = creator;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(String repeatMode) {
		this.repeatMode = repeatMode;
	}

	/**
	 * This field is declared after the accessors that use it, which Java allows because fields are
	 * visible in the whole class. It has no initializer, so getDeadline returns null until
	 * setDeadline is called.
	 */
	private String deadline;

    /**
     * start and end are seconds since the epoch
     * */
    public String getTimeDisplay()
    {
    	// Long.parseLong throws NumberFormatException for a null or non-numeric start or end.
    	// Multiplying by 1000L in long arithmetic turns seconds into the milliseconds Date
    	// expects; for example, start "90" becomes 90000 ms.
    	Date startD = new Date(Long.parseLong(start)*1000L);
    	Date endD = new Date(Long.parseLong(end)*1000L);	
		// Both ends use the same pattern, with the month unpadded ("M") but the day padded ("dd"),
		// and are joined by a single "-".
		String ret = DateUtil.formatDate(startD, "yyyy/M/dd HH:mm:ss") + "-"
                + DateUtil.formatDate(endD, "yyyy/M/dd HH:mm:ss");
        return ret;
    }


	/**
	 * Compares start numerically, so "9" sorts before "10" even though a string comparison would
	 * put it after. Returning -1, 0 or 1 avoids subtracting two longs, whose difference may not
	 * fit in an int.
	 */
	@Override
	public int compareTo(CalendarScheduleBD another) {
		long mySvalue = Long.parseLong(this.start);
		long anotherSvalue = Long.parseLong(another.getStart());
		
		if (mySvalue < anotherSvalue) {
			return -1;
		}
		else if (mySvalue == anotherSvalue){
			return 0;
		}
		else{return 1;}
	}

	/**
	 * Two schedules are equal when their start strings match exactly, whatever their other fields
	 * hold. Because this is a text comparison, "010" and "10" are unequal here even though
	 * compareTo returns 0 for them. A null start on this object throws NullPointerException.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CalendarScheduleBD) {
			CalendarScheduleBD cBd = (CalendarScheduleBD)obj;
			if (this.start.equals(cBd.start))
				return true;
			else
				return false;
		}
		
		return false;
	}

	/**
	 * Depends only on start, like equals, so equal objects get equal hashes. The added 100 does
	 * not change which objects collide.
	 */
	public int hashCode() {
		return  100 + this.start.hashCode();
	}
	
	public int getWeek() {
		return week;
	}

	public void setWeek(int w) {
		this.week = w;
	}
	
	public void overlayAdd(){
		this.overlap = overlap +1;
	}
	
	public void sortAdd(){
		this.sort = sort +1;
	}
	
	public int getOverlap() {
		return overlap;
	}
	
	public int getSort() {
		return sort;
	}
	
	public void setOverlap(int o) {
		this.overlap = o;
	}
	
	public void setSort(int s) {
		this.sort = s;
	}
	
	/**
	 * super.clone copies every field shallowly. persons is then replaced by a new list of cloned
	 * PersonBD entries, so editing attendees on the copy leaves the original's list alone.
	 * creator, exception and hasRecur are still shared between the two objects.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		CalendarScheduleBD as;
		as = (CalendarScheduleBD) super.clone();
		
		// A null persons list on the original becomes an empty list on the copy.
		as.persons = new ArrayList<PersonBD>();
		if (this.persons != null)
		{
			for (PersonBD ad: this.persons)
			{
				as.persons.add((PersonBD) ad.clone());
			}
				
		}
		
		return as;
	}
	
	/**
	 * @return isAllDayEvent
	 */
	public String getIsAllDayEvent() {
		return isAllDayEvent;
	}

	/**
	 *set isAllDayEvent
	 * @param isAllDayEvent
	 */
	public void setIsAllDayEvent(String isAllDayEvent) {
		this.isAllDayEvent = isAllDayEvent;
	}

	/**
	 * @return exception
	 */
	public CalendarExceptionBD getException() {
		return exception;
	}

	/**
	 * set exception
	 * @param exception
	 */
	public void setException(CalendarExceptionBD exception) {
		this.exception = exception;
	}

	public CalendarRecurBD getHasRecur() {
		return hasRecur;
	}

	public void setHasRecur(CalendarRecurBD hasRecur) {
		this.hasRecur = hasRecur;
	}

	/**  
	 * @return exceptionStart  
	 */
	public String getExceptionStart() {
		return exceptionStart;
	}

	/**  
	 * @param exceptionStart the exceptionStart to set  
	 */
	public void setExceptionStart(String exceptionStart) {
		this.exceptionStart = exceptionStart;
	}

	/**  
	 * @return isDelete  
	 */
	public String getIsDelete() {
		return isDelete;
	}

	/**  
	 * @param isDelete the isDelete to set  
	 */
	public void setIsDelete(String isDelete) {
		this.isDelete = isDelete;
	}

	/**  
	 * @return exceptionCount  
	 */
	public String getExceptionCount() {
		return exceptionCount;
	}

	/**  
	 * @param exceptionCount the exceptionCount to set  
	 */
	public void setExceptionCount(String exceptionCount) {
		this.exceptionCount = exceptionCount;
	}

	public String getOriginalId() {
		return originalId;
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	public String getTotalpersons() {
		return totalpersons;
	}

	public void setTotalpersons(String totalpersons) {
		this.totalpersons = totalpersons;
	}
    
    

}
