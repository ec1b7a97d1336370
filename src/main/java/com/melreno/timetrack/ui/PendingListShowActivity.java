/*
 * Shows a list of pending applications of one type, chosen by the "key" extra and titled by the
 * "header" extra. init maps the key to column headings and a column count, then calls one of two
 * fetch methods. Each fetch sends a Volley GET to the stored server address, parses the returned
 * array into row maps and hands them to RegisterListAdapter. The adapter reads the activity's
 * columnCount, header and key fields to lay out each row and to build the detail intent. The
 * static Constant.isHODPendingSelfClick flag and the stored HOD preference together decide which
 * list is requested and whether tapping a row opens PenCanDetailActivity.
 */
package com.melreno.timetrack.ui;

import android.annotation.SuppressLint;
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
import android.widget.ImageButton;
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
import com.melreno.timetrack.utils.AppController;
import com.melreno.timetrack.Constant;
import com.melreno.timetrack.R;
import com.melreno.timetrack.utils.PreferencesService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the per-screen state that the inner adapter reads, so the adapter can only be built from
 * inside this activity.
 */
public class PendingListShowActivity extends AppCompatActivity {

    /**
     * Replaced by a new instance on every successful fetch and never updated in place.
     */
    private RegisterListAdapter adapter;
    private ListView grid;
    /**
     * txtError is the empty-state label, shown when a fetch yields no rows. text1 to text4 are the
     * column headings above the list.
     */
    private TextView txtError, text1, text2, text3, text4;
    private ProgressDialog pDialog;
    /**
     * Set by init to 4 for date-range types or 3 for single-date types. The adapter reads it on
     * every bind. It stays 0 for an unknown key, in which case no row cells are filled.
     */
    private int columnCount;
    /**
     * Both come from the launching intent and are passed on unchanged to PenCanDetailActivity when
     * a row is tapped.
     */
    private String header,key;

    /**
     * Reads the extras, binds the heading views, then calls init, which starts the first network
     * request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss the spinner while a request is still running.
        // Only hidepDialog closes it.
        pDialog.setCancelable(false);

        setContentView(R.layout.activity_pending_list);

        // key must be present in the intent. init calls equalsIgnoreCase on it, which throws on
        // null.
        header = getIntent().getStringExtra("header");
        key = getIntent().getStringExtra("key");

        text1 = findViewById(R.id.text1);
        text2 = findViewById(R.id.text2);
        text3 = findViewById(R.id.text3);
        text4 = findViewById(R.id.text4);
        txtError = findViewById(R.id.txtError);
        grid = findViewById(R.id.grid);
        // Rows draw their own backgrounds (see getView), so the list's divider line is removed.
        grid.setDivider(null);
        getSupportActionBar().setTitle(header);
        Log.e("Key", key);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // init must run after the views above are bound, because it writes to the heading views
        // straight away.
        init();
    }

    /**
     * Matches the key case-insensitively. Leave, OutDoor, CompOff and LWP get Name/From/To columns
     * and the range fetch. Manual, WFH, ShortLeave and Holiday get Name plus one date column and
     * the single-date fetch. Any other key sets nothing and sends no request.
     */
    @SuppressLint("SetTextI18n")
    private void init() {
        if (key.equalsIgnoreCase("Leave")) {
            columnCount = 4;
            text1.setText("Name");
            text2.setText("From");
            text3.setText("To");
            text4.setText("Status");
            // The Status heading is given text but hidden, matching the hidden status cell in each
            // row.
            text4.setVisibility(View.GONE);
            fetchLeaveRegisterData();
        } else if (key.equalsIgnoreCase("OutDoor")) {
            columnCount=4;
            text1.setText("Name");
            text2.setText("From");
            text3.setText("To");
            text4.setText("Status");
            text4.setVisibility(View.GONE);
            fetchLeaveRegisterData();
        }else if (key.equalsIgnoreCase("CompOff")) {
            columnCount=4;
            text1.setText("Name");
            text2.setText("From");
            text3.setText("To");
            text4.setText("Status");
            text4.setVisibility(View.GONE);
            fetchLeaveRegisterData();
        }else if (key.equalsIgnoreCase("LWP")) {
            columnCount=4;
            text1.setText("Name");
            text2.setText("From");
            text3.setText("To");
            text4.setText("Status");
            text4.setVisibility(View.GONE);
            fetchLeaveRegisterData();
        }else if (key.equalsIgnoreCase("Manual")) {
            columnCount=3;
            text1.setText("Name");
            text2.setText("Exception Date");
            text3.setText("Status");
            // With three columns, both the third and fourth headings are hidden, so only Name and
            // the date heading show.
            text3.setVisibility(View.GONE);
            text4.setVisibility(View.GONE);
            fetchManualRegisterData();
        }
        else if (key.equalsIgnoreCase("WFH")) {
            columnCount=3;
            text1.setText("Name");
            text2.setText("Work from Home Date");
            text3.setText("Status");
            text3.setVisibility(View.GONE);
            text4.setVisibility(View.GONE);
            fetchManualRegisterData();
        }
        else if (key.equalsIgnoreCase("ShortLeave")) {
            columnCount=3;
            text1.setText("Name");
            text2.setText("Short leave Date");
            text3.setText("Status");
            text3.setVisibility(View.GONE);
            text4.setVisibility(View.GONE);
            fetchManualRegisterData();
        }
        else if (key.equalsIgnoreCase("Holiday")) {
            columnCount=3;
            text1.setText("Name");
            text2.setText("Holiday Date");
            text3.setText("Status");
            text3.setVisibility(View.GONE);
            text4.setVisibility(View.GONE);
            fetchManualRegisterData();
        }
    }

