/*
 * Part of the stand-in for the app's native engine: the schedules behind CalendarDAOImpl's
 * natives, kept in calendar.json in the engine's data folder. A schedule is stored as the app sent
 * it (CalendarScheduleBD fields) plus its exceptions, one per changed, declined or deleted
 * occurrence, keyed by the occurrence's original start. Repeats follow CalendarRecurBD as the app
 * writes it: recurType 0 daily, 1 weekly (dayOfWeek bits, Sunday = 1), 2 monthly on dayOfMonth,
 * 3 monthly on the weekOfMonth-th weekday (5 = last), 5 yearly on monthOfYear/dayOfMonth, 6 yearly
 * on the weekOfMonth-th weekday of monthOfYear; every interval periods, up to occurrences or until
 * (else the schedule's deadline). Invitations and cancellations go to the attendees as iCalendar
 * mail through Engine.sendSystemMail. Without a signed-in account every call fails, as the
 * server's calendar is out of reach. A reminder is pushed (newSchedule) when an occurrence's
 * triggerTime minutes before its start have come.
 */
package mailengine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CalendarStore {
    private static final String TIME = "yyyyMMdd'T'HHmmss";

    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /** Request keys that are not part of the stored schedule. */
    private static final String[] TRANSIENT = {"errorCode", "exceptionStart", "overlap", "week", "sort", "exception",
        "exceptionCount", "totalpersons", "isDelete", "limit"};

    private CalendarStore() {
    }

    public static synchronized String call(String method, String arg) {
        if (!Settings.loggedIn()) {
            return "{\"errorCode\":\"1\"}";
        }
        try {
            JSONObject req = (arg == null || arg.trim().isEmpty()) ? new JSONObject() : new JSONObject(arg);
            JSONObject db = load();
            JSONArray items = db.getJSONArray("items");
            String op = method.substring(method.indexOf('.') + 1);
            JSONObject ok = new JSONObject().put("errorCode", "0");
            if ("getScheduleList".equals(op)) {
                return list(items, req);
            }
            if ("createSchedule".equals(op)) {
                int id = db.optInt("nextId", 1);
                JSONObject m = strip(req).put("id", String.valueOf(id)).put("exceptions", new JSONObject());
                boolean organizer = !"0".equals(m.optString("isOrganizer"));
                m.put("isOrganizer", organizer ? "1" : "0").put("status", organizer ? "1" : "0").put("sequence", 0);
                items.put(m);
                save(db.put("nextId", id + 1));
                mail(m, null, "REQUEST", "Invitation: ", persons(m));
                return changed(view(m, null, 0).put("errorCode", "0"));
            }
            if ("getScheduleUIDList".equals(op)) {
                Set<String> known = new HashSet<String>();
                JSONArray ids = req.optJSONArray("ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    known.add(ids.optString(i));
                }
                JSONArray out = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject m = items.getJSONObject(i);
                    if (!hidden(m) && !known.contains(m.getString("id") + "0")) {
                        out.put(m.getString("id"));
                    }
                }
                return ok.put("ids", out).toString();
            }
            JSONObject m = null;
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("id").equals(req.optString("id"))) {
                    m = items.getJSONObject(i);
                }
            }
            if (m == null) {
                return "{\"errorCode\":\"1\"}";
            }
            JSONObject exceptions = m.getJSONObject("exceptions");
            String ex = req.optString("exceptionStart", "0");
            boolean one = !ex.isEmpty() && !"0".equals(ex);
            Long occurrence = one ? Long.valueOf(ex) : null;
            JSONObject exception = one ? exceptions.optJSONObject(ex) : null;
            if (one && exception == null) {
                exception = new JSONObject();
            }
            switch (op) {
                case "getSchedule":
                    return view(m, null, req.optInt("limit")).put("errorCode", "0").toString();
                case "getScheduleAttendees":
                    return view(m, null, 0).put("errorCode", "0").toString();
                case "getScheduleExceptionInfo":
                    return view(m, occurrence, req.optInt("limit")).put("errorCode", "0").toString();
                case "getScheduleExceptionAttendees":
                    return view(m, occurrence, 0).put("errorCode", "0").toString();
                case "getScheduleExceptionList": {
                    TreeSet<Long> starts = new TreeSet<Long>();
                    for (String key : keys(exceptions)) {
                        starts.add(Long.valueOf(key));
                    }
                    JSONArray out = new JSONArray();
                    for (Long s : starts) {
                        out.put(String.valueOf(s));
                    }
                    return ok.put("exceptionStart", out).toString();
                }
                case "updateSchedule": {
                    m.put("sequence", m.optInt("sequence") + 1);
                    if (one) {
                        JSONObject changes = strip(req);
                        changes.remove("id");
                        changes.remove("hasRecur");
                        changes.remove("deadline");
                        changes.remove("repeatMode");
                        exceptions.put(ex, changes);
                        save(db);
                        mail(m, occurrence, "REQUEST", "Updated: ", persons(view(m, occurrence, 0)));
                        return changed(ok);
                    }
                    List<String> before = persons(m);
                    JSONObject next = strip(req);
                    for (String key : new String[] {"status", "sequence", "exceptions", "isOrganizer", "creator"}) {
                        if (!next.has(key) && m.has(key)) {
                            next.put(key, m.get(key));
                        }
                    }
                    for (String key : keys(next)) {
                        m.put(key, next.get(key));
                    }
                    for (String key : keys(m)) {
                        if (!next.has(key)) {
                            m.remove(key);
                        }
                    }
                    save(db);
                    List<String> now = persons(m);
                    before.removeAll(now);
                    mail(m, null, "REQUEST", "Updated: ", now);
                    mail(m, null, "CANCEL", "Cancelled: ", before);
                    return changed(ok);
                }
                case "cancelSchedule":
                    m.put("status", "-1").put("sequence", m.optInt("sequence") + 1);
                    save(db);
                    mail(m, null, "CANCEL", "Cancelled: ", persons(m));
                    return changed(ok);
                case "acceptSchedule":
                    m.put("status", "1");
                    save(db);
                    return changed(ok);
                case "rejectSchedule":
                    if (one) {
                        exceptions.put(ex, exception.put("status", "5"));
                    } else {
                        m.put("status", "5");
                    }
                    save(db);
                    return changed(ok);
                case "deleteScheduleForException":
                    if (!one) {
                        return "{\"errorCode\":\"1\"}";
                    }
                    m.put("sequence", m.optInt("sequence") + 1);
                    exceptions.put(ex, exception.put("deleted", "1"));
                    save(db);
                    mail(m, occurrence, "CANCEL", "Cancelled: ", persons(view(m, occurrence, 0)));
                    return changed(ok);
                default:
                    return "{\"errorCode\":\"1\"}";
            }
        } catch (JSONException | IOException | NumberFormatException e) {
            return "{\"errorCode\":\"1\"}";
        }
    }

    /** Occurrences meeting [start, end) in start order, at most count of them. */
    private static String list(JSONArray items, JSONObject req) throws JSONException {
        long from = Long.parseLong(req.optString("start", "0"));
        long to = Long.parseLong(req.optString("end", "0"));
        int count = req.optInt("count");
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject m = items.getJSONObject(i);
            if (hidden(m)) {
                continue;
            }
            JSONObject exceptions = m.getJSONObject("exceptions");
            boolean recurs = recurs(m);
            List<Long> starts = recurs ? starts(m, to) : new ArrayList<Long>();
            if (!recurs) {
                starts.add(Long.parseLong(m.getString("start")));
            }
            for (String key : recurs ? keys(exceptions) : new ArrayList<String>()) {
                // a moved occurrence may now fall inside the window
                if (!starts.contains(Long.valueOf(key))) {
                    starts.add(Long.valueOf(key));
                }
            }
            long length = Long.parseLong(m.getString("end")) - Long.parseLong(m.getString("start"));
            for (Long s : starts) {
                if (s + length < from && !exceptions.has(String.valueOf(s))) {
                    continue;
                }
                JSONObject o = view(m, recurs ? s : null, 0);
                long os = Long.parseLong(o.getString("start"));
                long oe = Long.parseLong(o.getString("end"));
                if (!o.has("isDelete") && !hidden(o) && os < to && (oe > from || os >= from)) {
                    hits.add(o);
                }
            }
        }
        hits.sort((a, b) -> Long.compare(Long.parseLong(a.optString("start")), Long.parseLong(b.optString("start"))));
        if (count > 0 && hits.size() > count) {
            hits = hits.subList(0, count);
        }
        return new JSONObject().put("errorCode", "0").put("count", hits.size()).put("items", new JSONArray(hits))
                .toString();
    }

    /**
     * The schedule as the app reads it: the series itself (occurrence null) or one occurrence with
     * its exception applied; persons cut to limit when limit > 0.
     */
    private static JSONObject view(JSONObject m, Long occurrence, int limit) throws JSONException {
        JSONObject o = new JSONObject(m.toString());
        JSONObject exceptions = (JSONObject) o.remove("exceptions");
        o.remove("sequence");
        o.put("exceptionCount", String.valueOf(exceptions.length()));
        o.put("exceptionStart", occurrence == null ? "0" : String.valueOf(occurrence));
        JSONObject recur = o.optJSONObject("hasRecur");
        if (recurs(m)) {
            recur.put("icsRecur", rrule(m));
        }
        if (occurrence != null) {
            long length = Long.parseLong(m.getString("end")) - Long.parseLong(m.getString("start"));
            o.put("start", String.valueOf(occurrence)).put("end", String.valueOf(occurrence + length));
            JSONObject exception = exceptions.optJSONObject(String.valueOf(occurrence));
            for (String key : exception == null ? new ArrayList<String>() : keys(exception)) {
                o.put("deleted".equals(key) ? "isDelete" : key, exception.get(key));
            }
        }
        JSONArray persons = o.optJSONArray("persons");
        o.put("totalpersons", String.valueOf(persons == null ? 0 : persons.length()));
        if (persons != null && limit > 0) {
            while (persons.length() > limit) {
                persons.remove(persons.length() - 1);
            }
        }
        return o;
    }

    private static boolean hidden(JSONObject o) {
        return "-1".equals(o.optString("status")) || "5".equals(o.optString("status"));
    }

    private static boolean recurs(JSONObject m) {
        JSONObject r = m.optJSONObject("hasRecur");
        return r != null && !r.optString("recurType").isEmpty();
    }

    private static int num(JSONObject o, String key) {
        String v = o.optString(key);
        return v.matches("\\d+") ? Integer.parseInt(v) : 0;
    }

    /** The series' end in seconds: none when it counts occurrences, else until, else the deadline. */
    private static long until(JSONObject m) throws JSONException {
        if (num(m.getJSONObject("hasRecur"), "occurrences") > 0) {
            return Long.MAX_VALUE;
        }
        String until = m.getJSONObject("hasRecur").optString("until");
        if (!until.matches("[1-9]\\d*")) {
            until = m.optString("deadline");
        }
        return until.matches("[1-9]\\d*") ? Long.parseLong(until) : Long.MAX_VALUE;
    }

    /** Original starts of a repeating schedule, in order, up to upTo (seconds). */
    private static List<Long> starts(JSONObject m, long upTo) throws JSONException {
        JSONObject r = m.getJSONObject("hasRecur");
        long first = Long.parseLong(m.getString("start"));
        long last = Math.min(upTo, until(m));
        int type = num(r, "recurType");
        int interval = Math.max(1, num(r, "interval"));
        int occurrences = num(r, "occurrences");
        Calendar base = Calendar.getInstance();
        base.setTimeInMillis(first * 1000);
        int days = num(r, "dayOfWeek") == 0 ? 1 << (base.get(Calendar.DAY_OF_WEEK) - 1) : num(r, "dayOfWeek");
        int dayOfMonth = num(r, "dayOfMonth") == 0 ? base.get(Calendar.DAY_OF_MONTH) : num(r, "dayOfMonth");
        int month = (num(r, "monthOfYear") == 0 ? base.get(Calendar.MONTH) + 1 : num(r, "monthOfYear")) - 1;
        int week = num(r, "weekOfMonth") == 0 ? (base.get(Calendar.DAY_OF_MONTH) + 6) / 7 : num(r, "weekOfMonth");
        List<Long> out = new ArrayList<Long>();
        for (int period = 0; period < 100000; period++) {
            // the first day of the period, at the schedule's time of day
            Calendar anchor = (Calendar) base.clone();
            List<Calendar> candidates = new ArrayList<Calendar>();
            if (type == 0) {
                anchor.add(Calendar.DAY_OF_MONTH, period * interval);
                candidates.add(anchor);
            } else if (type == 1) {
                anchor.add(Calendar.DAY_OF_MONTH, 1 - anchor.get(Calendar.DAY_OF_WEEK) + 7 * period * interval);
                for (int d = 0; d < 7; d++) {
                    if ((days & (1 << d)) != 0) {
                        Calendar c = (Calendar) anchor.clone();
                        c.add(Calendar.DAY_OF_MONTH, d);
                        candidates.add(c);
                    }
                }
            } else {
                boolean yearly = type == 5 || type == 6;
                anchor.set(Calendar.DAY_OF_MONTH, 1);
                if (yearly) {
                    anchor.set(Calendar.MONTH, month);
                    anchor.add(Calendar.YEAR, period * interval);
                } else {
                    anchor.add(Calendar.MONTH, period * interval);
                }
                if (type == 2 || type == 5) {
                    if (dayOfMonth <= anchor.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        Calendar c = (Calendar) anchor.clone();
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        candidates.add(c);
                    }
                } else {
                    for (int d = 0; d < 7; d++) {
                        if ((days & (1 << d)) != 0) {
                            candidates.add(nthWeekday(anchor, d, week));
                        }
                    }
                    candidates.sort((a, b) -> a.compareTo(b));
                }
            }
            if (anchor.getTimeInMillis() / 1000 > last) {
                return out;
            }
            for (Calendar c : candidates) {
                long s = c.getTimeInMillis() / 1000;
                if (s < first) {
                    continue;
                }
                if (s > last || (occurrences > 0 && out.size() >= occurrences)) {
                    return out;
                }
                out.add(s);
            }
        }
        return out;
    }

    /** The week-th given weekday (0 = Sunday) of the anchor's month; week 5 is the last one. */
    private static Calendar nthWeekday(Calendar monthStart, int day, int week) {
        Calendar c = (Calendar) monthStart.clone();
        if (week >= 5) {
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            while (c.get(Calendar.DAY_OF_WEEK) - 1 != day) {
                c.add(Calendar.DAY_OF_MONTH, -1);
            }
            return c;
        }
        while (c.get(Calendar.DAY_OF_WEEK) - 1 != day) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        c.add(Calendar.DAY_OF_MONTH, 7 * (week - 1));
        return c;
    }

    /** The repeat rule as an iCalendar RRULE value. */
    private static String rrule(JSONObject m) throws JSONException {
        JSONObject r = m.getJSONObject("hasRecur");
        int type = num(r, "recurType");
        Calendar base = Calendar.getInstance();
        base.setTimeInMillis(Long.parseLong(m.getString("start")) * 1000);
        int days = num(r, "dayOfWeek") == 0 ? 1 << (base.get(Calendar.DAY_OF_WEEK) - 1) : num(r, "dayOfWeek");
        String week = num(r, "weekOfMonth") >= 5 ? "-1" : String.valueOf(num(r, "weekOfMonth"));
        StringBuilder byDay = new StringBuilder();
        for (int d = 0; d < 7; d++) {
            if ((days & (1 << d)) != 0) {
                byDay.append(byDay.length() == 0 ? "" : ",").append(type == 1 ? "" : week).append(DAYS[d]);
            }
        }
        String dayOfMonth = num(r, "dayOfMonth") == 0 ? String.valueOf(base.get(Calendar.DAY_OF_MONTH))
                : r.optString("dayOfMonth");
        String month = num(r, "monthOfYear") == 0 ? String.valueOf(base.get(Calendar.MONTH) + 1)
                : r.optString("monthOfYear");
        String rule = new String[] {"FREQ=DAILY", "FREQ=WEEKLY;WKST=SU;BYDAY=" + byDay,
            "FREQ=MONTHLY;BYMONTHDAY=" + dayOfMonth, "FREQ=MONTHLY;BYDAY=" + byDay, "FREQ=YEARLY",
            "FREQ=YEARLY;BYMONTH=" + month + ";BYMONTHDAY=" + dayOfMonth,
            "FREQ=YEARLY;BYMONTH=" + month + ";BYDAY=" + byDay}[Math.min(type, 6)];
        rule += ";INTERVAL=" + Math.max(1, num(r, "interval"));
        if (num(r, "occurrences") > 0) {
            return rule + ";COUNT=" + num(r, "occurrences");
        }
        return until(m) == Long.MAX_VALUE ? rule : rule + ";UNTIL=" + utc(until(m));
    }

    private static List<String> persons(JSONObject o) {
        List<String> out = new ArrayList<String>();
        JSONArray persons = o.optJSONArray("persons");
        for (int i = 0; persons != null && i < persons.length(); i++) {
            JSONObject p = persons.optJSONObject(i);
            if (p != null && !p.optString("address").isEmpty()) {
                out.add(p.optString("address"));
            }
        }
        return out;
    }

    /** Sends the series, or one occurrence of it, to the given attendees if the user organizes it. */
    private static void mail(JSONObject m, Long occurrence, String method, String prefix, List<String> to)
            throws JSONException {
        if (to.isEmpty() || !"1".equals(m.optString("isOrganizer"))) {
            return;
        }
        JSONObject o = view(m, occurrence, 0);
        boolean allDay = "1".equals(o.optString("isAllDayEvent"));
        long start = Long.parseLong(o.getString("start"));
        long end = Long.parseLong(o.getString("end"));
        JSONObject creator = o.optJSONObject("creator");
        StringBuilder ics = new StringBuilder();
        line(ics, "BEGIN:VCALENDAR");
        line(ics, "PRODID:-//mailengine//stand-in//EN");
        line(ics, "VERSION:2.0");
        line(ics, "METHOD:" + method);
        // times are local, as the repeat rule is; the zone carries its offset at the start
        String zone = TimeZone.getDefault().getID();
        int offset = TimeZone.getDefault().getOffset(start * 1000) / 60000;
        String hhmm = String.format(Locale.US, "%s%02d%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60,
                Math.abs(offset) % 60);
        for (String l : new String[] {"BEGIN:VTIMEZONE", "TZID:" + zone, "BEGIN:STANDARD", "DTSTART:19700101T000000",
            "TZOFFSETFROM:" + hhmm, "TZOFFSETTO:" + hhmm, "END:STANDARD", "END:VTIMEZONE", "BEGIN:VEVENT"}) {
            line(ics, l);
        }
        String at = ";TZID=" + zone + ":";
        line(ics, "UID:schedule-" + m.getString("id"));
        line(ics, "SEQUENCE:" + m.optInt("sequence"));
        line(ics, "DTSTAMP:" + utc(System.currentTimeMillis() / 1000));
        line(ics, "DTSTART" + (allDay ? ";VALUE=DATE:" + local(start, "yyyyMMdd") : at + local(start, TIME)));
        line(ics, "DTEND" + (allDay ? ";VALUE=DATE:" + local(end, "yyyyMMdd") : at + local(end, TIME)));
        if (occurrence != null) {
            line(ics, "RECURRENCE-ID" + at + local(occurrence, TIME));
        } else if (recurs(m)) {
            line(ics, "RRULE:" + rrule(m));
            for (String key : keys(m.getJSONObject("exceptions"))) {
                if (m.getJSONObject("exceptions").getJSONObject(key).has("deleted")) {
                    line(ics, "EXDATE" + at + local(Long.parseLong(key), TIME));
                }
            }
        }
        line(ics, "SUMMARY:" + text(o.optString("subject")));
        line(ics, "LOCATION:" + text(o.optString("location")));
        line(ics, "DESCRIPTION:" + text(o.optString("summary")));
        if (creator != null) {
            line(ics, "ORGANIZER;CN=\"" + creator.optString("displayName").replace("\"", "") + "\":mailto:"
                    + creator.optString("address"));
        }
        for (String address : to) {
            line(ics, "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:mailto:" + address);
        }
        line(ics, "STATUS:" + ("CANCEL".equals(method) ? "CANCELLED" : "CONFIRMED"));
        line(ics, "END:VEVENT");
        line(ics, "END:VCALENDAR");
        String when = local(start, "yyyy/MM/dd HH:mm") + " - " + local(end, "yyyy/MM/dd HH:mm");
        String body = o.optString("subject") + "\nWhen: " + when + "\nWhere: " + o.optString("location")
                + "\nOrganizer: " + (creator == null ? "" : creator.optString("address")) + "\n\n"
                + o.optString("summary");
        Engine.sendSystemMail(String.join(",", to), prefix + o.optString("subject"), body, ics.toString());
    }

    /** Appends a content line, folded at 74 characters. */
    private static void line(StringBuilder ics, String line) {
        while (line.length() > 74) {
            ics.append(line, 0, 74).append("\r\n ");
            line = line.substring(74);
        }
        ics.append(line).append("\r\n");
    }

    private static String text(String s) {
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    private static String utc(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    private static String local(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000));
    }

    /** Removes the keys that only travel with a request. */
    private static JSONObject strip(JSONObject req) throws JSONException {
        JSONObject o = new JSONObject(req.toString());
        for (String key : TRANSIENT) {
            o.remove(key);
        }
        return o;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<String>();
        o.keys().forEachRemaining(out::add);
        return out;
    }

    /** Occurrences already reminded of, by id and start. */
    private static final Set<String> REMINDED = new HashSet<String>();

    /**
     * Pushes a reminder (newSchedule) for each occurrence whose reminder time (triggerTime minutes
     * before its start) has come and that has not started yet; called once a second by the poll.
     */
    static synchronized void remind() {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject window = new JSONObject().put("start", String.valueOf(now)).put("end", String.valueOf(now + 2 * 86400 + 1));
            JSONArray items = new JSONObject(list(load().getJSONArray("items"), window)).getJSONArray("items");
            JSONArray due = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                long start = Long.parseLong(o.getString("start"));
                String minutes = o.optString("triggerTime");
                if (minutes.matches("\\d+") && now >= start - Long.parseLong(minutes) * 60 && now < start
                        && REMINDED.add(o.getString("id") + "@" + start)) {
                    due.put(new JSONObject().put("id", o.getString("id")).put("subject", o.optString("subject"))
                            .put("location", o.optString("location")).put("start", local(start, "yyyy-MM-dd HH:mm:ss"))
                            .put("end", local(Long.parseLong(o.getString("end")), "yyyy-MM-dd HH:mm:ss")));
                }
            }
            if (due.length() > 0) {
                Engine.push(Engine.parse(new JSONObject().put("msgCode", "newSchedule").put("items", due).toString()));
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Engine.log("remind: " + e);
        }
    }

    /** Tells the app that the schedules changed, then returns the reply. */
    private static String changed(JSONObject reply) {
        Engine.push(Engine.obj("msgCode", "updateCalendarWidgetList"));
        return reply.toString();
    }

    private static File file() {
        return new File(Engine.dataDir(), "calendar.json");
    }

    private static JSONObject load() throws IOException, JSONException {
        File f = file();
        JSONObject db = f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                : new JSONObject();
        return db.has("items") ? db : db.put("items", new JSONArray());
    }

    private static void save(JSONObject db) throws IOException {
        File f = file();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
    }
}
