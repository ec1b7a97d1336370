/*
 * Lists the attendance status for each day of a date range and opens a day's details on tap.
 * onCreate fills two date labels, with the first of the current month in txtToDate and today in
 * txtFromDate, and fetches at once. The date pickers rewrite a label through the shared Calendar
 * cal and the isToDate switch, and Go checks the range before fetching again. fetchTimeCardData
 * reads both labels into the URL. Its listener builds a TimeCardAdapter that formats each date and
 * launches TimeCardDetailsActivity with the raw date, the employee code and the origin.
 */
package com.melreno.timetrack.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeCardListActivity extends AppCompatActivity {

    private ListView list;
    private ProgressDialog pDialog;
    /**
     * Taken from the launching intent and forwarded unchanged to the details screen; isFrom equal
     * to "team" selects reporteeCode over the signed-in user's id.
     */
    private String reporteeCode, isFrom;
    private TimeCardAdapter adapter;
    private TextView txtToDate, txtFromDate, txtGo, txtError;
    /**
     * Uses dd/MM/yyyy, both to fill the labels at start and in updateLabel, so the labels always
     * hold the format that the Go check and the URL rely on.
     */
    private SimpleDateFormat sdf;
    /**
     * Set by a label's click just before its picker opens, and read when a date is chosen to
     * decide which label receives it.
     */
    private boolean isToDate;
    /**
     * Shared by both pickers: each opens at this date, and onDateSet replaces it. Each picker
     * therefore starts at the last date chosen in either one, or at the first of the month before
     * any choice.
     */
    private Calendar cal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(this);
        // Initialised before fetchTimeCardData below, which reads the IP and the user id through
        // PreferencesService.getInstance().
        PreferencesService.init(this);
        pDialog.setCancelable(false);

        setContentView(R.layout.activity_time_track);

        txtToDate = findViewById(R.id.txtToDate);
        txtFromDate = findViewById(R.id.txtFromDate);
        txtGo = findViewById(R.id.txtGo);
        txtError = findViewById(R.id.txtError);


        list = findViewById(R.id.list);

        reporteeCode = getIntent().getStringExtra("code");
        isFrom = getIntent().getStringExtra("isFrom");

        sdf = new SimpleDateFormat("dd/MM/yyyy");
        String fDate = sdf.format(new Date());

        // Today goes into txtFromDate, which the URL sends as ToDate.
        txtFromDate.setText(fDate);

        cal = Calendar.getInstance();
        // Moves to day 1 of the current month and keeps today's time of day; on 17/03/2024 this
        // gives 01/03/2024, which is sent as FromDate.
        cal.set(Calendar.DAY_OF_MONTH, 01);

        Date date = cal.getTime();

        String tDate = sdf.format(date);

        txtToDate.setText(tDate);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Runs after both labels are set, since the URL is built from their text.
        fetchTimeCardData();

        final DatePickerDialog.OnDateSetListener dtp = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // A fresh instance lets the picked date replace cal as a whole; monthOfYear is
                // zero-based like Calendar.MONTH, so it is set unchanged.
                cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateLabel(isToDate);
            }
        };

        txtToDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Must be set before show(), because the shared listener reads it when the date is
                // chosen.
                isToDate = true;

                new DatePickerDialog(TimeCardListActivity.this, dtp,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        txtFromDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                isToDate = false;
                new DatePickerDialog(TimeCardListActivity.this, dtp,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        txtGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // TDate holds the start of the range and FDate its end, matching how the URL sends
                // txtToDate as FromDate.
                String TDate = txtToDate.getText().toString();
                String FDate = txtFromDate.getText().toString();

                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");


                Date TfDate = null;
                try {
                    TfDate = dateFormat.parse(TDate);
                    Date FrDate = dateFormat.parse(FDate);

                    // End minus start in milliseconds, rounded to whole days so that a daylight
                    // saving hour inside the range does not change the count. 01/03/2024 to
                    // 31/03/2024 gives 30 and is accepted. 01/03/2024 to 02/04/2024 gives 32 and
                    // is rejected. Exactly 31 passes, and the same date twice gives 0. An end
                    // before the start gives a negative count and is rejected.
                    long diff = FrDate.getTime() - TfDate.getTime();

                    long dayDiff = Math.round(diff / (24 * 60 * 60 * 1000.0));

                    // Logs the day count under the tag Diff at error level.
                    Log.e("Diff", dayDiff + " Days");

                    if (dayDiff > 31) {
                        Toast.makeText(getApplicationContext(),
                                "Date difference should not be greater than 31.",
                                Toast.LENGTH_LONG).show();
                    } else if (dayDiff < 0) {
                        Toast.makeText(getApplicationContext(),
                                "Date mismatch. Please select proper date.",
                                Toast.LENGTH_LONG).show();

                    } else {
                        // Only a range of 0 to 31 days triggers a new fetch, which reads both
                        // labels' current text.
                        fetchTimeCardData();
                    }

                } catch (ParseException e) {
                    // When a label fails to parse, nothing is fetched and no message is shown.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Writes cal, the date just picked, into the label chosen by isToDate2; callers pass the
     * isToDate field here.
     */
    private void updateLabel(boolean isToDate2) {
        if (isToDate2) {
            txtToDate.setText(sdf.format(cal.getTime()));
        } else {

            txtFromDate.setText(sdf.format(cal.getTime()));
        }
    }

    private void fetchTimeCardData() {
        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        String url;

        // FromDate gets txtToDate, the start, and ToDate gets txtFromDate, the end, both as
        // dd/MM/yyyy text; EmpCode is chosen the same way as on the details screen.
        if (isFrom != null && isFrom.equalsIgnoreCase("team")) {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetTimeCardForSelf?EmpCode=" + reporteeCode + "&FromDate=" + txtToDate.getText().toString() + "&ToDate=" + txtFromDate.getText().toString();
        } else {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetTimeCardForSelf?EmpCode=" + PreferencesService.getInstance().getUserId() + "&FromDate=" + txtToDate.getText().toString() + "&ToDate=" + txtFromDate.getText().toString();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        boolean flag = false;
                        try {
                            // The array arrives as text in GetTimeCardForPageLoad and is parsed a
                            // second time.
                            JSONArray jArr = new JSONArray(response.getString("GetTimeCardForPageLoad"));
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject json = jArr.getJSONObject(i);
                                // Only Tr_Date and AttendanceStatus are kept. An element missing
                                // either one throws, and the whole batch is then reported as not
                                // found.
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Tr_Date", json.getString("Tr_Date"));
                                map.put("AttendanceStatus", json.getString("AttendanceStatus"));

                                listData.add(map);
                                flag = true;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            flag = false;
                        }

                        // An empty array also leaves flag false, which shows txtError and the
                        // toast.
                        if (flag) {
                            txtError.setVisibility(View.GONE);
                            // Built with the application context, which is why the adapter's click
                            // must add FLAG_ACTIVITY_NEW_TASK when it starts an activity.
                            adapter = new TimeCardAdapter(getApplicationContext(), listData);
                            list.setAdapter(adapter);
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        // Closes the dialog on success and on empty or unreadable data alike.
                        hidepDialog();

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e1) {
                String errorMsg = e1.toString();

                // Dismissed first so the non-cancelable dialog never outlives a failed request;
                // txtError keeps its current visibility.
                hidepDialog();
                if (e1 instanceof NetworkError) {
                    errorMsg = "Cannot connect to Internet...Please check your connection!";
                } else if (e1 instanceof ServerError) {
                    errorMsg = "The server could not be found. Please try again after some time!!";
                } else if (e1 instanceof AuthFailureError) {
                    errorMsg = "Auth Failure Error!";
                } else if (e1 instanceof ParseError) {
                    errorMsg = "Parsing error! Please try again after some time!!";
                } else if (e1 instanceof TimeoutError) {
                    errorMsg = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
        // Each attempt has a 30000 ms timeout, with Volley's default retries and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                Constant.tag_json_obj);
    }

    /**
     * Does not show the dialog again when it is already visible. The custom layout is applied
     * after show() and the window made transparent, so only progress_bar appears.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);

        }
    }

    /**
     * Does nothing when the dialog is already hidden, so the success and error paths can each call
     * it.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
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

            // Returns to MainActivity with the static array as the Array extra, clears the
            // activities above it, and finishes this one.
            case R.id.menu_home:
                Intent i = new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                break;

            // The up arrow enabled in onCreate arrives as android.R.id.home.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, whether handled or not.
        return true;
    }

    /***********************************************
     * ADAPTER CODE*********************************************************************************************************************************************************************************************************************
     *********************************************************************************************************************************************************************************/

    public class TimeCardAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<HashMap<String, String>> mItems;

        /**
         * Keeps the list passed in by reference; a later fetch builds a new list and a new adapter
         * rather than changing this one.
         */
        TimeCardAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            super();
            this.context = context;

            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            RecordHolder holder = new RecordHolder();

            // Only new rows are inflated and tagged with a holder; a recycled row reuses the
            // holder stored in its tag.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.row_time_card, parent, false);
                holder.txtDate = row.findViewById(R.id.txtDate);
                holder.txtStatus = row.findViewById(R.id.txtStatus);
                holder.llmain = row.findViewById(R.id.llmain);

                row.setTag(holder);
            } else {
                holder = (RecordHolder) row.getTag();
            }


            // Both backgrounds are set explicitly because a recycled row still carries the
            // background from its previous position. Rows 0, 2 and 4 get grey_bg; rows 1, 3 and 5
            // get text_bg.
            if (position % 2 == 0) {
                holder.llmain.setBackgroundResource(R.drawable.grey_bg);
            } else {
                holder.llmain.setBackgroundResource(R.drawable.text_bg);
            }

            holder.txtStatus.setText(mItems.get(position).get("AttendanceStatus"));

            // Tr_Date is expected as dd/MM/yyyy and shown as dd-MMM-yyyy in the default locale; in
            // an English locale 05/03/2024 becomes 05-Mar-2024.
            SimpleDateFormat oldFormat = new SimpleDateFormat("dd/MM/yyyy");

            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy");

            Date d;
            try {
                d = oldFormat.parse(mItems.get(position).get("Tr_Date"));
                holder.txtDate.setText(newFormat.format(d));

            } catch (ParseException e) {
                // A Tr_Date in any other form is logged and shown as sent.
                e.printStackTrace();
                holder.txtDate.setText(mItems.get(position).get("Tr_Date"));
            }


            // A new listener is set on each bind so the click uses this row's position, not the
            // one the recycled row last showed.
            holder.llmain.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the raw Tr_Date rather than the reformatted text, because the details
                    // screen sends it as Tr_date and shows it in its header. NEW_TASK is needed
                    // because context is the application context.
                    context.startActivity(new Intent(context, TimeCardDetailsActivity.class).putExtra("code", reporteeCode).putExtra("isFrom", isFrom).putExtra("date", mItems.get(position).get("Tr_Date")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                }
            });

            return row;
        }

        private class RecordHolder {
            TextView txtDate, txtStatus;
            LinearLayout llmain;
        }

    }
}
