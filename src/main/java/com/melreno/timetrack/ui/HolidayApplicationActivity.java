/*
 * Lets the signed-in user apply for one holiday, chosen from a list the server supplies, with a
 * typed reason. onCreate calls getHolidayData, which fills the recommender and sanctioner labels
 * and a spinner whose entries line up index by index with holidayIds. The submit button checks the
 * choice and the reason, then submitHolidayRequest sends the application as a GET query and shows
 * the server's message in a dialog, closing the screen only on success. Both requests share one
 * error listener and are tagged with TAG, so onDestroy can cancel them, and it also dismisses the
 * progress dialog.
 */
package com.melreno.timetrack.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import com.melreno.timetrack.Constant;
import com.melreno.timetrack.R;
import com.melreno.timetrack.utils.AppController;
import com.melreno.timetrack.utils.PreferencesService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HolidayApplicationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * A request tag used only by this screen, so onDestroy cancels just these requests.
     */
    private static final String TAG = HolidayApplicationActivity.class.getSimpleName();

    private TextView txtRecommender, txtSanctioner;
    private Spinner spinnerHoliday;
    private EditText edtReason;
    private ProgressDialog pDialog;
    /**
     * Runs parallel to the spinner labels: index 0 holds an empty id for the "Select" entry, and
     * index n holds the Id of the holiday shown at spinner position n.
     */
    private List<String> holidayIds = new ArrayList<>();

    /**
     * A single listener serves both requests; it hides the progress dialog before choosing a
     * message and keeps the error's own text for Volley error types not matched below.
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
        PreferencesService.init(this);
        setContentView(R.layout.activity_holiday_application);

        txtRecommender = findViewById(R.id.txtRecommender);
        txtSanctioner = findViewById(R.id.txtSanctioner);
        spinnerHoliday = findViewById(R.id.spinnerHoliday);
        edtReason = findViewById(R.id.edtReason);
        TextView txtSubmit = findViewById(R.id.txtSubmit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Holiday Application");

        getHolidayData();

        // Submit is wired up after the fetch starts; onClick blocks submission until a real
        // holiday is selected.
        txtSubmit.setOnClickListener(this);
    }

    private void getHolidayData() {
        showpDialog();
        // Joins the server address, the path constant and the user id as the EmpCode value, with
        // no encoding.
        String url = PreferencesService.getInstance().getIP() + Constant.GetHolidayForEmployee + "EmpCode=" + PreferencesService.getInstance().getUserId();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    txtRecommender.setText("Recommender : " + response.getString("Recommender"));
                    txtSanctioner.setText("Sanctioner : " + response.getString("Sanctioner"));
                    // Reads the field as text and then parses it again as an array.
                    JSONArray holidays = new JSONArray(response.getString("Holiday"));
                    SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MMM-yyyy");
                    List<String> names = new ArrayList<>();
                    // A placeholder at position 0, so the spinner starts with no holiday chosen;
                    // the matching empty id keeps both lists aligned. For example, two holidays A
                    // and B give the labels Select, A, B and the ids "", idA, idB.
                    names.add("Select");
                    holidayIds.add("");
                    for (int i = 0; i < holidays.length(); i++) {
                        JSONObject holiday = holidays.getJSONObject(i);
                        // The label is the date, reformatted from slash-separated day, month and
                        // year to day, short month name and year separated by dashes, followed by
                        // the holiday name.
                        names.add(targetFormat.format(curFormater.parse(holiday.getString("HolidayDate"))) + " " + holiday.getString("HolidayName"));
                        holidayIds.add(holiday.getString("Id"));
                    }
                    // The adapter is set only after every row parses, so a bad key or date skips
                    // it and the spinner has no entries.
                    spinnerHoliday.setAdapter(new ArrayAdapter<>(HolidayApplicationActivity.this, R.layout.spinner, names));
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                    // Shows the raw exception text, and the spinner keeps no adapter.
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                hidepDialog();
            }
        }, errorListener);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, TAG);
    }

    @Override
    public void onClick(View v) {
        // Rejects both the "Select" placeholder at position 0 and the -1 that Spinner returns when
        // nothing is selected, as when the holiday data never loaded.
        if (spinnerHoliday.getSelectedItemPosition() < 1) {
            Toast.makeText(this, "Select Holiday", Toast.LENGTH_SHORT).show();
        } else if (edtReason.getText().toString().isEmpty()) {
            Toast.makeText(this, "Reason can not be blank", Toast.LENGTH_SHORT).show();
        } else {
            try {
                submitHolidayRequest();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void submitHolidayRequest() throws UnsupportedEncodingException {
        showpDialog();
        // HolidayId comes from holidayIds at the selected position; only the free-text reason is
        // URL-encoded, so a space in it becomes "+".
        String url = PreferencesService.getInstance().getIP() + Constant.ApplyHolidayEmployee + "EmpCode=" + PreferencesService.getInstance().getUserId()
                + "&HolidayId=" + holidayIds.get(spinnerHoliday.getSelectedItemPosition())
                + "&Reason=" + URLEncoder.encode(edtReason.getText().toString(), "UTF-8");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Captured as final so the dialog button listener can read it after this
                    // method returns.
                    final String success = response.getString("Success");
                    // Shows the server's MSG text in a dialog that cannot be cancelled, so the
                    // user must press the button to go on.
                    new AlertDialog.Builder(HolidayApplicationActivity.this)
                            .setMessage(response.getString("MSG"))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only a Success value of "1" closes the screen; any other
                                    // value keeps the form filled for another try.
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
                // Both paths through the try reach this, so the progress dialog is hidden after
                // the result dialog or the error toast appears.
                hidepDialog();
            }
        }, errorListener);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, TAG);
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
                // Brings back MainActivity with the Array extra and clears the screens above it;
                // finish() then closes this one.
                startActivity(new Intent(HolidayApplicationActivity.this, MainActivity.class)
                        .putExtra("Array", MainActivity.array)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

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
        // Dismissed before super.onDestroy so the dialog window does not outlive its activity.
        hidepDialog();
        super.onDestroy();
    }
}
