/*
 * A display entry for a schedule list: it pairs a CalendarScheduleBD with the date it is shown
 * under, its start time, subject and display strings. Entries sort by show date, then start time,
 * then subject. equals and hashCode use the same three keys, so they agree with compareTo. The
 * Date fields are copied on every set and get, so callers cannot change an entry's ordering keys
 * from outside.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.Date;

public class CalendarScheduleExtensionBD implements Comparable<CalendarScheduleExtensionBD>
{

	/**
	 * Both Dates default to the moment of construction, so an entry whose dates were never set
	 * sorts by when it was created.
	 */
	private Date showDate = new Date();
	
	private Date startTime = new Date();
	
	private String subject;
	
	private String displayStart;
	
	private String displayEnd;
	
	private CalendarScheduleBD bd;
	
	private boolean isAllDayEvent;
	
	private String exceptionStart;
	
	private String currentStartTime;
	
	private String currentEndTime;

	public String getDisplayStart() {
		return displayStart;
	}

	public void setDisplayStart(String displayStart) {
		this.displayStart = displayStart;
	}

	public String getDisplayEnd() {
		return displayEnd;
	}

	public void setDisplayEnd(String displayEnd) {
		this.displayEnd = displayEnd;
	}

	public CalendarScheduleBD getBd() {
		return bd;
	}

	public void setBd(CalendarScheduleBD bd) {
		this.bd = bd;
	}

	/**
	 * The argument is cloned so that later changes to the caller's Date cannot move this entry
	 * within a sorted collection. A null argument throws NullPointerException.
	 */
	public void setShowDate(Date showDate)
	{
		this.showDate = (Date) showDate.clone();
	}
	
	public void setStartTime(Date startTime)
	{
		this.startTime = (Date)startTime.clone();
	}
	
	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	
	/**
	 * Returns a copy, so every compareTo, equals and hashCode call allocates fresh Date objects.
	 */
	public Date getShowDate()
	{
		return (Date) showDate.clone();
	}
	
	public Date getStartTime()
	{
		return (Date) startTime.clone();
	}
	
	public String getSubject()
	{
		return subject;
	}
	
	/**
	 * For example, two entries with the same show date and start time are ordered by
	 * String.compareTo on subject, which compares character by character. A null subject throws
	 * NullPointerException only when both dates tie.
	 */
	@Override
	public int compareTo(CalendarScheduleExtensionBD another) {
		int ret = getShowDate().compareTo(another.getShowDate());
		if(ret == 0)
		{
			ret = getStartTime().compareTo(another.getStartTime());
			
			if(ret == 0)
			{
				ret = getSubject().compareTo(another.getSubject());
			}
		}
		
		return ret;
	}
	
	public boolean equals(Object obj)
	{
		if(obj == null)
			return false;
		
		if(this == obj)
			return true;
		
		// The exact class must match, so instances of a subclass are never equal to instances of
		// this class.
		if(getClass() != obj.getClass())
			return false;
		
		CalendarScheduleExtensionBD bd = (CalendarScheduleExtensionBD)obj;
		if(getShowDate().compareTo(bd.getShowDate()) != 0)
			return false;
		
		if(getStartTime().compareTo(bd.getStartTime()) != 0)
			return false;
		
		return getSubject().equals(bd.getSubject());
		
	}
	
	/**
	 * Sums the three hashes; int overflow simply wraps around. A null subject throws
	 * NullPointerException.
	 */
	public int hashCode() {
        return getShowDate().hashCode() + getStartTime().hashCode() + getSubject().hashCode();
    }

	 /**
     * @return true mean it is all-day event; false means not all-day.
     */
	public boolean isAllDayEvent()
	{
		return isAllDayEvent;
	}
	
	public void setAllDayEvent(boolean isAllDayEvent)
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
	
	public String getCurrentStartTime() {
		return currentStartTime;
	}

	public void setCurrentStartTime(String currentStartTime) {
		this.currentStartTime = currentStartTime;
	}

	public String getCurrentEndTime() {
		return currentEndTime;
	}

	public void setCurrentEndTime(String currentEndTime) {
		this.currentEndTime = currentEndTime;
	}
}
