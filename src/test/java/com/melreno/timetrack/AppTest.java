/*
 * Base for Robolectric tests that drive the app against a local ServiceStandIn server over HTTP.
 * Before each test it starts that server from the seed file and stores the server's base URL as
 * the app's address, so every request the screens build goes there. After each test it stops the
 * server. The helpers launch activities, click, wait for Volley answers by idling the main looper,
 * and check the requests the server recorded.
 */
package com.melreno.timetrack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.volley.NetworkDispatcher;
import com.melreno.timetrack.utils.PreferencesService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.ServiceStandIn;

/** Starts the service stand-in for each test and signs the app in against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ServiceStandIn server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test, so applications submitted in one test never carry over into the
        // next.
        server = ServiceStandIn.start(Paths.get("stubs/service/seed.json"));
        PreferencesService.init(RuntimeEnvironment.getApplication());
        // Must follow init, because setIP goes through the instance that init creates.
        PreferencesService.getInstance().setIP(server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores what LoginActivity stores for this employee of the seed. */
    protected void signIn(String empCode, boolean hod) {
        // Every module flag is set to "1" so all application forms are offered. A test that needs
        // a module hidden overrides its flag after this call.
        PreferencesService prefs = PreferencesService.getInstance();
        prefs.setUserId(empCode);
        prefs.setIsHod(hod);
        prefs.setLeaveRegister("1");
        prefs.setManualRegister("1");
        prefs.setOutdoorDuty("1");
        prefs.setCompensatory_Off("1");
        prefs.setWFH("1");
        prefs.setShort_Leave("1");
        prefs.setLWP("1");
        prefs.setHoliday_Entry("1");
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The ten-second deadline is taken once, on entry.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Volley delivers responses by posting to the main looper, which Robolectric does not
            // run by itself. Idling lets those callbacks, and the dialogs and toasts they raise,
            // take effect before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            try {
                // A short pause lets the network threads make progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup() takes the activity through create, start and resume, so its first fetch has
        // already been sent when this returns.
        return controller.setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static void clickRow(AdapterView<?> list, int position) {
        // Idled first so a pending response has installed the adapter and filled the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Binds a fresh row with a null convertView, so the click works even when the ListView has
        // not laid out any children.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    protected static Intent next(Activity activity) {
        // Pops the most recently started intent, or returns null if none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Volley's network threads alive now: the app's one shared queue keeps their number fixed. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    protected static boolean requested(ServiceStandIn server, String fragment) {
        // Plain substring match over every request the server recorded.
        for (String request : server.requests())
            if (request.contains(fragment)) return true;
        return false;
    }
}
