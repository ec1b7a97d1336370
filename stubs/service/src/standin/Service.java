package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The stand-in's state (seed data plus what the app sends) and the answer of every endpoint. */
final class Service {
    static final String PENDING = "Pending", APPROVED = "Approved", REJECTED = "Rejected",
            CANCEL_PENDING = "Cancellation Pending", CANCELLED = "Cancelled";
    /** Positional count arrays: the label the caller reads at index i, and the AppType it stands for. */
    static final String[] COUNT_LABELS = {"Leave", "Manual", "Out Door", "Comp Off", "WFH", "Short Leave", "LWP", "Holiday"};
    static final String[] COUNT_TYPES = {"Leave", "Manual", "OutDoor", "CompOff", "WFH", "ShortLeave", "LWP", "Holiday"};
    /** Registers in RegisterListActivity "pos" order: Name, module flag, AppType, endpoint infix. */
    static final String[][] REGISTERS = {
            {"Leave", "LEAVE_REGISTER", "Leave", "Leave"}, {"OD", "OUTDOOR_DUTY", "OutDoor", "OD"},
            {"Manual", "MANUAL_REGISTER", "Manual", "Manual"}, {"Comp Off", "Compensatory_Off", "CompOff", "Coff"},
            {"LWP", "LWP", "LWP", "LWP"}, {"Short Leave", "Short_Leave", "ShortLeave", "ShortLeave"},
            {"WFH", "WFH", "WFH", "WFH"}, {"Holiday", "Holiday_Entry", "Holiday", "Holiday"}};
    static final Map<String, String> REGISTER_DATE_KEY = Map.of("Manual", "Exception_Date", "CompOff", "CoffDate",
            "ShortLeave", "ShortLeaveDate", "Holiday", "Holiday_Date");
    static final Map<String, String> LIST_DATE_KEY = Map.of("Manual", "ExceptionDate", "WFH", "WFHFromDate",
            "ShortLeave", "SLDate", "Holiday", "HolidayDate");
    static final List<String> ONE_DAY_TYPES = List.of("Manual", "CompOff", "ShortLeave", "Holiday");
    static final String[] GRAPH = {"Present", "Absent", "Leave", "OD", "WFH", "Holiday", "Week Off"};
    static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList((
            "GetHomePageForEmployee GetNotificationForEmployee GetMarkMyAttendanceForEmployee GetProfileForEmployee "
            + "AttendaceMarkerDetails GetTimeCardForSelf GetDetailedTimeCardForSelf GetEmployeePendingCount "
            + "GetHODHomePagePendingCount GetEmployeeCancellationPendingCount GetHODHomePageCancellationPendingCount "
            + "GetPendingApplicationListForSelf GETHODPendingApplicationList GetCancellationApplicationSelf "
            + "GETHODCancellationPendingApplicationList GetLeaveCodeForEmployee LeaveApplyForEmployee GetLWPForEmployee "
            + "LWPApplyForEmployee GetODEntryEmployee ApplyODEntryEmployee GetShortLeaveForEmployee "
            + "ShortLeaveApplyForEmployee GetWfhForEmployee WFHApplyForEmployee GetHelpDocument InsertMarkMyAttendance "
            + "MarkMyAttendanceLogs GetGraphForSelectedMonthToEmployee RegisterSortingList GETDetailedHODApplicationList "
            + "GETHODPendingApplicationApproved GETHODCancellationPendingApplicationApproved GetHODReporteeList "
            + "GetHolidayList NoticeBoard GetNotificationsForEmployee GetNotificationsIDForEmployeeRead LeaveBalance "
            + "ManualEntryForEmployee ManualEntryForEmployeeWithDate ApplyManualEntryEmployee GetHolidayForEmployee "
            + "ApplyHolidayEmployee").split(" ")));
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter DMY_IN = DateTimeFormatter.ofPattern("d/M/uuuu");

    static {
        for (String[] r : REGISTERS) {
            ENDPOINTS.add("Get" + r[3] + "RegisterSelf");
            ENDPOINTS.add("GetDetailed" + r[3] + "RegisterSelf");
        }
    }

    private final JSONObject seed;
    private final String baseUrl;
    private final List<Map<String, String>> apps = new ArrayList<>();
    private final List<Map<String, String>> marks = new ArrayList<>();
    private final List<Map<String, String>> notifications = new ArrayList<>();
    private int nextId = 1;

    Service(JSONObject seed, String baseUrl) throws JSONException {
        this.seed = seed;
        this.baseUrl = baseUrl;
        for (JSONObject a : list("applications")) {
            apps.add(toMap(a));
            nextId = Math.max(nextId, Integer.parseInt(a.getString("Id")) + 1);
        }
        for (JSONObject n : list("notifications")) notifications.add(toMap(n));
    }

    synchronized List<Map<String, String>> applications() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> a : apps) copy.add(new LinkedHashMap<>(a));
        return copy;
    }

    String helpDocument() {
        return seed.optString("helpDocument");
    }

    /** The answer to one endpoint call, or null when there is no such endpoint. */
    synchronized JSONObject answer(String ep, Map<String, String> q) throws JSONException {
        if (ep.equals("ValidRegisterUser")) return validRegisterUser(q.getOrDefault("SecurityCode", ""));
        if (ep.equals("ValidEmployeeUser")) return validEmployeeUser(q);
        if (!ENDPOINTS.contains(ep)) return null;
        String code = q.getOrDefault("EmpCode", "");
        JSONObject e = employee(code);
        if (e == null) return o("Success", "0", "Success ", "0", "Status", "0", "MSG", "Unknown employee code " + code);
        LocalDate today = LocalDate.now();
        String type = q.getOrDefault("AppType", "");
        switch (ep) {
            case "GetHomePageForEmployee":
                return o(ep, arr(o("EmpName", e.getString("EmpName")), o("Designation", e.optString("Designation")),
                        o("Today's In Time", orDash(markTime(code, today, "In", true)))));
            case "GetNotificationForEmployee": {
                int unread = 0;
                for (Map<String, String> n : notifications)
                    if (n.get("EmpCode").equals(code) && !n.get("IsRead").equals("1")) unread++;
                return o("NotificationCount", String.valueOf(unread));
            }
            case "GetMarkMyAttendanceForEmployee":
                return o(ep, arr(o("ButtonPair", e.optString("ButtonPair"), "Type", e.optString("Type"),
                        "IsGeoFancingType", e.optString("IsGeoFancingType"),
                        "IsGeoFancingCoOrdinates", e.getJSONArray("GeoFences"))));
            case "GetProfileForEmployee":
                return o("ProfilePic", baseUrl + "profile/" + code + ".png");
            case "AttendaceMarkerDetails":
                return o("TeamAttendance", arr(o("EmployeeList", reporteeRows(code))));
            case "GetHODReporteeList":
                return o(ep, reporteeRows(code));
            case "GetHelpDocument":
                return o("HelpDocument", baseUrl + "help/TimeTrackHelp.html");

            case "InsertMarkMyAttendance":
                return insertMark(code, q, today);
            case "MarkMyAttendanceLogs": {
                JSONArray rows = new JSONArray();
                for (Map<String, String> m : marksOn(code, today))
                    rows.put(o("Date", m.get("Date"), "Time", m.get("Time"), "InOut", m.get("InOut"), "MarkedBy", m.get("MarkedBy")));
                return o(ep, rows);
            }
            case "GetTimeCardForSelf": {
                JSONArray rows = new JSONArray();
                LocalDate from = date(q.get("FromDate")), to = date(q.get("ToDate"));
                for (LocalDate d = from; from != null && to != null && !d.isAfter(to); d = d.plusDays(1))
                    rows.put(o("Tr_Date", fmt(d), "AttendanceStatus", dayStatus(code, d)));
                return o("GetTimeCardForPageLoad", rows);
            }
            case "GetDetailedTimeCardForSelf":
                return o("GetTimeCardForPageLoad", timeCardDetail(code, date(q.get("Tr_date"))));
            case "GetGraphForSelectedMonthToEmployee":
                return o(ep, graph(code, q, today));

            case "RegisterSortingList": {
                JSONArray rows = new JSONArray();
                JSONObject modules = e.getJSONObject("Modules");
                for (int i = 0; i < REGISTERS.length; i++)
                    if (modules.optString(REGISTERS[i][1]).equals("1")) rows.put(o("Name", REGISTERS[i][0], "Pos", String.valueOf(i)));
                return o(ep, rows);
            }

            case "GetEmployeePendingCount":
                return counts(ep, "Pending Application", code, true, PENDING);
            case "GetHODHomePagePendingCount":
                return counts("GetHODHomePageCount", "Pending Application", code, false, PENDING);
            case "GetEmployeeCancellationPendingCount":
                return counts(ep, "Cancellation Pending Application", code, true, CANCEL_PENDING);
            case "GetHODHomePageCancellationPendingCount":
                return counts(ep, "Cancellation Pending Application", code, false, CANCEL_PENDING);
            case "GetPendingApplicationListForSelf":
            case "GETHODPendingApplicationList":
                return o("GetPendingApplicationList_App", appList(code, type, ep.endsWith("ForSelf"), PENDING));
            case "GetCancellationApplicationSelf":
            case "GETHODCancellationPendingApplicationList":
                return o(type.equals("Holiday") ? "GetCancellationApplicationsList_App_Holiday" : "PendingLeaveApplicationsForCancellation",
                        appList(code, type, ep.endsWith("Self"), CANCEL_PENDING));
            case "GETDetailedHODApplicationList": {
                Map<String, String> a = app(q.get("Id"));
                JSONArray rows = new JSONArray();
                if (a != null && a.get("AppType").equals(type) && isReportee(a.get("EmpCode"), code)) {
                    JSONObject row = o("Employee", empName(a.get("EmpCode")) + " (" + a.get("EmpCode") + ")", "Type", type);
                    copyInto(detail(a), row);
                    rows.put(row);
                }
                return o(ep, rows);
            }
            case "GETHODPendingApplicationApproved":
                return decide(code, q, PENDING, APPROVED, REJECTED, "Application");
            case "GETHODCancellationPendingApplicationApproved":
                return decide(code, q, CANCEL_PENDING, CANCELLED, APPROVED, "Cancellation");

            case "GetLeaveCodeForEmployee":
                return o("Recommender", e.optString("Recommender"), "Sanctioner", e.optString("Sanctioner"),
                        "Leave", seed.getJSONArray("leaveCodes"));
            case "GetLWPForEmployee":
                return authorities(e, "Duration", seed.getJSONArray("lwpDurations"));
            case "GetODEntryEmployee":
                return authorities(e, "Duration", seed.getJSONArray("odDurations"));
            case "GetWfhForEmployee":
                return authorities(e, "Duration", seed.getJSONArray("wfhDurations"));
            case "GetShortLeaveForEmployee": {
                JSONObject sl = seed.getJSONObject("shortLeave");
                JSONObject out = authorities(e, "ShortleavetimeAllowed", sl.getString("ShortleavetimeAllowed"));
                return copyInto(o("Duration", sl.getJSONArray("Duration"), "Type", sl.getJSONArray("Type")), out);
            }
            case "ManualEntryForEmployee":
                return authorities(e, null, null);
            case "GetHolidayForEmployee": {
                JSONArray rows = new JSONArray();
                for (JSONObject h : list("holidays"))
                    if (h.getString("Type").equals("Optional"))
                        rows.put(o("Id", h.getString("Id"), "HolidayDate", h.getString("HolidayDate"), "HolidayName", h.getString("HolidayName")));
                return authorities(e, "Holiday", rows);
            }
            case "LeaveBalance": {
                JSONArray rows = new JSONArray();
                for (JSONObject lc : list("leaveCodes")) {
                    String name = lc.getString("Name");
                    double availed = availed(code, name);
                    rows.put(o("LeaveName", name, "Opening", lc.getString("Opening"), "Availed", num(availed),
                            "Balance", num(Double.parseDouble(lc.getString("Opening")) - availed)));
                }
                return o(ep, rows);
            }

            case "LeaveApplyForEmployee":
                return applyDated("Success", "Leave", code, q, today);
            case "LWPApplyForEmployee":
                return applyDated("Success ", "LWP", code, q, today);
            case "ApplyODEntryEmployee":
                return applyDated("Success ", "OutDoor", code, q, today);
            case "ShortLeaveApplyForEmployee":
                return applyDated("Success ", "ShortLeave", code, q, today);
            case "WFHApplyForEmployee":
                return applyDated("Success ", "WFH", code, q, today);
            case "ManualEntryForEmployeeWithDate": {
                LocalDate d = date(q.get("Date"));
                return o("InTime", d == null ? "" : markTime(code, d, "In", true), "OutTime", d == null ? "" : markTime(code, d, "Out", false));
            }
            case "ApplyManualEntryEmployee":
                return applyManual(code, q, today);
            case "ApplyHolidayEmployee":
                return applyHoliday(code, q, today);

            case "GetHolidayList": {
                JSONArray rows = new JSONArray();
                for (JSONObject h : list("holidays"))
                    rows.put(o("HolidayDate", h.getString("HolidayDate"), "HolidayName", h.getString("HolidayName"), "Type", h.getString("Type")));
                return o(ep, rows);
            }
            case "NoticeBoard": {
                List<JSONObject> notices = list("notices");
                notices.sort((a, b) -> date(b.optString("Date")).compareTo(date(a.optString("Date"))));
                return o(ep, new JSONArray(notices));
            }
            case "GetNotificationsForEmployee": {
                JSONArray rows = new JSONArray();
                for (int i = notifications.size() - 1; i >= 0; i--) {
                    Map<String, String> n = notifications.get(i);
                    if (n.get("EmpCode").equals(code))
                        rows.put(o("Id", n.get("Id"), "Date", n.get("Date"), "Message", n.get("Message"), "IsRead", n.get("IsRead")));
                }
                return o(ep, rows);
            }
            case "GetNotificationsIDForEmployeeRead":
                for (Map<String, String> n : notifications)
                    if (n.get("EmpCode").equals(code) && n.get("Id").equals(q.get("Id"))) {
                        n.put("IsRead", "1");
                        return result("Success", true, "Marked as read");
                    }
                return result("Success", false, "Notification not found");

            default:
                return register(ep, code, q.get("Id"));
        }
    }

    // ---- login ----

    private JSONObject validRegisterUser(String securityCode) throws JSONException {
        for (JSONObject c : list("companies"))
            if (c.getString("SecurityCode").equals(securityCode)) {
                String ip = c.getString("IP").replace("{port}", baseUrl.substring(baseUrl.lastIndexOf(':') + 1, baseUrl.length() - 1));
                return o("Status", "1", "IP", ip, "MSG", "Company verified");
            }
        return o("Status", "0", "IP", "", "MSG", "Invalid security code");
    }

    private JSONObject validEmployeeUser(Map<String, String> q) throws JSONException {
        JSONObject e = employee(q.getOrDefault("EmpCode", ""));
        if (e == null || !e.getString("Password").equals(q.get("Password")))
            return o("Status", "0", "MSG", "Invalid employee code or password");
        JSONObject out = o("Status", "1", "MSG", "Login successful", "EmpCode", e.getString("EmpCode"),
                "EmpName", e.getString("EmpName"), "IsHOD", e.getString("IsHOD"));
        copyInto(e.getJSONObject("Modules"), out);
        return out.put("HomepageSettings", e.getJSONArray("HomepageSettings"));
    }

    // ---- attendance and time card ----

    private JSONObject insertMark(String code, Map<String, String> q, LocalDate today) throws JSONException {
        String io = q.getOrDefault("InOut", "");
        if (!io.equalsIgnoreCase("In") && !io.equalsIgnoreCase("Out")) return result("Success", false, "InOut must be In or Out");
        io = io.equalsIgnoreCase("In") ? "In" : "Out";
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        Map<String, String> m = new LinkedHashMap<>();
        m.put("EmpCode", code);
        m.put("Date", fmt(today));
        m.put("Time", time);
        m.put("InOut", io);
        m.put("MarkedBy", q.getOrDefault("MarkedBy", code));
        m.put("Lat", q.getOrDefault("Lat", ""));
        m.put("Lang", q.getOrDefault("Lang", ""));
        marks.add(m);
        return result("Success", true, "Attendance marked " + io + " at " + time);
    }

    private List<Map<String, String>> marksOn(String code, LocalDate d) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : marks)
            if (m.get("EmpCode").equals(code) && m.get("Date").equals(fmt(d))) out.add(m);
        return out;
    }

    /** Time of the first (or last) mark of that kind on that day, else "". */
    private String markTime(String code, LocalDate d, String io, boolean first) {
        String t = "";
        for (Map<String, String> m : marksOn(code, d))
            if (m.get("InOut").equals(io) && (t.isEmpty() || !first)) t = m.get("Time");
        return t;
    }

    /** One day of the time card: Present, Leave, OD, WFH, Holiday, Week Off or Absent. */
    private String dayStatus(String code, LocalDate d) throws JSONException {
        if (!marksOn(code, d).isEmpty()) return "Present";
        String s = null;
        for (Map<String, String> a : apps) {
            if (!a.get("EmpCode").equals(code) || !isApproved(a) || !covers(a, d)) continue;
            switch (a.get("AppType")) {
                case "Manual": return "Present";
                case "Leave": case "LWP": s = "Leave"; break;
                case "OutDoor": s = "OD"; break;
                case "WFH": s = "WFH"; break;
                case "Holiday": s = "Holiday"; break;
                default:
            }
        }
        if (s != null) return s;
        for (JSONObject h : list("holidays"))
            if (h.getString("Type").equals("Fixed") && d.equals(date(h.getString("HolidayDate")))) return "Holiday";
        if (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) return "Week Off";
        return "Absent";
    }

    private JSONArray timeCardDetail(String code, LocalDate d) throws JSONException {
        if (d == null) return new JSONArray();
        String in = markTime(code, d, "In", true), out = markTime(code, d, "Out", false);
        List<Map<String, String>> dayMarks = marksOn(code, d);
        String by = dayMarks.isEmpty() ? "--" : dayMarks.get(0).get("MarkedBy");
        for (Map<String, String> a : apps)
            if (dayMarks.isEmpty() && a.get("EmpCode").equals(code) && a.get("AppType").equals("Manual") && isApproved(a) && covers(a, d)) {
                in = a.getOrDefault("InTime", "");
                out = a.getOrDefault("OutTime", "");
                by = "Manual Entry";
            }
        return arr(o("Date", fmt(d), "In Time", orDash(in), "Out Time", orDash(out), "Status", dayStatus(code, d), "Marked By", by));
    }

    private JSONArray graph(String code, Map<String, String> q, LocalDate today) throws JSONException {
        int[] counts = new int[GRAPH.length];
        try {
            LocalDate first = LocalDate.of(Integer.parseInt(q.get("Year")), Integer.parseInt(q.get("Month")), 1);
            LocalDate last = first.withDayOfMonth(first.lengthOfMonth());
            if (last.isAfter(today)) last = today;
            for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1))
                counts[Arrays.asList(GRAPH).indexOf(dayStatus(code, d))]++;
        } catch (RuntimeException badMonthOrYear) {
            return new JSONArray();
        }
        JSONArray rows = new JSONArray();
        for (int i = 0; i < GRAPH.length; i++) rows.put(o("Status", GRAPH[i], "Count", String.valueOf(counts[i])));
        return rows;
    }

    // ---- registers, counts, pending and cancellation lists ----

    private JSONObject register(String ep, String code, String id) throws JSONException {
        for (String[] r : REGISTERS) {
            String type = r[2];
            if (ep.equals("Get" + r[3] + "RegisterSelf")) {
                JSONArray rows = new JSONArray();
                for (int i = apps.size() - 1; i >= 0; i--) {
                    Map<String, String> a = apps.get(i);
                    if (!a.get("EmpCode").equals(code) || !a.get("AppType").equals(type)) continue;
                    JSONObject row = o("Id", a.get("Id"), "FromDate", a.get("FromDate"), "ToDate", a.get("ToDate"),
                            "Status", a.get("Status"), "LeaveCode", a.getOrDefault("LeaveCode", r[0]));
                    if (REGISTER_DATE_KEY.containsKey(type)) row.put(REGISTER_DATE_KEY.get(type), a.get("FromDate"));
                    rows.put(row);
                }
                return o("GetTimeCardForPageLoad", rows);
            }
            if (ep.equals("GetDetailed" + r[3] + "RegisterSelf")) {
                Map<String, String> a = app(id);
                boolean mine = a != null && a.get("EmpCode").equals(code) && a.get("AppType").equals(type);
                return o("GetTimeCardForPageLoad", mine ? arr(detail(a)) : new JSONArray());
            }
        }
        return null;
    }

    /** Label/value rows of one application, in display order. */
    private JSONObject detail(Map<String, String> a) throws JSONException {
        String type = a.get("AppType");
        JSONObject o = new JSONObject();
        if (type.equals("Leave")) {
            o.put("Leave Type", a.get("LeaveCode"));
            o.put("Application Type", a.getOrDefault("Applcationtype", "Leave"));
        }
        if (type.equals("Holiday")) o.put("Holiday", a.get("HolidayName"));
        if (ONE_DAY_TYPES.contains(type)) {
            o.put("Date", a.get("FromDate"));
        } else {
            o.put("From Date", a.get("FromDate"));
            o.put("To Date", a.get("ToDate"));
        }
        String dur = a.getOrDefault("Duration", ""), multi = a.getOrDefault("Durationmultple", "");
        if (!dur.isEmpty()) o.put("Duration", multi.isEmpty() ? dur : dur + " to " + multi);
        if (type.equals("ShortLeave")) o.put("Type", a.get("SLType"));
        if (type.equals("Leave") || type.equals("LWP") || type.equals("OutDoor") || type.equals("WFH")) o.put("Days", num(days(a)));
        if (type.equals("OutDoor") && multi.isEmpty()) {
            o.put("Start Time", a.get("ODStart"));
            o.put("End Time", a.get("ODEnd"));
            o.put("Next Day", "1".equals(a.get("NextDay")) ? "Yes" : "No");
        }
        if (type.equals("ShortLeave")) {
            o.put("In Time", a.get("Intime"));
            o.put("Out Time", a.get("Outtime"));
        }
        if (type.equals("Manual")) {
            o.put("In Time", a.get("InTime"));
            o.put("Out Time", a.get("OutTime"));
        }
        o.put("Reason", a.get("Reason"));
        o.put("Status", a.get("Status"));
        if (!a.getOrDefault("Remark", "").isEmpty()) o.put("Remark", a.get("Remark"));
        o.put("Applied On", a.get("AppliedOn"));
        return o;
    }

    private JSONObject counts(String key, String inner, String code, boolean self, String status) throws JSONException {
        JSONArray cells = new JSONArray();
        for (int i = 0; i < COUNT_TYPES.length; i++) {
            int n = 0;
            for (Map<String, String> a : apps)
                if (a.get("AppType").equals(COUNT_TYPES[i]) && a.get("Status").equals(status) && belongs(a, code, self)) n++;
            cells.put(o(COUNT_LABELS[i], String.valueOf(n)));
        }
        return o(key, arr(o(inner, cells)));
    }

    private JSONArray appList(String code, String type, boolean self, String status) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Map<String, String> a : apps) {
            if (!a.get("AppType").equals(type) || !a.get("Status").equals(status) || !belongs(a, code, self)) continue;
            JSONObject row = o("Id", a.get("Id"), "EmpName", empName(a.get("EmpCode")), "FromDate", a.get("FromDate"), "ToDate", a.get("ToDate"));
            if (LIST_DATE_KEY.containsKey(type)) row.put(LIST_DATE_KEY.get(type), a.get("FromDate"));
            rows.put(row.put("Recommended_Status", a.get("Status")));
        }
        return rows;
    }

    /** Self lists hold the employee's own applications; HOD lists those of the HOD's reportees. */
    private boolean belongs(Map<String, String> a, String code, boolean self) throws JSONException {
        return self ? a.get("EmpCode").equals(code) : isReportee(a.get("EmpCode"), code);
    }

    private JSONObject decide(String hod, Map<String, String> q, String from, String ifApproved, String ifRejected, String what)
            throws JSONException {
        Map<String, String> a = app(q.get("Id"));
        String status = q.getOrDefault("Status", "");
        if (a == null || !a.get("Status").equals(from) || !a.get("AppType").equals(q.getOrDefault("AppType", ""))
                || !isReportee(a.get("EmpCode"), hod))
            return result("Success", false, "No " + from.toLowerCase() + " application " + q.get("Id") + " of your team");
        if (!status.equals(APPROVED) && !status.equals(REJECTED)) return result("Success", false, "Status must be Approved or Rejected");
        a.put("Status", status.equals(APPROVED) ? ifApproved : ifRejected);
        a.put("Remark", q.getOrDefault("Remark", ""));
        return result("Success", true, what + (status.equals(APPROVED) ? " approved" : " rejected"));
    }

    // ---- applications ----

    /** Leave (incl. LTA and EncashLeave), LWP, OD, ShortLeave and WFH. */
    private JSONObject applyDated(String key, String type, String code, Map<String, String> q, LocalDate today) throws JSONException {
        String task = type.equals("Leave") ? q.getOrDefault("Applcationtype", "Leave") : "";
        String dur = q.getOrDefault("Duration", ""), multi = q.getOrDefault("Durationmultple", "");
        JSONObject leaveCode = null;
        if (type.equals("Leave")) {
            for (JSONObject lc : list("leaveCodes")) if (lc.getString("Name").equals(q.get("LeaveCode"))) leaveCode = lc;
            if (leaveCode == null) return result(key, false, "Unknown leave type " + q.get("LeaveCode"));
        }
        boolean needsDuration = !task.equals("LTA") && !task.equals("EncashLeave");
        if (needsDuration && (dur.isEmpty() || dur.startsWith("Select") || multi.startsWith("Select")))
            return result(key, false, "Select the duration");
        if (type.equals("ShortLeave") && (q.getOrDefault("SLType", "").isEmpty() || q.get("SLType").startsWith("Select")))
            return result(key, false, "Select the short leave type");
        LocalDate from = date(q.get("Fromdate")), to = date(q.get("Todate"));
        if (from == null || to == null || to.isBefore(from)) return result(key, false, "Select valid From and To dates");
        Map<String, String> a = newApp(code, type, from, to, q, today);
        double days = days(a);
        if (task.equals("EncashLeave") && days <= 0) return result(key, false, "Enter the number of days to encash");
        if (!task.equals("EncashLeave") && overlaps(code, from, to, null))
            return result(key, false, "An application already exists for these dates");
        if (leaveCode != null) {
            double balance = Double.parseDouble(leaveCode.getString("Opening")) - availed(code, leaveCode.getString("Name"));
            if (days > balance)
                return result(key, false, "Insufficient " + leaveCode.getString("Name") + " balance: " + num(balance) + " day(s) available");
        }
        store(a);
        return result(key, true, "Application submitted for approval");
    }

    private JSONObject applyManual(String code, Map<String, String> q, LocalDate today) throws JSONException {
        LocalDate d = date(q.get("Date"));
        if (d == null) return result("Success", false, "Select a valid date");
        if (d.isAfter(today)) return result("Success", false, "Manual entry cannot be made for a future date");
        if (overlaps(code, d, d, "Manual")) return result("Success", false, "A manual entry already exists for " + fmt(d));
        store(newApp(code, "Manual", d, d, q, today));
        return result("Success", true, "Manual entry submitted for approval");
    }

    private JSONObject applyHoliday(String code, Map<String, String> q, LocalDate today) throws JSONException {
        for (JSONObject h : list("holidays")) {
            if (!h.getString("Id").equals(q.get("HolidayId")) || !h.getString("Type").equals("Optional")) continue;
            for (Map<String, String> a : apps)
                if (a.get("EmpCode").equals(code) && a.get("AppType").equals("Holiday") && h.getString("Id").equals(a.get("HolidayId")) && isLive(a))
                    return result("Success", false, "Already applied for " + h.getString("HolidayName"));
            LocalDate d = date(h.getString("HolidayDate"));
            Map<String, String> a = newApp(code, "Holiday", d, d, q, today);
            a.put("HolidayName", h.getString("HolidayName"));
            store(a);
            return result("Success", true, "Holiday application submitted for approval");
        }
        return result("Success", false, "Unknown optional holiday " + q.get("HolidayId"));
    }

    private Map<String, String> newApp(String code, String type, LocalDate from, LocalDate to, Map<String, String> q, LocalDate today) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("EmpCode", code);
        a.put("AppType", type);
        a.put("Status", PENDING);
        a.put("FromDate", fmt(from));
        a.put("ToDate", fmt(to));
        a.put("Reason", q.getOrDefault("Reason", ""));
        a.put("AppliedOn", fmt(today));
        q.forEach(a::putIfAbsent);
        return a;
    }

    private void store(Map<String, String> a) {
        Map<String, String> stored = new LinkedHashMap<>();
        stored.put("Id", String.valueOf(nextId++));
        stored.putAll(a);
        apps.add(stored);
    }

    /** Days an application takes: calendar days, less the half days its duration ids name; Encahdays for encashment. */
    private static double days(Map<String, String> a) {
        if ("EncashLeave".equals(a.get("Applcationtype"))) {
            try {
                return Double.parseDouble(a.getOrDefault("Encahdays", ""));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        double n = ChronoUnit.DAYS.between(date(a.get("FromDate")), date(a.get("ToDate"))) + 1;
        String dur = a.getOrDefault("Duration", ""), multi = a.getOrDefault("Durationmultple", "");
        if (!multi.isEmpty()) {
            if (dur.equalsIgnoreCase("MultipleDaySecondHalf")) n -= 0.5;
            if (multi.equalsIgnoreCase("MultipleDayFirstHalf")) n -= 0.5;
        } else if (n == 1 && dur.toLowerCase().endsWith("half")) {
            n = 0.5;
        }
        return n;
    }

    /** Leave days of that leave name that are pending, approved or awaiting cancellation. */
    private double availed(String code, String leaveName) {
        double sum = 0;
        for (Map<String, String> a : apps)
            if (a.get("EmpCode").equals(code) && a.get("AppType").equals("Leave") && leaveName.equals(a.get("LeaveCode")) && isLive(a))
                sum += days(a);
        return sum;
    }

    private boolean overlaps(String code, LocalDate from, LocalDate to, String onlyType) {
        for (Map<String, String> a : apps) {
            if (!a.get("EmpCode").equals(code) || !isLive(a) || "EncashLeave".equals(a.get("Applcationtype"))) continue;
            if (onlyType != null && !a.get("AppType").equals(onlyType)) continue;
            if (!date(a.get("FromDate")).isAfter(to) && !date(a.get("ToDate")).isBefore(from)) return true;
        }
        return false;
    }

    private static boolean isLive(Map<String, String> a) {
        return !a.get("Status").equals(REJECTED) && !a.get("Status").equals(CANCELLED);
    }

    private static boolean isApproved(Map<String, String> a) {
        return a.get("Status").equals(APPROVED) || a.get("Status").equals(CANCEL_PENDING);
    }

    private static boolean covers(Map<String, String> a, LocalDate d) {
        return !"EncashLeave".equals(a.get("Applcationtype")) && !d.isBefore(date(a.get("FromDate"))) && !d.isAfter(date(a.get("ToDate")));
    }

    private Map<String, String> app(String id) {
        for (Map<String, String> a : apps) if (a.get("Id").equals(id)) return a;
        return null;
    }

    // ---- employees ----

    private JSONObject employee(String code) throws JSONException {
        for (JSONObject e : list("employees")) if (e.getString("EmpCode").equals(code)) return e;
        return null;
    }

    private String empName(String code) throws JSONException {
        JSONObject e = employee(code);
        return e == null ? code : e.getString("EmpName");
    }

    private boolean isReportee(String code, String hod) throws JSONException {
        JSONObject e = employee(code);
        return e != null && !hod.isEmpty() && e.optString("HOD").equals(hod);
    }

    private JSONArray reporteeRows(String hod) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject e : list("employees"))
            if (isReportee(e.getString("EmpCode"), hod)) rows.put(o("EmpCode", e.getString("EmpCode"), "EmpName", e.getString("EmpName")));
        return rows;
    }

    private static JSONObject authorities(JSONObject e, String key, Object value) throws JSONException {
        JSONObject out = o("Recommender", e.optString("Recommender"), "Sanctioner", e.optString("Sanctioner"));
        return key == null ? out : out.put(key, value);
    }

    // ---- small helpers ----

    private List<JSONObject> list(String key) throws JSONException {
        JSONArray a = seed.optJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static Map<String, String> toMap(JSONObject o) throws JSONException {
        Map<String, String> m = new LinkedHashMap<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, o.getString(k));
        }
        return m;
    }

    private static JSONObject copyInto(JSONObject from, JSONObject to) throws JSONException {
        for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            to.put(k, from.get(k));
        }
        return to;
    }

    private static JSONObject o(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object item : items) a.put(item);
        return a;
    }

    private static JSONObject result(String key, boolean ok, String msg) throws JSONException {
        return o(key, ok ? "1" : "0", "MSG", msg);
    }

    static LocalDate date(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.trim(), DMY_IN);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String fmt(LocalDate d) {
        return d.format(DMY);
    }

    private static String orDash(String s) {
        return s.isEmpty() ? "--" : s;
    }

    private static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
