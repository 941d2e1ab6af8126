/*
 * Implements CalendarDAO with native methods only and keeps no fields, so one instance serves
 * every caller, and the implicit no-argument constructor lets DAOFactory create it. Each method is
 * bound to native code by class, package, name and signature, so renaming any of them breaks the
 * call with UnsatisfiedLinkError.
 */
package com.huawei.anyoffice.mail.dao.impl;

import com.huawei.anyoffice.mail.dao.CalendarDAO;

/**
 * Native side of CalendarDAO, in the anymail library.
 */
public class CalendarDAOImpl implements CalendarDAO {
    public native String getScheduleList(String param);
    public native String getSchedule(String param);
    public native String getScheduleAttendees(String param);
    public native String createSchedule(String param);
    public native String updateSchedule(String param);
    public native String cancelSchedule(String param);
    public native String rejectSchedule(String param);
    public native String acceptSchedule(String param);
    public native String getScheduleUIDList(String param);
    public native String getScheduleExceptionInfo(String param);
    public native String getScheduleExceptionAttendees(String param);
    public native String deleteScheduleForException(String param);
    public native String getScheduleExceptionList(String param);
}
