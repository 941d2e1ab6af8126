/*
 * Static date helpers built on SimpleDateFormat, with a new formatter created for each call.
 * Formatting returns "" for a null date or a bad pattern. Parsing falls back to the current time
 * when the input is blank or unparseable. Formatting and parsing errors are logged, not thrown.
 * The difference helpers format both dates and compare their year, month and day digits.
 */
package com.huawei.anyoffice.mail.bd;

import com.huawei.anyoffice.log.L;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting, parsing and difference helpers.
 */

public class DateTime 
{
	public static String getCurrDate(){
		return getCurrDate("yyyy-MM-dd");
	}
	public static String getCurrDate(String pattern){		
		return getFormattedDate(new Date(), pattern);	
	}
	/**
	 * Digits only, with no separators between hours, minutes and seconds.
	 */
	public static String getCurrTime(){
		return getFormattedDate(new Date(), "HHmmss");	
	}
	/**
	 * A null date gives "". An invalid pattern makes SimpleDateFormat throw, which is caught and
	 * logged, and the result stays "".
	 */
	public static String getFormattedDate(Date date, String pattern){
		String res = "";
		try {
			if(date == null){
				res = "";
			}else{
				SimpleDateFormat formatter = new SimpleDateFormat(pattern);	
				res = formatter.format(date);
			}		
		} catch (Exception e) {
			L.logWithLevel(1, "DateTime - >  Exception happened");
		}	
		return res;
	}
	/**
	 * @param aString string date
	 * @param pattern like: "yyyy-MM-dd"
	 * @return the parsed date, or the current time if aString is blank or cannot be parsed
	 */
	public static Date getDateByString(String aString, String pattern){
		Date adate = null;
		// trim is called outside the try block, so a null aString throws NullPointerException
		// instead of falling back to the current time.
		if(aString.trim().equals("")){
			adate = new Date(System.currentTimeMillis());
		}else{
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(pattern);	
				adate = formatter.parse(aString);
			} catch (Exception e) {
				L.logWithLevel(1, "DateTime - >  Exception happened");
				adate = new Date(System.currentTimeMillis());
			}	
		}
		return adate;
	}
	/**
	 * @param aString string date like "yyyy-MM-dd HH:mm:ss"
	 */
	public static Date getDateByString(String aString){
		return getDateByString(aString, "yyyy-MM-dd HH:mm:ss");
	}
	public static String getFormattedDate(Date date){
		return getFormattedDate(date, "yyyy-MM-dd");
	}
	public static String getTimeByString(Date date){
		return getFormattedDate(date, "HH:mm");
	}
	public static String getCurrDateTime(){
		return getFormattedDate(new Date(), "yyyy-MM-dd HH:mm:ss");
	}
	/**
	 * Day difference for dates in the same month or with d1 one month before d2; 1 otherwise.
	 */
	public static int dateDiff(Date d1, Date d2){
		// Stays 1 whenever the dates are neither in the same month nor d1 exactly one month before
		// d2.
		int returnValue = 1;
		// The day of month is the part of "yyyyMMdd" after the sixth character.
		int d1_d = Integer.parseInt(getFormattedDate(d1, "yyyyMMdd").substring(6));
		int d2_d = Integer.parseInt(getFormattedDate(d2, "yyyyMMdd").substring(6));
		// Same month and year means plain day subtraction; for example, day 20 minus day 5 gives
		// 15.
		if(monthDiff(d1, d2) == 0 && yearDiff(d1, d2) == 0){
			returnValue = d1_d - d2_d;
		}else if(monthDiff(d1, d2) == -1){
			// When d1 is in the month before d2, the length of d1's month is subtracted. For
			// example, d1 on day 28 of a 30-day month and d2 on day 3 of the next month give 28 -
			// 3 - 30 = -5.
			returnValue = d1_d - d2_d - next(Integer.parseInt(getFormattedDate(d1, "yyyyMM").substring(4)), Integer.parseInt(getFormattedDate(d1, "yyyy")));
		}
		
		return returnValue;
	}
	
	public static int monthDiff(Date d1, Date d2){
		int returnValue = 0;
		String d1_y = getFormattedDate(d1, "yyyyMM");
		String d2_y = getFormattedDate(d2, "yyyyMM");
		int y1 = Integer.parseInt(d1_y.substring(0, 4));
		int y2 = Integer.parseInt(d2_y.substring(0, 4));		
		int mn1 = Integer.parseInt(d1_y.substring(4, 6));
		int mn2 = Integer.parseInt(d2_y.substring(4, 6));
		// Year difference counts as 12 months. For example, d1 in January of the year after d2's
		// December gives 1 + 12 - 12 = 1.
		returnValue =  mn1 + (y1 - y2)*12 - mn2;
		return returnValue;
	}
	
	public static int yearDiff(Date d1, Date d2){
		String d1_y = getFormattedDate(d1, "yyyy");
		String d2_y = getFormattedDate(d2, "yyyy");
		int y1 = Integer.parseInt(d1_y.substring(0, 4));
		int y2 = Integer.parseInt(d2_y.substring(0, 4));		
		return y1-y2;
	}
	
	/**
	 * @return number of days in the given month, 0 for an invalid month
	 */
	public static int next(int month_, int year_){
		int x ;
		if(month_ == 12){
			year_ = year_ - 1;
		}
		switch(month_)
		{
		 case 1:;
		 case 3:;
		 case 5:;
		 case 7:;
		 case 8:;
		 case 10:;
		 case 12: x=31;break;
		 case 4:;
		 case 6:;
		 case 9:;
		 case 11: x=30;break;
		 // Gregorian leap rule: divisible by 4 and not by 100, or divisible by 400. So 2000 gives
		 // 29 and 1900 gives 28.
		 case 2:x=(year_%4==0&&year_%100!=0 || year_%400==0)?29:28;
		        break;
		 default: x=0;
		}
		return x;
	}

}