    /**
     * Fetches date-range applications and fills each row map with Id, text1 (EmpName), text2
     * (FromDate), text3 (ToDate) and text4 (Recommended_Status).
     */
    private void fetchLeaveRegisterData() {
        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();

        String url;
        // Only an HOD user with the self flag cleared gets GETHODPendingApplicationList. Every
        // other case, including an HOD who chose their own list, gets
        // GetPendingApplicationListForSelf for the user's own code and the key as AppType.
        if(Constant.isHODPendingSelfClick)
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetPendingApplicationListForSelf?EmpCode=" +
                PreferencesService.getInstance().getUserId()+"&AppType="+key;
        else if (PreferencesService.getInstance().getIsHod())
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GETHODPendingApplicationList?EmpCode=" +
                PreferencesService.getInstance().getUserId()+"&AppType="+key;
        else
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetPendingApplicationListForSelf?EmpCode=" +
                    PreferencesService.getInstance().getUserId()+"&AppType="+key;


        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Becomes true only once a row is added. An empty array therefore falls
                        // through to the "Record not found" path.
                        boolean isAvailable = false;

                        try {
                            // The array comes as a string value under
                            // GetPendingApplicationList_App and is parsed a second time here.
                            JSONArray jsonArray = new JSONArray(response.getString("GetPendingApplicationList_App"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsolist = jsonArray.getJSONObject(i);
                                HashMap<String, String> hm = new HashMap<>();
                                hm.put("Id", jsolist.getString("Id"));
                                hm.put("text1", jsolist.getString("EmpName"));
                                hm.put("text2", jsolist.getString("FromDate"));
                                hm.put("text3", jsolist.getString("ToDate"));
                                hm.put("text4", jsolist.getString("Recommended_Status"));

                                listData.add(hm);
                                isAvailable = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isAvailable = false;
                        }

                        if (isAvailable) {
                            txtError.setVisibility(View.GONE);
                            adapter = new RegisterListAdapter(PendingListShowActivity.this, listData);
                            grid.setAdapter(adapter);
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            // Clearing the adapter removes any rows left from an earlier load,
                            // such as the one started again from onResume.
                            grid.setAdapter(null);
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        // The dialog is hidden after the list is updated on both outcomes, so the
                        // spinner never outlives the response.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            // Maps the Volley error subclass to a user message. A subclass not listed here shows
            // error.toString() instead. The list and the empty-state label keep whatever they
            // showed before.
            @Override
            public void onErrorResponse(VolleyError error) {

                String message = error.toString();
                hidepDialog();
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    // An authentication failure shows the same text as a network failure.
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });

        // First attempt times out after 30000 ms. Volley's default retry count and backoff
        // multiplier decide any further attempts and their longer timeouts.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * Same request and URL rules as fetchLeaveRegisterData, but each row gets a single date in
     * text2 and the status in text3.
     */
    private void fetchManualRegisterData() {
        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();

        String url;
        if(Constant.isHODPendingSelfClick)
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetPendingApplicationListForSelf?EmpCode=" +
                PreferencesService.getInstance().getUserId()+"&AppType="+key;
        else if (PreferencesService.getInstance().getIsHod())
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GETHODPendingApplicationList?EmpCode=" +
                PreferencesService.getInstance().getUserId()+"&AppType="+key;
        else
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetPendingApplicationListForSelf?EmpCode=" +
                    PreferencesService.getInstance().getUserId()+"&AppType="+key;


        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean isAvailable = false;

                        JSONArray jsonArray;
                        try {

                            if (key.equalsIgnoreCase("Holiday")) {
                                jsonArray = new JSONArray(response.getString("GetPendingApplicationList_App"));
                            } else {

                                jsonArray = new JSONArray(response.getString("GetPendingApplicationList_App"));
                            }

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsolist = jsonArray.getJSONObject(i);
                                HashMap<String, String> hm = new HashMap<>();
                                hm.put("Id", jsolist.getString("Id"));
                                hm.put("text1", jsolist.getString("EmpName"));

                                // The date field depends on the key: ExceptionDate for Manual,
                                // WFHFromDate for WFH, SLDate for ShortLeave and HolidayDate for
                                // Holiday. Only these four keys reach this method, so text2 is
                                // always set before the adapter parses it.
                                if (key.equalsIgnoreCase("Manual")) {
                                    hm.put("text2", jsolist.getString("ExceptionDate"));
                                }

                                if (key.equalsIgnoreCase("WFH")) {
                                    hm.put("text2", jsolist.getString("WFHFromDate"));
                                }

                                if (key.equalsIgnoreCase("ShortLeave")) {
                                    hm.put("text2", jsolist.getString("SLDate"));
                                }

                                if (key.equalsIgnoreCase("Holiday")) {
                                    hm.put("text2", jsolist.getString("HolidayDate"));
                                }

                                // The status sits in text3 here, not text4. The three-column
                                // branch of getView moves it into the hidden fourth cell.
                                hm.put("text3", jsolist.getString("Recommended_Status"));

                                listData.add(hm);
                                isAvailable = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isAvailable = false;
                        }

                        if (isAvailable) {
                            txtError.setVisibility(View.GONE);
                            adapter = new RegisterListAdapter(PendingListShowActivity.this, listData);
                            grid.setAdapter(adapter);
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            grid.setAdapter(null);
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String message = error.toString();
                hidepDialog();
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
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * Runs after onCreate as well, so the headings are reset and the list is requested again each
     * time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        init();
    }

    /**
     * The isShowing guard keeps a second overlapping request from calling show again on a dialog
     * that is already up.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The custom layout is set after show, replacing the stock progress view with
            // R.layout.progress_bar over a transparent window.
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Safe to call when nothing is showing, which lets both callbacks of each request call it
     * without checking.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Binds the row maps built by the fetch methods. It uses the activity's columnCount to pick how
     * columns are filled.
     */
    public class RegisterListAdapter extends BaseAdapter {
        /**
         * The list is kept as passed, not copied, and is read by position in getCount, getItem and
         * getView.
         */
        private ArrayList<HashMap<String, String>> mItems;
        private Context context;

        RegisterListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.context = context;
            this.mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return mItems.get(position);
        }

        /**
         * The id is the row position, so it is not stable when a new list is loaded.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the ViewHolder pattern: views are looked up once when a row is inflated and reused
         * when the row is recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_register_list, parent, false);
                holder = new ViewHolder();
                holder.text1 = convertView.findViewById(R.id.text1);
                holder.text2 = convertView.findViewById(R.id.text2);
                holder.text3 = convertView.findViewById(R.id.text3);
                holder.text4 = convertView.findViewById(R.id.text4);
                holder.llmain = convertView.findViewById(R.id.llmain);
                holder.img = convertView.findViewById(R.id.img);

                // The action icon is shown only to an HOD viewing the team list. This choice is
                // made only when a row is inflated, so recycled rows keep the state they were
                // created with.
                if (PreferencesService.getInstance().getIsHod()) {
                    if (!Constant.isHODPendingSelfClick)
                        holder.img.setVisibility(View.VISIBLE);
                    else
                        holder.img.setVisibility(View.GONE);
                } else
                    holder.img.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Set on every bind rather than only at inflation, because a recycled view may arrive
            // from a row of the other parity. Even positions are grey and odd ones use text_bg.
            if (position % 2 == 0) {
                holder.llmain.setBackgroundResource(R.drawable.grey_bg);
            } else {
                holder.llmain.setBackgroundResource(R.drawable.text_bg);
            }

            final HashMap<String, String> home = mItems.get(position);
            // Server dates are read as dd/MM/yyyy and shown as dd-MMM-yyyy. For example, a month
            // field of 03 comes out as that month's short name in the device's default locale. New
            // formatters are built on every bind.
            SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MMM-yyyy");

            // Four-column rows show name, from and to. Both dates must parse before either
            // formatted value is written, so a bad ToDate leaves both cells with the raw text.
            if (columnCount == 4) {
                Date FromDat, ToDat;
                try {
                    // Name is set before parsing. If a date fails to parse, the date cells show
                    // the server's text as sent.
                    holder.text1.setText(home.get("text1"));
                    FromDat = curFormater.parse(home.get("text2"));
                    ToDat = curFormater.parse(home.get("text3"));
                    holder.text2.setText(targetFormat.format(FromDat));
                    holder.text3.setText(targetFormat.format(ToDat));

                    holder.text4.setText(home.get("text4"));
                    holder.text4.setVisibility(View.GONE);
                } catch (ParseException e) {
                    e.printStackTrace();
                    holder.text2.setText(home.get("text2"));
                    holder.text3.setText(home.get("text3"));
                }
            }

            // Three-column rows show name and one date. Status is written into text4, which is
            // hidden, and text3 is hidden so the date cell sits beside the name.
            if (columnCount == 3) {
                Date FromDat;
                try {
                    holder.text1.setText(home.get("text1"));
                    FromDat = curFormater.parse(home.get("text2"));
                    holder.text2.setText(targetFormat.format(FromDat));
                    holder.text3.setVisibility(View.GONE);
                    holder.text4.setText(home.get("text3"));
                    holder.text4.setVisibility(View.GONE);
                } catch (ParseException e) {
                    e.printStackTrace();
                    holder.text2.setText(home.get("text2"));
                }
            }

            // A new listener is set on every bind so that it captures the row map for the current
            // position, not the one this view was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows open PenCanDetailActivity only for an HOD viewing the team list. In
                    // every other case a tap does nothing.
                    if (PreferencesService.getInstance().getIsHod() && !Constant.isHODPendingSelfClick) {
                        context.startActivity(new Intent(context, PenCanDetailActivity.class).putExtra("id", home.get("Id")).putExtra("header", header).putExtra("key", key));
                    }
                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView text1, text2, text3, text4;
            LinearLayout llmain;
            ImageButton img;
        }
    }

    /**
     * Adds the home menu from R.menu.menu_home next to the up arrow that onCreate enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home: {
                // Returns to MainActivity, passing MainActivity.array back as the "Array" extra.
                // CLEAR_TOP removes the activities stacked above an existing MainActivity
                // instance, and finish closes this screen.
                startActivity(new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
            break;
            case android.R.id.home: {
                onBackPressed();
            }
            break;
        }
        // Reports every item as handled, including ids not matched above.
        return true;
    }
}
