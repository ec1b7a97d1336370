/*
 * Shows the fields of one pending application and lets the viewer approve or reject it with a
 * remark. onCreate reads id, key and header from the launching intent. fetchDetail then loads the
 * application and turns each field of the first returned object into a name/value row for
 * DetailAdapter. The Approve and Reject buttons call sendAction, which picks the approval or
 * cancellation endpoint from the shared Constant.isPendingApprovalClick flag and sends the status
 * with the URL-encoded remark. The server's reply message appears in a dialog, and the screen
 * closes only when the server reports success.
 */
package com.melreno.timetrack.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PenCanDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private ProgressDialog pDialog;
    private ListView grid;
    private TextView txtError;
    private EditText edtRemark;
    /**
     * Both come from intent extras and are sent as Id and AppType on both requests. A missing
     * extra is concatenated as the text "null".
     */
    private String id, key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pen_can_detail);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        PreferencesService.init(this);

        id = getIntent().getStringExtra("id");
        key = getIntent().getStringExtra("key");
        grid = findViewById(R.id.grid);
        txtError = findViewById(R.id.txtError);
        edtRemark = findViewById(R.id.edtRemark);
        findViewById(R.id.btnApprove).setOnClickListener(this);
        findViewById(R.id.btnReject).setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("header"));

        fetchDetail();
    }

    private void fetchDetail() {
        showpDialog();
        final ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        // AppType and Id reuse the intent values unencoded, so the detail fetch and the later
        // approve or reject refer to the same application.
        String url = PreferencesService.getInstance().getIP() + Constant.getDetailedApplicationList + "EmpCode=" + PreferencesService.getInstance().getUserId() + "&AppType=" + key + "&Id=" + id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jArr = new JSONArray(response.getString("GETDetailedHODApplicationList"));
                            // Only the first object is used. An empty array leaves listData empty,
                            // which shows txtError.
                            if (jArr.length() > 0) {
                                JSONObject json = jArr.getJSONObject(0);
                                // Every key of that object becomes one row, in the order keys()
                                // yields them, so the reply decides which fields appear and how
                                // they are labelled. Each value is read as text.
                                Iterator<String> keys = json.keys();
                                while (keys.hasNext()) {
                                    HashMap<String, String> map = new HashMap<>();
                                    String k = keys.next();
                                    map.put("key", k);
                                    map.put("value", json.getString(k));
                                    listData.add(map);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Clearing drops rows added before the failure, so a bad reply shows
                            // the error rather than a partial list.
                            listData.clear();
                        }
                        if (!listData.isEmpty()) {
                            txtError.setVisibility(View.GONE);
                            grid.setAdapter(new DetailAdapter(PenCanDetailActivity.this, listData));
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                // On a network failure the empty-state text is shown alongside the toast.
                txtError.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), errorMessage(error), Toast.LENGTH_SHORT).show();
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    @Override
    public void onClick(View v) {
        // Both buttons go through sendAction and differ only in the status word sent to the
        // server.
        switch (v.getId()) {
            case R.id.btnApprove:
                sendAction("Approved");
                break;
            case R.id.btnReject:
                sendAction("Rejected");
                break;
        }
    }

    private void sendAction(String status) {
        String url;
        try {
            // Constant.isPendingApprovalClick chooses between the approval and cancellation
            // endpoints. Only Remark is URL-encoded, so a remark like "ok & done" goes out as
            // "ok+%26+done" instead of splitting the query.
            url = PreferencesService.getInstance().getIP()
                    + (Constant.isPendingApprovalClick ? Constant.getPendingApplicationApproved : Constant.getCancellationPendingApplicationApproved)
                    + "EmpCode=" + PreferencesService.getInstance().getUserId() + "&AppType=" + key + "&Id=" + id
                    + "&Status=" + status + "&Remark=" + URLEncoder.encode(edtRemark.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Returns before showpDialog, so there is no spinner to hide. UTF-8 is a charset every
            // Java platform must support.
            return;
        }
        showpDialog();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Read before the dialog is built and kept in a final local, so the
                            // button listener can test it later.
                            final String success = response.getString("Success");
                            new AlertDialog.Builder(PenCanDetailActivity.this)
                                    .setMessage(response.getString("MSG"))
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only success closes the screen. On failure the
                                            // dialog just closes, keeping the remark for another
                                            // try.
                                            if (success.equalsIgnoreCase("1")) {
                                                finish();
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply missing Success or MSG lands here and shows the exception
                            // text.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        // Runs on both paths, right after the dialog or toast appears.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                Toast.makeText(getApplicationContext(), errorMessage(error), Toast.LENGTH_SHORT).show();
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * Shared by both requests: maps Volley error types to user text and falls back to the error's
     * own toString.
     */
    private String errorMessage(VolleyError error) {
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
        return errorMsg;
    }

    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        // Guarded so it can run from either response path even if the dialog was never shown.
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
        // Same menu handling as the other screens: menu_home clears back to MainActivity with its
        // Array extra, and up acts like Back.
        switch (item.getItemId()) {
            case R.id.menu_home:
                startActivity(new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Shows each field map as two texts, key then value. It reuses row_register_list with its
     * third text, fourth text and image hidden.
     */
    public class DetailAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> mItems;

        DetailAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.context = context;
            this.mItems = items;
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
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_register_list, parent, false);
                holder = new ViewHolder();
                holder.text1 = convertView.findViewById(R.id.text1);
                holder.text2 = convertView.findViewById(R.id.text2);
                ((TextView) convertView.findViewById(R.id.text3)).setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.text4)).setVisibility(View.GONE);
                ((ImageButton) convertView.findViewById(R.id.img)).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The value is whatever text the JSON held for that key, shown without formatting.
            HashMap<String, String> item = mItems.get(position);
            holder.text1.setText(item.get("key"));
            holder.text2.setText(item.get("value"));
            return convertView;
        }

        private class ViewHolder {
            TextView text1, text2;
        }
    }
}
