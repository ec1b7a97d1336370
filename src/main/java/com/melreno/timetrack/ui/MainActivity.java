/*
 * Drives the home screen: a JSON string passed in the launching intent decides which feature tiles
 * the employee may open, and each tap either starts that feature or shows a not-authorized toast.
 * On creation the activity checks for an app update, loads the employee name and today's in-time,
 * and quietly loads the profile picture. It refreshes the notification count each time it resumes.
 * Every server call is a Volley GET built from the stored server address and user id, queued
 * through AppController with a 30-second initial timeout. One shared progress dialog is shown and
 * hidden around the calls that block the user.
 */
package com.melreno.timetrack.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bumptech.glide.Glide;
import com.melreno.timetrack.Constant;
import com.melreno.timetrack.ForceUpdateChecker;
import com.melreno.timetrack.R;
import com.melreno.timetrack.marshmallowpermissions.ActivityManagePermission;
import com.melreno.timetrack.marshmallowpermissions.PermissionResult;
import com.melreno.timetrack.utils.AppController;
import com.melreno.timetrack.utils.PreferencesService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityManagePermission implements View.OnClickListener, ForceUpdateChecker.OnUpdateNeededListener {
    private ProgressDialog pDialog;
    private ImageView img_profile;
    private TextView txt_name, txt_time, txtCount;
    /**
     * Raw JSON string from the launching intent. Because it is static, it is shared by every
     * instance of this activity.
     */
    public static String array;
    /**
     * Each flag holds the string the server sent for one tile. The flags are filled by position in
     * onCreate and read in onClick, where only "1" (compared ignoring case) enables the tile.
     */
    private String ischart, istimecard, isattendance, isapplication, ispending, isregister, isholiday, isnotice, isnotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesService.init(this);
        pDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, so it stays up until a response or error
        // handler hides it.
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_main);
        LinearLayout btn_graph = findViewById(R.id.btn_graph);
        LinearLayout btn_attendence = findViewById(R.id.btn_attendence);
        LinearLayout application = findViewById(R.id.application);
        LinearLayout register = findViewById(R.id.register);
        LinearLayout approve_pending = findViewById(R.id.approve_pending);
        LinearLayout timecard = findViewById(R.id.timecard);
        LinearLayout holiday = findViewById(R.id.holiday);
        LinearLayout notice = findViewById(R.id.notice);
        LinearLayout message = findViewById(R.id.message);
        img_profile = findViewById(R.id.img_profile);
        txt_name = findViewById(R.id.txt_name);
        txt_time = findViewById(R.id.txt_time);
        txtCount = findViewById(R.id.txtCount);
        btn_graph.setOnClickListener(this);
        btn_attendence.setOnClickListener(this);
        application.setOnClickListener(this);
        register.setOnClickListener(this);
        approve_pending.setOnClickListener(this);
        timecard.setOnClickListener(this);
        holiday.setOnClickListener(this);
        notice.setOnClickListener(this);
        message.setOnClickListener(this);
        img_profile.setOnClickListener(this);
        // Expected to be a JSON object string whose "HomepageSettings" key holds an array of
        // single-flag objects.
        array = getIntent().getStringExtra("Array");
        try {

            JSONArray arr = new JSONObject(array).getJSONArray("HomepageSettings");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Flags are assigned by array position, not by searching for keys. Element 0 must
                // carry "Attendance-Chart", element 1 "Time-Card", and so on. If an element lacks
                // its expected key, getString throws and the loop stops, so later flags are never
                // assigned. Elements past index 8 are ignored.
                switch (i) {
                    case 0:
                        ischart = obj.getString("Attendance-Chart");
                        break;
                    case 1:
                        istimecard = obj.getString("Time-Card");
                        break;
                    case 2:
                        isattendance = obj.getString("MarkMyAttendance");
                        break;
                    case 3:
                        isapplication = obj.getString("Application");
                        break;
                    case 4:
                        ispending = obj.getString("Pending-Application");
                        break;
                    case 5:
                        isregister = obj.getString("Application-Register");
                        break;
                    case 6:
                        isholiday = obj.getString("Holiday-List");
                        break;
                    case 7:
                        isnotice = obj.getString("Notice-Board");
                        break;
                    case 8:
                        isnotification = obj.getString("Notification");
                        break;
                }
            }

        } catch (JSONException e) {
            // Parse failures are only logged, so onCreate continues and still starts the network
            // calls below.
            e.printStackTrace();
        }

        // Registers this activity as the listener, so onUpdateNeeded below shows the update dialog
        // when the checker reports one.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();

        getNameTime();

        // Passing false loads the picture without the progress dialog, so it does not overlap the
        // one getNameTime just showed. A tap on the picture reloads it with the dialog.
        getProfile(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_graph:
                if (ischart.equalsIgnoreCase("1"))
                    startActivity(new Intent(getApplicationContext(), GraphActivity.class));
                else
                    Toast.makeText(this, "You are not authorized to view this service", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_attendence:
                // Marking attendance needs both location permissions and the camera. Only when all
                // are granted are the attendance settings fetched. A denial does nothing.
                if (isattendance.equalsIgnoreCase("1"))
                    askCompactPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION"}, new PermissionResult() {
                        @Override
                        public void permissionGranted() {
                            GetMarkMyAttendanceForEmployee();
                        }

                        @Override
                        public void permissionDenied() {
                        }
                    });
                else
                    Toast.makeText(this, "You are not authorized to view this service", Toast.LENGTH_SHORT).show();
                break;
            case R.id.application:
                if (isapplication.equalsIgnoreCase("1"))
                    startActivity(new Intent(getApplicationContext(), ApplicationActivity.class));
                else
                    Toast.makeText(this, "You are not authorized to view this service", Toast.LENGTH_SHORT).show();
                break;
            case R.id.register:
                if (isregister.equalsIgnoreCase("1"))
                    startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
                else
                    Toast.makeText(this, "You are not authorized to view this service", Toast.LENGTH_SHORT).show();
                break;
            case R.id.approve_pending:
                // The pending-applications and time-card tiles also branch on the stored HOD flag,
                // opening the HOD screen instead of the employee screen.
                if (ispending.equalsIgnoreCase("1")) {
                    if (PreferencesService.getInstance().getIsHod())
                        startActivity(new Intent(getApplicationContext(), HODPendingApplication.class));
                    else
                        startActivity(new Intent(getApplicationContext(), PendingApproveActivity.class));
                } else {
                    Toast.makeText(this, "You are not authorized to view this service", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.timecard:
                if (istimecard.equalsIgnoreCase("1")) {
                    if (PreferencesService.getInstance().getIsHod())
                        startActivity(new Intent(getApplicationContext(), HODTimeTrack.class));
                    else
                        startActivity(new Intent(getApplicationContext(), TimeCardListActivity.class));
                } else
                    Toast.makeText(this, "You are not authorized to view this service", Toast.LENGTH_SHORT).show();
                break;
            case R.id.holiday:
                if (isholiday.equalsIgnoreCase("1"))
                    startActivity(new Intent(getApplicationContext(), HolidayActivity.class));
                else
                    Toast.makeText(this, "You are not authorized to view this service", Toast.LENGTH_SHORT).show();
                break;
            case R.id.notice:
                if (isnotice.equalsIgnoreCase("1"))
                    startActivity(new Intent(getApplicationContext(), NoticeBoardActivity.class));
                else
                    Toast.makeText(this, "You are not authorized to view this service", Toast.LENGTH_SHORT).show();
                break;
            case R.id.message:
                if (isnotification.equalsIgnoreCase("1"))
                    startActivity(new Intent(getApplicationContext(), NotificationActivity.class));
                else
                    Toast.makeText(this, "You are not authorized to view this service", Toast.LENGTH_SHORT).show();
                break;
            case R.id.img_profile:
                getProfile(true);
                break;
        }
    }

    /**
     * Opens the update URL in whichever app handles ACTION_VIEW for it. NEW_TASK lets that app
     * start in its own task.
     */
    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu) {
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The isShowing guard stops a second show when calls overlap. The custom layout and
     * transparent background are applied after show(), so only the progress_bar layout is visible.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * The guard makes this safe to call from every response path, even when the dialog was never
     * shown.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the badge updates after the user visits
        // another screen, such as notifications.
        getNotificationCount();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. Yes finishes this activity, and No only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Exit!")
                .setMessage("Are you sure you want to exit from app?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Fetches the home-page header. The response key "GetHomePageForEmployee" holds a JSON array
     * encoded as a string. Element 0 supplies "EmpName" and element 2 supplies "Today's In Time".
     * Every other element is ignored.
     */
    private void getNameTime() {
        showpDialog();
        String url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetHomePageForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId();
        Log.e("url", url);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The value is text that itself contains JSON, so it is read with
                            // getString and parsed a second time.
                            JSONArray array = new JSONArray(response.getString("GetHomePageForEmployee"));

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = array.getJSONObject(i);
                                switch (i) {
                                    case 0:
                                        txt_name.setText(json.getString("EmpName"));
                                        break;
                                    case 2:
                                        txt_time.setText("Today's In Time: " + json.getString("Today's In Time"));
                                        break;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        // Reached after both success and a parse failure, so the dialog always
                        // closes on a response.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Starts as Volley's own description, which is shown as-is for error types not
                // matched below. AuthFailureError deliberately reuses the connectivity message.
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
        // The 30000 ms value is the initial socket timeout. The retry count and backoff multiplier
        // stay at Volley's defaults.
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);


    }

    /**
     * Runs in the background with no dialog. Errors are ignored, so the badge keeps its previous
     * text when the call or parse fails.
     */
    private void getNotificationCount() {
        String url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetNotificationForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            txtCount.setText(response.getString("NotificationCount"));

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);


    }

    /**
     * Loads the attendance settings and hands them to AttendenceActivity. Only the first element
     * of the response array is read. Its "IsGeoFancingCoOrdinates" field is another JSON-encoded
     * array, and each entry becomes a map holding Lat, Lang, RangeForGeo and QRCodeValues.
     */
    private void GetMarkMyAttendanceForEmployee() {
        showpDialog();
        String url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetMarkMyAttendanceForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId();
        Log.e("url", url);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The dialog is hidden before parsing, so it closes even when parsing
                        // throws.
                        hidepDialog();
                        try {
                            Log.e("response", response.toString());

                            JSONArray array = new JSONArray(response.getString("GetMarkMyAttendanceForEmployee"));
                            JSONObject json = array.getJSONObject(0);

                            JSONArray jsonArray = new JSONArray(json.getString("IsGeoFancingCoOrdinates"));
                            ArrayList listData = new ArrayList();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                HashMap Data = new HashMap();
                                Data.put("Lat", jsonObject.optString("Lat"));
                                // optString does not throw on a missing key, so one incomplete
                                // coordinate entry does not abort the list.
                                Data.put("Lang", jsonObject.optString("Lang"));
                                Data.put("RangeForGeo", jsonObject.optString("RangeForGeo"));
                                Data.put("QRCodeValues", jsonObject.optString("QRCodeValues"));
                                listData.add(Data);
                            }
                            // The list is passed as a Serializable extra alongside the
                            // button-pair, type and geofencing-type strings from the same first
                            // element.
                            startActivity(new Intent(getApplicationContext(), AttendenceActivity.class).putExtra("ButtonPair", json.optString("ButtonPair")).putExtra("Type", json.optString("Type")).putExtra("IsGeoFancingType", json.optString("IsGeoFancingType")).putExtra("listData", listData));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Something going wong", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * The flag b decides whether this call shows and hides the progress dialog. The response and
     * error handlers read the same flag, so a silent call never hides a dialog that another
     * request showed.
     */
    private void getProfile(boolean b) {
        if (b)
            showpDialog();
        String url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetProfileForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("profle", response.toString());
                        try {
                            // Glide shows the bundled profile_pic while loading and also when the
                            // URL fails to load. A missing "ProfilePic" key skips loading
                            // entirely.
                            Glide.with(getApplicationContext()).load(response.getString("ProfilePic")).placeholder(R.drawable.profile_pic).error(R.drawable.profile_pic).into(img_profile);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (b)
                            hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (b)
                    hidepDialog();
            }
        });
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * The dialog cannot be cancelled by tapping outside it. YES opens the store link, and REMIND
     * ME LATER only closes the dialog. Because the check runs in onCreate, the prompt returns the
     * next time this screen is created.
     */
    @Override
    public void onUpdateNeeded(final String updateUrl) {
        new AlertDialog.Builder(this)
                .setTitle("New Version Available")
                .setCancelable(false)
                .setMessage("Update to the newer version of app is available on play store, click on yes to update it now..!!")
                .setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                redirectStore(updateUrl);
                            }
                        }).setNegativeButton("REMIND ME LATER",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }
}
