/*
 * Shows a monthly bar chart of attendance status counts for the logged-in employee. The month
 * field starts at the current date. Prev and Next shift it by one month and call fetchGraph again.
 * Each fetch requests that month's counts and rebuilds one row per status, with each bar scaled
 * against the largest count.
 */
package com.melreno.timetrack.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.melreno.timetrack.Constant;
import com.melreno.timetrack.R;
import com.melreno.timetrack.utils.AppController;
import com.melreno.timetrack.utils.PreferencesService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphActivity extends AppCompatActivity {
    private ProgressDialog pDialog;
    private TextView txtMonth, txtError;
    private LinearLayout llBars;
    /**
     * Only month and year are read from it. Calendar.add rolls across years, so January minus one
     * month gives December of the previous year.
     */
    private Calendar month = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        PreferencesService.init(this);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        txtMonth = findViewById(R.id.txtMonth);
        txtError = findViewById(R.id.txtError);
        llBars = findViewById(R.id.llBars);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Attendance Chart");
        findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, -1);
                fetchGraph();
            }
        });
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, 1);
                fetchGraph();
            }
        });
        fetchGraph();
    }

    private void fetchGraph() {
        showpDialog();
        // The label changes before the request, so it shows the chosen month while loading and
        // after a failure.
        txtMonth.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
        String url = PreferencesService.getInstance().getIP() + Constant.GetGraphForSelectedMonthToEmployee + "EmpCode=" + PreferencesService.getInstance().getUserId()
                + "&Month=" + (month.get(Calendar.MONTH) + 1) + "&Year=" + month.get(Calendar.YEAR);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared first so that rows from the previous month never mix with the
                        // new ones.
                        llBars.removeAllViews();
                        try {
                            JSONArray jsonArray = new JSONArray(response.getString("GetGraphForSelectedMonthToEmployee"));
                            // max starts at 1 so the weight sum is never zero when every count is
                            // zero. For example, counts 4, 10 and 0 give max 10, so the bars fill
                            // 40%, 100% and 0% of their track.
                            int max = 1;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                max = Math.max(max, jsonArray.getJSONObject(i).getInt("Count"));
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                View row = LayoutInflater.from(GraphActivity.this).inflate(R.layout.row_graph, llBars, false);
                                ((TextView) row.findViewById(R.id.txtStatus)).setText(object.getString("Status"));
                                ((TextView) row.findViewById(R.id.txtCount)).setText(object.getString("Count"));
                                ((LinearLayout) row.findViewById(R.id.llBar)).setWeightSum(max);
                                View bar = row.findViewById(R.id.bar);
                                // The width is 0 with weight = Count, so against a weightSum of
                                // max each bar's length is Count / max of the track.
                                bar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, object.getInt("Count")));
                                llBars.addView(row);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // If parsing fails, rows already added are removed, so the error view
                            // appears instead of a partial chart.
                            llBars.removeAllViews();
                        }
                        // Both an empty array and a parse error end here with no rows, so the
                        // error text and a toast are shown.
                        if (llBars.getChildCount() > 0) {
                            txtError.setVisibility(View.GONE);
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), "Record not found", Toast.LENGTH_SHORT).show();
                        }
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure, llBars is not cleared, so the previous month's bars stay
                // on screen under the new month label.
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
        // Uses a 30-second timeout with Volley's default retry count and backoff multiplier.
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    private void showpDialog() {
        // The guard avoids showing the dialog twice. The custom layout is set after show so that
        // it replaces the default progress view the dialog builds.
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
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_home:
                // CLEAR_TOP removes the screens above an existing MainActivity. MainActivity.array
                // is passed back as the "Array" extra.
                startActivity(new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
        return true;
    }
}
