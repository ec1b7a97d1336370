/*
 * Drives the application-register screens. openRegister signs in as E002, opens the register tile
 * from the home screen and taps the register whose row name matches. Each test then reads the list
 * and, where there is one, the detail screen, always through loaded, since lists fill after a
 * response arrives. One test seeds a leave application over HTTP. The other covers an empty
 * register, relaunches that must not change the volleyThreads count, and a detail that finds no
 * record.
 */
package com.melreno.timetrack;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melreno.timetrack.ui.MainActivity;
import com.melreno.timetrack.ui.RegisterActivity;
import com.melreno.timetrack.ui.RegisterDetailActivity;
import com.melreno.timetrack.ui.RegisterListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterTest extends AppTest {

    private static ListView loaded(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // Returns on either an adapter or a visible txtError, so screens that end in their error
        // state, as in the empty-register test, also count as loaded.
        waitFor(() -> list.getAdapter() != null || activity.findViewById(R.id.txtError).getVisibility() == View.VISIBLE);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the register tile for E002 and taps the register with that name. */
    private RegisterListActivity openRegister(String name) {
        signIn("E002", false);
        MainActivity main = launch(MainActivity.class, new Intent().putExtra("Array", AttendanceTest.HOME));
        click(main, R.id.register);
        RegisterActivity registers = launch(RegisterActivity.class, next(main));
        ListView list = loaded(registers, R.id.listView);
        // Every row is built through the adapter and compared by its txt_name text; a name listed
        // twice is clicked twice.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text(list.getAdapter().getView(i, null, list), R.id.txt_name).equals(name)) clickRow(list, i);
        return launch(RegisterListActivity.class, next(registers));
    }

    @Test
    public void applicationShowsInItsRegisterAndDetail() throws Exception {
        // The application is made straight over HTTP before any screen opens, so the Leave
        // register already holds a Pending row; the reply is not read.
        new URL(server.baseUrl() + "MobileAppService/Service1.svc/LeaveApplyForEmployee?EmpCode=E002&LeaveCode=Casual+Leave"
                + "&Duration=FullDay&Durationmultple=&Fromdate=20/01/2027&Todate=20/01/2027&Applcationtype=Leave"
                + "&Encahdays=&Reason=Family+function").openStream().close();
        RegisterListActivity register = openRegister("Leave");
        ListView rows = loaded(register, R.id.grid);
        View row = rows.getAdapter().getView(0, null, rows);
        // The row shows the date with a month abbreviation, while the detail below shows it in the
        // day/month/year form it was sent in.
        assertEquals("20-Jan-2027", text(row, R.id.text1));
        assertEquals("Pending", text(row, R.id.text3));
        assertEquals("Casual Leave", text(row, R.id.text4));

        row.performClick();
        Intent detail = next(register);
        assertEquals(0, detail.getIntExtra("pos", -1));
        ListAdapter fields = loaded(launch(RegisterDetailActivity.class, detail), R.id.grid).getAdapter();
        // Fields are keyed by their label, so each is checked by name whatever its position in the
        // grid.
        Map<String, String> shown = new LinkedHashMap<>();
        for (int i = 0; i < fields.getCount(); i++) {
            View field = fields.getView(i, null, null);
            shown.put(text(field, R.id.text1), text(field, R.id.text2));
        }
        assertEquals("20/01/2027", shown.get("From Date"));
        assertEquals("20/01/2027", shown.get("To Date"));
        assertEquals("Family function", shown.get("Reason"));
        assertEquals("Pending", shown.get("Status"));
    }

    @Test
    public void emptyRegisterAndUnknownDetailShowRecordNotFound() {
        RegisterListActivity register = openRegister("OD");
        loaded(register, R.id.grid);
        assertEquals(View.VISIBLE, register.findViewById(R.id.txtError).getVisibility());
        assertEquals("Record not found", ShadowToast.getTextOfLatestToast());
        // Three further launches with pos 0, 1 and 2 must leave the count volleyThreads reports
        // unchanged.
        long threads = volleyThreads();
        for (int pos : new int[] {0, 1, 2})
            loaded(launch(RegisterListActivity.class, new Intent().putExtra("pos", pos).putExtra("header", "R")), R.id.grid);
        assertEquals(threads, volleyThreads());

        // Id 1 asked for through the OD register at pos 1 is expected to match nothing, so the
        // detail screen ends on the not-found text.
        Intent leaveAsOd = new Intent().putExtra("pos", 1).putExtra("id", "1").putExtra("header", "OD");
        RegisterDetailActivity detail = launch(RegisterDetailActivity.class, leaveAsOd);
        loaded(detail, R.id.grid);
        assertEquals("Record not found", ((TextView) detail.findViewById(R.id.txtError)).getText().toString());
    }
}
