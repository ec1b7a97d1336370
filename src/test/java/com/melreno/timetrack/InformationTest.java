/*
 * Checks the information screens reached from home tiles: holidays, the notice board,
 * notifications with their read state and home counter, push message handling, and the attendance
 * chart. home signs in and builds MainActivity with the settings extra. open taps a tile and
 * launches what it started, and rows waits until a list has its adapter. The expected counts and
 * texts come from the server's seeded data, and the chart test first adds one mark through the
 * service URL.
 */
package com.melreno.timetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.melreno.timetrack.notification.MyFirebaseMessagingService;
import com.melreno.timetrack.ui.GraphActivity;
import com.melreno.timetrack.ui.HolidayActivity;
import com.melreno.timetrack.ui.MainActivity;
import com.melreno.timetrack.ui.NoticeBoardActivity;
import com.melreno.timetrack.ui.NotificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class InformationTest extends AppTest {
    private static final String ARRAY = "{\"HomepageSettings\":[{\"Attendance-Chart\":\"1\"},{\"Time-Card\":\"1\"},"
            + "{\"MarkMyAttendance\":\"1\"},{\"Application\":\"1\"},{\"Pending-Application\":\"1\"},"
            + "{\"Application-Register\":\"1\"},{\"Holiday-List\":\"1\"},{\"Notice-Board\":\"1\"},{\"Notification\":\"1\"}]}";

    private ActivityController<MainActivity> home(String empCode) {
        // The HOD flag is true only for code "E001".
        signIn(empCode, empCode.equals("E001"));
        // The controller is returned, not the activity, so a test can pause and resume the home
        // screen to make it reload.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Array", ARRAY)).setup();
    }

    private static <T extends Activity> T open(MainActivity main, int tile, Class<T> type) {
        click(main, tile);
        return launch(type, next(main));
    }

    private static ListView rows(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Each call builds the row view fresh through getView with no recycled view, so it reads what
     * the adapter holds now.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void holidayListShowsEveryHoliday() {
        ListView list = rows(open(home("E002").get(), R.id.holiday, HolidayActivity.class), R.id.grid);
        assertEquals(16, list.getAdapter().getCount());
        assertEquals("01-Jan-2026", text(list, 0, R.id.text1));
        assertEquals("New Year", text(list, 0, R.id.text2));
        assertEquals("Fixed", text(list, 0, R.id.text3));
    }

    @Test
    public void noticeBoardShowsNewestFirst() {
        ListView list = rows(open(home("E002").get(), R.id.notice, NoticeBoardActivity.class), R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("14-Dec-2026", text(list, 0, R.id.txtDate));
        assertEquals("Year-end party", text(list, 0, R.id.txtTitle));
        assertEquals("Join us in the cafeteria on 23 December at 17:00.", text(list, 0, R.id.txtDescription));
    }

    /**
     * Only a style of exactly BOLD counts; a null typeface counts as not bold, and so would
     * BOLD_ITALIC.
     */
    private static boolean bold(ListView list) {
        Typeface typeface = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtMessage)).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    @Test
    public void readingANotificationLowersTheHomeCount() {
        // The static flag is reset first, so the later assertTrue proves that this test's read set
        // it.
        Constant.isNotificationChange = false;
        ActivityController<MainActivity> home = home("E002");
        TextView count = home.get().findViewById(R.id.txtCount);
        // The home counter starts at 2 for this employee and must fall to 1 after one notification
        // is read and home is resumed.
        waitFor(() -> count.getText().toString().equals("2"));
        ListView list = rows(open(home.get(), R.id.message, NotificationActivity.class), R.id.listView);
        assertTrue(bold(list));

        // Clicking the first row shows its message in a dialog. The row then loses its bold style
        // and a read request with that Id reaches the server.
        clickRow(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please mark your attendance daily.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        waitFor(() -> !bold(list));
        assertTrue(requested(server, "GetNotificationsIDForEmployeeRead?EmpCode=E002&Id=4"));
        assertTrue(Constant.isNotificationChange);

        home.pause().resume();
        waitFor(() -> count.getText().toString().equals("1"));
    }

    @Test
    public void pushMessagePostsTheNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle other = new Bundle();
        other.putString("title", "no message key");
        // A message without a "message" key must post no notification.
        service.onMessageReceived(new RemoteMessage(other));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        Bundle data = new Bundle();
        data.putString("message", "Your leave was approved.");
        service.onMessageReceived(new RemoteMessage(data));
        // The posted notification carries the expected title and the pushed text. The intent saved
        // in its contentIntent opens the notification list, which shows two rows once signed in as
        // E002.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Time Track", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your leave was approved.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        signIn("E002", false);
        assertEquals(2, rows(launch(NotificationActivity.class, tap), R.id.listView).getAdapter().getCount());
    }

    /**
     * Returns the first bar row whose status text is "Present", or null when there is none.
     */
    private static View present(GraphActivity graph) {
        LinearLayout bars = graph.findViewById(R.id.llBars);
        for (int i = 0; i < bars.getChildCount(); i++)
            if (((TextView) bars.getChildAt(i).findViewById(R.id.txtStatus)).getText().toString().equals("Present"))
                return bars.getChildAt(i);
        return null;
    }

    /**
     * The count text and the bar's layout weight must agree; for "1" the weight must equal exactly
     * 1.0f.
     */
    private static boolean presentIs(GraphActivity graph, String count) {
        View row = present(graph);
        return row != null && ((TextView) row.findViewById(R.id.txtCount)).getText().toString().equals(count)
                && ((LinearLayout.LayoutParams) row.findViewById(R.id.bar).getLayoutParams()).weight == Float.parseFloat(count);
    }

    @Test
    public void chartBarsFollowTheMonthsMarks() throws Exception {
        // One mark is inserted through the service before the chart opens, and the 200 response
        // code must come back first.
        HttpURLConnection mark = (HttpURLConnection) new URL(server.baseUrl()
                + "MobileAppService/Service1.svc/InsertMarkMyAttendance?EmpCode=E002&MarkedBy=E002&InOut=In&Lat=12.9716&Lang=77.5946").openConnection();
        assertEquals(200, mark.getResponseCode());
        GraphActivity graph = open(home("E002").get(), R.id.btn_graph, GraphActivity.class);
        waitFor(() -> presentIs(graph, "1"));
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so one is added; for example a MONTH of 0 gives Month=1 in
        // the request.
        assertTrue(requested(server, "Month=" + (now.get(Calendar.MONTH) + 1) + "&Year=" + now.get(Calendar.YEAR)));

        // The previous month has no marks, so Present drops to 0, and there are always seven bars.
        click(graph, R.id.btnPrev);
        waitFor(() -> presentIs(graph, "0"));
        assertEquals(7, ((LinearLayout) graph.findViewById(R.id.llBars)).getChildCount());
    }
}
