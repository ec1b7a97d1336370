/*
 * Shows the signed-in employee's notifications in a list and lets the user read each one. onCreate
 * sets up the row click handler and then calls fetchNotifications. That method sends a Volley GET
 * built from the stored server address and user id, turns the reply into one string map per
 * notification, and hands the list to NotificationAdapter. Tapping a row shows its message in a
 * dialog, and if the row is unread, markRead reports it to the server. A successful reply raises
 * Constant.isNotificationChange and refetches the whole list, so the row is redrawn without bold.
 */
package com.melreno.timetrack.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {
    /**
     * Shared by showpDialog and hidepDialog. It is made non-cancelable in onCreate so the user
     * cannot dismiss it while a fetch is pending.
     */
    private ProgressDialog pDialog;
    private TextView txtError;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        PreferencesService.init(this);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        txtError = findViewById(R.id.txtError);
        listView = findViewById(R.id.listView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Notifications");
        // One handler serves every row: it shows the message and, only for unread rows, reports
        // the read.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // NotificationAdapter.getItem returns the row's map, so this cast matches what the
                // adapter stores.
                HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
                new AlertDialog.Builder(NotificationActivity.this)
                        .setMessage(item.get("Message"))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Only rows whose IsRead is "0" are reported; an already read row just shows the
                // dialog. The dialog opens before the request, so it stays up while markRead and
                // the refetch run.
                if (item.get("IsRead").equalsIgnoreCase("0")) {
                    markRead(item.get("Id"));
                }
            }
        });
        // Loads the list as soon as the screen is built; later refreshes come only from a
        // successful markRead.
        fetchNotifications();
    }

    /**
     * A new listData is built on every call, so each refresh replaces the adapter's rows rather
     * than appending to the old ones.
     */
    private void fetchNotifications() {
        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        // EmpCode is appended to the stored IP and endpoint constant as plain text, without URL
        // encoding.
        String url = PreferencesService.getInstance().getIP() + Constant.GetNotificationsForEmployee + "EmpCode=" + PreferencesService.getInstance().getUserId();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean success = false;
                        try {
                            // getString accepts either a nested array or a string holding one, and
                            // the result is parsed into a JSONArray either way.
                            JSONArray jsonArray = new JSONArray(response.getString("GetNotificationsForEmployee"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                HashMap<String, String> listMap = new HashMap<>();
                                listMap.put("Id", object.getString("Id"));
                                listMap.put("Date", object.getString("Date"));
                                listMap.put("Message", object.getString("Message"));
                                listMap.put("IsRead", object.getString("IsRead"));
                                listData.add(listMap);
                                // success becomes true only once a row is added, so an empty array
                                // ends in the "Record not found" branch, just like a parse
                                // failure.
                                success = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // One missing field rejects the whole reply, including rows already
                            // parsed, because the failure branch below shows no list.
                            success = false;
                        }
                        if (success) {
                            txtError.setVisibility(View.GONE);
                            listView.setAdapter(new NotificationAdapter(NotificationActivity.this, listData));
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            // A null adapter clears rows left over from an earlier fetch, such as
                            // the one before a markRead refresh.
                            listView.setAdapter(null);
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        // Reached on both branches, so the spinner closes whether or not rows were
                        // found.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Starts from the error's own text, so an error type not matched below still
                // yields a message. AuthFailureError gets the same text as NetworkError.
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
        // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide Volley queue under the shared tag_json_obj tag.
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * Reports one notification as read. The id goes into the query unencoded, next to the same
     * EmpCode as the list fetch, and no progress dialog is shown for this call.
     */
    private void markRead(String id) {
        String url = PreferencesService.getInstance().getIP() + Constant.GetNotificationsIDForEmployeeRead + "EmpCode=" + PreferencesService.getInstance().getUserId() + "&Id=" + id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Success is compared as text, so "1" counts whether the server sends
                            // it as a string or as a number.
                            if (response.getString("Success").equalsIgnoreCase("1")) {
                                // Other screens can read this shared flag to learn that the
                                // notification state changed. The refetch then redraws this list,
                                // with the row in normal weight.
                                Constant.isNotificationChange = true;
                                fetchNotifications();
                            } else {
                                // If MSG is missing too, the JSONException below is caught and its
                                // text is shown instead.
                                Toast.makeText(getApplicationContext(), response.getString("MSG"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error-to-text mapping as fetchNotifications, but there is no spinner to
                // hide here.
                String errorMsg = error.toString();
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
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * Draws the list built by fetchNotifications, which it keeps by reference, as dated rows. A
     * row's message stays bold while the row is unread.
     */
    public class NotificationAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> mItems;

        NotificationAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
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
            // The position doubles as the id, since the maps carry no numeric key used by the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated and its views are looked up only once; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false);
                holder = new ViewHolder();
                holder.txtDate = convertView.findViewById(R.id.txtDate);
                holder.txtMessage = convertView.findViewById(R.id.txtMessage);
                holder.llmain = convertView.findViewById(R.id.llmain);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Even positions get grey_bg and odd ones get text_bg, so rows 0, 2 and 4 are grey.
            // The background is set on every bind because a recycled view keeps its previous one.
            if (position % 2 == 0) {
                holder.llmain.setBackgroundResource(R.drawable.grey_bg);
            } else {
                holder.llmain.setBackgroundResource(R.drawable.text_bg);
            }
            HashMap<String, String> item = mItems.get(position);
            // Dates arrive as day/month/year and are shown with a short month name: "05/03/2020"
            // becomes "05-Mar-2020" in an English locale. A date that fails to parse is shown as
            // received.
            SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MMM-yyyy");
            try {
                holder.txtDate.setText(targetFormat.format(curFormater.parse(item.get("Date"))));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.txtDate.setText(item.get("Date"));
            }
            holder.txtMessage.setText(item.get("Message"));
            // Both weights are set explicitly, because a recycled view would otherwise keep bold
            // from an unread row.
            holder.txtMessage.setTypeface(null, item.get("IsRead").equalsIgnoreCase("0") ? Typeface.BOLD : Typeface.NORMAL);
            return convertView;
        }

        private class ViewHolder {
            TextView txtDate, txtMessage;
            LinearLayout llmain;
        }
    }

    /**
     * Shows the dialog only if it is not already open. The content view is replaced after show(),
     * and the transparent window background leaves only the progress_bar layout visible.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Safe to call when nothing is showing, which both response paths rely on.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu_home item used by onOptionsItemSelected to jump back to MainActivity.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like Back. menu_home restarts MainActivity with MainActivity.array as the Array
        // extra, and CLEAR_TOP removes the screens above it; this screen then finishes.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_home:
                startActivity(new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
        // Returns true for every item, including ones matched by neither case.
        return true;
    }
}
