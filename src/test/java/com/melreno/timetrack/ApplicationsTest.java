/*
 * End-to-end tests of the leave, OD, LWP, short-leave, WFH, manual, holiday and comp-off forms
 * against the seeded server. Most tests sign in through open, fill fields directly, submit, then
 * read the server's answer from the AlertDialog and check the application the server stored.
 * Others check refusals made before any request is sent, the way query values are encoded, the
 * handling of trimmed duration lists, and what happens when a form is closed while its load is
 * still pending. Direct HTTP calls through call seed state, such as an approval or a marked
 * attendance, that a form then has to reflect.
 */
package com.melreno.timetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melreno.timetrack.model.Duration;
import com.melreno.timetrack.model.LWPEmployee;
import com.melreno.timetrack.ui.ApplicationActivity;
import com.melreno.timetrack.ui.CompoffApplicationActivity;
import com.melreno.timetrack.ui.HolidayApplicationActivity;
import com.melreno.timetrack.ui.LWPApplicationActivity;
import com.melreno.timetrack.ui.LeaveApplicationActivity;
import com.melreno.timetrack.ui.LeaveBalance;
import com.melreno.timetrack.ui.ManualApplicationActivity;
import com.melreno.timetrack.ui.ODApplicationActivity;
import com.melreno.timetrack.ui.ShortLeaveApplicationActivity;
import com.melreno.timetrack.ui.WFHApplicationActivity;
import com.melreno.timetrack.utils.PreferencesService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.ServiceStandIn;

public class ApplicationsTest extends AppTest {

