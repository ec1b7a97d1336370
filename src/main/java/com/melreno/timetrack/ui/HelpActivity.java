/*
 * Fetches a help document address for the signed-in user and shows it in a WebView. onCreate sets
 * up the views and calls getHelpDocument, which shows a blocking progress dialog and sends one
 * Volley GET. The HelpDocument value from the reply is loaded into the WebView, and the dialog is
 * hidden on either outcome. The action bar offers back navigation and a jump to MainActivity.
 */
package com.melreno.timetrack.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends AppCompatActivity {
    private ProgressDialog pDialog;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Must run before getHelpDocument reads the server address and user id from
        // PreferencesService.
        PreferencesService.init(this);
        pDialog = new ProgressDialog(this);
        // Non-cancelable, so the screen stays blocked until the reply or an error arrives.
        pDialog.setCancelable(false);
        webView = findViewById(R.id.webView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Help");
        getHelpDocument();
    }

    private void getHelpDocument() {
        showpDialog();
        // Joins the server address, the help path constant and the user id as the EmpCode value,
        // with no encoding.
        String url = PreferencesService.getInstance().getIP() + Constant.help + "EmpCode=" + PreferencesService.getInstance().getUserId();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Passes the HelpDocument value to loadUrl as it stands; the WebView
                            // then fetches and renders it by itself, after the progress dialog is
                            // already gone.
                            webView.loadUrl(response.getString("HelpDocument"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing HelpDocument key shows the raw exception text and leaves
                            // the WebView unchanged.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Starts as the error's own text, which is kept for any Volley error type not
                // matched below; NetworkError and AuthFailureError share one message.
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
        // Sets a 30 second initial timeout, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // Set after show() so it replaces the content the dialog builds when it is first
            // shown; the transparent background below leaves only this layout visible.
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
                // CLEAR_TOP with NEW_TASK brings back MainActivity with the Array extra and drops
                // the screens above it; finish() also closes this one.
                startActivity(new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
        // Returns true for any item, handled or not.
        return true;
    }
}
