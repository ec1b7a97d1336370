/*
 * Shows the signed-in user's team members and opens the attendance screen for the one tapped.
 * onCreate initialises PreferencesService, then getTeamAttendanceList sends a Volley GET through
 * AppController's queue. On success the JSON is parsed into maps keyed EmpCode and EmpName and
 * handed to the inner TeamAttendanceAdepter, and failures are reported in a toast. A progress
 * dialog is shown while the request runs and hidden on either outcome. A row click carries extras
 * received by this activity on to AttendenceActivity, along with the chosen employee's code.
 */
package com.melreno.timetrack.ui;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melreno.timetrack.R;
import com.melreno.timetrack.utils.AppController;
import com.melreno.timetrack.utils.PreferencesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendenceReporteeActivity extends AppCompatActivity {

    private ListView listView;
    private ProgressDialog pDialog;
    private TeamAttendanceAdepter adepter;
    /**
     * Replaced with a new list on each call to getTeamAttendanceList and shared with the adapter,
     * which reads it directly.
     */
    private List<HashMap<String, String>> attendenceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferencesService must be initialised before getTeamAttendanceList reads the server
        // address and user id from it.
        PreferencesService.init(getApplicationContext());
        setContentView(R.layout.activity_team_attendence);
        pDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while the request runs, and only
        // hidepDialog closes it.
        pDialog.setCancelable(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Team Attendance");
        listView = findViewById(R.id.listView);

        getTeamAttendanceList();
    }

    /**
     * The isShowing check makes repeated calls harmless. The custom progress layout is set after
     * show() so it replaces the content the dialog sets up when first shown, and the window
     * background is made transparent so only that layout appears.
     */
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

    public void getTeamAttendanceList() {
        attendenceList = new ArrayList<>();
        showpDialog();
        // The stored server address is used as a prefix exactly as stored, with no separator
        // added, followed by the service path and the user's id as EmpCode.
        String url = PreferencesService.getInstance().getIP()
                + "MobileAppService/Service1.svc/AttendaceMarkerDetails?EmpCode="
                + PreferencesService.getInstance().getUserId();
        Log.e("response", url);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONArray array = obj.getJSONArray("TeamAttendance");
                            // Only the first TeamAttendance entry is read. An empty array, or an
                            // entry missing EmpCode or EmpName, throws JSONException. The
                            // exception is caught and told in a toast, and rows parsed before it
                            // are not shown because the adapter is never set.
                            JSONObject object = array.getJSONObject(0);
                            // Each employee becomes one map holding only EmpCode and EmpName, and
                            // any other fields are ignored.
                            JSONArray employeeList = object.getJSONArray("EmployeeList");
                            for (int i = 0; i < employeeList.length(); i++) {
                                object = employeeList.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("EmpCode", object.getString("EmpCode"));
                                hashMap.put("EmpName", object.getString("EmpName"));

                                attendenceList.add(hashMap);
                            }
                            adepter = new TeamAttendanceAdepter(getApplicationContext(), attendenceList);
                            listView.setAdapter(adepter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both the parsed case and the caught case, so the dialog
                        // closes either way.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The Volley error's own text is the default, and the instanceof chain replaces it
                // with a friendlier message for known types. NetworkError is checked first, so any
                // of its subclasses gets that message.
                String message = error.toString();
                hidepDialog();
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Auth Failure Error!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(AttendenceReporteeActivity.this.getApplicationContext(),
                        message, Toast.LENGTH_SHORT).show();
            }
        });
        // The request runs asynchronously. Volley calls both listeners back on the main thread,
        // which lets them touch the views and the dialog.
        AppController.getInstance().addToRequestQueue(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_home:
                // Home restarts MainActivity with its static array. CLEAR_TOP removes activities
                // above an existing MainActivity instead of stacking a new one, and this activity
                // also finishes itself.
                Intent intent = new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;

            case android.R.id.home:
                onBackPressed();
                break;

        }
        return true;
    }

    /**
     * Adapter over the parsed maps, shown as alternating striped rows of names. Item ids are just
     * positions.
     */
    public class TeamAttendanceAdepter extends BaseAdapter {

        private Context context;
        private List<HashMap<String, String>> list;

        TeamAttendanceAdepter(Context context, List<HashMap<String, String>> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TeamAttendanceHolder holder;
            // Each row's views are inflated and looked up once and kept in a holder tag. The ">>"
            // label never changes, so it is set only at inflation.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_team_attendance, parent,
                        false);
                holder = new TeamAttendanceHolder();
                holder.txt_name = convertView.findViewById(R.id.txt_name);
                holder.txt_details = convertView.findViewById(R.id.txt_details);
                holder.txt_details.setText(">>");
                holder.ll_main = convertView.findViewById(R.id.ll_main);

                convertView.setTag(holder);
            } else {
                holder = (TeamAttendanceHolder) convertView.getTag();
            }
            // Even positions get the grey background and odd ones the text background. This is set
            // on every bind because a recycled row may come from the other parity.
            if (position % 2 == 0) {
                holder.ll_main.setBackgroundResource(R.drawable.grey_bg);
            } else {
                holder.ll_main.setBackgroundResource(R.drawable.text_bg);
            }

            holder.txt_name.setText(list.get(position).get("EmpName"));
            // The listener is replaced on every bind so a recycled row opens the employee now at
            // its position. ButtonPair, Type, IsGeoFancingType and listData are copied from this
            // activity's own intent, and the list screen finishes so back does not return to it.
            holder.ll_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity( new Intent(context,AttendenceActivity.class)
                            .putExtra("ButtonPair",getIntent().getStringExtra("ButtonPair"))
                            .putExtra("Type",getIntent().getStringExtra("Type"))
                            .putExtra("IsGeoFancingType",getIntent().getStringExtra("IsGeoFancingType"))
                            .putExtra("listData",getIntent().getSerializableExtra("listData"))
                            .putExtra("EmpCode",list.get(position).get("EmpCode")));
                    finish();
                }
            });
            return convertView;
        }

        class TeamAttendanceHolder {

            LinearLayout ll_main;
            TextView txt_name, txt_details;
        }
    }

}
