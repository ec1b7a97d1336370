/*
 * Lets the user apply for a short leave on one day and sends the form to the server stored in
 * PreferencesService. onCreate sets up the views and puts today's date in txtDate, then getSLData
 * loads the recommender and sanctioner names and the spinner options. The spinner listeners keep
 * selDuration and selType in step with the current choice, and the date fragment can rewrite
 * txtDate. Submitting checks the inputs and calls submitSLRequest, which sends the form and shows
 * the server's reply. Both requests share one progress dialog and one queue tag, which onDestroy
 * uses to cancel them.
 */
package com.melreno.timetrack.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.melreno.timetrack.R;
import com.melreno.timetrack.utils.AppController;
import com.melreno.timetrack.utils.PreferencesService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortLeaveApplicationActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = ShortLeaveApplicationActivity.class.getSimpleName();
	private TextView txtDate, txtRecommender, txtSectionar;
	private EditText edtStartHH, edtStartMM, edtEndHH, edtEndMM, edtReason;
	private Spinner spinnerShift, spinnerType;
	/**
	 * Row views for the start and end times, hidden when the server does not allow times.
	 */
	private LinearLayout llStart, llEnd;

	/**
	 * One progress dialog shared by both requests; showpDialog and hidepDialog check isShowing, so
	 * repeated calls are harmless.
	 */
	private ProgressDialog pDialog;

	/**
	 * Spinner contents built from the server reply, with the prompt text at index 0.
	 */
	private String[] strDuration, strType;
	/**
	 * Text of the current spinner choice. It stays null until a spinner listener fires, and
	 * onClick checks for that.
	 */
	private String selDuration, selType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pDialog = new ProgressDialog(this);
		// Not cancelable, so back cannot hide the dialog while a request is running.
		pDialog.setCancelable(false);
		setContentView(R.layout.activity_short_leave_application);

		txtDate = findViewById(R.id.txtDate);

		txtRecommender = findViewById(R.id.txtRecommender);
		txtSectionar = findViewById(R.id.txtSectionar);
		TextView txtSubmit = findViewById(R.id.txtSubmit);

		spinnerShift = findViewById(R.id.spinnerShift);
		spinnerType = findViewById(R.id.spinnerType);

		edtStartHH = findViewById(R.id.edtStartHH);
		edtStartMM = findViewById(R.id.edtStartMM);

		edtEndHH = findViewById(R.id.edtEndHH);
		edtEndMM = findViewById(R.id.edtEndMM);

		edtReason = findViewById(R.id.edtReason);

		llStart = findViewById(R.id.llStart);
		llEnd = findViewById(R.id.llEnd);

		// Shows the up arrow; onOptionsItemSelected handles it as back.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Calendar calendar = Calendar.getInstance();
		int yy = calendar.get(Calendar.YEAR);
		int mm = calendar.get(Calendar.MONTH);
		int dd = calendar.get(Calendar.DAY_OF_MONTH);

		// Calendar.MONTH counts from 0, so January is 0 and adding one gives the calendar month.
		mm = mm + 1;

		// Day and month are zero-padded to two digits; day 5 with month index 2 gives "05/03/"
		// followed by the year, and day 12 with month index 10 gives "12/11/".
		String strDate = (dd > 9 ? dd : "0" + dd) + "/"
				+ (mm > 9 ? mm : "0" + mm) + "/" + yy;
		txtDate.setText(strDate);

		// Done on start hour moves focus to start minute, and the chain goes on to end hour and
		// then end minute. Returning true consumes the action; end minute has no listener, so Done
		// there keeps its default behaviour.
		edtStartHH.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					edtStartMM.requestFocus();
					return true;
				}

				return false;
			}
		});

		edtStartMM.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					edtEndHH.requestFocus();
					return true;
				}
				return false;
			}
		});

		edtEndHH.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					edtEndMM.requestFocus();
					return true;
				}
				return false;
			}
		});

		// The spinners stay empty until this request answers.
		getSLData();

		txtDate.setOnClickListener(this);
		txtSubmit.setOnClickListener(this);
	}

	private void getSLData() {
		showpDialog();

		// Built from the stored server address and user id; EmpCode goes in without encoding.
		String    url     = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/GetShortLeaveForEmployee?EmpCode=" + PreferencesService.getInstance().getUserId();
		Log.e("url", url);

		// A StringRequest given only a URL is sent as GET.
		StringRequest strReq = new StringRequest(url, new Response.Listener<String>() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onResponse(String js_data) {
				try {
					Log.e("SL Data", js_data);

					// The reply must be one JSON object; any missing key throws JSONException,
					// which the catch below turns into a toast, leaving later views unfilled.
					JSONObject jsonObject   = new JSONObject(js_data);
					txtRecommender.setText("Recommender : " + jsonObject.getString("Recommender"));
					txtSectionar.setText("Sanctioner : " + jsonObject.getString("Sanctioner"));

					// With "0" both time rows are hidden, but submitSLRequest still reads the
					// fields, so empty ones send ":" as Intime and Outtime.
					if (jsonObject.getString("ShortleavetimeAllowed").equalsIgnoreCase("0")) {
						llStart.setVisibility(View.GONE);
						llEnd.setVisibility(View.GONE);
					}

					JSONArray jsArr_Duration = jsonObject.getJSONArray("Duration");
					// One slot larger than the server list, because index 0 holds the prompt text.
					// Three entries give an array of four: prompt, then the three selections. An
					// empty "Duration" array leaves the prompt alone.
					strDuration = new String[jsArr_Duration.length() + 1];
					strDuration[0] = "Select Duration";
					for (int i = 0; i < jsArr_Duration.length(); i++) {
						JSONObject jsObj = jsArr_Duration.getJSONObject(i);
						strDuration[i+1] = jsObj.getString("selection");
					}

					// Same layout as Duration: the prompt first, then one entry per server item.
					JSONArray jsArr_Type = jsonObject.getJSONArray("Type");
					strType = new String[jsArr_Type.length() + 1];
					strType[0] = "Select SL Type";
					for (int i = 0; i < jsArr_Type.length(); i++) {
						JSONObject jsObj = jsArr_Type.getJSONObject(i);
						strType[i+1] = jsObj.getString("selection");
					}

					if (strDuration.length > 0) {
						// Each row uses R.layout.spinner.
						ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner, strDuration);
						spinnerShift.setAdapter(adapter);
					}
					if (strType.length > 0) {
						ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner, strType);
						spinnerType.setAdapter(adapter);
					}
				}	catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
				}

				// Listeners are attached even when parsing failed. Picking position 0 stores the
				// prompt text, which onClick treats as no choice.
				spinnerShift.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()    {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						selDuration    = spinnerShift.getSelectedItem().toString();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						selType = spinnerType.getSelectedItem().toString();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				// Runs after both a good parse and a caught JSONException.
				hidepDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Starts from the error's own text; known Volley error types get fixed messages
				// instead, with AuthFailureError sharing the network message.
				String exception = error.toString();
				hidepDialog();
				if (error instanceof NetworkError) {
					exception = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ServerError) {
					exception = "The server could not be found. Please try again after some time!!";
				} else if (error instanceof AuthFailureError) {
					exception = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ParseError) {
					exception = "Parsing error! Please try again after some time!!";
				} else if (error instanceof TimeoutError) {
					exception = "Connection TimeOut! Please check your internet connection.";
				}
				Toast.makeText(getApplicationContext(), exception, Toast.LENGTH_SHORT).show();
			}
		});
		// The lookup uses Volley's default timeout, while the submit uses 30000 ms.
		strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(strReq, TAG);
	}

	/**
	 * UTF-8 is always supported, so the declared exception does not occur in practice; onClick
	 * catches it anyway.
	 */
	private void submitSLRequest() throws UnsupportedEncodingException {
		showpDialog();
		// The duration, type, reason and times are URL-encoded; the dates go into the query as
		// they stand. Fromdate and Todate both come from txtDate, so one request always covers a
		// single day in dd/MM/yyyy form.
		String url = PreferencesService.getInstance().getIP() + "MobileAppService/Service1.svc/ShortLeaveApplyForEmployee?EmpCode="
				+ PreferencesService.getInstance().getUserId()
				+ "&Duration=" + URLEncoder.encode(selDuration, "UTF-8")
				+ "&SLType=" + URLEncoder.encode(selType, "UTF-8")
				+ "&Fromdate=" + txtDate.getText().toString()
				+ "&Todate=" + txtDate.getText().toString()
				+ "&Reason=" + URLEncoder.encode(edtReason.getText().toString(), "UTF-8")
				+ "&Intime=" + URLEncoder.encode(edtStartHH.getText().toString() + ":" + edtStartMM.getText().toString(), "UTF-8")
				+ "&Outtime=" + URLEncoder.encode(edtEndHH.getText().toString() + ":" + edtEndMM.getText().toString(), "UTF-8");

		Log.e("LWP url", url);

		// With a null body, JsonObjectRequest sends a GET.
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, null,new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject js_data) {
				Log.e("LWP apply", js_data.toString());
				try {
					// The key is read exactly as written, trailing space included; if it is
					// missing, the catch shows a toast instead of the dialog.
					final String success = js_data.getString("Success ");
					// The dialog cannot be cancelled, so the user must press the button. The
					// screen closes only when success is "1"; otherwise the form stays open with
					// its entries for another try.
					new AlertDialog.Builder(ShortLeaveApplicationActivity.this).setMessage(js_data.getString("MSG")).setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									if (success.equalsIgnoreCase("1"))
										finish();
									arg0.dismiss();
								}
							}).show();
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				// Dismissed once the answer dialog is up or the parse has failed.
				hidepDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String exception = null;
				hidepDialog();
				if (error instanceof NetworkError) {
					exception = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ServerError) {
					exception = "The server could not be found. Please try again after some time!!";
				} else if (error instanceof AuthFailureError) {
					exception = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ParseError) {
					exception = "Parsing error! Please try again after some time!!";
				} else if (error instanceof TimeoutError) {
					exception = "Connection TimeOut! Please check your internet connection.";
				}
				Toast.makeText(getApplicationContext(), exception, Toast.LENGTH_SHORT).show();
			}
		});
		// Allows 30000 ms per attempt, with default retries and backoff.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Both requests are queued under this screen's tag, so onDestroy can cancel them.
		AppController.getInstance().addToRequestQueue(jsonObjReq, TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txtDate:
				// The fragment writes into txtDate itself through its host activity, so this
				// screen needs no callback.
				DialogFragment newFragment = new FromDatePickerFragment();
				newFragment.show(getFragmentManager(), "Date Picker");
				break;

			case R.id.txtSubmit:
				// Selections stay null until the spinners have been filled from the server
				if (selDuration == null || selDuration.equalsIgnoreCase("Select Duration"))
					Toast.makeText(this, "Select Duration.", Toast.LENGTH_SHORT).show();
				else if (selType == null || selType.equalsIgnoreCase("Select SL Type"))
					Toast.makeText(this, "Select SL Type.", Toast.LENGTH_SHORT).show();
				else if (edtReason.getText().toString().isEmpty())
					Toast.makeText(this, "Reason can not be blank.", Toast.LENGTH_SHORT).show();
				else if (edtReason.getText().toString().length() > 100) {
					// Exactly 100 characters is accepted; 101 is refused.
					Toast.makeText(getApplicationContext(), "max 100 characters allowed", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// Reached only after duration, type and reason have all passed.
						submitSLRequest();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
		}
	}
	/**
	 * Static, so the system can recreate it without an instance of this activity; it finds txtDate
	 * through getActivity at the moment the date is set.
	 */
	public static class FromDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The picker always opens at today, not at the date already shown.
			final Calendar	c	= Calendar.getInstance();
			int	year	= c.get(Calendar.YEAR);
			int	month	= c.get(Calendar.MONTH);
			int	day		= c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month,day);
		}

		@SuppressLint("SetTextI18n")
		@Override
		public void onDateSet(DatePicker view, int yy, int mm, int dd) {
			TextView tv = getActivity().findViewById(R.id.txtDate);
			// Same month shift and zero padding as in onCreate, so both paths produce dd/MM/yyyy.
			mm = mm + 1;

			String strDate = (dd > 9 ? dd : "0" + dd) + "/"
					+ (mm > 9 ? mm : "0" + mm) + "/" + yy;
			tv.setText(strDate);
		}
	}

	private void showpDialog() {
		// The isShowing check stops a second request from showing the dialog again.
		if (!pDialog.isShowing()) {
			pDialog.show();
			// Called after show, so the default progress layout is replaced by
			// R.layout.progress_bar on a transparent background.
			pDialog.setContentView(R.layout.progress_bar);
			pDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
		}
	}

	private void hidepDialog() {
		if (pDialog.isShowing())
			pDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		// A request still running would answer into this closed screen.
		AppController.getInstance().cancelPendingRequests(TAG);
		// Dismissing before super.onDestroy keeps the dialog's window from outliving the activity.
		hidepDialog();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Adds the home item that onOptionsItemSelected handles.
		inflater.inflate(R.menu.menu_home, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:  // Press Back Icon
				onBackPressed();
				break;

			case R.id.menu_home:
				// Returns to MainActivity and passes its static array back as an extra. CLEAR_TOP
				// removes activities above an existing MainActivity, and finish closes this screen
				// too.
				startActivity(new Intent(this, MainActivity.class)
						.putExtra("Array", MainActivity.array)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				break;

			default:
				break;
		}

		// Returns true for every item, including ones that match no case.
		return true;
	}
}
