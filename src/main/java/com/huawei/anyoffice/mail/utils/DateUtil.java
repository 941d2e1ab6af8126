/*
 * Converts calendar schedules between server data, per-day display rows, layout JSON and weekday
 * or recurrence codes. Schedules carry start and end as strings of epoch seconds.
 * getScheduleExtensionList turns a ListBD into one display row per calendar day. getScheduleJson
 * splits multi-day schedules at local midnights, keeps the pieces inside a millisecond window,
 * sorts them, counts overlaps and emits Gson JSON with the time fields rewritten as date text. The
 * other static methods convert between weekday lists, a seven-bit weekday mask (bit 0 Sunday
 * through bit 6 Saturday) and recurrence codes, build localized recurrence text and read a cached
 * schedule list from SharedPreferences; there are no fields, and day arithmetic uses the default
 * Calendar time zone.
 */
package com.huawei.anyoffice.mail.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.CalendarRecurBD;
import com.huawei.anyoffice.mail.bd.CalendarScheduleBD;
import com.huawei.anyoffice.mail.bd.CalendarScheduleExtensionBD;
import com.huawei.anyoffice.mail.bd.CalendarScheduleJSBD;
import com.huawei.anyoffice.mail.bd.ListBD;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 日历需要使用的时间工具类。
 */
