/*
 * Screen where an employee picks a leave type and a task (apply leave, encash leaves or LTA),
 * fills in durations, dates and a reason, and submits a leave request to a web service. onCreate
 * wires the spinner listeners and calls getLeaveData, which fetches the employee's leave codes,
 * parses each entry into Leave and Duration models and fills the leave-type spinner. Choosing a
 * leave type refills the task, duration and half-day spinners. The spinner listeners write the
 * sel* fields, which onClick validates and sendLeaveApplication puts into a GET query. The static
 * isFromDate flag tells the nested date-picker fragment which text view to fill.
 */
package com.melreno.timetrack.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.melreno.timetrack.R;
import com.melreno.timetrack.model.Duration;
import com.melreno.timetrack.model.Leave;
import com.melreno.timetrack.model.LeaveApplication;
import com.melreno.timetrack.utils.AppController;
import com.melreno.timetrack.utils.PreferencesService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveApplicationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Used both as the request-queue tag and in onDestroy to cancel, by tag, any request this
     * screen started.
     */
    private static final String TAG = LeaveApplicationActivity.class.getSimpleName();

    /**
     * Filled from the "Leave" array of the server response, in server order, so spinner positions
     * map back to these entries.
     */
    private List<Leave> leaveList;
    /**
     * Rebuilt on every getLeaveData call; setSpinnerDataWithTYpe asks it for task, duration and
     * multi-day lists by leave-type position.
     */
    private LeaveApplication leaveApplication;
    private Spinner spinnerLeavetype, spinnerTask, spinnerLeaveDuration, spinnerFromDate, spinnerToDate;
    private ArrayAdapter<String> leaveTypeAdepter, taskAdepter, leaveDurationAdepter, fromDateAdepter, toDateAdepter;
    private List<String> leaveTypeList, taskList, durationList, fromDateList, toDatedList;
    private TextView txtFromDate, txtToDate, txtRecommender, txtSactioner;
    private EditText edtReason, edtDuration;
    private ProgressDialog pDialog;
    /**
     * Written by the spinner listeners and read by onClick validation and by sendLeaveApplication;
     * all start as null until a spinner reports a selection.
     */
    private String selLtype, selTask, selLeaveDuration, selFromDate, selToDate;
    /**
     * Rows whose visibility the task and duration listeners switch, so only the inputs the chosen
     * task needs are shown.
     */
    private LinearLayout llEncashLeaveDuration, llLeaveApplyDuration, llLeaveDate, llTodate;
    /**
     * Static so the static FromDatePickerFragment can read it; it must be set before the picker is
     * shown, because onDateSet uses it to choose which date field to write.
     */
    public static boolean isFromDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so the user cannot dismiss the spinner overlay while a request is
        // running.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Must run before getLeaveData, which reads the user id and server base through
        // PreferencesService.getInstance().
        PreferencesService.init(this);

        setContentView(R.layout.activity_leave_application);

        llEncashLeaveDuration = findViewById(R.id.llEncashLeaveDuration);
        llLeaveApplyDuration = findViewById(R.id.llLeaveApplyDuration);
        llLeaveDate = findViewById(R.id.llLeaveDate);
        llTodate = findViewById(R.id.llTodate);

        txtRecommender = findViewById(R.id.txtRecommender);
        txtSactioner = findViewById(R.id.txtSactioner);
        TextView txtSubmit = findViewById(R.id.txtSubmit);
        spinnerLeavetype = findViewById(R.id.spinnerLeavetype);
        spinnerTask = findViewById(R.id.spinnerTask);
        spinnerLeaveDuration = findViewById(R.id.spinnerLeaveDuration);
        spinnerFromDate = findViewById(R.id.spinnerFromDate);
        spinnerToDate = findViewById(R.id.spinnerToDate);
        edtReason = findViewById(R.id.edtReason);
        edtDuration = findViewById(R.id.edtDuration);
        txtFromDate = findViewById(R.id.txtFromDate);
        txtToDate = findViewById(R.id.txtToDate);

        TextView txtLeaveBalance = findViewById(R.id.txtLeaveBalance);
        // ORs the underline flag into the existing paint flags, so the other text flags are kept;
        // this text opens LeaveBalance when clicked.
        txtLeaveBalance.setPaintFlags(txtLeaveBalance.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected and is treated as
        // back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spinnerTask.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The task text drives both the layout and the submit branch, and the duration
                // spinner is reset to its first entry so an earlier duration choice does not carry
                // over to the new task.
                selTask = spinnerTask.getSelectedItem().toString();
                spinnerLeaveDuration.setSelection(0);
                Log.e("selTask", selTask);
                // Apply Leave shows the duration row and a single from-date; Encash Leaves hides
                // every date row and shows only the count field; any other task (LTA) shows both
                // dates but hides the half-day type spinners.
                if (selTask.equalsIgnoreCase("Apply Leave")) {
                    llEncashLeaveDuration.setVisibility(View.GONE);
                    llLeaveApplyDuration.setVisibility(View.VISIBLE);
                    llTodate.setVisibility(View.GONE);
                    llLeaveDate.setVisibility(View.VISIBLE);
                } else if (selTask.equalsIgnoreCase("Encash Leaves")) {
                    llTodate.setVisibility(View.GONE);
                    llEncashLeaveDuration.setVisibility(View.VISIBLE);
                    llLeaveApplyDuration.setVisibility(View.GONE);
                    llLeaveDate.setVisibility(View.GONE);
                } else {
                    llEncashLeaveDuration.setVisibility(View.GONE);
                    llLeaveApplyDuration.setVisibility(View.GONE);
                    llLeaveDate.setVisibility(View.VISIBLE);
                    llTodate.setVisibility(View.VISIBLE);
                    spinnerToDate.setVisibility(View.GONE);
                    spinnerFromDate.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerLeaveDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only "MultipleDay" shows the to-date row and both half-day type spinners; every
                // other duration hides them.
                selLeaveDuration = spinnerLeaveDuration.getSelectedItem().toString();
                if (selLeaveDuration.equalsIgnoreCase("MultipleDay")) {
                    llTodate.setVisibility(View.VISIBLE);
                    spinnerFromDate.setVisibility(View.VISIBLE);
                    spinnerToDate.setVisibility(View.VISIBLE);
                } else {
                    llTodate.setVisibility(View.GONE);
                    spinnerFromDate.setVisibility(View.GONE);
                    spinnerToDate.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerFromDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Outside multi-day mode the stored value is forced to "Select", so a half-day
                // choice left over from an earlier multi-day pick is not kept.
                if (selLeaveDuration.equalsIgnoreCase("MultipleDay"))
                    selFromDate = spinnerFromDate.getSelectedItem().toString();
                else
                    selFromDate = "Select";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerToDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same rule as the from-type listener: the to-type is kept only while the duration
                // is "MultipleDay".
                if (selLeaveDuration.equalsIgnoreCase("MultipleDay"))
                    selToDate = spinnerToDate.getSelectedItem().toString();
                else
                    selToDate = "Select";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Called after every listener is in place; the request is asynchronous, so the spinners
        // stay empty until the response arrives.
        getLeaveData();

        // All four views share this activity's onClick, which switches on the view id.
        txtSubmit.setOnClickListener(this);
        txtFromDate.setOnClickListener(this);
        txtToDate.setOnClickListener(this);
        txtLeaveBalance.setOnClickListener(this);
    }

    /**
     * Fetches the employee's leave codes, recommender and sanctioner, then fills the spinners; the
     * progress dialog stays up until either callback runs.
     */
    private void getLeaveData() {
        showpDialog();
        leaveApplication = new LeaveApplication();
        // The employee code is appended to the query without URL encoding.
        String endPoint = "MobileAppService/Service1.svc/GetLeaveCodeForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId();

        // The stored server base is prefixed directly, with no separator added between it and the
        // endpoint.
        String url = PreferencesService.getInstance().getIP() + endPoint;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onResponse(JSONObject response) {
                try {

                    // A missing Recommender, Sanctioner or Leave key throws JSONException, which
                    // skips everything after it in this block, including filling the spinners.
                    txtRecommender.setText("Recommender: " + response.getString("Recommender"));
                    txtSactioner.setText("Sanctioner: " + response.getString("Sanctioner"));

                    // The "Leave" value is read as a string and parsed into an array.
                    JSONArray leaveArray = new JSONArray(response.getString("Leave"));
                    leaveList = new ArrayList<Leave>();
                    for (int i = 0; i < leaveArray.length(); i++) {
                        JSONObject pointObj = leaveArray.getJSONObject(i);
                        // Each array element goes through the getLeaveData(JSONObject) overload;
                        // one malformed element abandons the whole list.
                        leaveList.add(getLeaveData(pointObj));
                    }
                    leaveApplication.setLeaveList(leaveList);
                    // Spinners are filled only after the full list is stored in leaveApplication,
                    // because the spinner code reads by position from it.
                    setDataOnAllSpinner(leaveApplication);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the catch, so the progress dialog is hidden whether parsing
                // succeeded or failed.
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error types not matched below keep Volley's own error text as the toast message.
                String message = error.toString();
                hidepDialog();
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Authentication Failure Error!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
        // Waits 30000 ms per attempt, with Volley's default retry count and backoff multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, TAG);
    }

    /**
     * Binds the leave-type names to their spinner; choosing a type rebuilds the dependent spinners
     * for that type.
     */
    public void setDataOnAllSpinner(LeaveApplication leaveApplication) {
        leaveTypeList = new ArrayList<>();

        leaveTypeAdepter = new ArrayAdapter<>(this, R.layout.spinner, leaveApplication.getLeaveTypeList());
        spinnerLeavetype.setAdapter(leaveTypeAdepter);

        spinnerLeavetype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selLtype = spinnerLeavetype.getSelectedItem().toString();
                // The selected position indexes leaveApplication's lists, so the adapter order
                // must match leaveList order; the task spinner is then reset to its first entry.
                setSpinnerDataWithTYpe(spinnerLeavetype.getSelectedItemPosition());
                spinnerTask.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Rebuilds the task, duration and multi-day half-type spinners from the leave type at position
     * pos, replacing their earlier adapters.
     */
    public void setSpinnerDataWithTYpe(int pos) {

        taskList = new ArrayList<>();
        fromDateList = new ArrayList<>();
        toDatedList = new ArrayList<>();

        taskAdepter = new ArrayAdapter<>(this, R.layout.spinner, leaveApplication.getTaskList(pos));
        spinnerTask.setAdapter(taskAdepter);

        leaveDurationAdepter = new ArrayAdapter<>(this, R.layout.spinner, leaveApplication.getDurationDataList(pos));
        spinnerLeaveDuration.setAdapter(leaveDurationAdepter);

        // Three slots per list: index 0 is the "Select" placeholder, index 1 a half-day type and
        // index 2 the full-day type; slots the data never fills stay null.
        String f[] = new String[3];
        String t[] = new String[3];
        // Example: if the data holds MultipleDayFirstHalf and MultipleFullDay, f becomes [Select,
        // null, MultipleFullDay] and t becomes [Select, MultipleDayFirstHalf, MultipleFullDay], so
        // the from list shows two items and the to list three.
        for (int j = 0; j < leaveApplication.getMultipleDayData(pos).size(); j++) {
            // The placeholder is written inside the loop, so when the multi-day data is empty
            // every slot stays null and both lists end up empty.
            t[0] = "Select";
            f[0] = "Select";
            // Matching ignores case, but the server's own spelling is what gets stored; the
            // first-half type goes only into the to-date list and the second-half type only into
            // the from-date list.
            if (leaveApplication.getMultipleDayData(pos).get(j).equalsIgnoreCase("MultipleDayFirstHalf")) {
                t[1] = leaveApplication.getMultipleDayData(pos).get(j);
            }
            if (leaveApplication.getMultipleDayData(pos).get(j).equalsIgnoreCase("MultipleDaySecondHalf")) {
                f[1] = leaveApplication.getMultipleDayData(pos).get(j);
            }
            if (leaveApplication.getMultipleDayData(pos).get(j).equalsIgnoreCase("MultipleFullDay")) {
                f[2] = leaveApplication.getMultipleDayData(pos).get(j);
                t[2] = leaveApplication.getMultipleDayData(pos).get(j);
            }
        }

        // Slots left null are dropped, so the spinners list only the types the server sent.
        fromDateList.addAll(Arrays.asList(f));
        toDatedList.addAll(Arrays.asList(t));
        fromDateList.removeAll(Collections.singleton(null));
        toDatedList.removeAll(Collections.singleton(null));
        // New adapters replace the old ones, so the from and to type spinners show only the
        // current leave type's choices.
        fromDateAdepter = new ArrayAdapter<>(this, R.layout.spinner, fromDateList);
        spinnerFromDate.setAdapter(fromDateAdepter);

        toDateAdepter = new ArrayAdapter<>(this, R.layout.spinner, toDatedList);
        spinnerToDate.setAdapter(toDateAdepter);

    }

    /**
     * Builds one Leave from a server object; each flag is true only when its string equals "1"
     * ignoring case, and any missing key throws JSONException to the caller.
     */
    public Leave getLeaveData(JSONObject respones) throws JSONException {
        Leave leave = new Leave();
        leave.setName(respones.getString("Name"));
        leave.setEncashMentAllowed(respones.getString("EncashMentAllowed").equalsIgnoreCase("1"));
        leave.setLta_Allowed(respones.getString("Lta_Allowed").equalsIgnoreCase("1"));
        leave.setApplyLeave(respones.getString("ApplyLeave").equalsIgnoreCase("1"));
        List<Duration> loadData = new ArrayList<Duration>();
        // Every entry in "Duration" is parsed by getDurationData, keeping server order for the
        // duration spinner.
        JSONArray durationArray = respones.getJSONArray("Duration");
        for (int i = 0; i < durationArray.length(); i++) {
            JSONObject pointObj = durationArray.getJSONObject(i);
            loadData.add(getDurationData(pointObj));
        }
        leave.setDurationList(loadData);
        return leave;
    }

    /**
     * Builds a Duration, taking its id from "Id" when present, otherwise from "Name"; with neither
     * key the id is left unset.
     */
    public Duration getDurationData(JSONObject respones) throws JSONException {
        Duration duration = new Duration();
        if (respones.has("Id")) {
            duration.setId(respones.getString("Id"));
        } else if (respones.has("Name")) {
            duration.setId(respones.getString("Name"));
        }
        // The "selection" and "MultipleDayDuration" keys are both required; either missing throws
        // JSONException.
        duration.setSelection(respones.getString("selection").equalsIgnoreCase("1"));
        JSONArray array = respones.getJSONArray("MultipleDayDuration");
        List<Duration> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject pointObj = array.getJSONObject(i);
            Duration duration1 = new Duration();
            // Nested multi-day entries must carry "Id", with no "Name" fallback, and get no nested
            // list of their own.
            duration1.setId(pointObj.getString("Id"));
            duration1.setSelection(pointObj.getString("selection").equalsIgnoreCase("1"));
            list.add(duration1);
        }
        duration.setMultipleDayDurationList(list);

        return duration;
    }


    @Override
    public void onClick(View v) {
        // Handles clicks for submit, both date fields and the leave-balance link, switching on the
        // view id.
        switch (v.getId()) {
            case R.id.txtSubmit:
                // Validation order for multi-day leave: both dates, both half-day types, then a
                // reason of 1 to 100 characters. Only the first failing check is reported.
                // selTask stays null until the leave data has loaded.
                if (selTask == null) {
                    Toast.makeText(LeaveApplicationActivity.this, "Select Leave Type", Toast.LENGTH_SHORT).show();
                } else if (selTask.equalsIgnoreCase("Apply Leave")) {
                    // Multi-day leave is sent only once every check below passes, and then through
                    // sendLeaveApplication.
                    if (selLeaveDuration.equalsIgnoreCase("MultipleDay")) {
                        // Empty text means no date has been chosen yet; the picker fills these
                        // fields as dd/MM/yyyy.
                        if (txtFromDate.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(LeaveApplicationActivity.this, "Select From Date", Toast.LENGTH_SHORT).show();
                        } else if (txtToDate.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(LeaveApplicationActivity.this, "Select To Date", Toast.LENGTH_SHORT).show();
                        } else if (selFromDate.equalsIgnoreCase("Select")) {
                            Toast.makeText(LeaveApplicationActivity.this, "Select Type", Toast.LENGTH_SHORT).show();
                        } else if (selToDate.equalsIgnoreCase("Select")) {
                            Toast.makeText(LeaveApplicationActivity.this, "Select Type", Toast.LENGTH_SHORT).show();
                        } else if (edtReason.getText().toString().isEmpty()) {
                            Toast.makeText(LeaveApplicationActivity.this, "Reason can not be blank", Toast.LENGTH_SHORT).show();
                        } else if (edtReason.getText().toString().length() > 100) {
                            Toast.makeText(LeaveApplicationActivity.this, "max 100 characters allowed", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                sendLeaveApplication();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (selLeaveDuration.equalsIgnoreCase("Select")) {
                        Toast.makeText(LeaveApplicationActivity.this, "Select Leave Duration", Toast.LENGTH_SHORT).show();
                    } else if (txtFromDate.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(LeaveApplicationActivity.this, "Select From Date", Toast.LENGTH_SHORT).show();
                    } else if (edtReason.getText().toString().isEmpty()) {
                        Toast.makeText(LeaveApplicationActivity.this, "Reason can not be blank", Toast.LENGTH_SHORT).show();
                    } else if (edtReason.getText().toString().length() > 100) {
                        Toast.makeText(LeaveApplicationActivity.this, "max 100 characters allowed", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            sendLeaveApplication();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (selTask.equalsIgnoreCase("LTA")) {
                    // LTA needs both dates and a reason, but no duration or half-day types.
                    if (txtFromDate.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(LeaveApplicationActivity.this, "Select From Date", Toast.LENGTH_SHORT).show();
                    } else if (txtToDate.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(LeaveApplicationActivity.this, "Select To Date", Toast.LENGTH_SHORT).show();
                    } else if (edtReason.getText().toString().isEmpty()) {
                        Toast.makeText(LeaveApplicationActivity.this, "Reason can not be blank", Toast.LENGTH_SHORT).show();
                    } else if (edtReason.getText().toString().length() > 100) {
                        Toast.makeText(LeaveApplicationActivity.this, "max 100 characters allowed", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            sendLeaveApplication();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Any other task is handled as encashment; only emptiness of the count is
                    // checked here, not whether it is a number.
                    if (edtDuration.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(this, "Enter No. of Leaves to Encash", Toast.LENGTH_SHORT).show();
                    } else if (edtReason.getText().toString().isEmpty()) {
                        Toast.makeText(LeaveApplicationActivity.this, "Reason can not be blank", Toast.LENGTH_SHORT).show();
                    } else if (edtReason.getText().toString().length() > 100) {
                        Toast.makeText(LeaveApplicationActivity.this, "max 100 characters allowed", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            sendLeaveApplication();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.txtFromDate:
                // Set before the picker is shown so that onDateSet writes into the from-date
                // field.
                isFromDate = true;
                DialogFragment FromDate = new FromDatePickerFragment();
                FromDate.show(getFragmentManager(), "Date Picker");
                break;
            case R.id.txtToDate:
                isFromDate = false;
                // The same fragment class serves the to-date; only the static flag differs.
                DialogFragment ToDate = new FromDatePickerFragment();
                ToDate.show(getFragmentManager(), "Date Picker");
                break;
            case R.id.txtLeaveBalance:
                startActivity(new Intent(LeaveApplicationActivity.this, LeaveBalance.class));
                break;
            default:
                break;
        }
    }

    /**
     * Builds the LeaveApplyForEmployee query for the current task and sends it; Applcationtype is
     * Leave, LTA or EncashLeave, and the other parameters follow the same order in every branch.
     */
    private void sendLeaveApplication() throws UnsupportedEncodingException {

        showpDialog();
        String endPoint = null;
        // Encoded into a local, so the field keeps the plain name for a later resubmit.
        String selLtype = URLEncoder.encode(this.selLtype,"UTF-8");
        if (selTask.equalsIgnoreCase("Apply Leave")) {
            // Multi-day leave sends the from-type as Duration, the to-type as Durationmultple, and
            // both picked dates.
            if (selLeaveDuration.equalsIgnoreCase("MultipleDay")) {
                endPoint = "MobileAppService/Service1.svc/LeaveApplyForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId()
                        + "&LeaveCode=" + selLtype + "&Duration=" + selFromDate + "&Durationmultple=" + selToDate
                        + "&Fromdate=" + txtFromDate.getText().toString() + "&Todate=" + txtToDate.getText().toString()
                        + "&Applcationtype=Leave&Encahdays=&Reason=" + URLEncoder.encode(edtReason.getText().toString(), "UTF-8");
            } else {
                // Single-day leave sends the from-date as both Fromdate and Todate, with
                // Durationmultple left empty.
                endPoint = "MobileAppService/Service1.svc/LeaveApplyForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId()
                        + "&LeaveCode=" + selLtype + "&Duration=" + selLeaveDuration + "&Durationmultple=&Fromdate=" + txtFromDate.getText().toString()
                        + "&Todate=" + txtFromDate.getText().toString() + "&Applcationtype=Leave&Encahdays=&Reason=" + URLEncoder.encode(edtReason.getText().toString(), "UTF-8");
            }

        } else if (selTask.equalsIgnoreCase("LTA")) {
            // LTA sends empty duration parameters and the two picked dates.
            endPoint = "MobileAppService/Service1.svc/LeaveApplyForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId()
                    + "&LeaveCode=" + selLtype + "&Duration=&Durationmultple=&Fromdate=" + txtFromDate.getText().toString()
                    + "&Todate=" + txtToDate.getText().toString() + "&Applcationtype=LTA&Encahdays=&Reason=" + URLEncoder.encode(edtReason.getText().toString(), "UTF-8");

        } else {
            // Encashment has no date input, so today's date is sent as both Fromdate and Todate.
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int mon = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Calendar.MONTH counts from zero, hence the +1; a day or month below 10 gets a
            // leading zero, so day 5 with MONTH 2 gives 05/03/ followed by the year.
            String date = (day > 9 ? day : ("0" + day)) + "/" + ((mon + 1) > 9 ? (mon + 1) : ("0" + (mon + 1))) + "/" + year;

            // Only the leave code and the reason are URL-encoded; the encash count, dates and
            // duration strings go in as typed or chosen.
            endPoint = "MobileAppService/Service1.svc/LeaveApplyForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId()
                    + "&LeaveCode=" + selLtype + "&Duration=&Durationmultple=&Fromdate=" + date + "&Todate=" + date
                    + "&Applcationtype=EncashLeave&Encahdays=" + edtDuration.getText().toString() + "&Reason=" + URLEncoder.encode(edtReason.getText().toString(), "UTF-8");
        }

        String url = PreferencesService.getInstance().getIP() + endPoint;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    // Read before building the dialog; only "1" makes the OK button close this
                    // screen, otherwise the dialog closes and the form stays filled for another
                    // try.
                    final String success = response.getString("Success");


                    // A missing MSG or Success key lands in the catch below and its exception text
                    // is shown as a toast.
                    new AlertDialog.Builder(LeaveApplicationActivity.this)
                            .setMessage(response.getString("MSG"))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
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
                // Runs after the dialog is shown or the error toasted, so the progress overlay is
                // always removed on a response.
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Starts as null rather than the error text, so an error type not listed below
                // reaches the toast with a null message.
                String message = null;
                hidepDialog();
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    // In this request an authentication failure is reported with the connection
                    // message.
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
        // Same 30000 ms timeout and default retry settings as the leave-code request.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, TAG);

    }

    /**
     * Opens a date picker preset to today and writes the chosen date as dd/MM/yyyy into the from
     * or to field, as isFromDate selects.
     */
    public static class FromDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Being a static class it holds no reference to the activity's fields, so it finds
            // both text views again through getActivity().
            TextView txtFromDate;
            TextView txtToDate;
            txtFromDate = getActivity().findViewById(R.id.txtFromDate);
            txtToDate = getActivity().findViewById(R.id.txtToDate);
            // Same zero-padded day/month/year format that sendLeaveApplication builds for
            // encashment.
            String date = (day > 9 ? day : ("0" + day)) + "/" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "/" + year;
            if (isFromDate) {
                txtFromDate.setText(date);
            } else {
                txtToDate.setText(date);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared home menu; its home item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home:
                // Returns to MainActivity, passing MainActivity.array along; CLEAR_TOP removes
                // activities above an existing MainActivity, and this screen is finished as well.
                startActivity(new Intent(LeaveApplicationActivity.this, MainActivity.class)
                        .putExtra("Array", MainActivity.array)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case android.R.id.home:
                // The action-bar up arrow acts as a back press.
                onBackPressed();
                break;
        }
        // Returns true for every item, including ones not matched above.
        return true;
    }

    private void showpDialog() {
        // The check keeps a second request from showing the dialog again while it is already up.
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The custom progress layout is applied after show(), and the transparent background
            // leaves only that layout visible.
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        // Called from both response callbacks and onDestroy, so the check lets it run when the
        // dialog is already hidden.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // A request still running would answer into this closed screen.
        AppController.getInstance().cancelPendingRequests(TAG);
        // Dismissed before super.onDestroy so the progress dialog is not left showing over this
        // screen as it closes.
        hidepDialog();
        super.onDestroy();
    }
}
