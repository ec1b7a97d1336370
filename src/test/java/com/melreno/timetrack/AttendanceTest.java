/*
 * Drives attendance marking from the home tile with granted permissions and a faked last known GPS
 * location. Each test then checks the alert or toast shown, the requests the server recorded and
 * the log row on screen. open signs in, sets the location, launches MainActivity with HOME, taps
 * the attendance tile, waits for the intent it starts and then for the screen to load. The tests
 * cover an accepted mark, one refused with a toast and no request, a marker marking for a
 * reportee, and a scanned QR code that is refused.
 */
package com.melreno.timetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melreno.timetrack.ui.AttendenceActivity;
import com.melreno.timetrack.ui.AttendenceReporteeActivity;
import com.melreno.timetrack.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AttendanceTest extends AppTest {

    /**
     * Home settings passed as the "Array" extra, with every entry set to "1"; InformationTest
     * keeps an identical copy as ARRAY.
     */
    static final String HOME = "{\"HomepageSettings\":[{\"Attendance-Chart\":\"1\"},{\"Time-Card\":\"1\"},"
            + "{\"MarkMyAttendance\":\"1\"},{\"Application\":\"1\"},{\"Pending-Application\":\"1\"},"
            + "{\"Application-Register\":\"1\"},{\"Holiday-List\":\"1\"},{\"Notice-Board\":\"1\"},{\"Notification\":\"1\"}]}";

    /** Signs in, puts the phone at lat/lng and opens the attendance screen from the home tile. */
    private AttendenceActivity open(String empCode, boolean hod, double lat) {
        signIn(empCode, hod);
        // Permissions are granted on the application before launch, so they are already held when
        // the screens check them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Only the GPS provider gets a location. Longitude is fixed and each test picks the
        // latitude, which decides whether the mark is accepted.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(77.5946);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        MainActivity main = launch(MainActivity.class, new Intent().putExtra("Array", HOME));
        click(main, R.id.btn_attendence);
        // A one-slot array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = next(main)) != null);
        return loaded(launch(AttendenceActivity.class, started[0]));
    }

    /**
     * Uses the same wait rule as ApprovalsTest.start: either the error text shows or the list has
     * an adapter.
     */
    private static AttendenceActivity loaded(AttendenceActivity activity) {
        waitFor(() -> activity.findViewById(R.id.txtError).getVisibility() == View.VISIBLE
                || ((ListView) activity.findViewById(R.id.listView)).getAdapter() != null);
        return activity;
    }

    /**
     * Every shown dialog is scanned and the last support-library AlertDialog is kept, so other
     * dialogs are ignored. The dialog is left open.
     */
    private static String markAndRead(Activity activity, int button) {
        click(activity, button);
        Dialog[] alert = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof android.support.v7.app.AlertDialog) alert[0] = d;
            return alert[0] != null;
        });
        return ((TextView) alert[0].findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits until the list has more rows than position, then joins the in/out and marked-by texts
     * with a space, for example "In E002".
     */
    private static String logRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txtInOut)).getText() + " " + ((TextView) row.findViewById(R.id.txtMarkedBy)).getText();
    }

    @Test
    public void markInsideTheFenceIsRecordedAndLogged() {
        AttendenceActivity activity = open("E002", false, 12.9720);
        // For this non-HOD sign-in the team button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.btnTeam).getVisibility());
        assertTrue(markAndRead(activity, R.id.btnIn).startsWith("Attendance marked In at "));
        assertTrue(requested(server, "InsertMarkMyAttendance?EmpCode=E002&MarkedBy=E002&InOut=In&Lat=12.972"));
        assertEquals("In E002", logRow(activity, 0));
    }

    @Test
    public void markOutsideEveryFenceIsRefused() {
        // This latitude is refused on the phone: a toast shows and no insert request reaches the
        // server.
        AttendenceActivity activity = open("E002", false, 12.9800);
        click(activity, R.id.btnIn);
        assertEquals("You are not within the attendance area", ShadowToast.getTextOfLatestToast());
        assertFalse(requested(server, "InsertMarkMyAttendance"));
    }

    @Test
    public void markerMarksForAReportee() {
        AttendenceActivity own = open("E001", true, 12.9716);
        // The team button starts the reportee picker with Type "Marker". Picking the first of the
        // two rows returns to the attendance screen for that reportee's code.
        click(own, R.id.btnTeam);
        Intent team = next(own);
        assertEquals("Marker", team.getStringExtra("Type"));
        AttendenceReporteeActivity reportees = launch(AttendenceReporteeActivity.class, team);
        ListView list = reportees.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ravi Kumar", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        row.performClick();
        Intent forReportee = next(reportees);
        assertEquals("E002", forReportee.getStringExtra("EmpCode"));

        AttendenceActivity activity = loaded(launch(AttendenceActivity.class, forReportee));
        markAndRead(activity, R.id.btnIn);
        // The request carries the reportee as EmpCode and the signed-in HOD as MarkedBy, and the
        // log row shows the marker.
        assertTrue(requested(server, "InsertMarkMyAttendance?EmpCode=E002&MarkedBy=E001&InOut=In"));
        assertEquals("In E001", logRow(activity, 0));
    }

    @Test
    public void qrMarkWithAWrongCodeIsRefused() {
        AttendenceActivity activity = open("E003", false, 12.9716);
        // For this employee the plain In button is hidden, so marking goes through btnMark and a
        // scan request.
        assertEquals(View.GONE, activity.findViewById(R.id.btnIn).getVisibility());
        click(activity, R.id.btnMark);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A scan result is fed back as if the scanner had returned it; an unknown code gives a
        // toast and sends no insert request.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "MEL-BLR-99"));
        assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast());
        assertFalse(requested(server, "InsertMarkMyAttendance"));
    }
}
