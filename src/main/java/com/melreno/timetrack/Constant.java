/*
 * Holds the web-service endpoint strings and a few app-wide flags as static members, along with
 * one distance helper. Each endpoint is the private PATH_URL joined with an operation name and a
 * trailing question mark, so query parameters can be appended straight after it. Only
 * ValidRegisterUser also has BASE_URL in front. Every other endpoint is a path with no scheme or
 * host. The public boolean fields are mutable static state, shared by every class that reads or
 * writes them, with no synchronization.
 */
package com.melreno.timetrack;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class Constant {
    /**
     * Prefixed only to ValidRegisterUser; no other field in this class uses it.
     */
    private static final String BASE_URL = "https://portal.example/";
    /**
     * Shared prefix of every endpoint below; it ends with a slash so the operation name can follow
     * it directly.
     */
    private static final String PATH_URL = "MobileAppService/Service1.svc/";
    /**
     * Absolute form: scheme, host, service path and operation joined in that order, giving
     * BASE_URL + PATH_URL + "ValidRegisterUser?".
     */
    public static final String ValidRegisterUser = BASE_URL + PATH_URL + "ValidRegisterUser?";
    /**
     * From here on the strings are relative, e.g. this one equals
     * "MobileAppService/Service1.svc/ValidEmployeeUser?", so a host must be put in front before it
     * can be requested.
     */
    public static final String ValidEmployeeUser = PATH_URL + "ValidEmployeeUser?";
    public static final String AttendaceMarkerDetails = PATH_URL + "AttendaceMarkerDetails?";
    public static final String LeaveBalance = PATH_URL + "LeaveBalance?";
    public static final String MarkMyAttendence = PATH_URL + "InsertMarkMyAttendance?";
    public static final String ApplyHolidayEmployee = PATH_URL + "ApplyHolidayEmployee?";
    public static final String ApplyODEntryEmployee = PATH_URL + "ApplyODEntryEmployee?";
    public static final String GetODEntryEmployee = PATH_URL + "GetODEntryEmployee?";
    public static final String ApplyManualEntryEmployee = PATH_URL + "ApplyManualEntryEmployee?";
    public static final String GetGraphForSelectedMonthToEmployee = PATH_URL + "GetGraphForSelectedMonthToEmployee?";
    public static final String GetHolidayForEmployee = PATH_URL + "GetHolidayForEmployee?";
    public static final String GetLWPForEmployee = PATH_URL + "GetLWPForEmployee?";
    public static final String LWPApplyForEmployee = PATH_URL + "LWPApplyForEmployee?";
    public static final String GetNotificationsForEmployee = PATH_URL + "GetNotificationsForEmployee?";
    public static final String GetProfileForEmployee = PATH_URL + "GetProfileForEmployee?";
    public static final String GetNotificationForEmployee = PATH_URL + "GetNotificationForEmployee?";
    public static final String GetLeaveCodeForEmployee = PATH_URL + "GetLeaveCodeForEmployee?";
    public static final String LeaveApplyForEmployee = PATH_URL + "LeaveApplyForEmployee?";
    public static final String GetShortLeaveForEmployee = PATH_URL + "GetShortLeaveForEmployee?";
    public static final String ShortLeaveApplyForEmployee = PATH_URL + "ShortLeaveApplyForEmployee?";
    public static final String GetWfhForEmployee = PATH_URL + "GetWfhForEmployee?";
    public static final String WFHApplyForEmployee = PATH_URL + "WFHApplyForEmployee?";
    public static final String GetApplicationsForCancellation = PATH_URL + "GetApplicationsForCancellation?";
    public static final String ManualEntryForEmployee = PATH_URL + "ManualEntryForEmployee?";
    public static final String ManualEntryForEmployeeWithDate = PATH_URL + "ManualEntryForEmployeeWithDate?";
    public static final String GetNotificationsIDForEmployeeRead = PATH_URL + "GetNotificationsIDForEmployeeRead?";
    public static final String GetMarkMyAttendanceForEmployee = PATH_URL + "GetMarkMyAttendanceForEmployee?";

    /**
     * Not final: it starts false and any class may set or clear it; nothing in this class reads
     * it.
     */
    public static boolean isNotificationChange = false;

    /**
     * The field name differs from the operation it points to (GetHomePageForEmployee), so search
     * by the string value when tracing which service a caller hits.
     */
    public static final String GraphData = PATH_URL + "GetHomePageForEmployee?";
    public static final String getRegister=PATH_URL+"RegisterSortingList?";
    public static final String getTimeCardsDetail=PATH_URL+"GetDetailedTimeCardForSelf?";

    public static final String getTimeCard=PATH_URL+"GetTimeCardForSelf?";

    public static final String getDetailedWFHRegister=PATH_URL+"GetDetailedWFHRegisterSelf?";
    public static final String getDetailedManualRegister=PATH_URL+"GetDetailedManualRegisterSelf?";

    public static final String getDetailedODRegister=PATH_URL+"GetDetailedODRegisterSelf?";

    public static final String getDetailedHolidayRegister=PATH_URL+"GetDetailedHolidayRegisterSelf?";

    public static final String getDetailedLeaveRegister=PATH_URL+"GetDetailedLeaveRegisterSelf?";

    public static final String getDetailedShortLeaveRegister=PATH_URL+"GetDetailedShortLeaveRegisterSelf?";

    public static final String getDetailedLWPRegister=PATH_URL+"GetDetailedLWPRegisterSelf?";

    public static final String getDetailedCoffRegister=PATH_URL+"GetDetailedCoffRegisterSelf?";

    public static final String getCoffRegister=PATH_URL+"GetCoffRegisterSelf?";

    public static final String getLWPRegister=PATH_URL+"GetLWPRegisterSelf?";

    public static final String getWFHRegister=PATH_URL+"GetWFHRegisterSelf?";

    public static final String getManualRegister=PATH_URL+"GetManualRegisterSelf?";

    public static final String getODRegister=PATH_URL+"GetODRegisterSelf?";

    public static final String getHolidayRegister=PATH_URL+"GetHolidayRegisterSelf?";

    public static final String getLeaveRegister=PATH_URL+"GetLeaveRegisterSelf?";

    public static final String getShortLeaveRegister=PATH_URL+"GetShortLeaveRegisterSelf?";

    public static final String getPendingApplicationList=PATH_URL+"GETHODPendingApplicationList?";
    public static final String getDetailedApplicationList=PATH_URL+"GETDetailedHODApplicationList?";
    public static final String getPendingApplicationApproved=PATH_URL+"GETHODPendingApplicationApproved?";
    public static final String getCancelledApplicationList=PATH_URL+"GETHODCancellationPendingApplicationList?";
    public static final String getCancellationPendingApplicationApproved=PATH_URL+"GETHODCancellationPendingApplicationApproved?";

    public static final String getCancellationApplicationSelf=PATH_URL+"GetCancellationApplicationSelf?";

    public static final String getTeamAttendance=PATH_URL+"GetHODReporteeList?";

    public static final String getPendingApplicationListForSelf=PATH_URL+"GetPendingApplicationListForSelf?";

    public static final String getHoliday=PATH_URL+"GetHolidayList?";
    public static final String getNoticeData=PATH_URL+"NoticeBoard?";
    public static final String getHODAproveCount=PATH_URL+"GetHODHomePagePendingCount?";
    public static final String empDevice=PATH_URL+"GetEmployeeDevice?";
    public static final String getHODCancelationCount=PATH_URL+"GetHODHomePageCancellationPendingCount?";
    public static final String getListOfAttendence=PATH_URL+"MarkMyAttendanceLogs?";
    public static final String getEmployeeCancelCount=PATH_URL+"GetEmployeeCancellationPendingCount?";
    public static final String getEmployeeAproveCount=PATH_URL+"GetEmployeePendingCount?";
    public static final String help=PATH_URL+"GetHelpDocument?";
    /**
     * These three flags have no initializer, so they start false by Java's default for static
     * booleans; like isNotificationChange they are shared mutable state.
     */
    public static boolean isHODPendingSelfClick;
    public static boolean isPendingApprovalClick;
    public static boolean isApprove;

    // Returns the distance between the two points as given by Location.distanceTo
    public static double getDistanceInMetersFromTwoLatLng(LatLng src, LatLng dest){

        // The provider strings only label the two Location objects; distanceTo uses just the
        // latitude and longitude set on them.
        Location loc1 = new Location("userLocation");
        loc1.setLatitude(src.latitude);
        loc1.setLongitude(src.longitude);
        Location loc2 = new Location("storeLocation");
        loc2.setLatitude(dest.latitude);
        loc2.setLongitude(dest.longitude);
        // distanceTo returns an approximate distance in meters as a float, which is widened to
        // double here, so the result carries only float precision.
        return loc1.distanceTo(loc2);
    }

    /**
     * Public and not final, so any class can reassign this tag; the literal is its value only
     * until that happens.
     */
    public static String tag_json_obj = "json_obj_req";
}
