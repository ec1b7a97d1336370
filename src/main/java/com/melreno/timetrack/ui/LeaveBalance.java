/*
 * Fetches the signed-in employee's leave balances from the server as JSON and lists them, one row
 * per leave type with its opening, availed and balance figures. onCreate wires up the views and
 * starts a single GET request. The response listener turns the "LeaveBalance" array into a list of
 * string maps and hands it to the inner adapter, while the error listener maps Volley error types
 * to short toast messages. A blocking progress dialog covers the request and is dismissed on both
 * paths, and the home menu item returns to MainActivity with the settings held in its static
 * field.
 */
package com.melreno.timetrack.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class LeaveBalance extends AppCompatActivity {

    private ListView grid;
    private TextView txtError;
    /**
     * Non-cancelable spinner shared by showpDialog and hidepDialog; it covers the screen while the
     * request runs.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Must run before fetchLeaveBalance, which reads the server address and user id through
        // PreferencesService.getInstance().
        PreferencesService.init(this);
        setContentView(R.layout.activity_leave_balance);

        grid = findViewById(R.id.grid);
        txtError = findViewById(R.id.txtError);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Leave Balance");

        // Called only from onCreate, so a recreated activity, such as after rotation, issues the
        // request again.
        fetchLeaveBalance();
    }

    private void fetchLeaveBalance() {
        showpDialog();
        // Filled inside the response callback; it is final so the anonymous listener can capture
        // it.
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        // The base address is the IP saved during login, so this screen expects a completed login;
        // the user id is appended as is after the endpoint path taken from Constant.
        String url = PreferencesService.getInstance().getIP() + Constant.LeaveBalance + "EmpCode=" + PreferencesService.getInstance().getUserId();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The array arrives as a string under "LeaveBalance" and is parsed a second
                    // time; a missing key, or a missing field in any row, throws JSONException.
                    JSONArray jArr = new JSONArray(response.getString("LeaveBalance"));
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject json = jArr.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("LeaveName", json.getString("LeaveName"));
                        map.put("Opening", json.getString("Opening"));
                        map.put("Availed", json.getString("Availed"));
                        map.put("Balance", json.getString("Balance"));
                        listData.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Drops the rows parsed before the failure, so a malformed reply shows the
                    // error text instead of a partial table.
                    listData.clear();
                }
                // An empty array and a parse failure end the same way: the error view appears and
                // no adapter is set.
                if (listData.isEmpty()) {
                    txtError.setVisibility(View.VISIBLE);
                } else {
                    grid.setAdapter(new LeaveBalanceAdapter(LeaveBalance.this, listData));
                }
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Falls back to the error's own toString when its type matches none of the
                // branches below; the error text view is shown on every failure.
                String errorMsg = error.toString();
                hidepDialog();
                txtError.setVisibility(View.VISIBLE);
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
        });
        // Sets a 30000 ms initial timeout per attempt, with Volley's default retry count and
        // backoff multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, Constant.tag_json_obj);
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
                // CLEAR_TOP brings an existing MainActivity forward instead of stacking another
                // copy; the settings string is re-supplied from MainActivity's static field under
                // the same "Array" extra that login uses.
                startActivity(new Intent(LeaveBalance.this, MainActivity.class)
                        .putExtra("Array", MainActivity.array)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so items matched by neither case are also reported as
        // handled.
        return true;
    }

    private void showpDialog() {
        // The guard keeps a second call from showing the dialog again while it is already up.
        if (!pDialog.isShowing()) {
            pDialog.show();
            // Set after show() so the custom spinner layout replaces the content the dialog builds
            // when it is first shown; the transparent window background leaves only the spinner
            // visible.
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Binds each map to a row_leave_balance view, reading values by the same four keys the
     * response listener writes; positions double as item ids.
     */
    public class LeaveBalanceAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<HashMap<String, String>> mItems;

        LeaveBalanceAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the row and caches its four text views only for a new row; recycled rows
            // reuse the holder stored in the view tag, so every field is reassigned below.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_leave_balance, parent, false);
                holder = new ViewHolder();
                holder.txtLeaveName = convertView.findViewById(R.id.txtLeaveName);
                holder.txtOpening = convertView.findViewById(R.id.txtOpening);
                holder.txtAvailed = convertView.findViewById(R.id.txtAvailed);
                holder.txtBalance = convertView.findViewById(R.id.txtBalance);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, String> item = mItems.get(position);
            holder.txtLeaveName.setText(item.get("LeaveName"));
            holder.txtOpening.setText(item.get("Opening"));
            holder.txtAvailed.setText(item.get("Availed"));
            holder.txtBalance.setText(item.get("Balance"));
            return convertView;
        }

        private class ViewHolder {
            TextView txtLeaveName, txtOpening, txtAvailed, txtBalance;
        }
    }
}
