/*
 * Lets the employee stored in PreferencesService apply for LWP. On creation it fetches the allowed
 * durations, recommender and sanctioner from the server and fills a duration spinner; choosing
 * "MultipleDay" also shows first-day and last-day type spinners and a to-date field. The date
 * fields are filled by a nested date-picker fragment that reads the static isFromDate flag set
 * just before it is shown. Submit checks the form, sends the choices in a GET query and shows the
 * server's message, closing the screen on success. Both requests share one progress dialog and are
 * queued under TAG, which onDestroy uses to cancel them.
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
 * Implements View.OnClickListener itself, so one onClick handles the two date fields and the
 * submit button.
 */
public class LWPApplicationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Also used as the request-queue tag, so onDestroy can cancel the requests this screen queued.
     */
    private static final String TAG = LWPApplicationActivity.class.getSimpleName();
    private Spinner spinnerLWPDetails, spinnerFromDate, spinnerToDate;
    /**
     * selLWPDuration holds the text of the main spinner's choice. selFromDate and selToDate hold
     * the first-day and last-day types, and are set to empty text when the duration is not
     * MultipleDay.
     */
    private String recommender, sanctioner, selLWPDuration, selFromDate, selToDate;
    private TextView txtFromDate, txtToDate, txt_recommender, txt_sanctioner, txt_submit;
    private EditText edt_reason;
    private LinearLayout llTodate;
    /**
     * Static so the static FromDatePickerFragment can read it; it tells which text field receives
     * the picked date.
     */
    public static boolean isFromDate;
    /**
     * One non-cancelable dialog shared by the load and submit requests.
     */
    private ProgressDialog pDialog;
    /**
     * Holds the parsed durations; main spinner positions are used as indexes into its duration
     * list.
     */
    private LWPEmployee lwpEmployee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Progress dialog
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_lwp_application);

        // setView must run first because the listener setup and the request callbacks use the view
        // fields. Volley delivers the response later on the main thread, so the listeners
        // registered after the request is queued are in place before the spinner gets its adapter.
        setView();
        getLWPData();
        setSpinnerSelectionListner();
    }

    private void setSpinnerSelectionListner() {
        spinnerLWPDetails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Assigned before setSpinnerDataWithType so the date-type listeners, which read
                // it, find it set once the sub-spinners get adapters.
                selLWPDuration = spinnerLWPDetails.getSelectedItem().toString();
                // The server's duration Id is compared case-insensitively; only this value shows
                // the to-date field and both type spinners, and the from-date field stays visible
                // in every case.
                if (selLWPDuration.equalsIgnoreCase("MultipleDay")) {
                    txtToDate.setVisibility(View.VISIBLE);
                    llTodate.setVisibility(View.VISIBLE);
                    spinnerFromDate.setVisibility(View.VISIBLE);
                    spinnerToDate.setVisibility(View.VISIBLE);
                } else {
                    txtToDate.setVisibility(View.GONE);
                    llTodate.setVisibility(View.GONE);
                    spinnerFromDate.setVisibility(View.GONE);
                    spinnerToDate.setVisibility(View.GONE);

                }
                // Runs on every selection, including the "Select" placeholder and single-day
                // types. position must match the index in the duration list, so the names adapter
                // has to keep that list's order.
                setSpinnerDataWithType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerFromDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // For single-day durations the type is cleared, so submit relies only on
                // selLWPDuration.
                if (selLWPDuration.equalsIgnoreCase("MultipleDay")) {
                    selFromDate = spinnerFromDate.getSelectedItem().toString();
                } else {
                    selFromDate = "";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerToDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Mirrors the from-type listener for the last day.
                if (selLWPDuration.equalsIgnoreCase("MultipleDay")) {
                    selToDate = spinnerToDate.getSelectedItem().toString();
                } else {
                    selToDate = "";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // All three clicks are routed to this activity's onClick.
        txtFromDate.setOnClickListener(this);
        txtToDate.setOnClickListener(this);
        txt_submit.setOnClickListener(this);
    }

    /**
     * set view.
     */
    private void setView() {
        llTodate = findViewById(R.id.llTodate);
        spinnerLWPDetails = findViewById(R.id.spinnerLWPDetails);
        spinnerFromDate = findViewById(R.id.spinnerFromDate);
        spinnerToDate = findViewById(R.id.spinnerToDate);
        txtFromDate = findViewById(R.id.txtFromDate);
        txtToDate = findViewById(R.id.txtToDate);
        txt_recommender = findViewById(R.id.txt_recommender);
        txt_sanctioner = findViewById(R.id.txt_sanctioner);
        txt_submit = findViewById(R.id.txt_submit);
        edt_reason = findViewById(R.id.edt_reason);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Request for lwp data
     */
    private void getLWPData() {
        // Shown before the request is queued and hidden in both the success and error callbacks.
        showpDialog();
        // The user id is appended to the query without encoding.
        String url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetLWPForEmployee?" +
                "EmpCode=" + PreferencesService.getInstance().getUserId();
        Log.e("url", url);
        // Created before the request so the response callback fills this instance, which
        // setSpinnerDataWithType later reads.
        lwpEmployee = new LWPEmployee();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.e("LWP", response);
                            // Expects an object with "Recommender", "Sanctioner" and a "Duration"
                            // array. A missing key makes getString or getJSONArray throw
                            // JSONException, which is shown as a toast below.
                            JSONObject responsess = new JSONObject(response);
                            recommender = responsess.getString("Recommender");
                            sanctioner = responsess.getString("Sanctioner");
                            JSONArray json_duration = responsess.getJSONArray("Duration");
                            lwpEmployee.setDurationArrayList(getDurationData(json_duration));
                            setAutorities();
                            setMainSpinnerData(lwpEmployee);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        // Reached after both a successful parse and a JSON failure, so the dialog
                        // never stays up after a reply.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String message = null;
                // The first matching Volley error subclass picks the text; AuthFailureError gets
                // the same text as NetworkError.
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";

                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_SHORT).show();
            }
        });
        // The load uses Volley's default timeout, while submit uses a longer 30000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, TAG);

    }

    /**
     * Returns a list that starts with a "Select" placeholder and keeps only server entries whose
     * "selection" is "1", each with its "MultipleDayDuration" sub-list. The placeholder is added
     * on the first iteration, so an empty array yields an empty list. Example: entries A (1), B
     * (0), C (1) give [Select, A, C]. The placeholder gets no multiple-day list.
     */
    private List<Duration> getDurationData(JSONArray json_duration) throws JSONException {
        List<Duration> multipleDayDurationList;
        List<Duration> durationList = new ArrayList<>();
        for (int i = 0; i < json_duration.length(); i++) {
            JSONObject jsonObject = json_duration.getJSONObject(i);
            if (i == 0) {
                Duration duration = new Duration();
                duration.setId("Select");
                duration.setSelection(true);
                durationList.add(duration);
            }
            // Entries with any other selection value are dropped, so result indexes can differ
            // from server indexes.
            String selection = jsonObject.getString("selection");
            if (selection.equals("1")) {
                Duration duration = new Duration();
                duration.setId(jsonObject.getString("Id"));
                duration.setSelection(selection.equals("1"));
                JSONArray jsonArray_multiDayDuration = jsonObject.getJSONArray("MultipleDayDuration");
                multipleDayDurationList = new ArrayList<>();
                for (int j = 0; j < jsonArray_multiDayDuration.length(); j++) {
                    JSONObject jsonObject1 = jsonArray_multiDayDuration.getJSONObject(j);
                    Duration duration1 = new Duration();
                    duration1.setId(jsonObject1.getString("Id"));
                    // Sub-items are kept whatever their selection flag, with the flag stored on
                    // each.
                    duration1.setSelection(jsonObject1.getString("selection").equals("1"));
                    multipleDayDurationList.add(duration1);
                }
                duration.setMultipleDayDurationList(multipleDayDurationList);
                durationList.add(duration);
            }
        }
        return durationList;
    }

    /**
     * set data to spinner.
     */
    private void setMainSpinnerData(LWPEmployee lwpEmployee) {

        // Setting an adapter makes the spinner report its first item, which runs the listener from
        // setSpinnerSelectionListner with position 0.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner, lwpEmployee.getDurationNames());
        spinnerLWPDetails.setAdapter(arrayAdapter);
    }

    /**
     * Builds fixed three-slot lists whatever order the server sends the types in. Slot 0 is
     * "Select", slot 1 is a half day and slot 2 is "MultipleFullDay". The first day can only start
     * on "MultipleDaySecondHalf" and the last day can only end on "MultipleDayFirstHalf". A slot
     * whose type the server did not send is left out of the spinner.
     */
    private void setSpinnerDataWithType(int position) {
        String[] fromSpinnerData = new String[3];
        String[] toSpinnerData = new String[3];
        // Slot 0 is set inside the loop, so an empty sub-list leaves every slot null and both
        // spinners empty. Example: the server sends MultipleFullDay and MultipleDayFirstHalf; from
        // becomes [Select, MultipleFullDay] and to becomes [Select, MultipleDayFirstHalf,
        // MultipleFullDay].
        for (int i = 0; i < lwpEmployee.getDurationArrayList().get(position).getMultipleDayDurationList().size(); i++) {
            fromSpinnerData[0] = "Select";

            toSpinnerData[0] = "Select";
            if (lwpEmployee.getMultiday(position).get(i).equalsIgnoreCase("MultipleDayFirstHalf")) {
                toSpinnerData[1] = lwpEmployee.getMultiday(position).get(i);

            }
            if (lwpEmployee.getMultiday(position).get(i).equalsIgnoreCase("MultipleDaySecondHalf")) {
                fromSpinnerData[1] = lwpEmployee.getMultiday(position).get(i);
            }
            if (lwpEmployee.getMultiday(position).get(i).equalsIgnoreCase("MultipleFullDay")) {
                fromSpinnerData[2] = lwpEmployee.getMultiday(position).get(i);
                toSpinnerData[2] = lwpEmployee.getMultiday(position).get(i);

            }
        }
        // Slots left null are dropped, so the spinners list only the types the server sent.
        List<String> fromItems = new ArrayList<>(Arrays.asList(fromSpinnerData));
        List<String> toItems = new ArrayList<>(Arrays.asList(toSpinnerData));
        fromItems.removeAll(Collections.singleton(null));
        toItems.removeAll(Collections.singleton(null));
        ArrayAdapter<String> adapterFromDate = new ArrayAdapter<String>(this, R.layout.spinner, fromItems);
        ArrayAdapter<String> adaperToDate = new ArrayAdapter<String>(this, R.layout.spinner, toItems);
        // Setting these adapters makes each sub-spinner report its first item, "Select" when
        // present, which resets selFromDate and selToDate.
        spinnerFromDate.setAdapter(adapterFromDate);
        spinnerToDate.setAdapter(adaperToDate);

    }

    /**
     * set tesx for recommender and sanctioner.
     */
    private void setAutorities() {
        // Label prefixes are joined to the values read in the load response.
        txt_recommender.setText("Recommender : " + recommender);
        txt_sanctioner.setText("Sanctioner : " + sanctioner);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtFromDate:
                // The flag must be set before the picker opens, because the fragment reads it only
                // when a date is chosen. Being static, the last click decides the target.
                isFromDate = true;
                new FromDatePickerFragment().show(getFragmentManager(), "Date Picker");
                break;
            case R.id.txtToDate:
                isFromDate = false;
                new FromDatePickerFragment().show(getFragmentManager(), "Date Picker");
                break;
            // The checks run in order, and the first failing one shows a toast and stops the
            // submit.
            case R.id.txt_submit:
                // selLWPDuration stays null until the durations have loaded.
                if (selLWPDuration == null) {
                    Toast.makeText(LWPApplicationActivity.this, "Select LWP duration", Toast.LENGTH_SHORT).show();
                } else if (selLWPDuration.equalsIgnoreCase("MultipleDay")) {
                    // "Select" is the placeholder first item the type spinners report after their
                    // adapters are set.
                    if (selFromDate.equalsIgnoreCase("Select")) {
                        Toast.makeText(LWPApplicationActivity.this, "Select type.", Toast.LENGTH_SHORT).show();
                    } else if (selToDate.equalsIgnoreCase("Select")) {
                        Toast.makeText(LWPApplicationActivity.this, "Select type.", Toast.LENGTH_SHORT).show();
                    } else if (txtFromDate.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(LWPApplicationActivity.this, "Select From Date", Toast.LENGTH_SHORT).show();
                    } else if (txtToDate.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(LWPApplicationActivity.this, "Select To Date", Toast.LENGTH_SHORT).show();
                    } else if (edt_reason.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(LWPApplicationActivity.this, "Reason can not be blank", Toast.LENGTH_SHORT).show();
                    } else if (edt_reason.getText().toString().length() > 100) {
                        Toast.makeText(getApplicationContext(),
                                "max 100 characters allowed", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // URLEncoder with "UTF-8" is the only source of this exception; it is
                        // printed and nothing is sent.
                        try {
                            submitLWPREquest();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The single-day path checks the placeholder, the from date and a non-blank
                    // reason.
                    if (selLWPDuration.equalsIgnoreCase("Select")) {
                        Toast.makeText(LWPApplicationActivity.this, "Select LWP duration", Toast.LENGTH_SHORT).show();
                    } else if (txtFromDate.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(LWPApplicationActivity.this, "Select From Date", Toast.LENGTH_SHORT).show();
                    } else if (edt_reason.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(LWPApplicationActivity.this, "Reason can not be blank", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            submitLWPREquest();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }


    /**
     * submit request to server and set result to screen
     *
     * @throws UnsupportedEncodingException
     */
    private void submitLWPREquest() throws UnsupportedEncodingException {
        // Hidden again in the response and error callbacks.
        showpDialog();

        // Multi-day sends the first-day type as Duration, the last-day type as Durationmultple and
        // both date fields. Single-day sends the chosen duration, an empty Durationmultple and the
        // from date as both Fromdate and Todate. Only the reason is URL-encoded; dates go in raw
        // in dd/MM/yyyy form.
        String url = selLWPDuration.equalsIgnoreCase("MultipleDay") ?
                PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/LWPApplyForEmployee?" +
                        "EmpCode=" + PreferencesService.getInstance().getUserId() + "&Duration=" +
                        selFromDate + "&Durationmultple=" + selToDate + "&Fromdate=" + txtFromDate.getText().toString() + "&Todate=" + txtToDate.getText().toString()
                        + "&Reason=" + URLEncoder.encode(edt_reason.getText().toString(), "UTF-8")
                :
                PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/LWPApplyForEmployee?" +
                        "EmpCode=" + PreferencesService.getInstance().getUserId() + "&Duration=" +
                        selLWPDuration + "&Durationmultple=&Fromdate=" + txtFromDate.getText().toString() + "&Todate=" + txtFromDate.getText().toString()
                        + "&Reason=" + URLEncoder.encode(edt_reason.getText().toString(), "UTF-8");
        Log.e("LWP url", url);
        // A GET with a null body; all data travels in the query.
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("LWP apply", response.toString());
                try {
                    // The key includes a trailing space and must match the server's key exactly.
                    // "MSG" is the text shown to the user.
                    final String success = response.getString("Success ");
                    String message = response.getString("MSG");
                    new AlertDialog.Builder(LWPApplicationActivity.this)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only "1" closes the screen; any other value keeps the form
                                    // so the user can change it.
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
                // Runs after the dialog is shown and after a JSON failure alike.
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String message = null;
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";

                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_SHORT).show();

            }
        });
        // 30000 ms timeout per attempt, with Volley's default retries and backoff.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(objectRequest, TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The action-bar up arrow behaves like the back button.
                onBackPressed();
                break;
            case R.id.menu_home:
                // Passes MainActivity's static array on. CLEAR_TOP removes activities above an
                // existing MainActivity, and finish closes this screen as well.
                Intent newIntent = new Intent(LWPApplicationActivity.this, MainActivity.class);
                newIntent.putExtra("Array", MainActivity.array);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newIntent);
                finish();
                break;
        }

        // Returning true consumes every item, handled or not.
        return true;
    }


    /**
     * Static, so it holds no reference to the activity; it reaches the fields through
     * getActivity() and reads the static isFromDate. Both date fields use it.
     */
    public static class FromDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker opens on the current date.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            TextView txtFromDate = getActivity().findViewById(R.id.txtFromDate);
            TextView txtToDate = getActivity().findViewById(R.id.txtToDate);
            String dateDay, dateMonth;
            if (day > 9) {
                dateDay = day + "";
            } else {
                dateDay = "0" + day;
            }
            if ((month + 1) > 9) {
                dateMonth = (month + 1) + "";
            } else {
                dateMonth = "0" + (month + 1);
            }
            String fDate = dateDay + "/" + dateMonth + "/" + year;

            // The flag set in onClick picks which field gets the text.
            if (isFromDate) {
                txtFromDate.setText(fDate);
            } else {
                txtToDate.setText(fDate);

            }

        }
    }

    private void showpDialog() {
        // The guard keeps a second request from showing the dialog again. The custom layout is set
        // after show() so it replaces the content the dialog builds when first shown, and the
        // window background is made transparent.
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        // The guard makes a call while nothing is showing, as onDestroy may make, do nothing.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A request still running would answer into this closed screen.
        AppController.getInstance().cancelPendingRequests(TAG);
        // Dismissed before destruction so the progress dialog does not outlive the activity's
        // window.
        hidepDialog();
        super.onDestroy();
    }
}
