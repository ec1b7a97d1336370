/*
 * Lets an employee request a manual attendance correction for one day. It shows the recommender
 * and sanctioner, pre-fills the in and out times the server holds for the chosen date, and submits
 * edited times with a reason. onCreate sets today's date and fires two GET requests, one for the
 * approvers and one for the day's times; picking another date in the static picker fragment
 * fetches the times again. Submission validates the fields in order, sends everything in one GET
 * URL and shows the server's MSG in a dialog that closes the screen only when Success is "1". All
 * requests carry TAG so onDestroy can cancel them, and they share one error listener and progress
 * dialog.
 */
package com.melreno.timetrack.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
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
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualApplicationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Volley tag placed on every request from this screen; onDestroy uses it to cancel the ones
     * still pending.
     */
    private static final String TAG = ManualApplicationActivity.class.getSimpleName();

    private TextView txtDate, txtRecommender, txtSanctioner;
    private EditText edtInHH, edtInMM, edtOutHH, edtOutMM, edtReason;
    private ProgressDialog pDialog;

    /**
     * Shared by all three requests. It hides the dialog, maps the Volley error type to a message
     * and defaults to the error's toString.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Must run before the requests below read the server address and user id.
        PreferencesService.init(this);
        setContentView(R.layout.activity_manual_application);

        txtRecommender = findViewById(R.id.txtRecommender);
        txtSanctioner = findViewById(R.id.txtSanctioner);
        txtDate = findViewById(R.id.txtDate);
        edtInHH = findViewById(R.id.edtInHH);
        edtInMM = findViewById(R.id.edtInMM);
        edtOutHH = findViewById(R.id.edtOutHH);
        edtOutMM = findViewById(R.id.edtOutMM);
        edtReason = findViewById(R.id.edtReason);
        TextView txtSubmit = findViewById(R.id.txtSubmit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manual Entry");

        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1.
        int month = c.get(Calendar.MONTH) + 1;
        // Pads day and month to two digits, giving dd/MM/yyyy; day 5 in month index 2 yields text
        // starting "05/03/". The picker rebuilds the same format, and this text is sent as the
        // Date parameter.
        txtDate.setText((day > 9 ? day : "0" + day) + "/" + (month > 9 ? month : "0" + month) + "/" + c.get(Calendar.YEAR));

        // Both requests run at once and share one dialog, so the first reply to arrive dismisses
        // it.
        getManualData();
        getDayTimes(txtDate.getText().toString());

        txtDate.setOnClickListener(this);
        txtSubmit.setOnClickListener(this);
    }

    private void getManualData() {
        showpDialog();
        String url = PreferencesService.getInstance().getIP() + Constant.ManualEntryForEmployee + "EmpCode=" + PreferencesService.getInstance().getUserId();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    txtRecommender.setText("Recommender : " + response.getString("Recommender"));
                    txtSanctioner.setText("Sanctioner : " + response.getString("Sanctioner"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                hidepDialog();
            }
        }, errorListener);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, TAG);
    }

    /**
     * Package-private so FromDatePickerFragment can call it after a date is picked; date is
     * expected in the dd/MM/yyyy form built in this class.
     */
    void getDayTimes(String date) {
        showpDialog();
        String url = PreferencesService.getInstance().getIP() + Constant.ManualEntryForEmployeeWithDate + "EmpCode=" + PreferencesService.getInstance().getUserId()
                + "&Date=" + date;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing InTime key skips the OutTime line too, and the exception text is
                    // shown instead.
                    setTime(edtInHH, edtInMM, response.getString("InTime"));
                    setTime(edtOutHH, edtOutMM, response.getString("OutTime"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                hidepDialog();
            }
        }, errorListener);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, TAG);
    }

    private void setTime(EditText hh, EditText mm, String time) {
        // Splits an HH:MM string. "09:30" fills 09 and 30; "9" with no colon fills 9 and clears
        // the minutes; an empty string clears both boxes.
        String[] parts = time.split(":");
        hh.setText(parts[0]);
        mm.setText(parts.length > 1 ? parts[1] : "");
    }

    @Override
    public void onClick(View v) {
        // One listener serves the date field and the submit button; clicks from any other id are
        // ignored.
        switch (v.getId()) {
            case R.id.txtDate:
                // Uses the platform fragment manager because FromDatePickerFragment extends
                // android.app.DialogFragment.
                new FromDatePickerFragment().show(getFragmentManager(), "Date Picker");
                break;
            case R.id.txtSubmit:
                // The checks run in order and stop at the first failure, so only one toast
                // appears; the reason must be between 1 and 100 characters.
                if (txtDate.getText().toString().isEmpty()) {
                    Toast.makeText(this, "Select Date", Toast.LENGTH_SHORT).show();
                } else if (edtInHH.getText().toString().isEmpty() || edtInMM.getText().toString().isEmpty()) {
                    Toast.makeText(this, "Enter In Time", Toast.LENGTH_SHORT).show();
                } else if (edtOutHH.getText().toString().isEmpty() || edtOutMM.getText().toString().isEmpty()) {
                    Toast.makeText(this, "Enter Out Time", Toast.LENGTH_SHORT).show();
                } else if (edtReason.getText().toString().isEmpty()) {
                    Toast.makeText(this, "Reason can not be blank", Toast.LENGTH_SHORT).show();
                } else if (edtReason.getText().toString().length() > 100) {
                    Toast.makeText(this, "max 100 characters allowed", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        submitManualRequest();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private void submitManualRequest() throws UnsupportedEncodingException {
        showpDialog();
        // Times are sent as HH:MM joined from the four boxes. Only the reason is URL-encoded, so
        // its spaces and symbols survive the query string.
        String url = PreferencesService.getInstance().getIP() + Constant.ApplyManualEntryEmployee + "EmpCode=" + PreferencesService.getInstance().getUserId()
                + "&Date=" + txtDate.getText().toString()
                + "&InTime=" + edtInHH.getText().toString() + ":" + edtInMM.getText().toString()
                + "&OutTime=" + edtOutHH.getText().toString() + ":" + edtOutMM.getText().toString()
                + "&Reason=" + URLEncoder.encode(edtReason.getText().toString(), "UTF-8");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Read before the dialog is built so the click handler can decide whether to
                    // close the screen.
                    final String success = response.getString("Success");
                    new AlertDialog.Builder(ManualApplicationActivity.this)
                            .setMessage(response.getString("MSG"))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // On "1" the screen finishes; on any other value only the
                                    // dialog closes, and the entered values stay so they can be
                                    // corrected.
                                    if (success.equalsIgnoreCase("1")) {
                                        finish();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                // Runs right after the alert is shown, not when the user dismisses it.
                hidepDialog();
            }
        }, errorListener);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, TAG);
    }

    /**
     * Static so the system can recreate it. It reaches its host through getActivity() and casts it
     * to ManualApplicationActivity, so it must only be shown from that activity.
     */
    public static class FromDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            // Opens on today's date; the zero-based Calendar.MONTH is the month form
            // DatePickerDialog expects.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // Caps the picker at the current time so future days cannot be chosen.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // month arrives zero-based and is incremented before padding, so day 3 of month index
            // 0 gives "03/01/" followed by the year. The times for that day are then fetched
            // again.
            String date = (day > 9 ? day : ("0" + day)) + "/" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "/" + year;
            ((TextView) getActivity().findViewById(R.id.txtDate)).setText(date);
            ((ManualApplicationActivity) getActivity()).getDayTimes(date);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home:
                // Returns to an existing MainActivity through CLEAR_TOP, passing the stored
                // settings string again under "Array", and closes this screen.
                startActivity(new Intent(ManualApplicationActivity.this, MainActivity.class)
                        .putExtra("Array", MainActivity.array)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case android.R.id.home:
                // The up arrow in the action bar behaves like the back button.
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * The guard prevents showing the dialog twice when requests overlap; the custom spinner layout
     * is set after show() so the dialog's own content does not replace it.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // A request still running would answer into this closed screen.
        AppController.getInstance().cancelPendingRequests(TAG);
        // Dismisses the dialog before the window goes away.
        hidepDialog();
        super.onDestroy();
    }
}
