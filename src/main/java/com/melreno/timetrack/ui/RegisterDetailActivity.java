/*
 * Shows one register entry as label and value rows. onCreate reads "pos", "id" and "header" from
 * the starting intent. fetchDetail then picks the endpoint path from DETAIL_URLS by pos, sends one
 * GET through the shared Volley queue, and flattens every object in the returned array into
 * key/value maps for RegisterDetailAdapter. The progress dialog goes up before the request and
 * comes down on both success and error, and error messages are mapped the same way as in
 * RegisterActivity.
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDetailActivity extends AppCompatActivity {

    /**
     * Indexed by the "pos" extra, so this order is the contract with the caller: leave, OD,
     * manual, Coff, LWP, short leave, WFH, holiday. A pos outside 0..7 throws
     * ArrayIndexOutOfBoundsException in fetchDetail.
     */
    private static final String[] DETAIL_URLS = {Constant.getDetailedLeaveRegister, Constant.getDetailedODRegister,
            Constant.getDetailedManualRegister, Constant.getDetailedCoffRegister, Constant.getDetailedLWPRegister,
            Constant.getDetailedShortLeaveRegister, Constant.getDetailedWFHRegister, Constant.getDetailedHolidayRegister};
    /**
     * Not cancelable; only hidepDialog closes it, and it does so on both the response path and the
     * error path.
     */
    private ProgressDialog pDialog;
    private ListView grid;
    private TextView txtError;
    /**
     * Defaults to 0 when the intent has no "pos", which selects the first URL in DETAIL_URLS.
     */
    private int pos;
    /**
     * Read without a default and appended as the "Id" query value.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before fetchDetail reads the base address and user id through getInstance().
        PreferencesService.init(this);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_register_detail);
        pos = getIntent().getIntExtra("pos", 0);
        id = getIntent().getStringExtra("id");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is whatever the caller sent as "header".
        getSupportActionBar().setTitle(getIntent().getStringExtra("header"));
        grid = findViewById(R.id.grid);
        txtError = findViewById(R.id.txtError);

        fetchDetail();
    }

    private void fetchDetail() {
        showpDialog();
        // Local and final because the anonymous listener captures it, so each call fills a list of
        // its own.
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        // Built as base address, then DETAIL_URLS[pos], then "EmpCode=" with the user id and
        // "&Id=" with id; nothing is URL-encoded.
        String url = PreferencesService.getInstance().getIP() + DETAIL_URLS[pos] + "EmpCode=" + PreferencesService.getInstance().getUserId() + "&Id=" + id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean flag = false;
                        try {
                            // The records arrive under "GetTimeCardForPageLoad" as a string that
                            // is parsed again as a JSON array.
                            JSONArray jArr = new JSONArray(response.getString("GetTimeCardForPageLoad"));
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject json = jArr.getJSONObject(i);
                                // Every field of every record becomes its own row with no
                                // separator between records. For example, records with two fields
                                // and one field give three rows.
                                Iterator<String> keys = json.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("key", key);
                                    map.put("value", json.getString(key));
                                    listData.add(map);
                                }
                                // Set after each record even when the record has no fields, so an
                                // array of empty objects still installs an adapter with zero rows.
                                // Only an empty array or a parse error shows the error text.
                                flag = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A JSONException partway through resets flag, so rows already added
                            // are not shown.
                            flag = false;
                        }
                        if (flag) {
                            // Hidden on success in case the layout shows it by default.
                            txtError.setVisibility(View.GONE);
                            grid.setAdapter(new RegisterDetailAdapter(RegisterDetailActivity.this, listData));
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after either branch, so the dialog always closes once a response
                        // has been handled.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg = error.toString();
                // Hidden first so a failed request never leaves the dialog up.
                hidepDialog();
                // AuthFailureError reuses the network message; errors of any other type keep
                // error.toString().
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
        // 30000 ms initial timeout, with Volley's default retry count and backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home:
                // CLEAR_TOP with NEW_TASK brings an existing MainActivity forward, and finish()
                // also removes this screen.
                Intent i = new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Every item is reported as handled, even one matched by neither case.
        return true;
    }

    /**
     * Wraps the key/value list without copying it; each entry has the keys "key" and "value".
     */
    public class RegisterDetailAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<HashMap<String, String>> mItems;

        RegisterDetailAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
            this.context = context;
            this.mItems = mItems;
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
            // Inflated only when there is no view to recycle.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_register_list, parent, false);
                holder = new ViewHolder();
                holder.text1 = convertView.findViewById(R.id.text1);
                holder.text2 = convertView.findViewById(R.id.text2);
                // text3, text4 and img are hidden once, at inflation. Recycled rows keep that
                // state, so only text1 and text2 are updated on each bind.
                convertView.findViewById(R.id.text3).setVisibility(View.GONE);
                convertView.findViewById(R.id.text4).setVisibility(View.GONE);
                convertView.findViewById(R.id.img).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The field name goes in text1 and its value in text2.
            holder.text1.setText(mItems.get(position).get("key"));
            holder.text2.setText(mItems.get(position).get("value"));
            return convertView;
        }

        private class ViewHolder {
            TextView text1, text2;
        }
    }
}