public class DateUtil
{
    /**
     * 
     * 格式化Date对象为字符串。
     * 
     * @param date Date对象
     * @param pattern 日期格式
     * @return 格式化后的日期字符串，如2015-06-16
     */
    public static String formatDate(Date date, String pattern)
    {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between callers, and the text follows the device's default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }
    
    /**
     * Parses time with pattern. On a ParseException it returns the current moment instead, so the
     * result alone does not show whether the parse failed.
     */
    public static Date parseDate(String time, String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date resultDate = null;
        try
        {
            resultDate = format.parse(time);
        }
        catch (ParseException e)
        {
            resultDate = new Date(System.currentTimeMillis());
        }
        return resultDate;
    }
    
    /**
     * Builds one display row per calendar day for each CalendarScheduleBD in the list. Items of
     * other types are skipped. A null list, an error code other than "0", or a null or empty item
     * list all give an empty result rather than null.
     */
    public static List<CalendarScheduleExtensionBD> getScheduleExtensionList(ListBD calendarList)
    {
        List<CalendarScheduleExtensionBD> calendarScheduleBDList = new ArrayList<CalendarScheduleExtensionBD>();
        if (calendarList != null)
        {
            if (calendarList.getErrorCode() != null && calendarList.getErrorCode().equals("0"))
            {
                if ((calendarList.getItems() != null) && (calendarList.getItems().size() != 0))
                {
                    for (BasicBD bd : calendarList.getItems())
                    {
                        if (bd instanceof CalendarScheduleBD)
                        {
                            // Server start and end are epoch seconds held as strings, so they are
                            // parsed and multiplied by 1000 to get Date milliseconds.
                            Date startTime = new Date(Long.parseLong(((CalendarScheduleBD)bd).getStart()) * 1000);
                            Date endTime = new Date(Long.parseLong(((CalendarScheduleBD)bd).getEnd()) * 1000);
                            String exceptionStart = ((CalendarScheduleBD)bd).getExceptionStart();
                            String currentStart = ((CalendarScheduleBD)bd).getStart();
                            String currentEnd = ((CalendarScheduleBD)bd).getEnd();
                            
                            // 构造当前日期起始时间为0:0:0:0
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(startTime);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            // tmp is the local midnight of the start day. It is the showDate of
                            // the first row, and the spanning loop below moves it forward one day
                            // per row.
                            long tmp = cal.getTimeInMillis();
                            
                            // 判断是否为整天全天时间
                            if (isOneDayRange(startTime, endTime, new Date(tmp)))
                            {
                                CalendarScheduleExtensionBD calendarScheduleExtension = new CalendarScheduleExtensionBD();
                                calendarScheduleExtension.setAllDayEvent(true);
                                calendarScheduleExtension.setBd((CalendarScheduleBD)bd);
                                // On this all-day row only, displayEnd holds a full date and time,
                                // while displayStart holds just the hour and minute.
                                calendarScheduleExtension.setDisplayEnd(formatDate(endTime, "yyyy/M/dd HH:mm:ss"));
                                calendarScheduleExtension.setDisplayStart(formatDate(startTime,
                                    "HH:mm"));
                                calendarScheduleExtension.setSubject(((CalendarScheduleBD)bd).getSubject());
                                calendarScheduleExtension.setShowDate(new Date(tmp));
                                calendarScheduleExtension.setStartTime(startTime);
                                calendarScheduleExtension.setExceptionStart(exceptionStart);
                                calendarScheduleExtension.setCurrentStartTime(currentStart);
                                calendarScheduleExtension.setCurrentEndTime(currentEnd);
                                calendarScheduleBDList.add(calendarScheduleExtension);
                                continue;
                            }
                            
                            int days = getDaysBetween(startTime, endTime);
                            if (days > 0)
                            {
                                // 如果跨天 则遍历
                                for (int i = 0; i <= days; i++)
                                {
                                    CalendarScheduleExtensionBD calendarScheduleExtension = new CalendarScheduleExtensionBD();
                                    
                                    calendarScheduleExtension.setShowDate(new Date(tmp));
                                    calendarScheduleExtension.setSubject(((CalendarScheduleBD)bd).getSubject());
                                    calendarScheduleExtension.setBd((CalendarScheduleBD)bd);
                                    
                                    if (i == 0)
                                    {
                                        calendarScheduleExtension.setAllDayEvent(false);
                                        calendarScheduleExtension.setStartTime(new Date(Long.parseLong(((CalendarScheduleBD)bd).getStart()) * 1000));
                                        calendarScheduleExtension.setDisplayStart(formatDate(startTime,
                                            "HH:mm"));
                                        // A first row that starts exactly at midnight covers its
                                        // whole day, so it is flagged all-day even though it is
                                        // the start row.
                                        if ("00:00".equals(calendarScheduleExtension.getDisplayStart()))
                                        {
                                            calendarScheduleExtension.setAllDayEvent(true);
                                        }
                                        // The first row of a spanning schedule has no displayEnd,
                                        // because the schedule continues into the next day.
                                        calendarScheduleExtension.setDisplayEnd(null);
                                    }
                                    else if (i == days)
                                    {
                                        calendarScheduleExtension.setAllDayEvent(false);
                                        calendarScheduleExtension.setStartTime(new Date(tmp));
                                        // The last row takes the literal "0" as its displayStart
                                        // rather than a formatted time, and its startTime is that
                                        // day's midnight.
                                        calendarScheduleExtension.setDisplayStart("0");
                                        calendarScheduleExtension.setDisplayEnd(formatDate(endTime,
                                            "HH:mm"));
                                    }
                                    else
                                    {
                                        calendarScheduleExtension.setAllDayEvent(true);
                                        calendarScheduleExtension.setStartTime(new Date(tmp));
                                    }
                                    calendarScheduleExtension.setExceptionStart(exceptionStart);
                                    calendarScheduleExtension.setCurrentStartTime(currentStart);
                                    calendarScheduleExtension.setCurrentEndTime(currentEnd);
                                    calendarScheduleBDList.add(calendarScheduleExtension);
                                    // Adds a fixed 86,400,000 ms to move to the next row's day.
                                    // The value fits in an int, so the arithmetic does not
                                    // overflow.
                                    tmp += 24 * 3600 * 1000;
                                }
                            }
                            else
                            {
                                // 否则 不跨天
                                CalendarScheduleExtensionBD calendarScheduleExtension = new CalendarScheduleExtensionBD();
                                // Same-day schedules, and those whose end falls on an earlier day
                                // than their start (days < 0), get one row showing the start and
                                // end times.
                                calendarScheduleExtension.setBd((CalendarScheduleBD)bd);
                                calendarScheduleExtension.setShowDate(new Date(tmp));
                                calendarScheduleExtension.setSubject(((CalendarScheduleBD)bd).getSubject());
                                calendarScheduleExtension.setAllDayEvent(false);
                                calendarScheduleExtension.setStartTime(startTime);
                                calendarScheduleExtension.setDisplayStart(formatDate(startTime,
                                    "HH:mm"));
                                calendarScheduleExtension.setDisplayEnd(formatDate(endTime,
                                    "HH:mm"));
                                calendarScheduleExtension.setExceptionStart(exceptionStart);
                                calendarScheduleExtension.setCurrentStartTime(currentStart);
                                calendarScheduleExtension.setCurrentEndTime(currentEnd);
                                calendarScheduleBDList.add(calendarScheduleExtension);
                            }
                        }
                    }
                }
            }
        }
        return calendarScheduleBDList;
    }
    
    /**
     * 
     * 判断是否为全天事件。
     * 
     * @param start 开始时间
     * @param end 结束时间
     * @param tmpDate 开始时间当天的零点
     * @return 全天事件返回true，否则返回false
     */
    public static boolean isOneDayRange(Date start, Date end, Date tmpDate)
    {
        // 开始时间是否为当天零点，结束时间是否恰好为次日零点
        if (start.equals(tmpDate) && end.equals(new Date(tmpDate.getTime() + (24 * 3600 * 1000))))
        {
            // Example: start at 00:00 and end exactly 86,400,000 ms later at the next 00:00
            // returns true. Start at 00:00 and end at 23:59 the same day returns false.
            return true;
        }
        return false;
    }
    
    /**
     * 
     * 获取两个日期之间的间隔天数。
     * 
     * @param fDate 起始时间
     * @param sDate 终止时间
     * @return 间隔天数
     */
    public static int getDaysBetween(Date fDate, Date sDate)
    {
        // Truncates both dates to local midnight and divides the difference by one day. Times of
        // day are ignored, so the result counts calendar-day boundaries crossed, not elapsed
        // 24-hour periods.
        Calendar cStart = Calendar.getInstance();
        cStart.setTime(fDate);
        cStart.set(Calendar.HOUR_OF_DAY, 0);
        cStart.set(Calendar.MINUTE, 0);
        cStart.set(Calendar.SECOND, 0);
        cStart.set(Calendar.MILLISECOND, 0);
        
        Calendar cEnd = Calendar.getInstance();
        cEnd.setTime(sDate);
        cEnd.set(Calendar.HOUR_OF_DAY, 0);
        cEnd.set(Calendar.MINUTE, 0);
        cEnd.set(Calendar.SECOND, 0);
        cEnd.set(Calendar.MILLISECOND, 0);
        
        // Example: 23:00 on one day to 01:00 the next gives 1, although only two hours pass. An
        // end date on an earlier day gives a negative count. The long-to-int cast keeps the
        // whole-day quotient.
        int days = (int)((cEnd.getTimeInMillis() - cStart.getTimeInMillis()) / (1000 * 3600 * 24));
        return days;
    }
    
    /**
     * 
     * 格式化日历工作台接口json串中的时间戳字段，将其格式化为“yyyy-MM-dd HH:mm:ss”样式的字符串。
     * 
     * @param jsonData json字符串
     * @param field 字段
     * @return 格式化后的json字符串
     */
    private static String formatTimestampField(String jsonData, String field)
    {
        // Matches the first occurrence of "field":"digits" whose value is a quoted run of digits,
        // possibly empty. If there is no such occurrence, the JSON text comes back unchanged.
        Pattern fieldPattern = Pattern.compile("\"" + field + "\":\"[\\d]*\"");
        Matcher fieldMatcher = fieldPattern.matcher(jsonData);
        if (fieldMatcher.find())
        {
            String fieldWithValue = fieldMatcher.group();
            // Takes the first digit run inside the matched text, which is the value, because the
            // quoted field names passed in contain no digits. An empty value makes this find fail,
            // and the text is left unchanged.
            Pattern timestampPattern = Pattern.compile("[\\d]+");
            Matcher timestampMatcher = timestampPattern.matcher(fieldWithValue);
            if (timestampMatcher.find())
            {
                String timestamp = timestampMatcher.group();
                // The digits are seconds, so they are multiplied by 1000. They are then formatted
                // in the default time zone, giving "start":"yyyy-MM-dd HH:mm:ss"-style text in
                // place of the number.
                String formattedTimestamp = formatDate(new Date(Long.parseLong(timestamp) * 1000),
                    "yyyy-MM-dd HH:mm:ss");
                String newField = fieldWithValue.replace(timestamp, formattedTimestamp);
                // String.replace swaps every occurrence of the exact matched text, not only the
                // one that was found.
                jsonData = jsonData.replace(fieldWithValue, newField);
            }
        }
        return jsonData;
    }
    
    /**
     * 
     * 给json串中的数字字段套上双引号。
     * 
     * @param jsonData json字符串
     * @param field 字段
     * @return json字符串
     */
    private static String quoteNumericField(String jsonData, String field)
    {
        // Uses the same two-step match as formatTimestampField, but wraps the found digits in
        // quote characters instead of converting them to date text. No match leaves the input
        // unchanged.
        Pattern fieldPattern = Pattern.compile("\"" + field + "\":\"[\\d]*\"");
        Matcher fieldMatcher = fieldPattern.matcher(jsonData);
        if (fieldMatcher.find())
        {
            String fieldWithValue = fieldMatcher.group();
            Pattern timestampPattern = Pattern.compile("[\\d]+");
            Matcher timestampMatcher = timestampPattern.matcher(fieldWithValue);
            if (timestampMatcher.find())
            {
                String timestamp = timestampMatcher.group();
                String newField = fieldWithValue.replace(timestamp, "\"" + timestamp + "\"");
                jsonData = jsonData.replace(fieldWithValue, newField);
            }
        }
        return jsonData;
    }
    
    /**
     * 
     * 判断两个日程在逻辑上是否有重叠。不足30分钟的日程在逻辑上被拓展为30分钟。
     * 
     * @param schedule1 日程1
     * @param schedule2 日程2
     * @return 重叠返回true，不重叠返回false
     */
    private static boolean isOverlapping(CalendarScheduleBD schedule1, CalendarScheduleBD schedule2)
    {
        // Works on times converted from seconds to milliseconds, so that each schedule can be
        // widened to a minimum length before the interval test.
        long schedule1Start = Long.parseLong(schedule1.getStart()) * 1000;
        long schedule1End = Long.parseLong(schedule1.getEnd()) * 1000;
        // Any schedule shorter than 30 minutes is treated as lasting 30 minutes from its start.
        // Example: 09:00–09:10 is tested as 09:00–09:30, so it overlaps 09:20–10:00.
        if ((schedule1End - schedule1Start) < 30 * 60 * 1000)
        {
            schedule1End = schedule1Start + 30 * 60 * 1000;
        }
        long schedule2Start = Long.parseLong(schedule2.getStart()) * 1000;
        long schedule2End = Long.parseLong(schedule2.getEnd()) * 1000;
        if ((schedule2End - schedule2Start) < 30 * 60 * 1000)
        {
            schedule2End = schedule2Start + 30 * 60 * 1000;
        }
        // The inequalities are strict, so a schedule ending exactly when another starts
        // (10:00–11:00 and 11:00–12:00) does not overlap.
        return (schedule1Start < schedule2End) && (schedule1End > schedule2Start);
    }
    
    /**
     * 
     * 构造日历工作台需要的日程json字符串，其中包含布局信息，如所处窗口的序号和总个数等。
     * 
     * @param calendarList 后台返回的日程json字符串
     * @param startTimeMSecs 上层布局请求的开始时间
     * @param endTimeMSecs 上层布局请求的结束时间
     * @return 构造后的json字符串
     */
    public static String getScheduleJson(ListBD calendarList, long startTimeMSecs, long endTimeMSecs)
    {
        // calendarList itself must not be null, because getItems is called on it directly. A null
        // item list skips layout and serializes to an empty JSON array.
        List<BasicBD> scheduleDataList = calendarList.getItems();
        List<CalendarScheduleJSBD> scheduleJSBDList = new ArrayList<CalendarScheduleJSBD>();
        if (scheduleDataList != null)
        {
            List<CalendarScheduleBD> calendarScheduleBDList = new ArrayList<CalendarScheduleBD>();
            for (BasicBD scheduleData : scheduleDataList)
            {
                // Only CalendarScheduleBD items take part in layout; other BasicBD types are
                // dropped.
                if (scheduleData instanceof CalendarScheduleBD)
                {
                    calendarScheduleBDList.add((CalendarScheduleBD)scheduleData);
                }
            }
            scheduleJSBDList = layoutSchedules(calendarScheduleBDList, startTimeMSecs, endTimeMSecs);
        }
        Gson gson = new Gson();
        // The result is a JSON array of CalendarScheduleJSBD objects. Their fields come from
        // layoutSchedules after its string rewriting.
        String json = gson.toJson(scheduleJSBDList);
        return json;
    }
    
    /**
     * 
     * 给日程添加布局信息。
     * 
     * @param schedules 后台返回的日程列表
     * @param startTimeMSecs 开始时间（毫秒）
     * @param endTimeMSecs 结束时间（毫秒）
     * @return 带布局信息的日程列表
     */
    private static List<CalendarScheduleJSBD> layoutSchedules(List<CalendarScheduleBD> schedules,
        long startTimeMSecs, long endTimeMSecs)
    {
        Gson gson = new Gson();
        List<CalendarScheduleJSBD> scheduleJSBDList = new ArrayList<CalendarScheduleJSBD>();
        
        // The order matters. Splitting comes before filtering, so each single-day piece is tested
        // against the window separately. Sorting follows, because the overlap pass below compares
        // each schedule only with those after it in workingList.
        List<CalendarScheduleBD> workingList = new ArrayList<CalendarScheduleBD>();
        
        // 将多天的日程拆分为一天内的日程，结果存入workingList
        splitMultiDaySchedules(schedules, workingList);
        
        // 过滤出起止时间都在参数时间段内的日程
        filterByRange(workingList, startTimeMSecs, endTimeMSecs);
        
        // 对拆分后的日程列表进行排序
        Collections.sort(workingList);
        
        // 布局算法
        for (int i = 0; i < workingList.size(); i++)
        {
            CalendarScheduleBD schedule1 = workingList.get(i);
            // Stores the weekday index (0 Sunday to 6 Saturday) of the piece's start. After
            // splitting, every piece lies within a single day.
            schedule1.setWeek(getWeekDayIndex(schedule1.getStart()));
            // lastSchedule tracks the most recent schedule in the chain of overlaps that started
            // at schedule1. Each new schedule is tested first against that chain end, and only
            // then against schedule1 itself.
            CalendarScheduleBD lastSchedule = schedule1;
            for (int j = i + 1; j < workingList.size(); j++)
            {
                CalendarScheduleBD schedule2 = workingList.get(j);
                // Trace for A 09:00–10:00, B 09:30–10:30, C 10:15–11:00. When i=0, B overlaps A,
                // and C overlaps B, which is then the chain end, so A gets two overlayAdd calls
                // although C does not touch A. When i=1, C overlaps B again. In total C gets two
                // overlayAdd and two sortAdd calls.
                if (isOverlapping(lastSchedule, schedule2))
                {
                    // 如果相互重叠,说明重叠窗口增加1
                    schedule1.overlayAdd();
                    schedule2.overlayAdd();
                    schedule2.sortAdd();
                    lastSchedule = schedule2;
                }
                else if (isOverlapping(schedule1, schedule2))
                {
                    // 如果当前日程与schedule1重叠,则增加当前日程的重叠数和序号
                    schedule2.overlayAdd();
                    // Reached only when schedule2 misses the chain end but still overlaps
                    // schedule1. Here schedule1's own counter is not incremented, unlike in the
                    // chained case above.
                    schedule2.sortAdd();
                }
            }
        }
        
        // 计算各个schedule的重叠窗口总数
        for (int i = 0; i < workingList.size(); i++)
        {
            // Second pass: each schedule takes the largest getOverlap value among all schedules it
            // overlaps, in either list direction. Schedules that overlap each other therefore
            // report the same window count.
            CalendarScheduleBD schedule1 = workingList.get(i);
            for (int j = 0; j < workingList.size(); j++)
            {
                if (i != j)
                {
                    CalendarScheduleBD schedule2 = workingList.get(j);
                    if (isOverlapping(schedule1, schedule2))
                    {
                        // The raise uses values as they stand at this point in the pass. Each
                        // schedule is serialized right after its own raise, so moving the
                        // conversion out of this loop would change the values it sees.
                        if (schedule1.getOverlap() < schedule2.getOverlap())
                        {
                            schedule1.setOverlap(schedule2.getOverlap());
                        }
                    }
                }
            }
            
            // Round-trips through JSON text. Gson output is rewritten field by field: start, end
            // and exceptionStart become date text, and overlap and sort are rewritten by
            // quoteNumericField. The text is then parsed back as CalendarScheduleJSBD.
            String scheduleJson = gson.toJson(schedule1);
            scheduleJson = formatTimestampField(scheduleJson, "start");
            scheduleJson = formatTimestampField(scheduleJson, "end");
            scheduleJson = quoteNumericField(scheduleJson, "overlap");
            scheduleJson = quoteNumericField(scheduleJson, "sort");
            scheduleJson = formatTimestampField(scheduleJson, "exceptionStart");
            CalendarScheduleJSBD scheduleJSBD = gson.fromJson(scheduleJson, CalendarScheduleJSBD.class);
            scheduleJSBDList.add(scheduleJSBD);
        }
        return scheduleJSBDList;
    }
    
    /**
     * Removes schedules in place through the iterator. The bounds are milliseconds and the
     * schedule times are seconds, so the bounds are divided by 1000, which drops any sub-second
     * part.
     */
    private static void filterByRange(List<CalendarScheduleBD> schedules, long startTime, long endTime)
    {
        Iterator<CalendarScheduleBD> iterator = schedules.iterator();
        while (iterator.hasNext())
        {
            CalendarScheduleBD schedule = iterator.next();
            Long start = Long.parseLong(schedule.getStart());
            Long end = Long.parseLong(schedule.getEnd());
            // Both bounds are inclusive. A piece starting exactly at startTime or ending exactly
            // at endTime is kept. A piece that extends past either bound is removed, even if it
            // partly overlaps the window.
            if (start < (startTime / 1000) || end > (endTime / 1000))
            {
                iterator.remove();
            }
        }
    }
    
    /**
     * 
     * 将多天的日程拆分为一天内的日程，将结果拼入workingList参数中。
     * 
     * @param schedules 后台返回的日程json字符做解析得到的结果
     * @param workingList 用于存放处理过程中生成的新日程列表
     */
    private static void splitMultiDaySchedules(List<CalendarScheduleBD> schedules,
        List<CalendarScheduleBD> workingList)
    {
        // Appends to workingList and never modifies schedules itself. A schedule that needs
        // splitting contributes clones, one per day.
        for (CalendarScheduleBD schedule : schedules)
        {
            int days = getSpanDays(schedule);
            if (days >= 1)
            {
                addSpanItems(schedule, 0, workingList, days);
            }
            else
            {
                // A schedule that is not split is added as the same object, not a copy. The later
                // layout steps (setWeek, the overlap counters) therefore modify the caller's
                // instance.
                workingList.add(schedule);
            }
        }
    }
    
    /**
     * 按天拆分日程，每天生成一个副本加入items，最多处理500天。
     */
    private static void addSpanItems(CalendarScheduleBD schedule, int begin, List<CalendarScheduleBD> items, int end)
    {
        // Piece count runs from begin to end. Piece 0 keeps the original start, the piece at end
        // keeps the original end, and pieces in between run from one midnight to the next.
        // Example: 22:00 on D to 01:00 on D+2 with end = 2 gives 22:00–00:00, a full day D+1, and
        // 00:00–01:00 on D+2.
        try
        {
            // The loop stops after count 500, so at most 501 pieces are produced. When end is
            // above 500, the final piece carrying the original end time is not produced.
            for (int count = begin; (count <= end) && (count <= 500); count++)
            {
                CalendarScheduleBD tempor;
                if (count == 0)
                {
                    // The first piece is cut at the midnight after its start day. It keeps the
                    // original start, which may be any time of day.
                    tempor = (CalendarScheduleBD)schedule.clone();
                    tempor.setEnd(getDayStartTimestamp(schedule.getStart(), count + 1));
                    items.add(tempor);
                    continue;
                }
                
                if (count == end)
                {
                    // When begin is 0 and end is at least 1, this branch produces the last piece.
                    // It starts at midnight of day count and keeps the original end time.
                    tempor = (CalendarScheduleBD)schedule.clone();
                    tempor.setStart(getDayStartTimestamp(schedule.getStart(), count));
                    items.add(tempor);
                    continue;
                }
                
                // Middle pieces cover exactly one local day, from midnight of day count to
                // midnight of day count + 1, both derived from the original start.
                tempor = (CalendarScheduleBD)schedule.clone();
                tempor.setStart(getDayStartTimestamp(schedule.getStart(), count));
                tempor.setEnd(getDayStartTimestamp(schedule.getStart(), count + 1));
                items.add(tempor);
            }
        }
        catch (CloneNotSupportedException e)
        {
            // If cloning fails, the loop ends. Pieces already added stay in items, and the
            // remaining days of this schedule are missing from the layout.
            L.logWithLevel(1, "addSpanItem Clone failure");
        }
    }
    
    /**
     * 返回开始时间所在日零点再加daysAdd天后的时间戳（秒）。
     */
    private static String getDayStartTimestamp(String startTime, int daysAdd)
    {
        // The input is seconds as a string, and the result is seconds as a string, so the value
        // can be stored back through setStart and setEnd.
        Date date = new Date(Long.parseLong(startTime) * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adds whole days as fixed 86,400,000 ms steps, using a long multiplier so large daysAdd
        // values do not overflow int. Example: daysAdd = 1 gives the midnight after the start day.
        long time = calendar.getTimeInMillis() + 24 * 3600 * 1000L * daysAdd;
        return String.valueOf(time / 1000);
    }
    
    /**
     * 返回日程需要拆分的跨天数，不需拆分时返回0；跨一天且结束于次日零点的日程不拆分。
     */
    private static int getSpanDays(CalendarScheduleBD schedule)
    {
        // Returns 0 for schedules within one day and for those whose end falls on an earlier day.
        // The count is the number of midnights crossed, found by getDaysBetween.
        Date start = new Date(Long.parseLong(schedule.getStart()) * 1000);
        Date end = new Date(Long.parseLong(schedule.getEnd()) * 1000);
        int days = getDaysBetween(start, end);
        
        boolean isEndTimeMidnight = false;
        if (days == 1)
        {
            isEndTimeMidnight = isMidnight(end);
        }
        
        // A one-day span that ends exactly at the next midnight, such as 10:00 to 00:00, stays as
        // one piece. Only a one-day span that ends later than midnight is split.
        if ((days == 1) && !isEndTimeMidnight)
        {
            return 1;
        }
        
        // The midnight exception applies only when days is exactly 1. A longer span ending at
        // midnight still reports its full day count.
        if (days > 1)
        {
            return days;
        }
        
        return 0;
    }
    
    private static boolean isMidnight(Date date)
    {
        // Compares the date with its own local-midnight truncation. Any nonzero hour, minute,
        // second or millisecond makes it false.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (date.getTime() == calendar.getTimeInMillis())
        {
            return true;
        }
        return false;
    }
    
    private static int getWeekDayIndex(String time)
    {
        // Converts epoch seconds to a weekday in the default time zone.
        Long lCreateTime = Long.parseLong(time) * 1000;
        Date date = new Date(lCreateTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives 0 for
        // Sunday through 6 for Saturday. This matches the day indexes used by transToCDayOfWeek.
        int index = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        return index;
    }
    
    /**
     * 获取参数天数后的时间
     * @param addTime 天数
     * @return 参数天数后的时间
     */
    public static long getTimeAfterDays(int addTime)
    {
        // Moves the current time by addTime calendar days and keeps the time of day. A negative
        // addTime moves backwards. The Timestamp wrapper returns the same milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, addTime);
        Timestamp timeStamp = new Timestamp(calendar.getTimeInMillis());
        return timeStamp.getTime();
    }
    
    /**
     * @param month 月份
     * @return 月份名称
     */
    public static String getMonthName(int month)
    {
        // Months are 1-based, so 1 gives January and 12 gives December. Any other value returns an
        // empty string.
        String monthName = "";
        switch (month)
        {
            case 1:
                monthName = "January";
                break;
            
            case 2:
                monthName = "February";
                break;
            
            case 3:
                monthName = "March";
                break;
            
            case 4:
                monthName = "April";
                break;
            
            case 5:
                monthName = "May";
                break;
            
            case 6:
                monthName = "June";
                break;
            
            case 7:
                monthName = "July";
                break;
            
            case 8:
                monthName = "August";
                break;
            
            case 9:
                monthName = "September";
                break;
            
            case 10:
                monthName = "October";
                break;
            
            case 11:
                monthName = "November";
                break;
            
            case 12:
                monthName = "December";
                break;
            
            default:
                break;
        }
        return monthName;
    }
    
    /**
     * 获取离线日程列表数据
     * 
     * @param context 上下文
     * @return ListBD 日程列表
     */
    public static ListBD getOfflineScheduleList(Context context)
    {
        // Reads the cached server response from the "ScheduleList" preferences file. It returns
        // null when the cache is missing or empty, when errorCode is not "0", or when the JSON
        // cannot be parsed.
        L.infoWithTag("DateUtil", "MessageService getOfflineScheduleList start");
        
        SharedPreferences sp = context.getSharedPreferences("ScheduleList", Context.MODE_PRIVATE);
        String JsonStr = sp.getString("ScheduleListJson", "");
        if (TextUtils.isEmpty(JsonStr))
        {
            L.infoWithTag("DateUtil", "MessageService getOfflineScheduleList JsonStr is null");
            return null;
        }
        else
        {
            ListBD listBD = new ListBD();
            
            try
            {
                JSONObject msgObject = new JSONObject(JsonStr);
                String errorCode = msgObject.optString("errorCode");
                // optString gives "" when errorCode is missing, so a cache without that key falls
                // into the failure branch and returns null.
                if (errorCode.equals("0"))
                {
                    listBD.setErrorCode(errorCode);
                    listBD.setCount(msgObject.optInt("count"));
                    
                    Gson gson = new Gson();
                    List<BasicBD> scheduleList = new ArrayList<>();
                    
                    // A missing "items" array still gives a ListBD with an empty item list and an
                    // error code of "0". The count comes from optInt and defaults to 0.
                    JSONArray mainArray = msgObject.optJSONArray("items");
                    if (mainArray != null)
                    {
                        for (int i = 0; i < mainArray.length(); i++)
                        {
                            // Each array element is converted back to text and parsed by Gson into
                            // a CalendarScheduleBD, so the cached JSON must use that class's field
                            // names.
                            scheduleList.add(gson.fromJson(mainArray.get(i).toString(), CalendarScheduleBD.class));
                        }
                    }
                    listBD.setItems(scheduleList);
                    
                    return listBD;
                }
                else
                {
                    L.infoWithTag("DateUtil", "MessageService getOfflineScheduleList failed");
                    return null;
                }
            }
            catch (JSONException e)
            {
                // A JSONException, whether from the top-level object or an array element, discards
                // any items already parsed. Control then falls through to return null.
                L.logWithLevel(1, "widget getOfflineList parse fails or doesn't yield a JSONObject");
            }
        }
        
        return null;
    }
    
    /**
     * 
     * 将日历规则界面传递的选择周列表，转换成后台需要的编码格式。
     * 
     * @param dayOfWeekList 选择的周列表，0表示周日
     * @return 返回后台规则编码字符串等。
     */
    public static String transToCDayOfWeek(ArrayList<Integer> dayOfWeekList)
    {
        // Sets bit n for each day index n, from 0 for Sunday to 6 for Saturday. Values outside 0–6
        // are ignored, duplicates change nothing, and an empty list gives "0". Example: [1, 3]
        // gives 2 | 8 = 10, returned as "10".
        int dayOfWeek = 0;
        for (Integer dayOfWeekBit : dayOfWeekList)
        {
            if ((dayOfWeekBit == 0))
            {
                dayOfWeek |= 1;// 周日
                L.logWithTag(3, "DataUtil", "tranceToCDayOfWeek -> SunDay");
            }
            else if ((dayOfWeekBit == 1))
            {
                dayOfWeek |= 2;// 周一
                L.logWithTag(3, "DataUtil", "tranceToCDayOfWeek -> MonDay");
            }
            else if ((dayOfWeekBit == 2))
            {
                dayOfWeek |= 4;// 周二
                L.logWithTag(3, "DataUtil", "tranceToCDayOfWeek -> TuesDay");
            }
            else if ((dayOfWeekBit == 3))
            {
                dayOfWeek |= 8;// 周三
                L.logWithTag(3, "DataUtil", "tranceToCDayOfWeek -> WednesDay");
            }
            else if ((dayOfWeekBit == 4))
            {
                dayOfWeek |= 16;// 周四
                L.logWithTag(3, "DataUtil", "tranceToCDayOfWeek -> ThursDay");
            }
            else if ((dayOfWeekBit == 5))
            {
                dayOfWeek |= 32;// 周五
                L.logWithTag(3, "DataUtil", "tranceToCDayOfWeek -> FriDay");
            }
            else if ((dayOfWeekBit == 6))
            {
                dayOfWeek |= 64;// 周六
                L.logWithTag(3, "DataUtil", "tranceToCDayOfWeek -> SaturDay");
            }
        }
        L.logWithTag(3, "UI_CALENDAR", " transToCDayOfWeek dayOfWeekNum = " + dayOfWeek);
        // The mask is returned as a decimal string, not an int.
        return dayOfWeek + "";
    }
    
    /**
     * 
     * 将日历规则后台返回的选择周列表，转换成前端需要的周列表。
     * 
     * @param dayOfWeek 周位掩码
     * @return 返回前端需要的周列表，例如周一、周三等。
     */
    public static ArrayList<Integer> toUIDayList(int dayOfWeek)
    {
        // Inverse of transToCDayOfWeek. Day indexes are added in ascending order, Sunday first,
        // and bits above 64 are ignored. Example: 10 (2 | 8) gives [1, 3].
        ArrayList<Integer> dayOfWeekList = new ArrayList<Integer>();
        if ((dayOfWeek & 1) != 0)
        {
            dayOfWeekList.add(0);
            L.logWithTag(3, "DateUtil", "transUIDayOfWeek -> SunDay");
        }
        if ((dayOfWeek & 2) != 0)
        {
            dayOfWeekList.add(1);
            L.logWithTag(3, "DateUtil", "transUIDayOfWeek -> MonDay");
        }
        if ((dayOfWeek & 4) != 0)
        {
            dayOfWeekList.add(2);
            L.logWithTag(3, "DateUtil", "transUIDayOfWeek -> TuesDay");
        }
        if ((dayOfWeek & 8) != 0)
        {
            dayOfWeekList.add(3);
            L.logWithTag(3, "DateUtil", "transUIDayOfWeek -> WednesDay");
        }
        if ((dayOfWeek & 16) != 0)
        {
            dayOfWeekList.add(4);
            L.logWithTag(3, "DateUtil", "transUIDayOfWeek -> ThursDay");
        }
        if ((dayOfWeek & 32) != 0)
        {
            dayOfWeekList.add(5);
            L.logWithTag(3, "DateUtil", "transUIDayOfWeek -> FriDay");
        }
        if ((dayOfWeek & 64) != 0)
        {
            dayOfWeekList.add(6);
            L.logWithTag(3, "DateUtil", "transUIDayOfWeek -> SaturDay");
        }
        return dayOfWeekList;
    }
    
    /**
     * 
     * 将周（位掩码）格式转换成重复类型编码格式。
     * 
     * @param dayOfWeek 周位掩码
     * @return 重复类型编码
     */
    public static int convertDayOfWeekToRecurCode(int dayOfWeek)
    {
        // Only exact masks are recognized. A single day maps to its index 0–6, every day maps to
        // 7, Monday to Friday maps to 8, and Saturday plus Sunday maps to 9.
        switch (dayOfWeek)
        {
        // 周日
            case 0x1:
                return 0;
            
            // 周一
            case 0x2:
                return 1;
            
            // 周二
            case 0x4:
                return 2;
            
            // 周三
            case 0x8:
                return 3;
            
            // 周四
            case 0x10:
                return 4;
            
            // 周五
            case 0x20:
                return 5;
            
            // 周末
            case 0x41:
                return 9;
            
            // 周六
            case 0x40:
                return 6;
            
            // 工作日
            case 0x3E:
                return 8;
            
            // 每天
            case 0x7F:
                return 7;
            
            // Any other combination, such as Monday plus Wednesday, returns 0, the same code as
            // Sunday alone.
            default:
                return 0;
        }
    }
    
    /**
     * 
     * 将重复编码格式的重复类型转换成周列表，供UI使用。
     * 
     * @param recurCode 重复类型编码
     * @return 周列表
     */
    public static ArrayList<Integer> recurCodeToDayList(int recurCode)
    {
        // Codes here are one-based, so code n gives day index n − 1. This differs from the
        // zero-based day codes returned by convertDayOfWeekToRecurCode. Codes outside 1–7 give an
        // empty list.
        ArrayList<Integer> list = new ArrayList<Integer>();
        switch (recurCode)
        {
        // 每周日
            case 0x01:
                list.add(0);
                break;
            // 每周一
            case 0x02:
                list.add(1);
                break;
            // 每周二
            case 0x03:
                list.add(2);
                break;
            // 每周三
            case 0x04:
                list.add(3);
                break;
            // 每周四
            case 0x05:
                list.add(4);
                break;
            // 每周五
            case 0x06:
                list.add(5);
                break;
            // 每周六
            case 0x07:
                list.add(6);
                break;
            default:
                break;
        }
        return list;
    }
    
    /**
     * 
     * 将周（位掩码）格式的重复类型转换成详细格式的显示，例如"周一、周二、周三"。
     * 
     * @param dayOfWeek 周位掩码
     * @return 显示字符串
     */
    public static String getDetailDayOfWeek(Context context, int dayOfWeek)
    {
        StringBuilder dayOfWeekStr = new StringBuilder();
        Resources resources = context.getResources();
        // Entries 7, 8 and 9 of this array label every day, weekdays and weekends. The array must
        // have at least ten entries.
        String[] dayNamesArray = resources.getStringArray(R.array.array_month_week);
        
        // 每天
        if (dayOfWeek == 127)
        {
            // The three exact masks 127 (all days), 62 (Monday–Friday) and 65 (Saturday and
            // Sunday) return a single label instead of a list of day names.
            return dayOfWeekStr.append(dayNamesArray[7]).toString();
        }
        // 工作日
        else if (dayOfWeek == 62)
        {
            return dayOfWeekStr.append(dayNamesArray[8]).toString();
        }
        // 周末
        else if (dayOfWeek == 65)
        {
            return dayOfWeekStr.append(dayNamesArray[9]).toString();
        }

        else
        {
            // 周日
            if ((dayOfWeek & 1) != 0)
            {
                dayOfWeekStr.append(resources.getString(R.string.mail_sunday));
                dayOfWeekStr.append(resources.getString(R.string.calendar_and));
                L.logWithTag(3, "DateUtil", "showDetailDayOfWeek -> SunDay");
            }
            
            // 周一
            if ((dayOfWeek & 2) != 0)
            {
                dayOfWeekStr.append(resources.getString(R.string.mail_monday));
                dayOfWeekStr.append(resources.getString(R.string.calendar_and));
                L.logWithTag(3, "DateUtil", "showDetailDayOfWeek -> MonDay");
            }
            
            // 周二
            if ((dayOfWeek & 4) != 0)
            {
                dayOfWeekStr.append(resources.getString(R.string.mail_tuesday));
                dayOfWeekStr.append(resources.getString(R.string.calendar_and));
                L.logWithTag(3, "DateUtil", "showDetailDayOfWeek -> TuesDay");
            }
            
            // 周三
            if ((dayOfWeek & 8) != 0)
            {
                dayOfWeekStr.append(resources.getString(R.string.mail_wednesday));
                dayOfWeekStr.append(resources.getString(R.string.calendar_and));
                L.logWithTag(3, "DateUtil", "showDetailDayOfWeek -> WednesDay");
            }
            // 周四
            if ((dayOfWeek & 16) != 0)
            {
                dayOfWeekStr.append(resources.getString(R.string.mail_thursday));
                dayOfWeekStr.append(resources.getString(R.string.calendar_and));
                L.logWithTag(3, "DateUtil", "showDetailDayOfWeek -> ThursDay");
            }
            // 周五
            if ((dayOfWeek & 32) != 0)
            {
                dayOfWeekStr.append(resources.getString(R.string.mail_friday));
                dayOfWeekStr.append(resources.getString(R.string.calendar_and));
                L.logWithTag(3, "DateUtil", "showDetailDayOfWeek -> FriDay");
            }
            // 周六
            if ((dayOfWeek & 64) != 0)
            {
                dayOfWeekStr.append(resources.getString(R.string.mail_saturday));
                dayOfWeekStr.append(resources.getString(R.string.calendar_and));
                L.logWithTag(3, "DateUtil", "showDetailDayOfWeek -> SaturDay");
            }
            
            // Day names are joined in Sunday-to-Saturday order, and each is followed by the
            // calendar_and separator.
            String tmp = dayOfWeekStr.toString();
            // Cuts one character off the end, which is where the separator after the last selected
            // day sits.
            return tmp.substring(0, tmp.length() - 1);
        }
    }
    
    /**
     * 
     * 获取重复类型，例如"每周一"、"每月"等。
     * 
     * @param context 上下文
     * @param calendarScheduleBD 日程
     * @return 重复类型描述
     */
    public static String getRecurDescription(Context context, CalendarScheduleBD calendarScheduleBD)
    {
        // Falls back to the "none" string when there is no recurrence or its type is empty. Types
        // without a case, including 4, return an empty string.
        String recurType = "";
        CalendarRecurBD calendarRecurBD = calendarScheduleBD.getHasRecur();
        L.logWithTag(3, "CalendarScheduleDetailActivity", "CalendarScheduleDetailActivity -> getRecurType calendarRecurBD = "
            + calendarRecurBD);
        Resources res = context.getResources();
        if (calendarRecurBD == null)
        {
            return res.getString(R.string.none);
        }
        else
        {
            // 获取重复类型
            String strRecurType = calendarRecurBD.getRecurType();
            if (TextUtils.isEmpty(strRecurType))
            {
                L.infoWithTag("UI_CALENDAR", "CalendarScheduleDetailActivity -> getRecurType is null ");
                return res.getString(R.string.none);
            }
            // recurType is a decimal string. A non-numeric value throws NumberFormatException from
            // here.
            int type = Integer.parseInt(strRecurType);
            // 获取序号名称数组
            String[] monthNumsArray = res.getStringArray(R.array.array_month_num);
            String strInterval = calendarRecurBD.getInterval();
            // Type 0 is daily, 1 is weekly, 2 is monthly, 3 is monthly by week number and weekday,
            // 5 is yearly, and 6 is yearly by month, week number and weekday.
            switch (type)
            {
                // 天
                case 0:
                    recurType = getRepeatDesc(0, strInterval, res);
                    break;
                // 周
                case 1:
                    String dayOfWeek = calendarRecurBD.getDayOfWeek();
                    int dayOfWeekNumber = Integer.parseInt(dayOfWeek);
                    // The weekday mask is turned into localized names. Example: "10" gives Monday
                    // and Wednesday, which getWeekRepeatDesc then formats with the interval.
                    String detailDayOfWeek = DateUtil.getDetailDayOfWeek(context, dayOfWeekNumber);
                    // 两周以上显示每两周，若只有一周，显示每周
                    recurType = DateUtil.getWeekRepeatDesc(strInterval, res, detailDayOfWeek);

                    break;
                // 月
                case 2:
                    recurType = getRepeatDesc(2, strInterval, res);
                    
                    break;
                // 月（X 月 X周）
                case 3:
                    // weekOfMonth is 1-based and indexes array_month_num at weekOfMonth − 1. A
                    // value of 0 or one beyond the array length throws
                    // ArrayIndexOutOfBoundsException.
                    int weekOfMonth = Integer.parseInt(calendarRecurBD.getWeekOfMonth());
                    int monthDayOfWeek = Integer.parseInt(calendarRecurBD.getDayOfWeek());
                    // An interval of exactly "1" selects the singular "every month" format. Any
                    // other value is inserted into the plural format as written.
                    if (strInterval.equals("1"))
                    {
                        recurType = String.format(res.getString(R.string.detail_everymonth), monthNumsArray[weekOfMonth - 1], getDetailDayOfWeek(context, monthDayOfWeek));
                    }
                    else
                    {
                        recurType = String.format(res.getString(R.string.detail_everymonths), strInterval, monthNumsArray[weekOfMonth - 1], getDetailDayOfWeek(context, monthDayOfWeek));
                    }

                    break;
                // 年
                case 5:
                    recurType = getRepeatDesc(5, strInterval, res);
                    break;
                // 年（X 月 X 周）
                case 6:
                    int yearWeekOfMonth = Integer.parseInt(calendarRecurBD.getWeekOfMonth());
                    int yearDayOfWeek = Integer.parseInt(calendarRecurBD.getDayOfWeek());
                    int yearMonthOfYear = Integer.parseInt(calendarRecurBD.getMonthOfYear());
                    // monthOfYear is 1-based and indexes year_month_index at monthOfYear − 1, in
                    // the same way weekOfMonth indexes array_month_num.
                    String[] yearMonthIndex = res.getStringArray(R.array.year_month_index);
                    if (strInterval.equals("1"))
                    {
                        recurType = String.format(res.getString(R.string.detail_everyyears), yearMonthIndex[yearMonthOfYear-1], monthNumsArray[yearWeekOfMonth - 1], getDetailDayOfWeek(context, yearDayOfWeek));
                    }
                    else
                    {
                        recurType = String.format(res.getString(R.string.detail_everyyears1), strInterval, yearMonthIndex[yearMonthOfYear-1], monthNumsArray[yearWeekOfMonth - 1], getDetailDayOfWeek(context,
                            Integer.parseInt(calendarRecurBD.getDayOfWeek())));

                    }
                    break;
                default:
                    break;
            }
        }
        return recurType;
    }

    /**
     * Type 0 gives daily text and 2 gives monthly text. Every other type, including the 5 passed
     * for yearly, gives yearly text. An interval of "1" uses the plain string, and any other
     * interval is formatted into the plural string.
     */
    private static String getRepeatDesc(int type, String strInterval, Resources res)
    {
        String repeatDesc = "";
        if (0 == type)
        {
            if (strInterval.equals("1"))
            {
                repeatDesc = res.getString(R.string.repeat_everyday);
            }
            else
            {
                repeatDesc = String.format(res.getString(R.string.detail_everydays), strInterval);
            }
        }
        else if (2 == type)
        {
            if (strInterval.equals("1"))
            {
                repeatDesc = res.getString(R.string.repeat_everymonth);
            }
            else
            {
                repeatDesc = String.format(res.getString(R.string.detail_everymonths1), strInterval);
            }
        }
        else
        {
            if (strInterval.equals("1"))
            {
                repeatDesc = res.getString(R.string.repeat_everyyear);
            }
            else
            {
                repeatDesc = String.format(res.getString(R.string.detail_everyyear), strInterval);
            }
        }
        return repeatDesc;
    }
    
    /**
     * The weekday text comes from getDetailDayOfWeek. An interval of "1" fills only the day slot,
     * and any other interval fills both the interval and day slots of the plural string.
     */
    private static String getWeekRepeatDesc(String strInterval, Resources res, String detailDayOfWeek)
    {
        String repeatDesc = "";
        if (strInterval.equals("1"))
        {
            repeatDesc = String.format(res.getString(R.string.repeat_everyweek), detailDayOfWeek);

        }
        else
        {
            repeatDesc = String.format(res.getString(R.string.detail_everyweeks), strInterval, detailDayOfWeek);
        }
        return repeatDesc;
    }
}
