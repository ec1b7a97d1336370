/*
 * Tests the time card list and detail, the HOD team path to a reportee's card, and the date-range
 * checks. markIn records an In mark for today by calling the attendance endpoint directly, so the
 * card has a present day to show, and returns the time from the reply. fromTimeCardTile signs in,
 * taps the time card tile and returns the Intent the home screen started. The range test counts
 * GetTimeCardForSelf requests in the server's log to show that rejected ranges send none.
 */
package com.melreno.timetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melreno.timetrack.ui.HODTimeTrack;
import com.melreno.timetrack.ui.MainActivity;
import com.melreno.timetrack.ui.TimeCardDetailsActivity;
import com.melreno.timetrack.ui.TimeCardListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TimeCardTest extends AppTest {

    /** Records an In mark for today on the stand-in, as the attendance screen would; returns its time. */
    private String markIn(String empCode) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "MobileAppService/Service1.svc/InsertMarkMyAttendance?EmpCode="
                + empCode + "&MarkedBy=" + empCode + "&InOut=In&Lat=12.9716&Lang=77.5946").openStream()) {
            String msg = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("MSG");
            // The reply message ends with the HH:mm time, as in "Attendance marked In at 09:05",
            // so its last five characters are that time.
            return msg.substring(msg.length() - 5);
        }
    }

    private Intent fromTimeCardTile(String empCode, boolean hod) {
        signIn(empCode, hod);
        MainActivity main = launch(MainActivity.class, new Intent().putExtra("Array", AttendanceTest.HOME));
        click(main, R.id.timecard);
        return next(main);
    }

    private static ListView loaded(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // Waits only for an adapter, unlike the RegisterTest helper, so a screen ending in its
        // error state would never end this wait.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static View lastRow(ListView list) {
        // The tests expect today's row to be the last one built by the adapter.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void markedDayShowsPresentAndItsDetailShowsTheTime() throws Exception {
        String time = markIn("E002");
        TimeCardListActivity card = launch(TimeCardListActivity.class, fromTimeCardTile("E002", false));
        View today = lastRow(loaded(card, R.id.list));
        assertEquals("Present", text(today, R.id.txtStatus));

        today.findViewById(R.id.llmain).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ListView rows = loaded(launch(TimeCardDetailsActivity.class, detail), R.id.grid);
        // Row 1 is expected to hold In Time, so its label is checked before the value.
        View inTime = rows.getAdapter().getView(1, null, rows);
        assertEquals("In Time", text(inTime, R.id.text1));
        assertEquals(time, text(inTime, R.id.text2));
    }

    @Test
    public void hodOpensAReporteesCard() throws Exception {
        markIn("E002");
        Intent tile = fromTimeCardTile("E001", true);
        // For an HOD the tile opens the team screen instead of the card.
        assertEquals(HODTimeTrack.class.getName(), tile.getComponent().getClassName());
        HODTimeTrack team = launch(HODTimeTrack.class, tile);
        ListView reportees = loaded(team, R.id.listView);
        assertEquals("Ravi Kumar", text(reportees.getAdapter().getView(0, null, reportees), R.id.txt_name));
        clickRow(reportees, 0);
        Intent reportee = next(team);
        assertEquals("E002", reportee.getStringExtra("code"));
        assertEquals("team", reportee.getStringExtra("isFrom"));

        ListView days = loaded(launch(TimeCardListActivity.class, reportee), R.id.list);
        assertEquals("Present", text(lastRow(days), R.id.txtStatus));
        // The trailing & stops a code such as E0020 from matching E002; none of the fetches may be
        // for E001, the signed-in HOD.
        assertTrue(requested(server, "GetTimeCardForSelf?EmpCode=E002&"));
        assertFalse(requested(server, "GetTimeCardForSelf?EmpCode=E001&"));
    }

    private static void pick(Activity activity, int id, int year, int month, int day) {
        click(activity, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so anything posted by the button has run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every GetTimeCardForSelf request in the log, the first load included, so callers
     * compare counts taken before and after.
     */
    private int fetches() {
        int n = 0;
        for (String request : server.requests())
            if (request.contains("GetTimeCardForSelf")) n++;
        return n;
    }

    @Test
    public void tooLongAndReversedRangesFetchNothing() throws Exception {
        TimeCardListActivity card = launch(TimeCardListActivity.class, fromTimeCardTile("E002", false));
        loaded(card, R.id.list);
        int before = fetches();

        // updateDate takes zero-based months, so 9 and 10 are the tenth and eleventh months.
        pick(card, R.id.txtToDate, 2026, 9, 1);
        pick(card, R.id.txtFromDate, 2026, 10, 5);
        click(card, R.id.txtGo);
        assertEquals("Date difference should not be greater than 31.", ShadowToast.getTextOfLatestToast());

        pick(card, R.id.txtToDate, 2026, 10, 10);
        click(card, R.id.txtGo);
        assertEquals("Date mismatch. Please select proper date.", ShadowToast.getTextOfLatestToast());
        // Gives any request still in flight time to reach the server log before the counts are
        // compared.
        Thread.sleep(300);
        assertEquals(before, fetches());
    }
}
