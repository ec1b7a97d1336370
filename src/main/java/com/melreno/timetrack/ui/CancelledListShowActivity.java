/*
 * Lists applications waiting for cancellation for one application type and, for a head of
 * department, opens a detail screen when a row is tapped. The type and the title arrive as the
 * "key" and "header" intent extras. init maps the key to a column layout, sets columnCount and
 * calls one of two fetch methods. Each fetch builds a GET URL from the stored server address and
 * user id, turns the JSON array into maps keyed "Id", "text1", "text2" and "text3", and hands them
 * to RegisterListAdapter, which reads columnCount to decide how many date columns to format. A
 * progress dialog is shown before each request and dismissed in both callbacks, and onResume runs
 * init again so the list is fetched anew whenever the screen returns.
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
import com.android.volley.RetryPolicy;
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

public class CancelledListShowActivity extends AppCompatActivity {
    /**
     * Column headings above the list; init sets their text and visibility to match the row layout
     * for the current key.
     */
    private TextView text1,text2,text3,text4;
    /**
     * header becomes the action bar title and is forwarded to the detail screen; key is sent as
     * AppType, picks the column layout and chooses which JSON fields are read.
     */
    private String header,key;
    private ListView grid;
    /**
     * Replaced with a new adapter on every successful fetch.
     */
    private RegisterListAdapter adapter;
    private TextView txtError;
    private ProgressDialog pDialog;
    /**
     * 3 for the from/to date types and 2 for the single-date types; init writes it before the
     * fetch starts, and getView reads it for every row.
     */
    private int columnCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so the user cannot close it while a request runs; only hidepDialog
        // closes it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_register_list);

        // Read before init runs, because the headers, the URL and the field names all depend on
        // key.
        header=getIntent().getStringExtra("header");
        key=getIntent().getStringExtra("key");

        text1=findViewById(R.id.text1);
        text2=findViewById(R.id.text2);
        text3=findViewById(R.id.text3);
        text4=findViewById(R.id.text4);
        txtError=findViewById(R.id.txtError);
        grid=findViewById(R.id.grid);
        // The divider is removed because rows are told apart by the alternating backgrounds set in
        // getView.
        grid.setDivider(null);

        getSupportActionBar().setTitle(header);
        Log.e("Key",key);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      init();
    }

    /**
     * Sets the column headers and columnCount, then starts the fetch that matches the key. Leave, OutDoor,
     * CompOff and LWP share the two-date form, and the other keys use the one-date form.
     */
    @SuppressLint("SetTextI18n")
    private void init() {
        // Keys are compared ignoring case. Any key that matches no branch leaves the headers as in
        // the layout and starts no request.
        if (key.equalsIgnoreCase("Leave")){
            columnCount = 3;
            text1.setText("Name");
            text2.setText("From");
            text3.setText("To");
            text4.setVisibility(View.GONE);

            fetchLeaveRegisterData();
        }else if (key.equalsIgnoreCase("OutDoor")){
            columnCount = 3;
            text1.setText("Name");
            text2.setText("From");
            text3.setText("To");
            text4.setVisibility(View.GONE);

            fetchLeaveRegisterData();
        }else if (key.equalsIgnoreCase("CompOff")){
            columnCount = 3;
            text1.setText("Name");
            text2.setText("From");
            text3.setText("To");
            text4.setVisibility(View.GONE);

            fetchLeaveRegisterData();
        }else if (key.equalsIgnoreCase("LWP")){
            columnCount = 3;
            text1.setText("Name");
            text2.setText("From");
            text3.setText("To");
            text4.setVisibility(View.GONE);

            fetchLeaveRegisterData();
        }else if (key.equalsIgnoreCase("Manual")){
            columnCount = 2;
            text1.setText("Name");
            text2.setText("Exception Date");
            // Manual hides text3 and text4 with INVISIBLE, so they keep their space in the header
            // row, while the other single-date types collapse text4 with GONE.
            text3.setVisibility(View.INVISIBLE);
            text4.setVisibility(View.INVISIBLE);

            fetchManualRegisterData();
        } else if (key.equalsIgnoreCase("WFH")){
            columnCount = 2;
            text1.setText("Name");
            text2.setText("Work from Home Date");
            text3.setVisibility(View.INVISIBLE);
            text4.setVisibility(View.GONE);

            fetchManualRegisterData();
        }else if (key.equalsIgnoreCase("ShortLeave")){
            columnCount = 2;
            text1.setText("Name");
            text2.setText("Short leave Date");
            text3.setVisibility(View.INVISIBLE);
            text4.setVisibility(View.GONE);

            fetchManualRegisterData();
        }else if (key.equalsIgnoreCase("Holiday")){
            columnCount = 2;
            text1.setText("Name");
            text2.setText("Holiday Date");
            text3.setVisibility(View.INVISIBLE);
            text4.setVisibility(View.GONE);

            fetchManualRegisterData();
        }

    }

    /**
     * Requests the cancellation list for a two-date type and fills the list with name, from date
     * and to date.
     */
    private void fetchLeaveRegisterData() {

        showpDialog();
        // Final so the callback can fill it, and created on each call so rows from an earlier
        // fetch are not carried over.
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        String Url="";
        // A head of department who opened their own pending list gets the self URL. Other heads
        // get the department list, and everyone else gets the self URL.
        if (Constant.isHODPendingSelfClick){
            Url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetCancellationApplicationSelf?EmpCode=" + PreferencesService.getInstance().getUserId() + "&AppType=" + key;
        }else if (PreferencesService.getInstance().getIsHod()){
            Url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GETHODCancellationPendingApplicationList?EmpCode=" + PreferencesService.getInstance().getUserId() + "&AppType=" + key;
        }else {
            Url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetCancellationApplicationSelf?EmpCode=" + PreferencesService.getInstance().getUserId() + "&AppType=" + key;
        }

        // Creating volley request obj
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                Url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JSONArray array;
                boolean flag=false;
                try {
                    // The array arrives as a string under this key and is parsed a second time; a
                    // missing key or malformed text throws JSONException.
                    array=new JSONArray(response.getString("PendingLeaveApplicationsForCancellation"));

                    for (int i = 0; i <array.length(); i++) {
                        JSONObject obj=array.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("Id", obj.getString("Id"));
                        map.put("text1",obj.getString("EmpName"));
                        map.put("text2",obj.getString("FromDate"));
                        map.put("text3",obj.getString("ToDate"));

                        listData.add(map);
                        // Set only once a row has been added, so an empty array leaves it false
                        // and leads to the not-found state.
                        flag=true;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSONException at any row clears the flag, so rows parsed before it are
                    // dropped and the not-found state is shown instead.
                    flag=false;
                }
                if (flag){

                    txtError.setVisibility(View.GONE);
                    adapter = new RegisterListAdapter(CancelledListShowActivity.this, listData);
                    grid.setAdapter(adapter);
                }else {
                    txtError.setVisibility(View.VISIBLE);
                    // A null adapter clears rows left from an earlier fetch.
                    grid.setAdapter(null);
                    Toast.makeText(getApplicationContext(),"Record not found",Toast.LENGTH_SHORT).show();
                }
                // Dismissed only after the list has been updated, on both the found and the
                // not-found path.
                hidepDialog();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the dialog is closed first and the list keeps whatever it
                // showed before.
                hidepDialog();
               String err=null;
                // Each Volley error subclass maps to its own message; AuthFailureError reuses the
                // network message.
                if (error instanceof NetworkError) {
                    err = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    err = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    err = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    err = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    err = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(),err,Toast.LENGTH_SHORT).show();
            }
        });
        // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }
    /**
     * Requests the cancellation list for a single-date type; it picks the URL and shows the found
     * or not-found state the same way as fetchLeaveRegisterData, but the array key and the date
     * field depend on key.
     */
    private void fetchManualRegisterData() {

        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        String Url="";
        if (Constant.isHODPendingSelfClick){
            Url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetCancellationApplicationSelf?EmpCode=" + PreferencesService.getInstance().getUserId() + "&AppType=" + key;
        }else if (PreferencesService.getInstance().getIsHod()){
            Url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GETHODCancellationPendingApplicationList?EmpCode=" + PreferencesService.getInstance().getUserId() + "&AppType=" + key;
        }else {
            Url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetCancellationApplicationSelf?EmpCode=" + PreferencesService.getInstance().getUserId() + "&AppType=" + key;
        }
        // Creating volley request obj
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                Url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JSONArray array;
                boolean flag=false;
                try {
                    // Holiday data sits under its own response key, while Manual, WFH and
                    // ShortLeave share the key used by the two-date fetch.
                    if (key.equalsIgnoreCase("Holiday")) {
                        array = new JSONArray(response.getString("GetCancellationApplicationsList_App_Holiday"));
                    }else{
                    array=new JSONArray(response.getString("PendingLeaveApplicationsForCancellation"));
                    }
                    for (int i = 0; i <array.length(); i++) {
                        JSONObject obj=array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                            map.put("Id", obj.getString("Id"));
                            map.put("text1",obj.getString("EmpName"));
                            // Each type copies its own date field into "text2". "text3" is never
                            // set here, so the two-column path in getView reads only "text2".
                            if (key.equalsIgnoreCase("Manual"))
                                map.put("text2",obj.getString("ExceptionDate"));
                            if (key.equalsIgnoreCase("WFH"))
                                map.put("text2",obj.getString("WFHFromDate"));
                            if (key.equalsIgnoreCase("ShortLeave"))
                                map.put("text2",obj.getString("SLDate"));
                            if (key.equalsIgnoreCase("Holiday"))
                                map.put("text2",obj.getString("HolidayDate"));
                        listData.add(map);
                        flag=true;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    flag=false;
                }
                if (flag){
                    txtError.setVisibility(View.GONE);
                    adapter = new RegisterListAdapter(CancelledListShowActivity.this, listData);
                    grid.setAdapter(adapter);
                }else {
                    txtError.setVisibility(View.VISIBLE);
                    grid.setAdapter(null);
                    Toast.makeText(getApplicationContext(),"Record not found",Toast.LENGTH_SHORT).show();
                }
                hidepDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String err=null;
                if (error instanceof NetworkError) {
                    err = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    err = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    err = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    err = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    err = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(),err,Toast.LENGTH_SHORT).show();
            }
        });
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);

    }

    /**
     * Shows one row per map built in the fetch callbacks, using columnCount from the enclosing activity to
     * choose the date columns.
     */
    public class RegisterListAdapter extends BaseAdapter {


        /**
         * Used to inflate rows and to start the detail activity from a row click.
         */
        private Context context;
        private ArrayList<HashMap<String, String>> mItems;

        /**
         * Keeps the list reference it is given; getCount and getView both read that same list.
         */
        RegisterListAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
            this.context = context;
            this.mItems = mItems;
        }

        @Override
        public int getCount() {return mItems.size();}

        @Override
        public HashMap<String, String> getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id because the maps carry no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;
            // A new row is inflated only when no recycled view is passed in; otherwise the cached
            // holder is taken from the row's tag.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.row_register_list, parent, false);

                holder = new ViewHolder();
                holder.text1= row.findViewById(R.id.text1);
                holder.text2= row.findViewById(R.id.text2);
                holder.text3= row.findViewById(R.id.text3);
                holder.text4= row.findViewById(R.id.text4);
                holder.llmain= row.findViewById(R.id.llmain);
                holder.img = row.findViewById(R.id.img);
                // The button's visibility is decided once, when the row is inflated, from the
                // head-of-department flag, and recycled rows keep that setting.
                if (PreferencesService.getInstance().getIsHod()){
                    holder.img.setVisibility(View.VISIBLE);
                }else{
                    holder.img.setVisibility(View.GONE);
                }
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Even positions get grey_bg and odd positions text_bg; this is set on every call
            // because a recycled row may carry the other background.
            if (position%2==0){
                holder.llmain.setBackgroundResource(R.drawable.grey_bg);
            }else{
                holder.llmain.setBackgroundResource(R.drawable.text_bg);
            }

            final HashMap<String, String> item = mItems.get(position);
            String temp;
            // df1 reads the server's day/month/year text with slashes, and df2 writes day, short
            // month name and year joined by dashes.
            SimpleDateFormat df1 = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy");

            // Both dates are reformatted. If either fails to parse, the raw "text2" and "text3"
            // strings are shown instead, and because the name is set before parsing it appears
            // either way.
            if (columnCount==3) {
                try {

                    holder.text1.setText(item.get("text1"));
                    Date date1 = df1.parse(item.get("text2"));
                    Date date2 = df1.parse(item.get("text3"));
                    temp = df2.format(date1);
                    holder.text2.setText(temp);
                    temp = df2.format(date2);
                    holder.text3.setText(temp);
                    holder.text4.setVisibility(View.GONE);

                } catch (ParseException e) {
                    e.printStackTrace();
                    holder.text2.setText(item.get("text2"));
                    holder.text3.setText(item.get("text3"));
                }
            }
            // Only "text2" is reformatted and text3 and text4 are hidden. On a parse failure the
            // raw "text2" is shown and the visibility of text3 and text4 is left unchanged.
            if (columnCount == 2) {
                try {

                    holder.text1.setText(item.get("text1"));
                    Date date1 = df1.parse(item.get("text2"));
                    temp = df2.format(date1);
                    holder.text2.setText(temp);
                    holder.text3.setVisibility(View.GONE);
                    holder.text4.setVisibility(View.GONE);

                } catch (ParseException e) {
                    e.printStackTrace();
                    holder.text2.setText(item.get("text2"));
                }
            }


            // A new listener is attached on every call and replaces the one from the row's earlier
            // position, so the click always uses the map for the current position.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a head of department viewing the department list opens the detail
                    // screen, passing the row's "Id" along with header and key.
                    if (PreferencesService.getInstance().getIsHod() && !Constant.isHODPendingSelfClick){
                        context.startActivity(new Intent(context, PenCanDetailActivity.class).putExtra("id",item.get("Id")).putExtra("header", header).putExtra("key",key));
                    }
                }
            });

            return row;
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {

            TextView text1,text2,text3,text4;
            LinearLayout llmain;
            ImageButton img;
        }}

    /**
     * Running init again resets the headers and repeats the fetch, so the list is requested anew
     * each time the activity resumes, for example after returning from the detail screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        init();
    }

    /**
     * The isShowing check stops a second show call from re-running the setup. The custom layout is
     * set after show, and the window background is made transparent so only the progress layout is
     * visible.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()){
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }

    }

    /**
     * Does nothing if the dialog is already closed.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The action bar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            // Returns to MainActivity with CLEAR_TOP and SINGLE_TOP, which removes the activities
            // above it and reuses the existing instance. It passes MainActivity.array, and finish
            // then ends this screen.
            case R.id.menu_home:
                startActivity(new Intent(this,MainActivity.class).putExtra("Array",MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                break;
        }
        // Returns true for every item, marking each as handled.
        return true;

    }


}
