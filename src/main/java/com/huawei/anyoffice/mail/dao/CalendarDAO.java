/*
 * Declares the calendar calls the engine answers. Callers build the request text and read the
 * reply themselves, and CalendarDAOImpl supplies the native bodies, so the Java side only passes
 * strings through.
 */
package com.huawei.anyoffice.mail.dao;

/**
 * calendar calls into the native engine: each takes and returns one JSON string.
 */
public interface CalendarDAO {
    String getScheduleList(String param);
    String getSchedule(String param);
    String getScheduleAttendees(String param);
    String createSchedule(String param);
    String updateSchedule(String param);
    String cancelSchedule(String param);
    String rejectSchedule(String param);
    String acceptSchedule(String param);
    String getScheduleUIDList(String param);
    String getScheduleExceptionInfo(String param);
    String getScheduleExceptionAttendees(String param);
    String deleteScheduleForException(String param);
    String getScheduleExceptionList(String param);
}
