/*
 * Shows the holiday list for the signed-in user as a table with three columns: date, name and
 * type. onCreate reuses the register list layout, relabels its header and calls fetchHolidayList,
 * which shows a blocking progress dialog and sends one Volley GET. The reply is parsed into a list
 * of maps that HolidayAdapter renders, reformatting each date for display. An empty or malformed
 * reply clears the list and shows txtError, and every reply path ends by hiding the dialog.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HolidayActivity extends AppCompatActivity {
    /**
     * Non-cancelable, so the list cannot be used while a fetch runs.
     */
    private ProgressDialog pDialog;
    private TextView txtError;
    private ListView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_list);
        PreferencesService.init(this);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        ((TextView) findViewById(R.id.text1)).setText("Date");
        ((TextView) findViewById(R.id.text2)).setText("Holiday");
        ((TextView) findViewById(R.id.text3)).setText("Type");
        // The shared layout has a fourth header column that this screen does not use.
        findViewById(R.id.text4).setVisibility(View.GONE);
        // INVISIBLE rather than GONE, so the view still takes up its space in the header.
        findViewById(R.id.errow).setVisibility(View.INVISIBLE);
        txtError = findViewById(R.id.txtError);
        grid = findViewById(R.id.grid);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Holiday List");
        fetchHolidayList();
    }

    private void fetchHolidayList() {
        showpDialog();
        // A fresh local list on each fetch; it is final so the anonymous listener can fill it.
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        // Joins the server address, the holiday path constant and the user id as the EmpCode
        // value, with no encoding.
        String url = PreferencesService.getInstance().getIP() + Constant.getHoliday + "EmpCode=" + PreferencesService.getInstance().getUserId();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Set only inside the loop, so an empty array counts as no records.
                        boolean success = false;
                        try {
                            // Reads the field as text and then parses it again as an array.
                            JSONArray jsonArray = new JSONArray(response.getString("GetHolidayList"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                HashMap<String, String> listMap = new HashMap<>();
                                listMap.put("HolidayDate", object.getString("HolidayDate"));
                                listMap.put("HolidayName", object.getString("HolidayName"));
                                // All three keys must be present in every row; one missing key
                                // throws and sends the whole reply to the failure branch.
                                listMap.put("Type", object.getString("Type"));
                                listData.add(listMap);
                                success = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Rows added before the failure are discarded with the local list,
                            // because no adapter is built from them.
                            success = false;
                        }
                        if (success) {
                            txtError.setVisibility(View.GONE);
                            grid.setAdapter(new HolidayAdapter(HolidayActivity.this, listData));
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            // Clearing the adapter removes the rows of any earlier reply, so stale
                            // data is not shown beside the error text.
                            grid.setAdapter(null);
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Keeps the error's own text for Volley error types not matched below;
                // NetworkError and AuthFailureError share one message.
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
        });
        // Sets a 30 second initial timeout, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * Renders maps keyed by HolidayDate, HolidayName and Type from the list reference it was
     * given, and never changes that list.
     */
    public class HolidayAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> mItems;

        HolidayAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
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
            // Inflates the row and looks up its views only once, then caches them in a ViewHolder
            // tag that recycled rows reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_register_list, parent, false);
                holder = new ViewHolder();
                holder.text1 = convertView.findViewById(R.id.text1);
                holder.text2 = convertView.findViewById(R.id.text2);
                holder.text3 = convertView.findViewById(R.id.text3);
                holder.llmain = convertView.findViewById(R.id.llmain);
                // text4 and img are hidden only at inflation; recycled rows keep that state
                // because nothing makes them visible again.
                convertView.findViewById(R.id.text4).setVisibility(View.GONE);
                convertView.findViewById(R.id.img).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reset on every bind because recycled views may carry the other background: even rows
            // get grey_bg and odd rows get text_bg, so rows 0, 1 and 2 get grey, text_bg and grey.
            if (position % 2 == 0) {
                holder.llmain.setBackgroundResource(R.drawable.grey_bg);
            } else {
                holder.llmain.setBackgroundResource(R.drawable.text_bg);
            }
            HashMap<String, String> item = mItems.get(position);
            // Both formats are built on each bind with the default locale, so the short month name
            // follows the device language.
            SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MMM-yyyy");
            try {
                // Reads day, month and year separated by slashes, then writes the day, the short
                // month name and the four-digit year separated by dashes.
                holder.text1.setText(targetFormat.format(curFormater.parse(item.get("HolidayDate"))));
            } catch (ParseException e) {
                e.printStackTrace();
                // A date that fails to parse is shown exactly as received rather than leaving the
                // cell empty.
                holder.text1.setText(item.get("HolidayDate"));
            }
            holder.text2.setText(item.get("HolidayName"));
            holder.text3.setText(item.get("Type"));
            return convertView;
        }

        private class ViewHolder {
            TextView text1, text2, text3;
            LinearLayout llmain;
        }
    }

    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // Set after show() so it replaces the default progress content; the transparent
            // background leaves only this layout visible.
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
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_home:
                // Brings back MainActivity with the Array extra and clears the screens above it,
                // then finishes this one.
                startActivity(new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
        // Returns true for every item, handled or not.
        return true;
    }
}