    /** Signs in E002 (who reports to E001) and opens a form from its row in the applications menu. */
    private <T extends Activity> T open(int row, Class<T> form) {
        // Every form opened this way acts as E002, so approvals in these tests are made as E001.
        signIn("E002", false);
        ApplicationActivity menu = launch(ApplicationActivity.class, new Intent());
        click(menu, row);
        Intent intent = next(menu);
        // Checks that the menu row starts the expected form before that form is launched with the
        // very same intent.
        assertEquals(form.getName(), intent.getComponent().getClassName());
        T activity = launch(form, intent);
        // A form's progress dialog closes when its load answers or fails, so this waits until the
        // form's data is in place. The same holds when the load fails, as in the
        // unreachable-address test.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // Idling runs the spinner's selection listener, which other fields of the form depend on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Waits for the service's answer dialog, presses OK and returns its message. */
    private static String answer() {
        // Waits specifically for an AlertDialog, because the form's progress dialog is also a
        // Dialog and could be the latest one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = text(dialog.findViewById(android.R.id.message));
        // Pressing OK lets the form act on the answer, for example by finishing after a successful
        // submission.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static void refused(Activity form, int submit, String toast) {
        click(form, submit);
        // A refusal is seen only as the latest toast; whether any request went out is checked
        // separately, where it matters.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private Map<String, String> lastApplication() {
        List<Map<String, String>> apps = server.applications();
        // The server keeps applications in arrival order, so the last one belongs to the
        // submission just made.
        return apps.get(apps.size() - 1);
    }

    private void call(String endpointAndQuery) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "MobileAppService/Service1.svc/" + endpointAndQuery).openStream()) {
            // Reads the whole body so the call has completed on the server before the test goes
            // on.
            in.readAllBytes();
        }
    }

    private LeaveApplicationActivity leaveForm(int leave, int task) {
        LeaveApplicationActivity form = open(R.id.rlLeave, LeaveApplicationActivity.class);
        select(form, R.id.spinnerLeavetype, leave);
        select(form, R.id.spinnerTask, task);
        return form;
    }

    private LeaveApplicationActivity casualFullDay(String date) {
        // Spinner index 0 for both leave type and task is what the test at the next case reads
        // back as "Casual Leave" with a full day at duration index 1.
        LeaveApplicationActivity form = leaveForm(0, 0);
        select(form, R.id.spinnerLeaveDuration, 1);
        setText(form, R.id.txtFromDate, date);
        type(form, R.id.edtReason, "Trip");
        return form;
    }

    @Test
    public void singleDayLeaveLandsAndOnceApprovedTheBalanceFalls() throws Exception {
        LeaveApplicationActivity form = casualFullDay("01/02/2027");
        click(form, R.id.txtSubmit);
        assertEquals("Application submitted for approval", answer());
        assertTrue(form.isFinishing());
        Map<String, String> app = lastApplication();
        assertEquals("Casual Leave", app.get("LeaveCode"));
        assertEquals("FullDay", app.get("Duration"));
        assertEquals("01/02/2027", app.get("ToDate"));

        // Approves the application as E001 straight against the service, by the Id the server
        // assigned, so the balance screen opened next shows the approved leave.
        call("GETHODPendingApplicationApproved?EmpCode=E001&AppType=Leave&Id=" + app.get("Id") + "&Status=Approved&Remark=ok");
        LeaveApplicationActivity again = launch(LeaveApplicationActivity.class, new Intent());
        click(again, R.id.txtLeaveBalance);
        LeaveBalance balance = launch(LeaveBalance.class, next(again));
        ListView grid = balance.findViewById(R.id.grid);
        // The grid's adapter is set only once the balance response has been handled.
        waitFor(() -> grid.getAdapter() != null);
        View casual = grid.getAdapter().getView(0, null, grid);
        assertEquals("Casual Leave", text(casual.findViewById(R.id.txtLeaveName)));
        assertEquals("12", text(casual.findViewById(R.id.txtOpening)));
        assertEquals("3", text(casual.findViewById(R.id.txtAvailed)));
        // The figures must agree: an opening balance of 12 with 3 availed leaves 9.
        assertEquals("9", text(casual.findViewById(R.id.txtBalance)));
    }

    @Test
    public void encashmentLands() {
        LeaveApplicationActivity form = leaveForm(1, 1);
        // Leave index 1 with task 1 gives the encashment path, where the number of days is typed
        // rather than derived from dates.
        type(form, R.id.edtDuration, "2");
        type(form, R.id.edtReason, "Encash");
        click(form, R.id.txtSubmit);
        assertEquals("Application submitted for approval", answer());
        assertTrue(form.isFinishing());
        // Field names such as "Applcationtype" and "Encahdays" are read exactly as the server
        // stores them.
        assertEquals("EncashLeave", lastApplication().get("Applcationtype"));
        assertEquals("2", lastApplication().get("Encahdays"));
    }

    @Test
    public void ltaCarriesThePickedToDate() {
        // Task 2 gives the LTA path, which must send the picked to-date rather than one derived
        // from the from-date.
        LeaveApplicationActivity form = leaveForm(1, 2);
        setText(form, R.id.txtFromDate, "01/03/2027");
        setText(form, R.id.txtToDate, "05/03/2027");
        type(form, R.id.edtReason, "Travel");
        click(form, R.id.txtSubmit);
        assertEquals("Application submitted for approval", answer());
        assertTrue(form.isFinishing());
        assertEquals("LTA", lastApplication().get("Applcationtype"));
        assertEquals("05/03/2027", lastApplication().get("ToDate"));
    }

    @Test
    public void refusedLeaveStaysOpenAndTheResubmitEncodesTheNameOnce() {
        LeaveApplicationActivity form = casualFullDay("11/01/2027");
        click(form, R.id.txtSubmit);
        // The seed already holds an application for the first date, so the service refuses it and
        // the form stays open for a change.
        assertEquals("An application already exists for these dates", answer());
        assertFalse(form.isFinishing());

        setText(form, R.id.txtFromDate, "13/01/2027");
        click(form, R.id.txtSubmit);
        assertEquals("Application submitted for approval", answer());
        assertTrue(form.isFinishing());
        assertEquals("13/01/2027", lastApplication().get("FromDate"));
        // The space in the leave name must go out as "+" exactly once. A "%2B" anywhere would mean
        // the already encoded name was encoded a second time on resubmit.
        assertTrue(requested(server, "LeaveApplyForEmployee?EmpCode=E002&LeaveCode=Casual+Leave&Duration=FullDay&Durationmultple=&Fromdate=13/01/2027"));
        assertFalse(requested(server, "%2B"));
    }

    @Test
    public void odLands() {
        ODApplicationActivity form = open(R.id.rlOD, ODApplicationActivity.class);
        select(form, R.id.spinnerODDuration, 1);
        setText(form, R.id.txtDate, "03/02/2027");
        type(form, R.id.txtODStartHour, "10");
        type(form, R.id.txtODStartMinute, "0");
        type(form, R.id.txtODEndHour, "17");
        type(form, R.id.txtODEndMinute, "30");
        type(form, R.id.edtReason, "Client visit");
        click(form, R.id.txtSubmit);
        assertEquals("Application submitted for approval", answer());
        assertTrue(form.isFinishing());
        Map<String, String> app = lastApplication();
        assertEquals("OutDoor", app.get("AppType"));
        // The minute typed as "0" is sent as typed, giving "10:0" with no zero padding.
        assertEquals("10:0", app.get("ODStart"));
        assertEquals("03/02/2027", app.get("FromDate"));
    }

    @Test
    public void lwpLands() {
        LWPApplicationActivity form = open(R.id.rlLWP, LWPApplicationActivity.class);
        select(form, R.id.spinnerLWPDetails, 1);
        setText(form, R.id.txtFromDate, "04/02/2027");
        type(form, R.id.edt_reason, "Personal");
        click(form, R.id.txt_submit);
        assertEquals("Application submitted for approval", answer());
        assertTrue(form.isFinishing());
        assertEquals("LWP", lastApplication().get("AppType"));
        assertEquals("04/02/2027", lastApplication().get("FromDate"));
    }

    @Test
    public void shortLeaveLands() {
        ShortLeaveApplicationActivity form = open(R.id.rlShortLeave, ShortLeaveApplicationActivity.class);
        select(form, R.id.spinnerShift, 1);
        select(form, R.id.spinnerType, 2);
        setText(form, R.id.txtDate, "05/02/2027");
        type(form, R.id.edtStartHH, "9");
        type(form, R.id.edtStartMM, "00");
        type(form, R.id.edtEndHH, "11");
        type(form, R.id.edtEndMM, "00");
        type(form, R.id.edtReason, "Bank");
        click(form, R.id.txtSubmit);
        assertEquals("Application submitted for approval", answer());
        assertTrue(form.isFinishing());
        Map<String, String> app = lastApplication();
        assertEquals("ShortLeave", app.get("AppType"));
        // Shift index 1 and type index 2 are sent as the seed's labels, "Morning" and "Official
        // Duty", not as indices.
        assertEquals("Morning", app.get("Duration"));
        assertEquals("Official Duty", app.get("SLType"));
        assertEquals("11:00", app.get("Outtime"));
    }

    @Test
    public void closingAFormWhileItLoadsDropsItsDialogAndItsAnswer() throws Exception {
        signIn("E002", false);
        // Port 0 picks a free port. The socket accepts the form's load connection but never
        // answers it, so the request is still pending when the activity is torn down.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Bounds accept() to ten seconds, so the test fails rather than hangs if the form
            // never connects.
            silent.setSoTimeout(10000);
            PreferencesService.getInstance().setIP("http://127.0.0.1:" + silent.getLocalPort() + "/");
            ActivityController<ShortLeaveApplicationActivity> form =
                    Robolectric.buildActivity(ShortLeaveApplicationActivity.class, new Intent()).setup();
            Dialog progress = ShadowDialog.getLatestDialog();
            Socket load = silent.accept();
            // Destroying the form while its request is open must close the progress dialog at
            // once.
            form.pause().stop().destroy();
            assertFalse(progress.isShowing());
            // Closing the accepted socket makes the pending request fail after the form is gone.
            load.close();
        }
        long quiet = System.currentTimeMillis() + 500;
        // Idles the looper for half a second, so a late error callback has time to run.
        waitFor(() -> System.currentTimeMillis() > quiet);
        // No toast means that error was dropped rather than shown for a closed screen.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void durationListsMissingEntriesOfferOnlyWhatCame() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/service/seed.json")), "UTF-8"));
        // Empties the short-leave durations and removes the second multiple-day entry of the
        // second WFH duration, then restarts the server on the edited copy.
        seed.getJSONObject("shortLeave").put("Duration", new JSONArray());
        seed.getJSONArray("wfhDurations").getJSONObject(1).getJSONArray("MultipleDayDuration").remove(1);
        Path edited = Files.createTempFile("seed", ".json");
        Files.write(edited, seed.toString().getBytes("UTF-8"));
        server.stop();
        server = ServiceStandIn.start(edited);
        PreferencesService.getInstance().setIP(server.baseUrl());

        ShortLeaveApplicationActivity sl = open(R.id.rlShortLeave, ShortLeaveApplicationActivity.class);
        Spinner shift = sl.findViewById(R.id.spinnerShift);
        assertEquals(1, shift.getAdapter().getCount());
        // With no durations, only the placeholder row remains, and submitting must ask for a
        // duration.
        assertEquals("Select Duration", text(shift.getAdapter().getView(0, null, shift)));
        refused(sl, R.id.txtSubmit, "Select Duration.");

        WFHApplicationActivity wfh = open(R.id.rlWFH, WFHApplicationActivity.class);
        select(wfh, R.id.spinnerWFHDetails, 2);
        Spinner from = wfh.findViewById(R.id.spinnerFromDate);
        // After the removal two entries are left, and the second is the one that followed the
        // removed entry.
        assertEquals(2, from.getAdapter().getCount());
        assertEquals("MultipleFullDay", text(from.getAdapter().getDropDownView(1, null, from)));
    }

    @Test
    public void submitBeforeTheFormDataLoadsAsksForAChoice() {
        // Nothing is expected to listen on port 1, so every form's load fails and its lists keep
        // only their placeholders.
        PreferencesService.getInstance().setIP("http://127.0.0.1:1/");
        refused(open(R.id.rlLeave, LeaveApplicationActivity.class), R.id.txtSubmit, "Select Leave Type");
        refused(open(R.id.rlLWP, LWPApplicationActivity.class), R.id.txt_submit, "Select LWP duration");
        refused(open(R.id.rlOD, ODApplicationActivity.class), R.id.txtSubmit, "Select OD Duration.");
    }

    @Test
    public void hasMultidayTellsWhichDurationOffersDays() {
        Duration single = new Duration(), multiple = new Duration();
        // hasMultiday(i) is true exactly when duration i carries at least one multiple-day entry:
        // an empty list gives false and a one-element list gives true.
        single.setMultipleDayDurationList(new ArrayList<Duration>());
        multiple.setMultipleDayDurationList(Arrays.asList(new Duration()));
        LWPEmployee employee = new LWPEmployee();
        employee.setDurationArrayList(Arrays.asList(single, multiple));
        assertFalse(employee.hasMultiday(0));
        assertTrue(employee.hasMultiday(1));
    }

    @Test
    public void singleDayWfhLandsAsWfh() {
        WFHApplicationActivity form = open(R.id.rlWFH, WFHApplicationActivity.class);
        select(form, R.id.spinnerWFHDetails, 1);
        setText(form, R.id.txtFromDate, "08/02/2027");
        type(form, R.id.edt_reason, "Plumber visit");
        click(form, R.id.txt_submit);
        assertEquals("Application submitted for approval", answer());
        assertTrue(form.isFinishing());
        assertEquals("WFH", lastApplication().get("AppType"));
        assertEquals("FullDay", lastApplication().get("Duration"));
        // A WFH submission must not go through the LWP endpoint, even though the two forms share
        // field ids such as edt_reason and txt_submit.
        assertFalse(requested(server, "LWPApplyForEmployee"));
    }

    @Test
    public void manualEntryTakesTheDaysMarkedTimeAndLands() throws Exception {
        // Marks E002 "In" for today first, so the manual form can prefill the in-time fields from
        // that mark.
        call("InsertMarkMyAttendance?EmpCode=E002&MarkedBy=E002&InOut=In&Lat=12.9716&Lang=77.5946");
        ManualApplicationActivity form = open(R.id.rlManual, ManualApplicationActivity.class);
        // The in-time fields are filled only once the form's load has answered.
        waitFor(() -> text(form.findViewById(R.id.edtInHH)).length() > 0);
        String inTime = text(form.findViewById(R.id.edtInHH)) + ":" + text(form.findViewById(R.id.edtInMM));
        type(form, R.id.edtOutHH, "18");
        type(form, R.id.edtOutMM, "30");
        type(form, R.id.edtReason, "Forgot to mark out");
        click(form, R.id.txtSubmit);
        assertEquals("Manual entry submitted for approval", answer());
        assertTrue(form.isFinishing());
        Map<String, String> app = lastApplication();
        assertEquals("Manual", app.get("AppType"));
        // The manual entry is dated today, in the same day/month/year pattern the forms use.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), app.get("Date"));
        assertEquals(inTime, app.get("InTime"));
        assertEquals("18:30", app.get("OutTime"));
    }

    @Test
    public void holidayLands() {
        HolidayApplicationActivity form = open(R.id.rlHoliday, HolidayApplicationActivity.class);
        Spinner holidays = form.findViewById(R.id.spinnerHoliday);
        // Holiday rows read as date followed by name; row 0 is the placeholder.
        assertEquals("14-Jan-2026 Makar Sankranti", holidays.getItemAtPosition(1));
        select(form, R.id.spinnerHoliday, 4);
        type(form, R.id.edtReason, "Festival at home");
        click(form, R.id.txtSubmit);
        assertEquals("Holiday application submitted for approval", answer());
        assertTrue(form.isFinishing());
        assertEquals("Holiday", lastApplication().get("AppType"));
        // Position 4 must be sent as the seed's own holiday id, "10", not as the list position.
        assertEquals("10", lastApplication().get("HolidayId"));
    }

    @Test
    public void eachFormRefusesAMissingFieldAndSendsNothing() {
        // One server serves every form in this test, so the closing loop checks that none of the
        // refusals sent anything.
        LeaveApplicationActivity leave = casualFullDay("01/02/2027");
        type(leave, R.id.edtReason, "");
        refused(leave, R.id.txtSubmit, "Reason can not be blank");

        ODApplicationActivity od = open(R.id.rlOD, ODApplicationActivity.class);
        select(od, R.id.spinnerODDuration, 1);
        // Choosing a duration without any start time must stop at the start-time check.
        refused(od, R.id.txtSubmit, "Enter OD Start Time (24'Clock).");

        LWPApplicationActivity lwp = open(R.id.rlLWP, LWPApplicationActivity.class);
        select(lwp, R.id.spinnerLWPDetails, 1);
        type(lwp, R.id.edt_reason, "Personal");
        refused(lwp, R.id.txt_submit, "Select From Date");

        ShortLeaveApplicationActivity sl = open(R.id.rlShortLeave, ShortLeaveApplicationActivity.class);
        select(sl, R.id.spinnerShift, 1);
        select(sl, R.id.spinnerType, 1);
        refused(sl, R.id.txtSubmit, "Reason can not be blank.");

        WFHApplicationActivity wfh = open(R.id.rlWFH, WFHApplicationActivity.class);
        // With no selection at all, WFH refuses on its duration first.
        refused(wfh, R.id.txt_submit, "Select WFH duration");

        ManualApplicationActivity manual = open(R.id.rlManual, ManualApplicationActivity.class);
        type(manual, R.id.edtReason, "Forgot");
        refused(manual, R.id.txtSubmit, "Enter In Time");

        HolidayApplicationActivity holiday = open(R.id.rlHoliday, HolidayApplicationActivity.class);
        type(holiday, R.id.edtReason, "Festival");
        refused(holiday, R.id.txtSubmit, "Select Holiday");

        // Every apply endpoint has "Apply" in its path, so any submission that got through would
        // fail this check.
        for (String request : server.requests())
            assertFalse(request, request.contains("Apply"));
    }

    @Test
    public void menuHidesAModuleFlaggedZeroAndCompOffOpensOnToday() {
        signIn("E003", false);
        // Set after signIn, which would otherwise put the holiday flag back to "1".
        PreferencesService.getInstance().setHoliday_Entry("0");
        ApplicationActivity menu = launch(ApplicationActivity.class, new Intent());
        assertEquals(View.GONE, menu.findViewById(R.id.rlHoliday).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.rlLeave).getVisibility());

        click(menu, R.id.rlCoff);
        CompoffApplicationActivity compoff = launch(CompoffApplicationActivity.class, next(menu));
        // The comp-off form opens with today's date already filled in.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(compoff.findViewById(R.id.txtDate)));
    }
}
