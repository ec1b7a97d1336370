/*
 * Records attendance punches and lists the employee's logged punches. onCreate reads the intent
 * extras, builds the fence list, wires the buttons and fetches the logs. A button press goes
 * through mark, which checks either a scanned QR code (finished in onActivityResult) or the last
 * known location against the fences. Only then does sendAttendance call the server. Each
 * successful mark fetches the logs again, which refreshes lastInOut, and the single toggle button
 * depends on that value. Both requests share one progress dialog.
 */
package com.melreno.timetrack.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.google.android.gms.maps.model.LatLng;
import com.melreno.timetrack.Constant;
import com.melreno.timetrack.R;
import com.melreno.timetrack.utils.AppController;
import com.melreno.timetrack.utils.PreferencesService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendenceActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int SCAN_REQUEST = 101;
    private ProgressDialog pDialog;
    private ListView listView;
    private TextView txtError;
    /**
     * lastInOut starts empty, so the toggle marks "In" until the logs show a last "In". inOut
     * carries the chosen direction across the QR scan round trip.
     */
    private String empCode, buttonPair, type, geoType, inOut, lastInOut = "";
    /**
     * Each fence is a map of strings with Lat, Lang and RangeForGeo. In QR mode it also needs
     * QRCodeValues.
     */
    private ArrayList<HashMap<String, String>> fences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the PreferencesService.getInstance calls below.
        PreferencesService.init(this);
        pDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a request is in flight.
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_attendence);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mark Attendance");

        buttonPair = getIntent().getStringExtra("ButtonPair");
        type = getIntent().getStringExtra("Type");
        geoType = getIntent().getStringExtra("IsGeoFancingType");
        empCode = getIntent().getStringExtra("EmpCode");
        // With no EmpCode extra, the screen works on the logged-in user's own attendance.
        if (empCode == null)
            empCode = PreferencesService.getInstance().getUserId();
        fences = new ArrayList<>();
        ArrayList<HashMap<String, String>> listData = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("listData");
        if (listData != null)
            fences.addAll(listData);
        // With no fence list passed in, one fence is built from the saved latitude, longitude and
        // range. It has no QRCodeValues entry, so in QR mode no scan can match it.
        if (fences.isEmpty()) {
            HashMap<String, String> site = new HashMap<>();
            site.put("Lat", PreferencesService.getInstance().getLatitude());
            site.put("Lang", PreferencesService.getInstance().getLongitude());
            site.put("RangeForGeo", PreferencesService.getInstance().getRange());
            fences.add(site);
        }

        listView = findViewById(R.id.listView);
        txtError = findViewById(R.id.txtError);
        Button btnIn = findViewById(R.id.btnIn);
        Button btnOut = findViewById(R.id.btnOut);
        Button btnMark = findViewById(R.id.btnMark);
        Button btnTeam = findViewById(R.id.btnTeam);
        btnIn.setOnClickListener(this);
        btnOut.setOnClickListener(this);
        btnMark.setOnClickListener(this);
        btnTeam.setOnClickListener(this);
        // "1" shows separate In and Out buttons. Any other value, including null, shows only the
        // single Mark button.
        if ("1".equals(buttonPair)) {
            btnMark.setVisibility(View.GONE);
        } else {
            btnIn.setVisibility(View.GONE);
            btnOut.setVisibility(View.GONE);
        }
        // The team button is made visible only for type "Marker", in any letter case. Otherwise it
        // keeps its layout default.
        if ("Marker".equalsIgnoreCase(type))
            btnTeam.setVisibility(View.VISIBLE);

        // This first fetch also sets lastInOut for the toggle button.
        getLogs();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnIn:
                mark("In");
                break;
            case R.id.btnOut:
                mark("Out");
                break;
            case R.id.btnMark:
                // If the last punch is "In", the toggle marks "Out". An empty value or "Out" marks
                // "In".
                mark(lastInOut.equalsIgnoreCase("In") ? "Out" : "In");
                break;
            case R.id.btnTeam:
                // Forwards the original listData extra, not the fences list, so a fallback fence
                // built from preferences is not passed on.
                startActivity(new Intent(this, AttendenceReporteeActivity.class)
                        .putExtra("ButtonPair", buttonPair)
                        .putExtra("Type", type)
                        .putExtra("IsGeoFancingType", geoType)
                        .putExtra("listData", getIntent().getSerializableExtra("listData")));
                break;
        }
    }

    @SuppressLint("MissingPermission")
    private void mark(String inOut) {
        // In QR mode, the direction is kept in a field because the scan result arrives later in
        // onActivityResult. The scan itself is handled by whatever app answers the SCAN intent
        // action.
        if ("QR".equalsIgnoreCase(geoType)) {
            this.inOut = inOut;
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN_REQUEST);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Takes the last known GPS location and falls back to the network provider. No fresh fix
        // is requested.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            // The first fence whose RangeForGeo is at least the distance wins. For example, with a
            // range of "100", a distance of 80 sends the punch, while 150 moves on to the next
            // fence. A fence missing one of these keys makes Double.parseDouble throw.
            for (HashMap<String, String> fence : fences) {
                double distance = Constant.getDistanceInMetersFromTwoLatLng(new LatLng(location.getLatitude(), location.getLongitude()),
                        new LatLng(Double.parseDouble(fence.get("Lat")), Double.parseDouble(fence.get("Lang"))));
                if (distance <= Double.parseDouble(fence.get("RangeForGeo"))) {
                    sendAttendance(inOut, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                    return;
                }
            }
        }
        // Reached both when no location is available and when no fence is in range, so both cases
        // show the same message.
        Toast.makeText(getApplicationContext(), "You are not within the attendance area", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and results for other request codes are ignored.
        if (requestCode != SCAN_REQUEST || resultCode != RESULT_OK)
            return;
        String code = data.getStringExtra("SCAN_RESULT");
        // The scanned text must equal a fence's QRCodeValues exactly. The fence's stored
        // coordinates are sent, not the device location.
        for (HashMap<String, String> fence : fences) {
            if (code.equals(fence.get("QRCodeValues"))) {
                sendAttendance(inOut, fence.get("Lat"), fence.get("Lang"));
                return;
            }
        }
        Toast.makeText(getApplicationContext(), "Invalid QR code", Toast.LENGTH_SHORT).show();
    }

    private void sendAttendance(String inOut, String lat, String lang) {
        showpDialog();
        // EmpCode may belong to another employee, while MarkedBy is always the logged-in user. The
        // values are concatenated raw, without URL encoding.
        String url = PreferencesService.getInstance().getIP() + Constant.MarkMyAttendence + "EmpCode=" + empCode
                + "&MarkedBy=" + PreferencesService.getInstance().getUserId() + "&InOut=" + inOut + "&Lat=" + lat + "&Lang=" + lang;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Shows the server's MSG field in a dialog, or a toast if that field
                            // is missing. In both cases the progress dialog is then hidden and the
                            // logs fetched again, so the list and lastInOut reflect the new punch.
                            new AlertDialog.Builder(AttendenceActivity.this)
                                    .setMessage(response.getString("MSG"))
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        hidepDialog();
                        getLogs();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(error);
            }
        });
        // Uses a 30-second timeout with Volley's default retry count and backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    private void getLogs() {
        showpDialog();
        // A fresh list is made for each request, so rows from an earlier fetch never carry over.
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        String url = PreferencesService.getInstance().getIP() + Constant.getListOfAttendence + "EmpCode=" + empCode;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // flag ends true only when at least one row parsed and no JSONException
                        // followed. An empty array or a failure partway through shows the error
                        // text and clears the list.
                        boolean flag = false;
                        try {
                            JSONArray jArr = new JSONArray(response.getString("MarkMyAttendanceLogs"));
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject json = jArr.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Time", json.getString("Time"));
                                map.put("InOut", json.getString("InOut"));
                                map.put("MarkedBy", json.getString("MarkedBy"));
                                listData.add(map);
                                flag = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            flag = false;
                        }
                        if (flag) {
                            // The toggle follows the InOut value of the last row, in the order the
                            // server sent them.
                            lastInOut = listData.get(listData.size() - 1).get("InOut");
                            txtError.setVisibility(View.GONE);
                            listView.setAdapter(new AttendenceAdapter(AttendenceActivity.this, listData));
                        } else {
                            lastInOut = "";
                            txtError.setVisibility(View.VISIBLE);
                            listView.setAdapter(null);
                        }
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure only a toast is shown. The current list and lastInOut keep
                // their previous values.
                showError(error);
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * Maps Volley error subclasses to user messages. AuthFailureError gets the same text as
     * NetworkError, and any other type falls back to error.toString().
     */
    private void showError(VolleyError error) {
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

    private void showpDialog() {
        // The guard avoids showing the dialog twice. The custom layout is set after show so that
        // it replaces the default progress view the dialog builds when it is first shown.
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
                // CLEAR_TOP removes the screens above an existing MainActivity. MainActivity.array
                // is passed back as the "Array" extra.
                Intent i = new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Binds each log map to a row showing Time, InOut and MarkedBy. Rows alternate backgrounds by
     * position: even positions grey_bg, odd positions text_bg.
     */
    public class AttendenceAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<HashMap<String, String>> mItems;

        AttendenceAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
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
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_attendence, parent, false);
                holder = new ViewHolder();
                holder.txtTime = convertView.findViewById(R.id.txtTime);
                holder.txtInOut = convertView.findViewById(R.id.txtInOut);
                holder.txtMarkedBy = convertView.findViewById(R.id.txtMarkedBy);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The background is set on every bind, because a recycled row may carry the other
            // background from its previous position.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.grey_bg);
            } else {
                convertView.setBackgroundResource(R.drawable.text_bg);
            }
            HashMap<String, String> item = mItems.get(position);
            holder.txtTime.setText(item.get("Time"));
            holder.txtInOut.setText(item.get("InOut"));
            holder.txtMarkedBy.setText(item.get("MarkedBy"));
            return convertView;
        }

        private class ViewHolder {
            TextView txtTime, txtInOut, txtMarkedBy;
        }
    }
}
