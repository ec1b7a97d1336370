/*
 * Signs an employee in through two chained GET requests. validRegisterUser first sends the stored
 * security code to a fixed endpoint and, on Status "1", saves the returned server address. Only
 * then does validEmployeeUser send the typed employee code and password to that address. A
 * successful second reply fills PreferencesService with the user's identity and feature settings,
 * marks the user logged in and opens MainActivity with the home-page settings; any other Status
 * shows the server's MSG. Both requests share one error listener and one progress dialog, which
 * stays up across the chain.
 */
package com.melreno.timetrack.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melreno.timetrack.Constant;
import com.melreno.timetrack.R;
import com.melreno.timetrack.utils.AppController;
import com.melreno.timetrack.utils.PreferencesService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private ProgressDialog pDialog;
    private EditText etEmpCode, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        // Must come before any PreferencesService.getInstance() call made when the button is
        // pressed.
        PreferencesService.init(this);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        etEmpCode = findViewById(R.id.etEmpCode);
        etPassword = findViewById(R.id.etPassword);

        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the fields in order, so only the first empty one is flagged and focused;
                // no request is sent until both have text.
                if (etEmpCode.getText().toString().isEmpty()) {
                    etEmpCode.setError("Enter Employee code");
                    etEmpCode.requestFocus();
                } else if (etPassword.getText().toString().isEmpty()) {
                    etPassword.setError("Enter Password");
                    etPassword.requestFocus();
                } else {
                    try {
                        // UTF-8 is a charset every Java platform must support, so the catch below
                        // is not expected to run.
                        validRegisterUser();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void validRegisterUser() throws UnsupportedEncodingException {
        showpDialog();
        // This URL has no stored IP in front of it, unlike the later request; the security code is
        // URL-encoded as UTF-8.
        String url = Constant.ValidRegisterUser + "SecurityCode=" + URLEncoder.encode(PreferencesService.getInstance().getCode(), "UTF-8");
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Status is compared as text, ignoring case. On success the dialog is
                            // left showing because validEmployeeUser continues the same flow.
                            if (response.getString("Status").equalsIgnoreCase("1")) {
                                // Saved before the next request because that request builds its
                                // URL from getIP(); swapping these two lines would send it to the
                                // previously stored address.
                                PreferencesService.getInstance().setIP(response.getString("IP"));
                                validEmployeeUser();
                            } else {
                                hidepDialog();
                                Toast.makeText(getApplicationContext(), response.getString("MSG"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                            hidepDialog();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, errorListener());
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    private void validEmployeeUser() throws UnsupportedEncodingException {
        // Already showing when reached from validRegisterUser, so the guard in showpDialog makes
        // this call do nothing.
        showpDialog();
        // Only the password is URL-encoded; the employee code goes in exactly as typed.
        String url = PreferencesService.getInstance().getIP() + Constant.ValidEmployeeUser + "EmpCode=" + etEmpCode.getText().toString()
                + "&Password=" + URLEncoder.encode(etPassword.getText().toString(), "UTF-8");
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden first because every outcome below ends the login flow.
                        hidepDialog();
                        try {
                            if (response.getString("Status").equalsIgnoreCase("1")) {
                                PreferencesService prefs = PreferencesService.getInstance();
                                prefs.setUserId(response.getString("EmpCode"));
                                prefs.setUserName(response.getString("EmpName"));
                                prefs.setPassword(etPassword.getText().toString());
                                // IsHOD is stored as a boolean that is true only for "1"; the
                                // other flags are stored as the server's strings.
                                prefs.setIsHod("1".equalsIgnoreCase(response.getString("IsHOD")));
                                prefs.setLeaveRegister(response.getString("LEAVE_REGISTER"));
                                prefs.setManualRegister(response.getString("MANUAL_REGISTER"));
                                prefs.setOutdoorDuty(response.getString("OUTDOOR_DUTY"));
                                prefs.setCompensatory_Off(response.getString("Compensatory_Off"));
                                prefs.setWFH(response.getString("WFH"));
                                prefs.setShort_Leave(response.getString("Short_Leave"));
                                prefs.setLWP(response.getString("LWP"));
                                prefs.setHoliday_Entry(response.getString("Holiday_Entry"));
                                prefs.setMarkMyAttendance(response.getString("MarkMyAttendance"));
                                prefs.setLogInStatus(true);
                                // Wraps the HomepageSettings array in an object under the same key
                                // and passes it as a string in the "Array" extra; the other
                                // screens pass MainActivity.array under that name when they return
                                // home.
                                String array = new JSONObject().put("HomepageSettings", response.getJSONArray("HomepageSettings")).toString();
                                startActivity(new Intent(getApplicationContext(), MainActivity.class).putExtra("Array", array));
                                // Closes the login screen so that pressing back from MainActivity
                                // does not return here.
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), response.getString("MSG"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, errorListener());
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * Builds a fresh listener for each request. It hides the dialog, maps the Volley error type to
     * a message and falls back to the error's toString when no type matches.
     */
    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg = error.toString();
                hidepDialog();
                if (error instanceof NetworkError) {
                    errorMsg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    errorMsg = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    errorMsg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    errorMsg = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    errorMsg = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * The guard avoids a second show() when the chained request calls this again; the custom
     * layout is set after show() so the dialog's own content does not replace it.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
