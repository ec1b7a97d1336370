/*
 * Shows one of eight self-service registers for the signed-in employee, picked by the "pos" extra,
 * and opens a detail screen when a row is tapped. On each resume, onResume relabels the header
 * cells for that register and calls one of three fetch methods. Each fetch method builds a GET URL
 * from the stored server address and user id, queues a Volley request, and turns the
 * "GetTimeCardForPageLoad" array into rows of text1..text4 maps for the inner adapter. The adapter
 * reads the same pos field to reformat dates and hide unused cells. showpDialog and hidepDialog
 * bracket every request, so the blocking spinner stays up until a success or error callback runs.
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
import com.melreno.timetrack.utils.AppController;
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

public class RegisterListActivity extends AppCompatActivity {

    /**
     * Blocking spinner shared by all three fetch methods. It is made non-cancelable in onCreate,
     * so only hidepDialog removes it.
     */
    private ProgressDialog pDialog;
    /**
     * Register type, 0 to 7, read once in onCreate and never changed afterwards. onResume, all
     * three fetch methods and every adapter row branch on it, so a new register type needs a
     * branch in each of those places.
     */
    private int pos;
    /**
     * Action bar title. It is also passed on to the detail screen when a row is tapped.
     */
    private String header;
    /**
     * text1 to text4 are the column headers above the list. txtError is shown only when a response
     * yields no rows.
     */
    private TextView text1, text2, text3, text4, txtError;
    /**
     * Hidden for every register except pos 0 and 4, the two layouts that keep all four columns.
     */
    private ImageButton errow;
    private ListView grid;
    /**
     * Rebuilt from scratch on each successful response, so rows are never merged with an earlier
     * fetch.
     */
    private RegisterListAdapter adapter;

    /**
     * Reads the intent extras and binds the header views. A missing "pos" extra defaults to 0, the
     * first register. Loading is left to onResume, so data is fetched again each time the screen
     * returns to the foreground, for example after the detail screen closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        // Non-cancelable, so the user cannot dismiss the spinner while a request is in flight.
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_register_list);
        pos = getIntent().getIntExtra("pos", 0);
        header = getIntent().getStringExtra("header");

        text1 = findViewById(R.id.text1);
        text2 = findViewById(R.id.text2);
        text3 = findViewById(R.id.text3);
        text4 = findViewById(R.id.text4);
        txtError = findViewById(R.id.txtError);
        errow = findViewById(R.id.errow);
        grid = findViewById(R.id.grid);
        // Removes the list's default divider.
        grid.setDivider(null);
        getSupportActionBar().setTitle(header);
        // The up arrow reaches onOptionsItemSelected as android.R.id.home and acts as Back there.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sets the header labels and column visibility for the current register, then starts its
     * fetch. Registers 0 and 4 use four columns and fetchLeaveRegisterData. Registers 1 and 6 use
     * three columns and fetchODRegisterData. Registers 2, 3, 5 and 7 use one date column plus
     * status and fetchManualRegisterData. A pos outside 0..7 fetches nothing and leaves the
     * layout's own header text.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        super.onResume();
        if (pos == 0) {
            this.text1.setText("From Date");
            this.text2.setText("To Date");
            this.text3.setText("Status");
            this.text4.setText("Leave Code");
            fetchLeaveRegisterData();
        } else if (pos == 1) {
            this.text1.setText("From Date");
            this.text2.setText("To Date");
            this.text3.setText("Status");
            // Hiding the fourth header here matches the adapter, which hides text4 in each row for
            // the same pos.
            this.text4.setVisibility(View.GONE);
            errow.setVisibility(View.INVISIBLE);
            fetchODRegisterData();
        } else if (pos == 2) {
            this.text1.setText("Exception Date");
            this.text2.setVisibility(View.GONE);
            this.text3.setText("Status");
            this.text4.setVisibility(View.GONE);
            errow.setVisibility(View.INVISIBLE);
            fetchManualRegisterData();
        } else if (pos == 3) {
            this.text1.setText("Compensatory off");
            this.text2.setVisibility(View.GONE);
            this.text3.setText("Status");
            this.text4.setVisibility(View.GONE);
            errow.setVisibility(View.INVISIBLE);
            fetchManualRegisterData();
        } else if (pos == 4) {
            this.text1.setText("From Date");
            this.text2.setText("To Date");
            this.text3.setText("Status");
            this.text4.setText("Leave Code");
            fetchLeaveRegisterData();
        } else if (pos == 5) {
            this.text1.setText("Short Leave Date");
            this.text2.setVisibility(View.GONE);
            this.text3.setText("Status");
            this.text4.setVisibility(View.GONE);
            errow.setVisibility(View.INVISIBLE);
            fetchManualRegisterData();
        } else if (pos == 6) {
            this.text1.setText("From Date");
            this.text2.setText("To Date");
            this.text3.setText("Status");
            this.text4.setVisibility(View.GONE);
            errow.setVisibility(View.INVISIBLE);
            fetchODRegisterData();
        } else if (pos == 7) {
            this.text1.setText("Holiday Date");
            this.text2.setVisibility(View.GONE);
            this.text3.setText("Status");
            this.text4.setVisibility(View.GONE);
            errow.setVisibility(View.INVISIBLE);
            fetchManualRegisterData();
        }
    }

    /**
     * Loads the list for pos 0 or pos 4. onResume calls it only for those two values, so one of
     * the two URLs is always chosen. Each array element becomes a map holding "Id", the from and
     * to dates, the status and the leave code, keyed text1 to text4 so the adapter can bind the
     * values by column.
     */
    private void fetchLeaveRegisterData() {
        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        // Stays empty for any pos other than 0 and 4. The callers never pass such a value.
        String url = "";
        if (pos == 0) {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetLeaveRegisterSelf?EmpCode=" + PreferencesService.getInstance().getUserId();
        }
        if (pos == 4) {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetLWPRegisterSelf?EmpCode=" + PreferencesService.getInstance().getUserId();
        }
        // The callbacks run on the main thread after the request completes. Both hide the spinner
        // that was shown at the top of this method.
        JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean success = false;
                try {
                    // The "GetTimeCardForPageLoad" value is read as text and parsed as an array.
                    JSONArray jsonArray = new JSONArray(response.getString("GetTimeCardForPageLoad"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        HashMap<String, String> listMap = new HashMap<>();
                        listMap.put("Id", object.getString("Id"));
                        listMap.put("text1", object.getString("FromDate"));
                        listMap.put("text2", object.getString("ToDate"));
                        listMap.put("text3", object.getString("Status"));
                        listMap.put("text4", object.getString("LeaveCode"));
                        listData.add(listMap);
                        // success becomes true only when at least one element is read. An empty
                        // array therefore takes the "Record not found" branch, the same as
                        // malformed JSON.
                        success = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }

                // A JSONException on any element, such as a missing "LeaveCode" key, sets success
                // to false. The rows parsed before it are then discarded and the error view is
                // shown.
                if (success) {
                    txtError.setVisibility(View.GONE);
                    adapter = new RegisterListAdapter(RegisterListActivity.this, listData);
                    grid.setAdapter(adapter);
                } else {
                    txtError.setVisibility(View.VISIBLE);
                    // Clearing the adapter removes rows left over from an earlier fetch, so the
                    // error view is not shown above stale data.
                    grid.setAdapter(null);
                    Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                }
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            // Maps the Volley error type to a user-facing toast. Any error that is none of the
            // five listed types is shown as its own toString(). AuthFailureError is reported with
            // the same connection message as NetworkError.
            @Override
            public void onErrorResponse(VolleyError error) {

                String message = error.toString();

                // The spinner is dismissed before the message is chosen, so it never outlives a
                // failed request.
                hidepDialog();
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });

        // Sets a 30000 ms socket timeout per attempt, with Volley's default retry count and
        // backoff multiplier. The spinner stays up across the retries until a final callback
        // arrives.
        mJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued under the shared JSON-object tag.
        AppController.getInstance().addToRequestQueue(mJsonObjectRequest, Constant.tag_json_obj);
    }

    /**
     * Loads the list for pos 1 or pos 6. It works the same way as fetchLeaveRegisterData, but each
     * row keeps only "Id", the two dates and the status. The adapter hides text4 for these two
     * registers.
     */
    private void fetchODRegisterData() {
        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        String url = "";
        if (pos == 1) {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetODRegisterSelf?EmpCode=" + PreferencesService.getInstance().getUserId();
        }
        if (pos == 6) {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetWFHRegisterSelf?EmpCode=" + PreferencesService.getInstance().getUserId();
        }
        JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean success = false;
                try {
                    // Same parsing contract as the leave register: the rows are all-or-nothing,
                    // and an empty array counts as "Record not found".
                    JSONArray jsonArray = new JSONArray(response.getString("GetTimeCardForPageLoad"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        HashMap<String, String> listMap = new HashMap<>();
                        listMap.put("Id", object.getString("Id"));
                        listMap.put("text1", object.getString("FromDate"));
                        listMap.put("text2", object.getString("ToDate"));
                        listMap.put("text3", object.getString("Status"));
                        listData.add(listMap);
                        success = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }

                if (success) {
                    txtError.setVisibility(View.GONE);
                    adapter = new RegisterListAdapter(RegisterListActivity.this, listData);
                    grid.setAdapter(adapter);
                } else {
                    txtError.setVisibility(View.VISIBLE);
                    grid.setAdapter(null);
                    Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                }
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String message = error.toString();

                hidepDialog();
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });

        mJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(mJsonObjectRequest, Constant.tag_json_obj);
    }

    /**
     * Loads the single-date registers for pos 2, 3, 5 and 7. Each uses its own endpoint and its
     * own date field name. Status goes into text2 rather than text3, because the adapter shows
     * only the first two row cells for these registers.
     */
    private void fetchManualRegisterData() {
        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        String url = "";
        if (pos == 2) {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetManualRegisterSelf?EmpCode=" + PreferencesService.getInstance().getUserId();
        }
        if (pos == 3) {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetCoffRegisterSelf?EmpCode=" + PreferencesService.getInstance().getUserId();
        }
        if (pos == 5) {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetShortLeaveRegisterSelf?EmpCode=" + PreferencesService.getInstance().getUserId();
        }
        if (pos == 7) {
            url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetHolidayRegisterSelf?EmpCode=" + PreferencesService.getInstance().getUserId();
        }
        JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean success = false;
                try {
                    JSONArray jsonArray = new JSONArray(response.getString("GetTimeCardForPageLoad"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        HashMap<String, String> listMap = new HashMap<>();
                        listMap.put("Id", object.getString("Id"));
                        // Only one of these four checks matches for a given pos. This sets text1
                        // from the date field that the chosen endpoint returns.
                        if (pos == 2) {
                            listMap.put("text1", object.getString("Exception_Date"));
                        }
                        if (pos == 3) {
                            listMap.put("text1", object.getString("CoffDate"));
                        }
                        if (pos == 5) {
                            listMap.put("text1", object.getString("ShortLeaveDate"));
                        }
                        if (pos == 7) {
                            listMap.put("text1", object.getString("Holiday_Date"));
                        }
                        // Rows for these registers have no text3 or text4 entry.
                        listMap.put("text2", object.getString("Status"));
                        listData.add(listMap);
                        success = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }

                if (success) {
                    txtError.setVisibility(View.GONE);
                    adapter = new RegisterListAdapter(RegisterListActivity.this, listData);
                    grid.setAdapter(adapter);
                } else {
                    txtError.setVisibility(View.VISIBLE);
                    grid.setAdapter(null);
                    Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                }
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String message = error.toString();

                hidepDialog();
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });

        mJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(mJsonObjectRequest, Constant.tag_json_obj);
    }

    /**
     * Binds the parsed maps to row views. It shares the activity's pos and header fields, so every
     * row of one screen uses the same column layout. A new adapter is built on each successful
     * fetch over that fetch's own list.
     */
    public class RegisterListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> mItems;

        RegisterListAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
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

        /**
         * Uses the row position as the id, because the maps hold the server "Id" only as text.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row or reuses a recycled one, paints alternating backgrounds, fills the
         * cells, then reformats dates for the current register. It also attaches a click handler
         * that opens the detail screen for the row's "Id".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The ViewHolder is kept as the view's tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_register_list, parent, false);
                holder = new ViewHolder();

                holder.text1 = convertView.findViewById(R.id.text1);
                holder.text2 = convertView.findViewById(R.id.text2);
                holder.text3 = convertView.findViewById(R.id.text3);
                holder.text4 = convertView.findViewById(R.id.text4);
                holder.llmain = convertView.findViewById(R.id.llmain);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Even positions get grey_bg and odd ones get text_bg. For example, rows 0 and 2 are
            // grey and row 1 is not. Both branches set a background, so a recycled row never keeps
            // the wrong stripe.
            if (position % 2 == 0) {
                holder.llmain.setBackgroundResource(R.drawable.grey_bg);
            } else {
                holder.llmain.setBackgroundResource(R.drawable.text_bg);
            }
            // Final, so the click listener below opens the detail screen for this row's item
            // rather than whatever the recycled view later shows.
            final HashMap<String, String> item = mItems.get(position);
            Date date = null, date1 = null;
            // Dates arrive as day/month/year and are shown with a short month name. For example,
            // "05/03/2021" becomes "05-Mar-2021", with the month name taken from the default
            // locale.
            SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MMM-yyyy");
            // Each cell first gets the text as sent, so a date that fails to parse never leaves a
            // recycled row showing another application's values.
            holder.text1.setText(item.get("text1"));
            holder.text2.setText(item.get("text2"));
            holder.text3.setText(item.get("text3"));
            holder.text4.setText(item.get("text4"));

            // For the four-column registers, both dates are reformatted. A ParseException on
            // either date leaves the raw text already set above.
            if (pos == 0) {
                try {
                    date = curFormater.parse(item.get("text1"));
                    date1 = curFormater.parse(item.get("text2"));
                    holder.text1.setText(targetFormat.format(date));
                    holder.text2.setText(targetFormat.format(date1));
                    holder.text3.setText(item.get("text3"));
                    holder.text4.setText(item.get("text4"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Same as the four-column case, but also hides text4. Because pos is fixed for the
            // screen's lifetime, every row hides the same cell and recycled rows need no
            // restoring.
            if (pos == 1) {
                try {
                    date = curFormater.parse(item.get("text1"));
                    date1 = curFormater.parse(item.get("text2"));
                    holder.text1.setText(targetFormat.format(date));
                    holder.text2.setText(targetFormat.format(date1));
                    holder.text3.setText(item.get("text3"));
                    holder.text4.setVisibility(View.GONE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // For registers 2, 3, 5 and 7, which have one date and a status, only text1 is
            // reformatted and text3 and text4 are hidden. If the date fails to parse, the hide
            // calls after it in the try block are skipped.
            if (pos == 2) {
                try {
                    date = curFormater.parse(item.get("text1"));
                    holder.text1.setText(targetFormat.format(date));
                    holder.text2.setText(item.get("text2"));
                    holder.text3.setVisibility(View.GONE);
                    holder.text4.setVisibility(View.GONE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (pos == 3) {
                try {
                    date = curFormater.parse(item.get("text1"));
                    holder.text1.setText(targetFormat.format(date));
                    holder.text2.setText(item.get("text2"));
                    holder.text3.setVisibility(View.GONE);
                    holder.text4.setVisibility(View.GONE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (pos == 4) {
                try {
                    date = curFormater.parse(item.get("text1"));
                    date1 = curFormater.parse(item.get("text2"));
                    holder.text1.setText(targetFormat.format(date));
                    holder.text2.setText(targetFormat.format(date1));
                    holder.text3.setText(item.get("text3"));
                    holder.text4.setText(item.get("text4"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (pos == 5) {
                try {
                    date = curFormater.parse(item.get("text1"));
                    holder.text1.setText(targetFormat.format(date));
                    holder.text2.setText(item.get("text2"));
                    holder.text3.setVisibility(View.GONE);
                    holder.text4.setVisibility(View.GONE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (pos == 6) {
                try {
                    date = curFormater.parse(item.get("text1"));
                    date1 = curFormater.parse(item.get("text2"));
                    holder.text1.setText(targetFormat.format(date));
                    holder.text2.setText(targetFormat.format(date1));
                    holder.text3.setText(item.get("text3"));
                    holder.text4.setVisibility(View.GONE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (pos == 7) {
                try {
                    date = curFormater.parse(item.get("text1"));
                    holder.text1.setText(targetFormat.format(date));
                    holder.text2.setText(item.get("text2"));
                    holder.text3.setVisibility(View.GONE);
                    holder.text4.setVisibility(View.GONE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


            // The listener is replaced on every bind. The detail screen receives the register
            // type, the server id as a string, and the same title.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, RegisterDetailActivity.class)
                            .putExtra("pos", pos)
                            .putExtra("id", item.get("Id"))
                            .putExtra("header", header));
                }
            });

            return convertView;
        }

        /**
         * Caches the four cells and the row container whose background alternates.
         */
        private class ViewHolder {
            TextView text1, text2, text3;
            TextView text4;
            LinearLayout llmain;
        }
    }

    /**
     * The isShowing guard keeps a second fetch from showing the dialog twice. The custom
     * progress_bar layout and the transparent window are applied after show(), so they replace the
     * content the dialog builds when it is first shown.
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
     * Both callbacks of every request call this method. The guard makes a call with no dialog
     * showing do nothing.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Returns true without inflating any items, so the options menu exists but is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * The home (up) button acts as Back. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }
}
