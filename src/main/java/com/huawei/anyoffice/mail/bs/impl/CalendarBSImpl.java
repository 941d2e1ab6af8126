/*
 * Turns calendar requests into small JSON strings for a CalendarDAO and maps the JSON replies back
 * into schedule beans. A single lazily created instance holds the DAO taken from DAOFactory, and
 * every method uses it. Requests are built with Gson's JsonObject and keyed by "id", with
 * "exceptionStart" added for the exception-related calls. Replies are decoded with Gson, except in
 * getScheduleList and getScheduleUIDList, which walk the reply with org.json. The update, cancel,
 * reject, accept and exception-delete calls reduce the reply to its errorCode string.
 */
package com.huawei.anyoffice.mail.bs.impl;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.CalendarExceptionListBD;
import com.huawei.anyoffice.mail.bd.CalendarScheduleBD;
import com.huawei.anyoffice.mail.bd.CalendarScheduleExtensionBD;
import com.huawei.anyoffice.mail.bd.CalendarUIDListBD;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bs.CalendarBS;
import com.huawei.anyoffice.mail.dao.CalendarDAO;
import com.huawei.anyoffice.mail.dao.DAOFactory;
import com.huawei.anyoffice.mail.dao.impl.CalendarDAOImpl;
import com.huawei.anyoffice.mail.utils.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarBSImpl implements CalendarBS {
    /*单例实例*/
    private static CalendarBSImpl instance;
    /*DAO层实例*/
    private CalendarDAO calendarDao;

    /**
     * 返回单例实例
     *
     * @return 单例实例
     */
    public synchronized static CalendarBSImpl getInstance() {
        // The lock makes creation happen once; without it, two threads could each build an
        // instance and repeat the DAO lookup.
        if (null == instance) {
            instance = new CalendarBSImpl();
        }
        return instance;
    }

    /**
     * 构造函数
     */
    private CalendarBSImpl() {
        // The DAO is fetched once here and reused by every call on the shared instance.
        calendarDao = (CalendarDAO) DAOFactory.getInstance().getDAO(
                CalendarDAOImpl.class);
    }

    /**
     * Fetches the raw ListBD from getScheduleList and has DateUtil turn it into extension beans.
     * It then sorts that list in place by the beans' own compareTo order before returning it.
     */
    public List<CalendarScheduleExtensionBD> getSortedScheduleList(
            long sTime,
            long eTime,
            int maxCnt,
            String filter) {
        List<CalendarScheduleExtensionBD> scheduleList = DateUtil.getScheduleExtensionList(getScheduleList(sTime,
                eTime, maxCnt, filter));
        Collections.sort(scheduleList);
        return scheduleList;
    }

    /**
     * 获取日程列表，获取从开始时间到结束时间之间的列表，最多maxCnt条
     *
     * @param start  开始时间（绝对时间，毫秒）
     * @param end    结束时间（绝对时间，毫秒）
     * @param maxCnt 最多条数
     * @param filter 根据事物在其数据的特征而对输出的数据进行的过滤
     * @return 日程列表对象
     */
    public ListBD getScheduleList(long start, long end, int maxCnt, String filter) {
        JsonObject jsonObj = new JsonObject();
        // Callers pass milliseconds, but the request is sent in seconds as strings. Integer
        // division truncates, so a start of 1500 and an end of 1999 both become "1".
        jsonObj.addProperty("start", String.valueOf(start / 1000));
        jsonObj.addProperty("end", String.valueOf(end / 1000));
        jsonObj.addProperty("count", String.valueOf(maxCnt));
        // A null filter leaves the key out entirely instead of sending a JSON null.
        if (filter != null) {
            jsonObj.addProperty("filter", filter);
        }
        ListBD result = new ListBD();
        Gson gson = new Gson();

        String resultStr = calendarDao.getScheduleList(jsonObj.toString());
        // On a null or empty reply, the freshly constructed ListBD is returned with no errorCode,
        // count or items set.
        if (!TextUtils.isEmpty(resultStr)) {
            try {
            JSONObject jsonObject = new JSONObject(resultStr);
            // optString and optInt fall back to "" and 0 when a key is missing, so a reply without
            // these keys still parses.
            result.setErrorCode(jsonObject.optString("errorCode"));
            result.setCount(jsonObject.optInt("count"));

            List<Object> itemList = new ArrayList<Object>();

            JSONArray jsonArray = jsonObject.optJSONArray("items");
            // If "items" is missing or not an array, the list stays empty but is still set on the
            // result.
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is turned back into text with toString and then decoded by
                    // Gson, because the array is an org.json structure and Gson reads text here.
                    itemList.add(gson.fromJson(jsonArray.get(i).toString(),
                            CalendarScheduleBD.class));
                }
            }

                // This line is reached only if parsing got this far. On a JSONException, errorCode
                // and count may already be set while items stays unset.
                result.setItems(itemList);
            } catch (JSONException e) {
                // 解析失败时返回已解析的部分结果
            }
        }

        return result;
    }

    /**
     * The DAO reply is decoded as it is, so Gson yields null for a null or empty reply, and the
     * caller has to check for that.
     */
    public CalendarScheduleBD getSchedule(String uncode) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", uncode);
        String resultStr = calendarDao.getSchedule(jsonObj.toString());

        return gson.fromJson(resultStr, CalendarScheduleBD.class);
    }

    public CalendarScheduleBD getScheduleWithLimit(String uncode, String limit) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", uncode);
        // This is the same DAO call as getSchedule; the only difference is the extra "limit" key.
        jsonObj.addProperty("limit", limit);

        String resultStr = calendarDao.getSchedule(jsonObj.toString());

        return gson.fromJson(resultStr, CalendarScheduleBD.class);
    }

    public CalendarScheduleBD getScheduleAttendees(String uncode) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", uncode);
        String resultStr =
                calendarDao.getScheduleAttendees(jsonObj.toString());

        return gson.fromJson(resultStr, CalendarScheduleBD.class);
    }

    public CalendarScheduleBD createSchedule(CalendarScheduleBD schedule) {

        Gson gson = new Gson();
        // The whole bean is sent as the request; Gson omits null fields by default, so unset
        // fields are not sent.
        String request = gson.toJson(schedule);

        String resultStr =
                calendarDao.createSchedule(request);

        return gson.fromJson(resultStr, CalendarScheduleBD.class);
    }

    public String updateSchedule(CalendarScheduleBD schedule) {
        Gson gson = new Gson();
        String request = gson.toJson(schedule);
        String resultStr = calendarDao.updateSchedule(request);
        // Only the reply's errorCode is kept; any other fields in the reply are dropped.
        BasicBD result = gson.fromJson(resultStr, BasicBD.class);
        return result.getErrorCode();
    }

    public String cancelSchedule(String uncode) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", uncode);
        String resultStr = calendarDao.cancelSchedule(jsonObj.toString());
        BasicBD result = gson.fromJson(resultStr, BasicBD.class);
        return result.getErrorCode();
    }

    public String rejectSchedule(String scheduleUid, String exceptionStart) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", scheduleUid);
        // exceptionStart is sent as the caller's string, without the millisecond-to-second
        // conversion that getScheduleList applies.
        jsonObj.addProperty("exceptionStart", exceptionStart);
        String resultStr = calendarDao.rejectSchedule(jsonObj.toString());
        BasicBD result = gson.fromJson(resultStr, BasicBD.class);
        return result.getErrorCode();
    }

    public String acceptSchedule(String scheduleUid) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", scheduleUid);
        // Unlike rejectSchedule, this call sends no exceptionStart.
        String resultStr = calendarDao.acceptSchedule(jsonObj.toString());
        BasicBD result = gson.fromJson(resultStr, BasicBD.class);
        return result.getErrorCode();
    }

    public CalendarUIDListBD getScheduleUIDList(String query) {
        CalendarUIDListBD calendarUIDListBD = new CalendarUIDListBD();
        try {
            // The query string goes to the DAO unchanged, so the caller builds the JSON.
            String resultStr = calendarDao.getScheduleUIDList(query);
            JSONObject jsonObject = new JSONObject(resultStr);
            String errorCode = jsonObject.optString("errorCode");
            calendarUIDListBD.setErrorCode(errorCode);

            // ids are read only when errorCode is exactly "0"; any other code returns a bean with
            // just the errorCode set.
            if ("0".equals(errorCode)) {
                 // getJSONArray throws when "ids" is missing, which lands in the catch below with
                 // the errorCode already recorded.
                 JSONArray jsonArray = jsonObject.getJSONArray("ids");

                 List<String> txtIds = new ArrayList<String>();
                 // An empty ids array never calls setIdList, so the bean keeps whatever id list it
                 // was constructed with.
                 if (null != jsonArray && jsonArray.length() > 0) {
                    int size = jsonArray.length();
                    for (int i = 0;i < size;i++) {
                        String txtId = jsonArray.getString(i);
                        txtIds.add(txtId);
                    }
                    calendarUIDListBD.setIdList(txtIds);
                }
            }
        } catch (JSONException e) {
            // The failure is only logged; the partly filled bean is still returned.
            L.logWithLevel(1,
                    "CalendarBSImpl getScheduleUIDList JSONException error.");
        }
        return calendarUIDListBD;
    }

    public CalendarScheduleBD getScheduleExceptionInfo(String scheduleUid, String exceptionStart) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", scheduleUid);
        jsonObj.addProperty("exceptionStart", exceptionStart);
        String resultStr = calendarDao.getScheduleExceptionInfo(jsonObj.toString());
        return gson.fromJson(resultStr, CalendarScheduleBD.class);
    }

    /**
     * This is the same DAO call as getScheduleExceptionInfo, with an added "limit" key.
     */
    public CalendarScheduleBD getScheduleExceptionInfoWithLimit(String scheduleUid, String exceptionStart, String limit) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", scheduleUid);
        jsonObj.addProperty("exceptionStart", exceptionStart);
        jsonObj.addProperty("limit", limit);
        String resultStr = calendarDao.getScheduleExceptionInfo(jsonObj.toString());
        return gson.fromJson(resultStr, CalendarScheduleBD.class);
    }

    public CalendarScheduleBD getScheduleExceptionAttendees(String scheduleUid, String exceptionStart) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", scheduleUid);
        jsonObj.addProperty("exceptionStart", exceptionStart);
        String resultStr = calendarDao.getScheduleExceptionAttendees(jsonObj.toString());
        return gson.fromJson(resultStr, CalendarScheduleBD.class);
    }

    public String deleteScheduleForException(String scheduleUid, String exceptionStart) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", scheduleUid);
        jsonObj.addProperty("exceptionStart", exceptionStart);

        // Sends the same id and exceptionStart pair as the exception lookups and returns only the
        // errorCode.
        String resultStr = calendarDao.deleteScheduleForException(jsonObj.toString());
        BasicBD result = gson.fromJson(resultStr, BasicBD.class);
        return result.getErrorCode();
    }

    public CalendarExceptionListBD getScheduleExceptionList(String scheduleUid) {
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("id", scheduleUid);
        String resultStr = calendarDao.getScheduleExceptionList(jsonObj.toString());
        // The whole reply is decoded straight into a CalendarExceptionListBD with Gson.
        return gson.fromJson(resultStr, CalendarExceptionListBD.class);
    }

    public static class PersonList {
    }
}
