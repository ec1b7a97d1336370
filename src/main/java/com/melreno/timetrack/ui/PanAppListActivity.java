/*
 * Shows one row per request type that has a nonzero pending count, either awaiting approval or
 * awaiting cancellation, for the signed-in user. The "isFrom" intent extra picks the mode and
 * becomes the header text. Each onResume reruns the matching Volley fetch and sets
 * Constant.isPendingApprovalClick. The response is parsed into key/apiData/data maps that the
 * inner PanAppAdapter renders. Constant.isHODPendingSelfClick and the stored HOD flag choose the
 * endpoint and the response field name together, so both choices must change in step. Tapping a
 * row opens the pending or cancellation detail screen for that type, and requests are queued under
 * TAG so onDestroy can cancel them.
 */
package com.melreno.timetrack.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanAppListActivity extends AppCompatActivity {
    /**
     * Both fetch methods queue their request under this tag, and onDestroy cancels by the same
     * string, so only this screen's requests are dropped.
     */
    private static final String TAG = PanAppListActivity.class.getSimpleName();

    /**
     * One non-cancelable dialog is shared by both fetches; showpDialog and hidepDialog check
     * isShowing first, so repeated calls neither stack it nor dismiss it twice.
     */
    private ProgressDialog pDialog;
    private ListView listView;
    private TextView txtError;
    /**
     * Screen mode taken from the launching intent. The text "Pending Approval" (compared ignoring
     * case) selects the approval flow; any other value selects the cancellation flow, both in
     * onResume and when a row is tapped.
     */
    private String isFrom;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the activity_register layout. llMain is set visible explicitly so the list and
        // error text show whatever the layout's default visibility is.
        setContentView(R.layout.activity_register);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Must run before any PreferencesService.getInstance() call, because the fetch methods
        // read the server address, user id, HOD flag and per-type feature flags from it.
        PreferencesService.init(this);

        ((LinearLayout) findViewById(R.id.llMain)).setVisibility(View.VISIBLE);
        listView = findViewById(R.id.listView);
        TextView txtheader = findViewById(R.id.txtHeader);
        txtError = findViewById(R.id.txtError);
        // The same mode string is shown as the header below, so the text that selects the flow is
        // also what the user reads.
        isFrom = getIntent().getStringExtra("isFrom");
        getIntent().getStringExtra("response");
        // The up arrow is handled in onOptionsItemSelected as android.R.id.home and routed to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtheader.setText(isFrom);
    }

    @Override
    protected void onResume() {
        // Fetching here rather than in onCreate refreshes the counts every time the screen returns
        // to the foreground, for example after coming back from a detail screen.
        super.onResume();
        if (isFrom.equalsIgnoreCase("Pending Approval")) {
            fetchApproveCount();
            // Records in shared static state which of the two flows this screen last loaded.
            Constant.isPendingApprovalClick = true;
        } else {
            fetchCancelCount();
            Constant.isPendingApprovalClick = false;
        }
    }

    /**
     * Builds the pending-approval count URL, queues a GET, and on success turns the response into
     * list rows. If the self-click flag is set, the employee endpoint is used even for an HOD.
     * Otherwise the stored HOD flag picks the HOD endpoint. For example, an HOD user with the self
     * flag false gets GetHODHomePagePendingCount, and a non-HOD user always gets
     * GetEmployeePendingCount.
     */
    private void fetchApproveCount() {
        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        // Every branch below assigns the URL, so this empty start value is always replaced.
        String getURl = "";
        if (Constant.isHODPendingSelfClick) {
            // The URL is the stored server address, the service path and the user id appended
            // as-is as the EmpCode query value.
            getURl = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetEmployeePendingCount?EmpCode=" + PreferencesService.getInstance().getUserId();
        } else {
            if (PreferencesService.getInstance().getIsHod())
                getURl = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetHODHomePagePendingCount?EmpCode=" + PreferencesService.getInstance().getUserId();
            else
                getURl = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetEmployeePendingCount?EmpCode=" + PreferencesService.getInstance().getUserId();
        }
        // Volley delivers both listeners on the main thread, so they can update the list, error
        // text and dialog directly.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                getURl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray;
                            JSONObject jsonObject;
                            // This branch has to mirror the URL choice above. Each endpoint
                            // answers under its own field name, except that
                            // GetHODHomePagePendingCount answers under GetHODHomePageCount. Each
                            // field holds a JSON array stored as a string, so it is parsed again
                            // with new JSONArray, and only element 0 is read.
                            if (Constant.isHODPendingSelfClick) {
                                jsonArray = new JSONArray(response.getString("GetEmployeePendingCount"));
                                jsonObject = jsonArray.getJSONObject(0);
                            } else {
                                if (PreferencesService.getInstance().getIsHod()) {
                                    jsonArray = new JSONArray(response.getString("GetHODHomePageCount"));
                                    jsonObject = jsonArray.getJSONObject(0);
                                } else {
                                    jsonArray = new JSONArray(response.getString("GetEmployeePendingCount"));
                                    jsonObject = jsonArray.getJSONObject(0);
                                }
                            }

                            // "Pending Application" is also a string-encoded array. Each element
                            // is a one-key object, and its position, not its key, decides which
                            // type the switch reads.
                            JSONArray jsonArray1 = new JSONArray(jsonObject.getString("Pending Application"));
                            for (int j = 0; j < jsonArray1.length(); j++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(j);
                                HashMap<String, String> map = new HashMap<>();
                                // Position maps to type: 0 Leave, 1 Manual, 2 Out Door, 3 Comp
                                // Off, 4 WFH, 5 Short Leave, 6 LWP, 7 Holiday; positions past 7
                                // match no case and are dropped. A row is added only when that
                                // type's preference flag is "1" and its count text isn't "0".
                                // Example: [{"Leave":"2"},{"Manual":"0"},{"Out Door":"1"}] with
                                // the leave and outdoor flags set gives two rows, Leave 2 and Out
                                // Door 1.
                                switch (j) {
                                    case 0:
                                        // If the element at this position lacks the expected key,
                                        // getString throws JSONException. That aborts the whole
                                        // loop into the catch, and rows collected so far are never
                                        // shown.
                                        if (PreferencesService.getInstance().getLeaveRegister().equalsIgnoreCase("1")) {
                                            if (!jsonObject1.getString("Leave").equalsIgnoreCase("0")) {
                                                map.put("key", "Leave");
                                                // "key" is the label shown in the row and sent as
                                                // the detail header. "apiData" is the code sent as
                                                // the detail screen's "key" extra. "data" is the
                                                // count text, displayed unchanged.
                                                map.put("apiData", "Leave");
                                                map.put("data", jsonObject1.getString("Leave"));
                                                listData.add(map);
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (PreferencesService.getInstance().getManualRegister().equalsIgnoreCase("1")) {
                                            if (!jsonObject1.getString("Manual").equalsIgnoreCase("0")) {
                                                map.put("key", "Manual");
                                                map.put("apiData", "Manual");
                                                map.put("data", jsonObject1.getString("Manual"));
                                                listData.add(map);
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (PreferencesService.getInstance().getOutdoorDuty().equalsIgnoreCase("1")) {
                                            if (!jsonObject1.getString("Out Door").equalsIgnoreCase("0")) {
                                                map.put("key", "Out Door");
                                                // Here the label and the code differ: the row shows
                                                // "Out Door", but "OutDoor" is what the detail
                                                // screen receives.
                                                map.put("apiData", "OutDoor");
                                                map.put("data", jsonObject1.getString("Out Door"));
                                                listData.add(map);
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (PreferencesService.getInstance().getCompensatory_Off().equalsIgnoreCase("1")) {
                                            if (!jsonObject1.getString("Comp Off").equalsIgnoreCase("0")) {
                                                map.put("key", "Comp Off");
                                                map.put("apiData", "CompOff");
                                                map.put("data", jsonObject1.getString("Comp Off"));
                                                listData.add(map);
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (PreferencesService.getInstance().getWFH().equalsIgnoreCase("1")) {
                                            if (!jsonObject1.getString("WFH").equalsIgnoreCase("0")) {
                                                map.put("key", "WFH");
                                                map.put("apiData", "WFH");
                                                map.put("data", jsonObject1.getString("WFH"));
                                                listData.add(map);
                                            }
                                        }
                                        break;
                                    case 5:
                                        if (PreferencesService.getInstance().getShort_Leave().equalsIgnoreCase("1")) {
                                            if (!jsonObject1.getString("Short Leave").equalsIgnoreCase("0")) {
                                                map.put("key", "Short Leave");
                                                map.put("apiData", "ShortLeave");
                                                map.put("data", jsonObject1.getString("Short Leave"));
                                                listData.add(map);
                                            }
                                        }
                                        break;
                                    case 6:
                                        if (PreferencesService.getInstance().getLWP().equalsIgnoreCase("1")) {
                                            if (!jsonObject1.getString("LWP").equalsIgnoreCase("0")) {
                                                map.put("key", "LWP");
                                                map.put("apiData", "LWP");
                                                map.put("data", jsonObject1.getString("LWP"));
                                                listData.add(map);
                                            }
                                        }
                                        break;
                                    case 7:
                                        if (PreferencesService.getInstance().getHoliday_Entry().equalsIgnoreCase("1")) {
                                            if (!jsonObject1.getString("Holiday").equalsIgnoreCase("0")) {
                                                map.put("key", "Holiday");
                                                map.put("apiData", "Holiday");
                                                map.put("data", jsonObject1.getString("Holiday"));
                                                listData.add(map);
                                            }
                                        }
                                        break;
                                }
                            }

                            // When no type qualifies, the error text and toast appear and the
                            // list is cleared.
                            if (!listData.isEmpty()) {
                                // A fresh adapter built from this response's list replaces
                                // whatever list an earlier load showed.
                                txtError.setVisibility(View.GONE);
                                PanAppAdapter panAppAdapter = new PanAppAdapter(PanAppListActivity.this, listData);
                                listView.setAdapter(panAppAdapter);
                            } else {
                                txtError.setVisibility(View.VISIBLE);
                                listView.setAdapter(null);
                                Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        // This call sits after the catch, so the dialog closes whether parsing
                        // succeeded or threw JSONException.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley error subclasses are mapped to user messages, and any other subclass
                // falls back to error.toString(). NoConnectionError is a NetworkError in Volley,
                // so it gets the first message. AuthFailureError deliberately reuses the same
                // connection text.
                String errorMessage = error.toString();
                // The dialog is hidden before the toast so a failed request never leaves the
                // screen blocked.
                hidepDialog();
                if (error instanceof NetworkError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    errorMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    errorMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    errorMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();

            }
        });
        // Each attempt gets a 30-second timeout, with Volley's default retry count and backoff
        // multiplier. Because the timeout grows with each retry, the dialog can stay up longer
        // than 30 seconds in total.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, TAG);
    }

    /**
     * Runs the same request and parse pipeline for requests awaiting cancellation, with two
     * differences. The HOD endpoint answers under a field with its own name. Rows are not filtered
     * by the per-type preference flags, so every type with a count other than "0" is listed.
     */
    private void fetchCancelCount() {
        showpDialog();
        String getURl;
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        // As in the approval fetch, the self-click flag takes precedence over the stored HOD flag
        // when choosing the endpoint.
        if (Constant.isHODPendingSelfClick) {
            getURl = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetEmployeeCancellationPendingCount?EmpCode=" + PreferencesService.getInstance().getUserId();

        } else {
            if (PreferencesService.getInstance().getIsHod())
                getURl = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetHODHomePageCancellationPendingCount?EmpCode=" + PreferencesService.getInstance().getUserId();
            else
                getURl = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetEmployeeCancellationPendingCount?EmpCode=" + PreferencesService.getInstance().getUserId();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                getURl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray jsonArray;
                            JSONObject jsonObject;
                            // The field read here must match the endpoint chosen above; for these
                            // endpoints, each field name is identical to its endpoint name.
                            if (Constant.isHODPendingSelfClick) {
                                jsonArray = new JSONArray(response.getString("GetEmployeeCancellationPendingCount"));
                                jsonObject = jsonArray.getJSONObject(0);
                            } else {
                                if (PreferencesService.getInstance().getIsHod()) {
                                    jsonArray = new JSONArray(response.getString("GetHODHomePageCancellationPendingCount"));
                                    jsonObject = jsonArray.getJSONObject(0);
                                } else {
                                    jsonArray = new JSONArray(response.getString("GetEmployeeCancellationPendingCount"));
                                    jsonObject = jsonArray.getJSONObject(0);
                                }
                            }

                            // "Cancellation Pending Application" uses the same positional layout
                            // as the approval list: positions 0 to 7 map to Leave through Holiday,
                            // and later positions are ignored.
                            JSONArray jsonArray1 = new JSONArray(jsonObject.getString("Cancellation Pending Application"));
                            for (int j = 0; j < jsonArray1.length(); j++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(j);
                                HashMap<String, String> map = new HashMap<>();
                                switch (j) {
                                    case 0:
                                        // The comparison is textual, so only exactly "0" is
                                        // skipped; a value such as "00" would still produce a row.
                                        if (!jsonObject1.getString("Leave").equalsIgnoreCase("0")) {
                                            map.put("key", "Leave");
                                            map.put("apiData", "Leave");
                                            map.put("data", jsonObject1.getString("Leave"));
                                            listData.add(map);
                                        }
                                        break;
                                    case 1:
                                        if (!jsonObject1.getString("Manual").equalsIgnoreCase("0")) {
                                            map.put("key", "Manual");
                                            map.put("apiData", "Manual");
                                            map.put("data", jsonObject1.getString("Manual"));
                                            listData.add(map);
                                        }
                                        break;
                                    case 2:
                                        if (!jsonObject1.getString("Out Door").equalsIgnoreCase("0")) {
                                            map.put("key", "Out Door");
                                            // As in the approval flow, the label "Out Door" is
                                            // shown while the code "OutDoor" goes to the detail
                                            // screen.
                                            map.put("apiData", "OutDoor");
                                            map.put("data", jsonObject1.getString("Out Door"));
                                            listData.add(map);
                                        }
                                        break;
                                    case 3:
                                        if (!jsonObject1.getString("Comp Off").equalsIgnoreCase("0")) {
                                            map.put("key", "Comp Off");
                                            map.put("apiData", "CompOff");
                                            map.put("data", jsonObject1.getString("Comp Off"));
                                            listData.add(map);
                                        }
                                        break;
                                    case 4:
                                        if (!jsonObject1.getString("WFH").equalsIgnoreCase("0")) {
                                            map.put("key", "WFH");
                                            map.put("apiData", "WFH");
                                            map.put("data", jsonObject1.getString("WFH"));
                                            listData.add(map);
                                        }
                                        break;
                                    case 5:
                                        if (!jsonObject1.getString("Short Leave").equalsIgnoreCase("0")) {
                                            map.put("key", "Short Leave");
                                            map.put("apiData", "ShortLeave");
                                            map.put("data", jsonObject1.getString("Short Leave"));
                                            listData.add(map);
                                        }
                                        break;
                                    case 6:
                                        if (!jsonObject1.getString("LWP").equalsIgnoreCase("0")) {
                                            map.put("key", "LWP");
                                            map.put("apiData", "LWP");
                                            map.put("data", jsonObject1.getString("LWP"));
                                            listData.add(map);
                                        }
                                        break;
                                    case 7:
                                        if (!jsonObject1.getString("Holiday").equalsIgnoreCase("0")) {
                                            map.put("key", "Holiday");
                                            map.put("apiData", "Holiday");
                                            map.put("data", jsonObject1.getString("Holiday"));
                                            listData.add(map);
                                        }
                                        break;
                                }

                            }

                            // Empty handling matches the approval flow: the error text is shown,
                            // the adapter is removed and a toast appears.
                            if (!listData.isEmpty()) {
                                txtError.setVisibility(View.GONE);
                                PanAppAdapter panAppAdapter = new PanAppAdapter(PanAppListActivity.this, listData);
                                listView.setAdapter(panAppAdapter);
                            } else {
                                txtError.setVisibility(View.VISIBLE);
                                listView.setAdapter(null);
                                Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The exception text becomes the toast, and the list stays as the
                            // previous load left it.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The same error-to-message mapping as the approval fetch, so the two flows report
                // failures identically.
                String errorMessage = error.toString();
                hidepDialog();
                if (error instanceof NetworkError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    errorMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    errorMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    errorMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();

            }
        });
        // The retry policy matches the approval request, giving a 30-second first timeout with
        // default retries and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the home action from menu_home, which onOptionsItemSelected handles under
        // R.id.menu_home.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including unmatched ones, so no selection is passed on to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_home:
                // CLEAR_TOP makes an existing MainActivity in the task come forward and drops the
                // screens above it. The static MainActivity.array is passed along as the "Array"
                // extra, and this screen then finishes.
                startActivity(new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
        return true;
    }

    /**
     * Inner, non-static adapter, so row clicks can read the outer isFrom at tap time. Each
     * successful fetch builds a new list and a new adapter around it.
     */
    public class PanAppAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, String>> mItems;
        private Context context;

        /**
         * The list is kept by reference as given; nothing here copies or modifies it.
         */
        PanAppAdapter(Context mContext, ArrayList<HashMap<String, String>> mItems) {
            this.context = mContext;
            this.mItems = mItems;
        }

        public int getCount() {
            return mItems.size();
        }

        public HashMap<String, String> getItem(int position) {
            return mItems.get(position);
        }

        /**
         * The position doubles as the id, so ids only identify rows within the current list, not
         * across reloads.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            if (v == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                v = layoutInflater.inflate(R.layout.row_time_card, parent, false);
                holder = new ViewHolder();
                holder.txtDate = v.findViewById(R.id.txtDate);
                holder.llmain = v.findViewById(R.id.llmain);
                holder.txtStatus = v.findViewById(R.id.txtStatus);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            // The background is reset on every bind, so new and recycled rows look the same.
            holder.llmain.setBackgroundResource(R.drawable.text_bg);
            // The map is final so the click listener captures this row's data. The listener is
            // replaced on every bind, so a recycled view opens the row it now shows, not the one
            // it first held.
            final HashMap<String, String> home = mItems.get(position);
            holder.txtDate.setText(home.get("key"));
            holder.txtStatus.setText(home.get("data"));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The mode is checked at tap time to pick the detail screen. Both screens
                    // receive the type code as "key" and the display label as "header".
                    if (isFrom.equalsIgnoreCase("Pending Approval")) {
                        context.startActivity(new Intent(context, PendingListShowActivity.class).putExtra("key", home.get("apiData")).putExtra("header", home.get("key")));
                    } else {
                        context.startActivity(new Intent(context, CancelledListShowActivity.class).putExtra("key", home.get("apiData")).putExtra("header", home.get("key")));
                    }

                }
            });
            return v;
        }

        /**
         * Holds the three child views found once per inflated row, so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            TextView txtDate;
            LinearLayout llmain;
            TextView txtStatus;
        }
    }

    /**
     * The custom progress_bar layout is set after show(), because showing a ProgressDialog runs
     * its own content setup, which would replace a layout set earlier. The transparent window
     * background leaves only that layout visible.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Guarded by isShowing so it can be called from success, parse failure, error and onDestroy
     * without dismissing twice.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // A count request still running would answer into this closed screen.
        AppController.getInstance().cancelPendingRequests(TAG);
        // Dismissing before super.onDestroy keeps a dialog that is still showing from outliving
        // its activity window.
        hidepDialog();
        super.onDestroy();
    }
}
