/*
 * Loads the signed-in user's reportees from the server and lists them by name. Tapping a row opens
 * TimeCardListActivity for that employee code, while the txtMyCard view opens it with no extras.
 * onCreate wires up the views and starts fetchReportees, which shows a blocking progress dialog
 * and sends one Volley GET. On the main-thread reply it either binds ReporteeAdapter to listData
 * or shows txtError. The adapter and the row click handler share listData, so a row position
 * indexes the same map in both, and every reply path ends by hiding the dialog.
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
import android.widget.AdapterView;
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

public class HODTimeTrack extends AppCompatActivity {

    /**
     * Non-cancelable, so the user cannot dismiss it while a request is in flight; showpDialog and
     * hidepDialog both check isShowing, so calling either one twice is harmless.
     */
    private ProgressDialog pDialog;
    private ListView listView;
    private TextView txtError;
    /**
     * Each entry holds the keys EmpCode and EmpName. It is replaced with a fresh list at the start
     * of every fetch, and the adapter keeps this same reference.
     */
    private ArrayList<HashMap<String, String>> listData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before fetchReportees reads the server address and user id from
        // PreferencesService.
        PreferencesService.init(this);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_hod_time_track);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Time Card");

        listView = findViewById(R.id.listView);
        txtError = findViewById(R.id.txtError);
        findViewById(R.id.txtMyCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HODTimeTrack.this, TimeCardListActivity.class));
            }
        });
        // The position maps straight into listData because the adapter was built on that list; the
        // "team" value for isFrom sets this launch apart from the txtMyCard one, which sends no
        // extras.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(HODTimeTrack.this, TimeCardListActivity.class)
                        .putExtra("code", listData.get(position).get("EmpCode"))
                        .putExtra("isFrom", "team"));
            }
        });

        fetchReportees();
    }

    private void fetchReportees() {
        showpDialog();
        listData = new ArrayList<>();
        // Joins the stored server address, the team path constant and the user id as the EmpCode
        // value, with no URL encoding.
        String url = PreferencesService.getInstance().getIP() + Constant.getTeamAttendance + "EmpCode=" + PreferencesService.getInstance().getUserId();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Becomes true only inside the loop, so an empty array leaves it false and
                        // the screen reports no records.
                        boolean flag = false;
                        try {
                            // Reads the field as text and then parses it again as an array.
                            JSONArray jArr = new JSONArray(response.getString("GetHODReporteeList"));
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject json = jArr.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("EmpCode", json.getString("EmpCode"));
                                map.put("EmpName", json.getString("EmpName"));
                                listData.add(map);
                                flag = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing EmpCode or EmpName in any row lands here; rows already
                            // added are then not shown and the error path runs.
                            flag = false;
                        }
                        if (flag) {
                            txtError.setVisibility(View.GONE);
                            // Sets a new adapter on every successful reply instead of updating an
                            // existing one.
                            listView.setAdapter(new ReporteeAdapter(HODTimeTrack.this, listData));
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Keeps the error's own text for any Volley error type not matched below;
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
        // Sets a 30 second initial socket timeout, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued through AppController under the shared Constant.tag_json_obj tag.
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The custom layout is set after show(), because showing the dialog first builds its
            // default progress content, which would replace a layout set earlier.
            pDialog.setContentView(R.layout.progress_bar);
            // The transparent window background leaves only the progress_bar layout visible.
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
                // CLEAR_TOP with NEW_TASK returns to MainActivity and closes the activities
                // stacked above it if it is already in the task; MainActivity.array goes along as
                // the Array extra, and this screen then finishes itself.
                Intent i = new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                break;

            // The action bar up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * Renders the list it was built with and is never told of changes, which is why each reply
     * builds a new adapter.
     */
    public class ReporteeAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<HashMap<String, String>> mItems;

        ReporteeAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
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
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are looked up only when a row is first inflated and are cached in a ViewHolder
            // tag; recycled rows reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_team_attendance, parent, false);
                holder = new ViewHolder();
                holder.txt_name = convertView.findViewById(R.id.txt_name);
                holder.txt_details = convertView.findViewById(R.id.txt_details);
                // The ">>" marker never changes, so it is set once at inflation and carries over
                // when the row is recycled.
                holder.txt_details.setText(">>");
                holder.ll_main = convertView.findViewById(R.id.ll_main);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The background is reset on every bind because a recycled view may come from a row of
            // the other parity: rows 0, 2 and 4 get grey_bg, and rows 1 and 3 get text_bg.
            if (position % 2 == 0) {
                holder.ll_main.setBackgroundResource(R.drawable.grey_bg);
            } else {
                holder.ll_main.setBackgroundResource(R.drawable.text_bg);
            }
            holder.txt_name.setText(mItems.get(position).get("EmpName"));
            return convertView;
        }

        private class ViewHolder {
            LinearLayout ll_main;
            TextView txt_name, txt_details;
        }
    }
}
