/*
 * Plain holder for a schedule message's subject, location, start and end times and organizer, all
 * kept as strings; each has a getter and setter and stays null until set.
 */
package com.huawei.anyoffice.mail.service;

/**
 * 日程消息信息
 */
public class CalendarMessageInfo {
	private String subject; // 日程主题
	private String location; // 日程地点
	/**
	 * Times are kept as plain strings; no format is checked here.
	 */
	private String startTime;// 开始时间
	private String endTime;// 结束时间
	private String organizer;// 日程组织者
	private int status = 0;
	
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getOrganizer() {
		return organizer;
	}
	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

}
