/*
 * Shows every field of one day's time card as a key and value list. onCreate reads the date,
 * employee code and origin from the launching intent and calls fetchTimeCardData at once. That
 * method shows a blocking progress dialog, queues a Volley GET and returns. The response listener
 * turns the returned records into key/value maps, attaches a RegisterDetailsAdapter to the list
 * and hides the dialog; the error listener hides the dialog and shows a toast. The options menu
 * either returns to MainActivity or goes back.
 */
package com.melreno.timetrack.ui;

import android.annotation.SuppressLint;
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

public class TimeCardDetailsActivity extends AppCompatActivity {

    private ListView grid;
    /**
     * Set once from intent extras in onCreate and read when the request URL is built; isFrom equal
     * to "team", in any case, selects reporteeCode over the signed-in user's id.
     */
    private String reporteeCode, date, isFrom;
    private ProgressDialog pDialog;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(this);
        // Not cancelable, so back or an outside touch cannot close the progress dialog while a
        // request is pending; only hidepDialog closes it.
        pDialog.setCancelable(false);

        setContentView(R.layout.activity_tc_details);

        date = getIntent().getStringExtra("date");
        TextView txtHeader = findViewById(R.id.txtHeader);
        grid = findViewById(R.id.grid);
        // Enables the up arrow, whose android.R.id.home click onOptionsItemSelected maps to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        reporteeCode = getIntent().getStringExtra("code");
        isFrom = getIntent().getStringExtra("isFrom");

        txtHeader.setText("Time Card for : " + date);

        // Must run after grid, date and the extras are assigned, since the URL and the response
        // listener read them.
        fetchTimeCardData();
    }

    /**
     * Builds the URL from the stored extras, queues the request and returns at once; results
     * arrive later on the listeners, which fill listData, a fresh list for each call.
     */
    private void fetchTimeCardData() {
        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        String url;
        // A null isFrom, or any value other than "team", takes the self branch. Both branches call
        // the same endpoint and differ only in EmpCode: the reportee's code for team, otherwise
        // the stored user id. The date is appended as Tr_date exactly as it was passed in.
        if(isFrom !=null && isFrom.equalsIgnoreCase("team")){
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetDetailedTimeCardForSelf?EmpCode=" + reporteeCode + "&Tr_date=" + date;
        } else {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetDetailedTimeCardForSelf?EmpCode=" + PreferencesService.getInstance().getUserId() + "&Tr_date=" + date;
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        boolean flag = false;

                        try {
                            // The records arrive as a JSON array encoded inside the string field
                            // GetTimeCardForPageLoad, so it is read as a string and parsed again;
                            // a missing field or non-array text throws and lands in the catch.
                            JSONArray jArr = new JSONArray(response.getString("GetTimeCardForPageLoad"));
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject json = jArr.getJSONObject(i);
                                // Each key of each object becomes its own row, so an object with
                                // two keys adds two rows; for example {"In":"09:00","Out":"18:00"}
                                // gives the rows In=09:00 and Out=18:00.
                                Iterator<String> keys = json.keys();
                                while(keys.hasNext()){
                                    HashMap<String, String> map = new HashMap<>();
                                    String key = keys.next();
                                    map.put("key", key);
                                    map.put("value", json.getString(key));

                                    listData.add(map);
                                }
                                // flag becomes true once any array element is read, even an
                                // element with no keys; an empty array leaves it false.
                                flag = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Any parse failure, even after some rows were added, discards the
                            // partial listData and reports that no record was found.
                            flag = false;
                        }

                        if (flag) {
                            RegisterDetailsAdapter adapter = new RegisterDetailsAdapter(TimeCardDetailsActivity.this, listData);
                            grid.setAdapter(adapter);
                        } else {
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        // Runs on both branches, so the dialog closes whether or not rows were
                        // found.
                        hidepDialog();

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e1) {
                // Falls back to the error's own toString text for any VolleyError not matched
                // below.
                String errorMsg = e1.toString();

                // Hidden before the message is chosen, so a failed request never leaves the
                // non-cancelable dialog on screen.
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
        // Each attempt gets an initial timeout of 30000 ms, with Volley's default retry count and
        // backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued under Constant.tag_json_obj on the shared AppController queue; Volley delivers
        // the listener callbacks on the main thread, which lets them touch views directly.
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                Constant.tag_json_obj);
    }

    /**
     * Guarded so a second call while the dialog is showing does not show it again. The
     * progress_bar layout is set after show() so that it replaces the content the dialog builds
     * when first shown. The transparent background leaves only that layout visible.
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
     * Dismisses only when the dialog is showing, so calling it twice, or from both listeners, does
     * nothing extra.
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

            // Clears the activities above MainActivity, passes it the static MainActivity.array as
            // the Array extra, and finishes this screen.
            case R.id.menu_home:
                Intent i = new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, including items not matched above, so no click falls
        // through to the superclass.
        return true;
    }

    /***********************************************
     * ADAPTER CODE*********************************************************************************************************************************************************************************************************************
     *********************************************************************************************************************************************************************************/

    public class RegisterDetailsAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<HashMap<String, String>> mItems;

        /**
         * Keeps a reference to the caller's list rather than copying it; listData is fully built
         * before the adapter is created.
         */
        RegisterDetailsAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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
            // The row position serves as the id, since rows have no other stable key.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.row_register_list, parent, false);
                holder = new ViewHolder();
                holder.img = row.findViewById(R.id.img);
                holder.text1 = row.findViewById(R.id.text1);
                holder.text2 = row.findViewById(R.id.text2);
                holder.text3 = row.findViewById(R.id.text3);
                holder.text4 = row.findViewById(R.id.text4);
                holder.llmain = row.findViewById(R.id.llmain);

                // Done only at inflation. Nothing later makes these views visible, so recycled
                // rows keep them hidden and each row shows only text1 and text2.
                holder.img.setVisibility(View.GONE);
                holder.text3.setVisibility(View.GONE);
                holder.text4.setVisibility(View.GONE);

                row.setTag(holder);
            } else {
                // A recycled row already carries the ViewHolder that was stored in its tag at
                // inflation.
                holder = (ViewHolder) row.getTag();
            }

            HashMap<String, String> item = mItems.get(position);
            holder.text1.setText(item.get("key"));
            holder.text2.setText(item.get("value"));

            return row;
        }

        private class ViewHolder {
            ImageButton img;
            TextView text1, text2, text3, text4;
            LinearLayout llmain;
        }

    }
}
