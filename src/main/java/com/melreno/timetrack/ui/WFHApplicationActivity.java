/*
 * Lets an employee apply to work from home. On start it fetches the employee's duration options
 * and the recommender and sanctioner names from the server, then fills a main duration spinner;
 * choosing "MultipleDay" reveals two extra type spinners and a to-date field. Selection listeners
 * copy spinner choices into the sel fields, and a static date picker fragment writes dd/MM/yyyy
 * dates into the from or to text view, chosen by the static isFromDate flag. Submit validates the
 * fields in order and sends them as query parameters in a GET request, and a success reply closes
 * the screen. One progress dialog covers both network calls, and requests tagged with TAG are
 * cancelled in onDestroy.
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
import com.android.volley.toolbox.StringRequest;
import com.melreno.timetrack.R;
import com.melreno.timetrack.model.Duration;
import com.melreno.timetrack.model.LWPEmployee;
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

/**
 * This activity is for applying the work  form home
 *
 */
public class WFHApplicationActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Every queued request is tagged with this value, so onDestroy can cancel them all by tag
     * through AppController.
     */
    private static final String TAG = WFHApplicationActivity.class.getSimpleName();

    /**
     * One non-cancelable progress overlay is shared by the load and the submit request;
     * showpDialog and hidepDialog guard against showing or dismissing it twice.
     */
    private ProgressDialog pDialog;

    //Holds the duration data; recommender and sanctioner hold the authority names
    private LWPEmployee lwpEmployee = null;
    private String recommender;
    private String sanctioner;

    private Spinner spinnerWFHDetails;
    private Spinner spinnerFromDate, spinnerToDate;
    /**
     * Holds the last text chosen in each spinner. Each stays null until its listener first fires,
     * and the from and to type values become "" whenever the main choice is not MultipleDay.
     */
    private String selWFHDuration, selFromDate, selToDate;
    private TextView txtFromDate, txtToDate, txt_sanctioner, txt_recommender, txt_submit;
    private LinearLayout llTodate;
    private EditText edt_reason;
    /**
     * Static so the static picker fragment can read it: onClick sets it just before showing the
     * picker, and onDateSet uses it to pick the target text view. It is shared by every instance
     * of this activity.
     */
    public static boolean isFromDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        // Not cancelable, so the back key cannot hide the overlay while a request is still
        // running.
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_wfh_application);
        // Views must be bound before the request is queued, because the response callback writes
        // to them. The response arrives later on the main thread, so the listeners set on the next
        // line are in place before the main spinner gets its adapter.
        setView();
        getWFHData();
        setSpinnerSelectionListner();
    }

    /**
     * Wires the three spinners and the three clickable text views. Every click is routed to this
     * activity's onClick.
     */
    private void setSpinnerSelectionListner() {
        spinnerWFHDetails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The item's text decides the layout: "MultipleDay", compared ignoring case, shows
                // the to-date row and both type spinners, and any other item hides them.
                selWFHDuration = spinnerWFHDetails.getSelectedItem().toString();
                if (selWFHDuration.equalsIgnoreCase("MultipleDay")) {
                    txtToDate.setVisibility(View.VISIBLE);
                    llTodate.setVisibility(View.VISIBLE);
                    spinnerFromDate.setVisibility(View.VISIBLE);
                    spinnerToDate.setVisibility(View.VISIBLE);
                }else {
                    txtToDate.setVisibility(View.GONE);
                    llTodate.setVisibility(View.GONE);
                    spinnerFromDate.setVisibility(View.GONE);
                    spinnerToDate.setVisibility(View.GONE);
                }
                // Rebuilds the from and to type spinners from the multi-day list at this position,
                // so they always match the current main choice.
                setSpinnerDataWithType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerFromDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A type is kept only for a multi-day request; otherwise it is cleared to "" so no
                // earlier multi-day type is carried into a single-day submit.
                if (selWFHDuration.equalsIgnoreCase("MultipleDay"))
                selFromDate = spinnerFromDate.getSelectedItem().toString();
                else
                selFromDate = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerToDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selWFHDuration.equalsIgnoreCase("MultipleDay"))
                selToDate = spinnerToDate.getSelectedItem().toString();
                else
                selToDate = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        txtFromDate.setOnClickListener(this);
        txtToDate.setOnClickListener(this);
        txt_submit.setOnClickListener(this);
    }

    private void setView() {
        llTodate = findViewById(R.id.llTodate);
        spinnerWFHDetails = findViewById(R.id.spinnerWFHDetails);
        spinnerFromDate = findViewById(R.id.spinnerFromDate);
        spinnerToDate = findViewById(R.id.spinnerToDate);
        txtFromDate = findViewById(R.id.txtFromDate);
        txtToDate = findViewById(R.id.txtToDate);
        txt_recommender = findViewById(R.id.txt_recommender);
        txt_sanctioner = findViewById(R.id.txt_sanctioner);
        txt_submit = findViewById(R.id.txt_submit);
        edt_reason = findViewById(R.id.edt_reason);

        // The up arrow's press arrives as android.R.id.home in onOptionsItemSelected, which treats
        // it as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Loads duration options and authorities for the stored user id. A successful parse fills
     * lwpEmployee, the authority labels and the main spinner; a JSON failure leaves them empty and
     * shows the exception text.
     */
    private void getWFHData() {
        showpDialog();
        // The server base from preferences is joined directly to the service path, so it has to
        // end with a slash.
        final String url = PreferencesService.getInstance().getIP() +
                "MobileAppService/Service1.svc/GetWfhForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId();

        Log.e("url", url);

        // Created before the request so the response callback can fill it, and
        // setSpinnerDataWithType reads it on each later selection.
        lwpEmployee = new LWPEmployee();

        final StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("WFH", response);

                try {
                    // getString and getJSONArray throw JSONException when a key is missing, which
                    // jumps to the catch and skips all of the UI updates below.
                    JSONObject jObj = new JSONObject(response);

                    //Capture the information about the recommender and Sanctioner
                    recommender = jObj.getString("Recommender");
                    sanctioner = jObj.getString("Sanctioner");

                    //Holds the information about the Duration
                    JSONArray duration = jObj.getJSONArray("Duration");
                    lwpEmployee.setDurationArrayList(getDurationData(duration));

                    //sets the authorities details
                    setAutorities();

                    setMainSpinnerData(lwpEmployee);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            e.toString(), Toast.LENGTH_SHORT).show();
                }
                // Placed after the try/catch so the overlay closes after both a successful parse
                // and a parse failure.
                hidepDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Starts as the error's own text, so an error type not listed below still yields a
                // message.
                String err = error.toString();
                hidepDialog();
                if (error instanceof NetworkError) {
                    err = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    err = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    err = "Authentication failure error!";
                } else if (error instanceof ParseError) {
                    err = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    err = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
            }
        });

        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG);
    }

    /**
     * Keeps only entries whose "selection" is "1" and puts a "Select" placeholder first. For
     * example [{Id "A", selection "1"}, {Id "B", selection "0"}] gives ["Select", A with its
     * MultipleDayDuration children]. An empty array gives an empty list with no placeholder, and
     * the placeholder gets no multi-day list.
     */
    private List<Duration> getDurationData(JSONArray jsonArray) throws JSONException {

        List<Duration> durationList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Added on the first pass of the loop, so the placeholder only appears when the server
            // sent at least one entry.
            if (i == 0) {
                Duration duration = new Duration();
                duration.setId("Select");
                duration.setSelection(true);
                durationList.add(duration);
            }

            // Entries with any other selection value are dropped along with their children; a
            // missing key throws up to the caller's catch.
            String selection = jsonObject.getString("selection");
            if (selection.equals("1")) {
                Duration duration = new Duration();
                duration.setId(jsonObject.getString("Id"));
                duration.setSelection(selection.equals("1"));
                JSONArray multiDurationArray = jsonObject.getJSONArray("MultipleDayDuration");

                List<Duration> multiDurationList = new ArrayList<>();
                // Child entries are all kept, each with its own selection flag, including "0".
                for (int j = 0; j < multiDurationArray.length(); j++) {
                    JSONObject json = multiDurationArray.getJSONObject(j);
                    Duration multiDuration = new Duration();
                    multiDuration.setId(json.getString("Id"));
                    multiDuration.setSelection(json.getString("selection").equals("1"));
                    multiDurationList.add(multiDuration);
                }
                duration.setMultipleDayDurationList(multiDurationList);
                durationList.add(duration);
            }
        }
        return durationList;
    }

    private void setMainSpinnerData(LWPEmployee lwpEmployee) {
        // The spinner position chosen here is later passed to lwpEmployee.getMultiday, so the
        // names list and the duration list share the same indexing.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner, lwpEmployee.getDurationNames());
        spinnerWFHDetails.setAdapter(arrayAdapter);
    }

    /**
     * Sorts the selected duration's multi-day names into slots. For ["MultipleDayFirstHalf",
     * "MultipleFullDay"], the from list becomes ["Select", "MultipleFullDay"] and the to list
     * ["Select", "MultipleDayFirstHalf", "MultipleFullDay"]. Second-half appears only in the from
     * spinner, and first-half only in the to spinner.
     */
    private void setSpinnerDataWithType(int position) {

        // Both arrays have three slots: 0 is "Select", 1 is a half-day option and 2 is full day. A
        // slot with no matching entry stays null until the adapters are built below.
        String[] firstDate = new String[3];
        String[] lastDate = new String[3];
        // If the multi-day list is empty, slot 0 also stays null, so both type spinners end up
        // with no items.
        for (int i = 0; i < lwpEmployee.getMultiday(position).size(); i++) {
            // Written on every pass with the same value; it only matters that the list had at
            // least one name.
            lastDate[0] = "Select";
            firstDate[0] = "Select";

            if (lwpEmployee.getMultiday(position).get(i).equalsIgnoreCase("MultipleDayFirstHalf"))
                lastDate[1] = lwpEmployee.getMultiday(position).get(i);

            if (lwpEmployee.getMultiday(position).get(i).equalsIgnoreCase("MultipleDaySecondHalf"))
                firstDate[1] = lwpEmployee.getMultiday(position).get(i);

            if (lwpEmployee.getMultiday(position).get(i).equalsIgnoreCase("MultipleFullDay")) {
                firstDate[2] = lwpEmployee.getMultiday(position).get(i);
                lastDate[2] = lwpEmployee.getMultiday(position).get(i);
            }
        }

        // Slots left null are dropped, so the spinners list only the types the server sent.
        List<String> fromItems = new ArrayList<>(Arrays.asList(firstDate));
        List<String> toItems = new ArrayList<>(Arrays.asList(lastDate));
        // Removes every null, not just the first.
        fromItems.removeAll(Collections.singleton(null));
        toItems.removeAll(Collections.singleton(null));
        ArrayAdapter<String> fromDateAdapter = new ArrayAdapter<>(this, R.layout.spinner, fromItems);
        ArrayAdapter<String> toDateAdapter = new ArrayAdapter<>(this, R.layout.spinner, toItems);
        spinnerFromDate.setAdapter(fromDateAdapter);
        spinnerToDate.setAdapter(toDateAdapter);
    }

    //This method helps to set Sanctioner and Recommender on Autority on UI
    private void setAutorities() {
        // The server strings are shown as they are, and a missing field never reaches here because
        // getString throws first.
        txt_recommender.setText("Recommender : " + recommender);
        txt_sanctioner.setText("Sanctioner : " + sanctioner);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtFromDate:
                // One fragment class serves both fields; the flag, set before the picker is shown,
                // tells it which view to fill.
                isFromDate = true;
                DialogFragment newFragment = new FromDatePickerFragment();
                newFragment.show(getFragmentManager(), "Date Picker");
                break;
            case R.id.txtToDate:
                isFromDate = false;
                DialogFragment newFragment1 = new FromDatePickerFragment();
                newFragment1.show(getFragmentManager(), "Date Picker");
                break;

            case R.id.txt_submit:
                // No duration has been loaded yet (e.g. the data request failed)
                if (selWFHDuration == null) {
                    Toast.makeText(this, "Select WFH duration", Toast.LENGTH_SHORT).show();

                } else if (selWFHDuration.equalsIgnoreCase("MultipleDay")) {
                    // Checks run in order and stop at the first failure, each showing a single
                    // toast. A type still at "Select" blocks submit before any date is checked.
                    if (selFromDate.equalsIgnoreCase("Select")) {
                        Toast.makeText(this, "Select type.", Toast.LENGTH_SHORT).show();

                    } else if (selToDate.equalsIgnoreCase("Select")) {
                        Toast.makeText(this, "Select type.", Toast.LENGTH_SHORT).show();

                    } else if (txtFromDate.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(this, "Select From Date", Toast.LENGTH_SHORT).show();

                    } else if (txtToDate.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(this, "Select To Date", Toast.LENGTH_SHORT).show();

                    } else if (edt_reason.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(this, "Reason can not be blank", Toast.LENGTH_SHORT).show();

                    } else {
                        // URLEncoder can only throw this for an unknown charset, and every Java
                        // platform must support UTF-8, so the catch just logs.
                        try {
                            submitWFHREquest();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                } else if (selWFHDuration.equalsIgnoreCase("Select")) {
                    Toast.makeText(this, "Select WFH duration", Toast.LENGTH_SHORT).show();

                } else if (txtFromDate.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(this, "Select From Date", Toast.LENGTH_SHORT).show();

                } else if (edt_reason.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(this, "Reason can not be blank", Toast.LENGTH_SHORT).show();

                } else {
                    try {
                        submitWFHREquest();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Builds the apply URL and sends it. For multi-day, Duration carries the from type and
     * Durationmultple the to type. For single day, Duration carries the main choice,
     * Durationmultple is empty and Todate repeats the from date. Only the reason is URL-encoded.
     */
    private void submitWFHREquest() throws UnsupportedEncodingException {
        showpDialog();

        String url = "";
        if (selWFHDuration.equalsIgnoreCase("MultipleDay")) {
            url = PreferencesService.getInstance().getIP() +
                    "MobileAppService/Service1.svc/WFHApplyForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId()
                    + "&Duration=" + selFromDate
                    + "&Durationmultple=" + selToDate
                    + "&Fromdate=" + txtFromDate.getText().toString()
                    + "&Todate=" + txtToDate.getText().toString()
                    + "&Reason=" + URLEncoder.encode(edt_reason.getText().toString(), "UTF-8");

        } else {
            url = PreferencesService.getInstance().getIP() +
                    "MobileAppService/Service1.svc/WFHApplyForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId() +
                    "&Duration=" + selWFHDuration +
                    "&Durationmultple=" +
                    "&Fromdate=" + txtFromDate.getText().toString() +
                    "&Todate=" + txtFromDate.getText().toString() +
                    "&Reason=" + URLEncoder.encode(edt_reason.getText().toString(), "UTF-8");

        }
        Log.e("WFH url", url);

        // A GET with a null body, so every value travels in the query string.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.e("WFH apply", response.toString());

                try {
                    // The key must match the server's field name exactly, trailing space included;
                    // a missing key throws into the catch below.
                    final String success = response.getString("Success ");
                    new AlertDialog.Builder(WFHApplicationActivity.this)
                            .setMessage(response.getString("MSG"))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The screen closes only when the server returns "1"; any
                                    // other value leaves the form open for changes.
                                    if (success.equalsIgnoreCase("1")) {
                                        WFHApplicationActivity.this.finish();
                                    }
                                    dialog.dismiss();
                                }
                            }).show();


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            e.toString(), Toast.LENGTH_SHORT).show();
                }
                // Hidden after the dialog is shown or the catch runs, so the overlay closes in
                // both cases.
                hidepDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();

                // Only the five listed error types get a message.
                String err = null;
                if (error instanceof NetworkError) {
                    err = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    err = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    err = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    err = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    err = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
            }
        });

        // Each attempt may wait 30000 ms (30 seconds) before timing out, while retry count and
        // backoff keep Volley's defaults.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, TAG);
    }

    //DatePickerFragment
    public static class FromDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // The earliest selectable day is today, so past dates cannot be picked.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The views are looked up on the host activity at the time of selection instead of
            // being held, so the fragment keeps no view references.
            final TextView txtFromDate = getActivity().findViewById(R.id.txtFromDate);
            final TextView txtToDate = getActivity().findViewById(R.id.txtToDate);

            // DatePicker months start at zero. Day 5 with month index 2 becomes "05/03/" followed
            // by the year; values above 9 are left without padding.
            month = month + 1;
            String date = (day > 9 ? day : "0" + day) + "/" + (month > 9 ? month : "0" + month) + "/" + year;

            if (isFromDate)
                txtFromDate.setText(date);
            else
                txtToDate.setText(date);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the home item handled below, and returns the framework's result so the menu is
        // shown.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, handled or not.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_home:
                // Passes MainActivity.array back. CLEAR_TOP removes activities above an existing
                // MainActivity, and finish closes this screen too.
                startActivity(new Intent(this, MainActivity.class)
                        .putExtra("Array", MainActivity.array)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
                break;
        }
        return true;
    }

    private void showpDialog() {
        // The guard makes a second call a no-op. The custom layout is set after show() and
        // replaces the default progress view, and the transparent background leaves only that
        // layout visible.
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        // Does nothing when no overlay is showing, so the callbacks and onDestroy can all call it.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A request still running would answer into this closed screen.
        AppController.getInstance().cancelPendingRequests(TAG);
        // Dismissed before super.onDestroy so the dialog's window is not left attached to a
        // finished activity.
        hidepDialog();
        super.onDestroy();
    }
}
