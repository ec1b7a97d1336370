/*
 * Covers sign-in and the home screen it leads to: site setup then login, rejected logins, a tile
 * flagged off, the update prompt from Remote Config and the help page. Before each test, HTTPS
 * calls are routed through the server's proxy port with the test TLS socket factory. After each
 * test the proxy properties, the saved default factory and the Remote Config table are restored,
 * since all three are process-wide. home signs in as an HOD and hands MainActivity a
 * HomepageSettings array built from a flag string.
 */
package com.melreno.timetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melreno.timetrack.ui.HelpActivity;
import com.melreno.timetrack.ui.LoginActivity;
import com.melreno.timetrack.ui.LoginBeforeActivity;
import com.melreno.timetrack.ui.MainActivity;
import com.melreno.timetrack.utils.PreferencesService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.ServiceStandIn;

public class SignInTest extends AppTest {
    /**
     * Read by position: home pairs the i-th character of its flag string with the i-th name, so
     * "111111011" turns off only Holiday-List; a string shorter than nine characters throws in
     * charAt.
     */
    private static final String[] TILES = {"Attendance-Chart", "Time-Card", "MarkMyAttendance", "Application",
            "Pending-Application", "Application-Register", "Holiday-List", "Notice-Board", "Notification"};

    /**
     * Held between proxy and reset so the process-wide default factory can be put back after each
     * test.
     */
    private SSLSocketFactory defaultFactory;

    /** The registration address is https on a fixed host: reach it through the stand-in's proxy port, over TLS. */
    @Before
    public void proxy() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.httpsProxyPort()));
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection instances created afterwards take this default, so it is set before
        // any screen opens a connection.
        HttpsURLConnection.setDefaultSSLSocketFactory(ServiceStandIn.tlsContext(false).getSocketFactory());
    }

    @After
    public void reset() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        // getInstance returns one shared object, so defaults set by updatePromptOpensStore would
        // otherwise reach later tests.
        FirebaseRemoteConfig.getInstance().setDefaults(new HashMap<String, Object>());
    }

    private MainActivity home(String flags) throws Exception {
        signIn("E001", true);
        JSONArray settings = new JSONArray();
        for (int i = 0; i < TILES.length; i++)
            settings.put(new JSONObject().put(TILES[i], String.valueOf(flags.charAt(i))));
        String array = new JSONObject().put("HomepageSettings", settings).toString();
        return launch(MainActivity.class, new Intent().putExtra("Array", array));
    }

    private LoginActivity logIn(LoginActivity login, String code, String password) {
        type(login, R.id.etEmpCode, code);
        type(login, R.id.etPassword, password);
        click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void siteSetupThenLoginOpensFilledHome() {
        // Clearing the stored IP means the base URL asserted below can only have come from this
        // setup and login.
        PreferencesService.getInstance().setIP("");
        LoginBeforeActivity before = launch(LoginBeforeActivity.class, new Intent());
        type(before, R.id.etSiteName, "Bengaluru");
        type(before, R.id.etLat, "12.9716");
        type(before, R.id.etLng, "77.5946");
        type(before, R.id.etRange, "200");
        type(before, R.id.etCode, "MEL123");
        click(before, R.id.btn_login);
        LoginActivity login = logIn(launch(LoginActivity.class, next(before)), "E001", "pass123");
        // The checks wait until login finishes, because the stored values and the next Intent are
        // read only after that.
        waitFor(login::isFinishing);

        PreferencesService prefs = PreferencesService.getInstance();
        assertEquals(server.baseUrl(), prefs.getIP());
        assertEquals("E001", prefs.getUserId());
        assertTrue(prefs.getIsHod());
        assertEquals("1", prefs.getLeaveRegister());
        assertTrue(prefs.getLogInStatus());
        MainActivity main = launch(MainActivity.class, next(login));
        TextView name = main.findViewById(R.id.txt_name), count = main.findViewById(R.id.txtCount);
        // Polled until both texts match, since they are filled after the screen opens.
        waitFor(() -> name.getText().toString().equals("Asha Rao") && count.getText().toString().equals("1"));
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysOnLogin() {
        // Only the security code is set. The empty password must be caught on the form, and the
        // empty request log confirms that no call went out.
        PreferencesService.getInstance().setCode("MEL123");
        LoginActivity login = logIn(launch(LoginActivity.class, new Intent()), "E001", "");
        assertEquals("Enter Password", ((EditText) login.findViewById(R.id.etPassword)).getError().toString());
        assertTrue(server.requests().isEmpty());

        // A wrong password does reach the server; its refusal shows as a toast while the activity
        // stays open and starts nothing.
        logIn(login, "E001", "wrong");
        waitFor(() -> "Invalid employee code or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(next(login));
    }

    @Test
    public void tileFlaggedZeroOpensNothing() throws Exception {
        MainActivity main = home("111111011");
        // Holiday is the tile flagged 0 by the string above.
        click(main, R.id.holiday);
        assertEquals("You are not authorized to view this service", ShadowToast.getTextOfLatestToast());
        assertNull(next(main));
    }

    @Test
    public void updatePromptOpensStore() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put(ForceUpdateChecker.KEY_UPDATE_REQUIRED, "true");
        config.put(ForceUpdateChecker.KEY_CURRENT_VERSION, "2.0");
        config.put(ForceUpdateChecker.KEY_UPDATE_URL, "https://store.example/timetrack");
        // Setting defaults is the only way values enter this table, so the update prompt is
        // expected only in this test.
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        MainActivity main = home("111111111");

        AlertDialog prompt = null;
        // Keeps the last AlertDialog shown; with none, prompt stays null and the next line throws
        // instead of failing an assertion.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog) prompt = (AlertDialog) dialog;
        assertEquals("New Version Available", ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the click has run before the started Intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = next(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/timetrack", store.getDataString());
    }

    @Test
    public void helpMenuShowsTheDocument() throws Exception {
        MainActivity main = home("111111111");
        shadowOf(main).clickMenuItem(R.id.menu);
        HelpActivity help = launch(HelpActivity.class, next(main));
        WebView webView = help.findViewById(R.id.webView);
        // Polled until the WebView has loaded some URL, which is then compared with the help path
        // under the server's base URL.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(server.baseUrl() + "help/TimeTrackHelp.html", shadowOf(webView).getLastLoadedUrl());
    }
}
