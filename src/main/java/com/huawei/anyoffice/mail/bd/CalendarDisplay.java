/*
 * Describes one date cell in the date picker: the label it shows, the group it belongs to and
 * whether it is selected. The fields are package-private, start as null, 0 and false, and the
 * class does not extend BasicBD.
 */
package com.huawei.anyoffice.mail.bd;

/**日期选择器中时间描述bd类<br>*/
public class CalendarDisplay
{
	/**
	 * 今天，明天，周几等
	 */
	String displayTime;
	
	/**
	 * 表示日期在那个分组
	 */
	int timeStatus;
	
	/**
	 * 日期单元格是否被选中
	 */
	boolean isSelected;

	public String getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}

	public int getTimeStatus() {
		return timeStatus;
	}

	public void setTimeStatus(int timeStatus) {
		this.timeStatus = timeStatus;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}	
}
