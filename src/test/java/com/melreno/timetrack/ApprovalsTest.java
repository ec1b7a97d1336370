/*
 * Drives the approval flow end to end against the test server: applications are created through
 * the service URL, then the count, list and detail screens are used as a user would, and each
 * decision is checked in its dialog and in the requests the server recorded. counts opens a tile's
 * screen and the count list it leads to; tap clicks a row and returns the intent it started; start
 * launches that screen and waits for its data; detail, answer and okOn then drive the decision.
 * Tests switch sign-in between employee and HOD to see both sides. volleyThreads is sampled early
 * and compared at the end, so the flow must not leave extra threads behind.
 */
package com.melreno.timetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melreno.timetrack.ui.CancelledListShowActivity;
import com.melreno.timetrack.ui.HODPendingApplication;
import com.melreno.timetrack.ui.PanAppListActivity;
import com.melreno.timetrack.ui.PenCanDetailActivity;
import com.melreno.timetrack.ui.PendingApproveActivity;
import com.melreno.timetrack.ui.PendingListShowActivity;
import com.melreno.timetrack.ui.RegisterListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class ApprovalsTest extends AppTest {

    /** A Casual Leave day applied for straight to the service, as the leave form would. */
    private String applyLeave(String emp) throws Exception {
        // The query is built by plain concatenation with no encoding, so a "+" stands for a space.
        URL url = new URL(server.baseUrl() + "MobileAppService/Service1.svc/LeaveApplyForEmployee?EmpCode=" + emp
                + "&LeaveCode=Casual+Leave&Duration=FullDay&Durationmultple=&Fromdate=03/02/2027&Todate=03/02/2027"
                + "&Applcationtype=Leave&Encahdays=&Reason=Trip");
        // The reply is read to the end so the request has completed before server.applications is
        // read.
        try (InputStream in = url.openStream()) {
            in.readAllBytes();
        }
        // Takes the Id of the last recorded application, which assumes the newest is appended
        // last; with no applications get(-1) throws IndexOutOfBoundsException.
        List<Map<String, String>> apps = server.applications();
        return apps.get(apps.size() - 1).get("Id");
    }

    /**
     * setup() runs the activity through create, start and resume. The wait ends when the list gets
     * an adapter or the error text becomes visible, so the caller never reads a list that is still
     * loading.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent, int listId) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        waitFor(() -> ((ListView) activity.findViewById(listId)).getAdapter() != null
                || activity.findViewById(R.id.txtError).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** The pending tile's screen, one of its rows tapped, and the count screen that row opens. */
    private ActivityController<PanAppListActivity> counts(Class<? extends Activity> menu, int row) {
        // Taps the given row view on the menu screen, then starts the count screen from the intent
        // that next returned for it.
        Activity screen = launch(menu, new Intent());
        click(screen, row);
        return start(PanAppListActivity.class, next(screen), R.id.listView);
    }

    /**
     * Linear scan that returns the first row whose field equals value. It returns null when the
     * adapter is absent or nothing matches, and a row that lacks the field never matches.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> item(Activity activity, int listId, String field, String value) {
        Adapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Map<String, String> item = (Map<String, String>) adapter.getItem(i);
            if (value.equals(item.get(field))) return item;
        }
        return null;
    }

    /**
     * Returns the row's "data" value, or null when no row has that key; tests use null to prove a
     * type has left the count list.
     */
    private static String count(Activity counts, String type) {
        Map<String, String> row = item(counts, R.id.listView, "key", type);
        return row == null ? null : row.get("data");
    }

    /** Taps the row whose field has that value, the way the user does, and returns what it started. */
    @SuppressWarnings("unchecked")
    private static Intent tap(Activity activity, int listId, String field, String value) {
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(((Map<String, String>) list.getAdapter().getItem(i)).get(field))) {
                list.getAdapter().getView(i, null, list).performClick();
                return next(activity);
            }
        }
        fail("no row " + field + "=" + value);
        return null;
    }

    private static PenCanDetailActivity detail(Intent intent) {
        return start(PenCanDetailActivity.class, intent, R.id.grid).get();
    }

    /**
     * The dialog shown before the click is remembered, so the wait ends only on a new AlertDialog
     * and not on one left from an earlier step.
     */
    private static AlertDialog answer(Activity activity, int button) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(activity, button);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The message is read before OK is pressed. The wait for dismissal lets whatever OK triggers,
     * such as finishing the screen, run before the caller asserts.
     */
    private static String okOn(AlertDialog dialog) {
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        return message;
    }

    /** The error text shows and the list holds no row. */
    private static boolean empty(ActivityController<?> list, int listId) {
        // Both conditions are required, so a list that has no adapter yet and no visible error
        // does not count as empty.
        Adapter rows = ((ListView) list.get().findViewById(listId)).getAdapter();
        return list.get().findViewById(R.id.txtError).getVisibility() == View.VISIBLE && (rows == null || rows.isEmpty());
    }

    /**
     * pos and header select the register; the row with that Id must exist, or get throws a
     * NullPointerException. The status column differs by register: text3 for pos 0 and text2 for
     * pos 3 in these tests.
     */
    private static String registerStatus(int pos, String id, String field) {
        RegisterListActivity register = start(RegisterListActivity.class,
                new Intent().putExtra("pos", pos).putExtra("header", "Register"), R.id.grid).get();
        return item(register, R.id.grid, "Id", id).get(field);
    }

    @Test
    public void employeeApplicationShowsForBothAndLeavesBothListsOnceApproved() throws Exception {
        // The leave is created before anyone signs in, so both the employee's view and the HOD's
        // view start with it pending.
        String id = applyLeave("E002");

        signIn("E002", false);
        PanAppListActivity own = counts(PendingApproveActivity.class, R.id.rlPendingApproval).get();
        long threads = volleyThreads();
        assertEquals("1", count(own, "Leave"));
        ActivityController<PendingListShowActivity> ownList =
                start(PendingListShowActivity.class, tap(own, R.id.listView, "key", "Leave"), R.id.grid);
        // Null means tapping the employee's own pending row opens nothing.
        assertNull(tap(ownList.get(), R.id.grid, "Id", id));

        signIn("E001", true);
        ActivityController<PanAppListActivity> team = counts(HODPendingApplication.class, R.id.rlPendingApproval);
        assertEquals("1", count(team.get(), "Leave"));
        ActivityController<PendingListShowActivity> teamList =
                start(PendingListShowActivity.class, tap(team.get(), R.id.listView, "key", "Leave"), R.id.grid);
        // text1 of a team list row holds the applicant's name.
        assertEquals("Ravi Kumar", item(teamList.get(), R.id.grid, "Id", id).get("text1"));
        PenCanDetailActivity screen = detail(tap(teamList.get(), R.id.grid, "Id", id));
        assertEquals("Ravi Kumar (E002)", item(screen, R.id.grid, "key", "Employee").get("value"));
        assertEquals("Trip", item(screen, R.id.grid, "key", "Reason").get("value"));

        // The typed remark reaches the request with its spaces written as "+".
        type(screen, R.id.edtRemark, "Enjoy the trip");
        assertEquals("Application approved", okOn(answer(screen, R.id.btnApprove)));
        assertTrue(screen.isFinishing());
        assertTrue(requested(server, "GETHODPendingApplicationApproved?EmpCode=E001&AppType=Leave&Id=" + id
                + "&Status=Approved&Remark=Enjoy+the+trip"));
        // Pausing and resuming is what makes each screen reload. Both waits expect the approved
        // item to be gone from the list and from the counts.
        teamList.pause().resume();
        waitFor(() -> empty(teamList, R.id.grid));
        team.pause().resume();
        waitFor(() -> count(team.get(), "Leave") == null);

        // Back as the employee, the own list must also empty after a resume, and register 0 must
        // show the new status.
        signIn("E002", false);
        ownList.pause().resume();
        waitFor(() -> empty(ownList, R.id.grid));
        assertEquals("Approved", registerStatus(0, id, "text3"));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void hodRejectsAndAStaleSecondDecisionIsRefused() {
        signIn("E001", true);
        PanAppListActivity team = counts(HODPendingApplication.class, R.id.rlPendingApproval).get();
        long threads = volleyThreads();
        PendingListShowActivity list =
                start(PendingListShowActivity.class, tap(team, R.id.listView, "key", "Comp Off"), R.id.grid).get();
        assertEquals(threads, volleyThreads());
        // The row's intent is kept so the same application can be opened a second time after it
        // has been decided.
        Intent row = tap(list, R.id.grid, "Id", "3");

        PenCanDetailActivity screen = detail(row);
        assertEquals("Application rejected", okOn(answer(screen, R.id.btnReject)));
        assertTrue(screen.isFinishing());

        PenCanDetailActivity again = detail(row);
        // The second decision on an already rejected application is refused with the server's
        // message, and the screen stays open.
        assertEquals("No pending application 3 of your team", okOn(answer(again, R.id.btnApprove)));
        assertFalse(again.isFinishing());

        signIn("E003", false);
        assertEquals("Rejected", registerStatus(3, "3", "text2"));
    }

    @Test
    public void hodApprovesCancellationAndItLeavesTheList() {
        signIn("E001", true);
        // The cancellation tile opens its own count list, and the HOD's decision goes to the
        // cancellation endpoint, not the approval one.
        ActivityController<PanAppListActivity> team = counts(HODPendingApplication.class, R.id.rlPendingCancellation);
        assertEquals("1", count(team.get(), "Leave"));
        long threads = volleyThreads();
        ActivityController<CancelledListShowActivity> list =
                start(CancelledListShowActivity.class, tap(team.get(), R.id.listView, "key", "Leave"), R.id.grid);
        assertEquals(threads, volleyThreads());
        PenCanDetailActivity screen = detail(tap(list.get(), R.id.grid, "Id", "1"));

        assertEquals("Cancellation approved", okOn(answer(screen, R.id.btnApprove)));
        assertTrue(screen.isFinishing());
        assertTrue(requested(server, "GETHODCancellationPendingApplicationApproved?EmpCode=E001&AppType=Leave&Id=1&Status=Approved"));
        list.pause().resume();
        waitFor(() -> empty(list, R.id.grid));
        team.pause().resume();
        // Once its only item is approved, the count screen itself shows the error with no rows.
        waitFor(() -> empty(team, R.id.listView));
    }

    @Test
    public void hodInSelfViewSeesOwnApplicationButCannotOpenIt() throws Exception {
        String id = applyLeave("E001");
        signIn("E001", true);
        // The HOD's own application appears under the my-pending tile, with only its Leave count.
        // Tapping it must start nothing.
        PanAppListActivity mine = counts(HODPendingApplication.class, R.id.rlMyPendingApproval).get();
        assertEquals("1", count(mine, "Leave"));
        assertNull(count(mine, "Comp Off"));
        PendingListShowActivity list =
                start(PendingListShowActivity.class, tap(mine, R.id.listView, "key", "Leave"), R.id.grid).get();
        assertNull(tap(list, R.id.grid, "Id", id));
    }
}
