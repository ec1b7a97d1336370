/*
 * Lets an employee apply for OD. On creation it fetches the recommender, the sanctioner and the
 * allowed durations for the stored user id, shows the first two, fills the duration spinner, and
 * on submit checks the form and sends the application as a GET with query parameters. The chosen
 * duration decides which form applies: "MultipleDay" shows the from/to layout with two type
 * spinners filled by MultipleDaySpinnerData, and any other choice shows the single-day time
 * fields. Listeners copy each choice into the shared String fields (selodDuration, selFromDate,
 * selToDate, selCheck), which submitODApplication then reads to build the URL. Date fields are set
 * by a nested picker fragment, which learns its target from the static dateField written just
 * before it opens, and both requests share one progress dialog and the TAG that onDestroy cancels
 * by.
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.melreno.timetrack.R;
import com.melreno.timetrack.model.Duration;
import com.melreno.timetrack.model.LWPEmployee;
import com.melreno.timetrack.utils.AppController;
import com.melreno.timetrack.utils.PreferencesService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ODApplicationActivity extends AppCompatActivity implements
		View.OnClickListener {
	/**
	 * Passed to addToRequestQueue for both requests and to cancelPendingRequests in onDestroy, so
	 * the two calls must use the same value.
	 */
	private static final String TAG = ODApplicationActivity.class.getSimpleName();
	private Spinner spinnerODDuration, spinnerFromDate, spinnerToDate;
	private TextView txt_recommnder, txt_sanctioner, txtSubmit, txtDate,
			txtFromDate, txtToDate;
	private ProgressDialog pDialog;
	/**
	 * Replaced with an empty instance each time getODApplicationData starts, and given its
	 * duration list only if the whole Duration array parses.
	 */
	private LWPEmployee application;
	private EditText txtODStartHour, txtODStartMinute, txtODEndHour,
			txtODEndMinute, edtReason;
	/**
	 * Each is copied from its spinner by that spinner's listener and stays null until that
	 * listener has fired; selFromDate and selToDate become "" while a non-multi-day duration is
	 * chosen.
	 */
	private String recommender, santioner, selodDuration, selFromDate,
			selToDate;
	/**
	 * Sent as the NextDay parameter in both URL forms: "1" while the check box is ticked, "0"
	 * otherwise.
	 */
	private String selCheck = "0";
	private LinearLayout llSingle, llMultiple, llDate;
	/**
	 * Static so the nested picker fragment can read it without a reference to the activity: 0
	 * targets txtDate, 1 txtFromDate, and any other value txtToDate. It must be set before the
	 * picker is shown.
	 */
	public static int dateField;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable, so the back button cannot dismiss it while a request runs; it closes
		// only through hidepDialog.
		pDialog = new ProgressDialog(this);
		pDialog.setCancelable(false);
		setContentView(R.layout.activity_od_application);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setView();
		String dateString;
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, so one is added. Values below 10 get a leading zero: month
		// index 2 and day 5 give "05/03/" followed by the year, the same form the picker fragment
		// writes.
		month = month + 1;
		String monthString = month > 9 ? "" + month : "0" + month;
		String dayString = day > 9 ? "" + day : "0" + day;
		dateString = dayString + "/" + monthString + "/" + year;
		txtDate.setText(dateString);
		txtFromDate.setText(dateString);
		txtToDate.setText(dateString);
		// Runs after setView because its response handlers write into the views that setView looks
		// up.
		getODApplicationData();
		// A spinner keeps one item listener, so these two are replaced when MultipleDaySpinnerData
		// installs its own after the durations load.
		spinnerFromDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				selFromDate = spinnerFromDate.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinnerToDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				selToDate = spinnerToDate.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void setView() {
		llSingle = findViewById(R.id.llSingle);
		llMultiple = findViewById(R.id.llMultiple);
		llDate = findViewById(R.id.llDate);
		txt_recommnder = findViewById(R.id.txt_recommnder);
		txt_sanctioner = findViewById(R.id.txt_sanctioner);
		CheckBox checkBox = findViewById(R.id.check);
		spinnerODDuration = findViewById(R.id.spinnerODDuration);
		spinnerFromDate = findViewById(R.id.spinnerFromDate);
		spinnerToDate = findViewById(R.id.spinnerToDate);
		txtSubmit = findViewById(R.id.txtSubmit);
		txtDate = findViewById(R.id.txtDate);
		txtFromDate = findViewById(R.id.txtFromDate);
		txtToDate = findViewById(R.id.txtToDate);
		txtODStartHour = findViewById(R.id.txtODStartHour);
		txtODStartMinute = findViewById(R.id.txtODStartMinute);
		txtODEndHour = findViewById(R.id.txtODEndHour);
		txtODEndMinute = findViewById(R.id.txtODEndMinute);
		edtReason = findViewById(R.id.edtReason);
		checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							selCheck = "1";
						} else {
							selCheck = "0";
						}
					}
				});
		// DONE on each time field moves focus along start hour, start minute, end hour, end
		// minute. Returning true stops the keyboard's default handling, and any other action
		// returns false and falls through.
		txtODStartHour.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
										  KeyEvent keyEvent) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					txtODStartMinute.requestFocus();
					handled = true;
				}
				return handled;
			}
		});
		txtODStartMinute.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
										  KeyEvent keyEvent) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					txtODEndHour.requestFocus();
					handled = true;
				}
				return handled;
			}
		});
		txtODEndHour.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
										  KeyEvent keyEvent) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					txtODEndMinute.requestFocus();
					handled = true;
				}
				return handled;
			}
		});
		txtSubmit.setOnClickListener(this);
		llDate.setOnClickListener(this);
		txtFromDate.setOnClickListener(this);
		txtToDate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txtSubmit:
				// The multi-day branch is tested first, so the time fields are never checked for
				// it, and the "Select" check only runs for other durations. The reason limit of
				// 250 counts characters before URL encoding. selodDuration stays null until the
				// durations have loaded.
				if (selodDuration == null) {
					Toast.makeText(this, "Select OD Duration.",
							Toast.LENGTH_SHORT).show();
				} else if (selodDuration.equalsIgnoreCase("MultipleDay")) {
					if (selFromDate.equalsIgnoreCase("Select")) {
						Toast.makeText(this, "Select type.", Toast.LENGTH_SHORT)
								.show();
					} else if (selToDate.equalsIgnoreCase("Select")) {
						Toast.makeText(this, "Select type.", Toast.LENGTH_SHORT)
								.show();
					} else if (edtReason.getText().toString().isEmpty()) {
						Toast.makeText(this, "Reason can not be blank.",
								Toast.LENGTH_SHORT).show();
					} else if(edtReason.getText().toString().length()>250) {
						Toast.makeText(getApplicationContext(),
								"max 250 characters allowed",
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							submitODApplication();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				} else if (selodDuration.equalsIgnoreCase("Select")) {
					Toast.makeText(this, "Select OD Duration.",
							Toast.LENGTH_SHORT).show();
				} else if (txtODStartHour.getText().toString().isEmpty()
						|| txtODStartMinute.getText().toString().isEmpty()) {
					Toast.makeText(this, "Enter OD Start Time (24'Clock).",
							Toast.LENGTH_SHORT).show();
				} else if (txtODEndHour.getText().toString().isEmpty()
						|| txtODEndMinute.getText().toString().isEmpty()) {
					Toast.makeText(this, "Enter OD End Time (24'Clock).",
							Toast.LENGTH_SHORT).show();
				} else if (edtReason.getText().toString().isEmpty()) {
					Toast.makeText(this, "Reason can not be blank.",
							Toast.LENGTH_SHORT).show();
				} else if(edtReason.getText().toString().length()>250) {
					Toast.makeText(getApplicationContext(),
							"max 250 characters allowed",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						submitODApplication();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.llDate:
				// Each date target sets dateField before showing the picker, because the fragment
				// reads it only when a date is picked.
				dateField = 0;
				DialogFragment newFragmentFromDate = new FromDatePickerFragment();
				newFragmentFromDate.show(getFragmentManager(), "Date Picker");
				break;

			case R.id.txtFromDate:
				dateField = 1;
				DialogFragment newFragmentfromDate = new FromDatePickerFragment();
				newFragmentfromDate.show(getFragmentManager(), "Date Picker");
				break;

			case R.id.txtToDate:
				dateField = 2;
				DialogFragment newFragmenttoBDate = new FromDatePickerFragment();
				newFragmenttoBDate.show(getFragmentManager(), "Date Picker");
				break;
		}
	}

	/**
	 * The header texts and the duration spinner are filled only when the whole body parses. On a
	 * JSONException the spinner gets no adapter and no listener, so selodDuration stays null and
	 * Submit keeps asking for a duration.
	 */
	public void getODApplicationData() {
		showpDialog();
		application = new LWPEmployee();
		String url = PreferencesService.getInstance().getIP()
				+ "MobileAppService/Service1.svc/GetODEntryEmployee?EmpCode="
				+ PreferencesService.getInstance().getUserId();
		Log.e("url", url);

		StringRequest strReq = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {

						Log.e("result", s);
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(s);
							// These are stored before the Duration array is read, so they keep
							// their values even when that array fails to parse, but setTopData
							// then never shows them.
							recommender = jsonObj.getString("Recommender");
							santioner = jsonObj.getString("Sanctioner");

							JSONArray jsonArray = jsonObj.getJSONArray("Duration");
							parseJsonData(jsonArray);
							setTopData();
							setSpinnerData();
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// Reached after both a clean parse and a caught JSONException, so a
						// malformed body never leaves the dialog up.
						hidepDialog();
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				hidepDialog();
				String message = null;
				// Only these three error types get their own text; any other VolleyError falls to
				// the generic message.
				if (volleyError instanceof ServerError) {
					message = "Can not connect to server.";
				} else if (volleyError instanceof NetworkError) {
					message = "Network Problem !";
				} else if (volleyError instanceof TimeoutError) {
					message = "Connection Timeout !";
				} else {
					message = "Error Fetching data from Server.";
				}
				Toast.makeText(ODApplicationActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}
		});

		// Volley's default timeout, retry count and backoff, unlike the fixed 30 second timeout
		// the submit request uses.
		int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;

		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, TAG);
	}

	@SuppressLint("SetTextI18n")
	private void setTopData() {
		txt_recommnder.setText("Recommender : " + recommender);
		txt_sanctioner.setText("Sanctioner : " + santioner);
	}

	private void setSpinnerData() {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				ODApplicationActivity.this, R.layout.spinner,
				application.getDurationNames());
		spinnerODDuration.setAdapter(adapter);
		spinnerODDuration
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id) {
						// The match ignores case, so "multipleday" also switches to the multi-day
						// layout and to the multi-day checks in onClick.
						selodDuration = spinnerODDuration.getSelectedItem().toString();
						if (selodDuration.equalsIgnoreCase("MultipleDay")) {
							llSingle.setVisibility(View.GONE);
							llMultiple.setVisibility(View.VISIBLE);
						} else {
							llSingle.setVisibility(View.VISIBLE);
							llMultiple.setVisibility(View.GONE);
						}

						// Runs for every duration, not only MultipleDay, so the two type spinners
						// are always rebuilt for the duration now selected.
						MultipleDaySpinnerData(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Builds two three-slot arrays: slot 0 is "Select", slot 1 the half-day Id and slot 2
	 * "MultipleFullDay". A slot with no matching Id in the list for this position is left out of
	 * the spinner.
	 */
	private void MultipleDaySpinnerData(int position) {
		// Example: Ids ["MultipleDayFirstHalf", "MultipleFullDay"] give from = [Select,
		// MultipleDayFirstHalf, MultipleFullDay] and to = [Select, null, MultipleFullDay], so one
		// spinner lists three items and the other two. Slot 0 is filled only inside the loop, so
		// an empty list leaves every slot null and both spinners empty. Ids matching none of the
		// three names are ignored, and a repeated Id rewrites the same slot.
		String[] from = new String[3];
		String[] to = new String[3];
		for (int i = 0; i < application.getMultiday(position).size(); i++) {
			from[0] = "Select";
			to[0] = "Select";

			if (application.getMultiday(position).get(i)
					.equalsIgnoreCase("MultipleDayFirstHalf")) {
				from[1] = application.getMultiday(position).get(i);
			}
			if (application.getMultiday(position).get(i)
					.equalsIgnoreCase("MultipleDaySecondHalf")) {
				to[1] = application.getMultiday(position).get(i);
			}
			if (application.getMultiday(position).get(i)
					.equalsIgnoreCase("MultipleFullDay")) {
				to[2] = application.getMultiday(position).get(i);
				from[2] = application.getMultiday(position).get(i);
			}
		}
		// Slots left null are dropped, so the spinners list only the types the server sent.
		List<String> toItems = new ArrayList<>(Arrays.asList(to));
		List<String> fromItems = new ArrayList<>(Arrays.asList(from));
		toItems.removeAll(Collections.singleton(null));
		fromItems.removeAll(Collections.singleton(null));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				ODApplicationActivity.this, R.layout.spinner, toItems);
		spinnerFromDate.setAdapter(adapter);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
				ODApplicationActivity.this, R.layout.spinner, fromItems);
		spinnerToDate.setAdapter(adapter1);

		spinnerFromDate
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id) {
						// Outside multi-day the value is blanked, so no type chosen under an
						// earlier multi-day selection is kept.
						if (selodDuration.equalsIgnoreCase("MultipleDay")) {
							selFromDate = spinnerFromDate.getSelectedItem().toString();
						} else {
							selFromDate = "";
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		spinnerToDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				if (selodDuration.equalsIgnoreCase("MultipleDay")) {
					selToDate = spinnerToDate.getSelectedItem().toString();
				} else {
					selToDate = "";
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Puts a "Select" placeholder first, but only when the array has at least one element, since
	 * it is added inside the loop at i == 0. Entries whose selection is not exactly "1" are
	 * dropped: selections "1", "0", "1" give [Select, first, third]. Each kept entry carries every
	 * nested MultipleDayDuration item with its own flag, and any missing key throws before
	 * setDurationArrayList runs.
	 */
	private void parseJsonData(JSONArray jsonArray) throws JSONException {
		List<Duration> list = new ArrayList<Duration>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (i == 0) {
				Duration duration = new Duration();
				duration.setId("Select");
				duration.setSelection(true);
				list.add(duration);
			}
			String selection = jsonObject.getString("selection");
			if (selection.equals("1")) {
				Duration duration = new Duration();
				duration.setId(jsonObject.getString("Id"));
				duration.setSelection(selection.equals("1"));
				JSONArray subjsonArray = jsonObject
						.getJSONArray("MultipleDayDuration");
				List<Duration> subList = new ArrayList<Duration>();
				for (int j = 0; j < subjsonArray.length(); j++) {
					JSONObject subjsonObject = subjsonArray.getJSONObject(j);
					Duration subDuration = new Duration();
					subDuration.setId(subjsonObject.getString("Id"));
					selection = subjsonObject.getString("selection");
					subDuration.setSelection(selection.equals("1"));
					subList.add(subDuration);
				}
				duration.setMultipleDayDurationList(subList);
				list.add(duration);
			}

		}
		application.setDurationArrayList(list);
	}

	private void submitODApplication() throws UnsupportedEncodingException {
		showpDialog();
		String url;
		// Multi-day sends the two type choices as Duration and Durationmultple, zero start and end
		// times, and the two picked dates. Any other duration sends itself as Duration, an empty
		// Durationmultple, and txtDate as both Fromdate and Todate. Only Reason is URL-encoded;
		// every other value goes in as typed.
		if (selodDuration.equalsIgnoreCase("MultipleDay")) {
			url = PreferencesService.getInstance().getIP() +
					"MobileAppService/Service1.svc/ApplyODEntryEmployee?EmpCode=" +
					PreferencesService.getInstance().getUserId() +
					"&Duration=" +
					selFromDate +
					"&Durationmultple=" +
					selToDate +
					"&ODStart=0&ODEnd=0"
							+ "&NextDay=" +
					selCheck +
					"&Fromdate=" +
					txtFromDate.getText().toString()
							+ "&Todate=" +
					txtToDate.getText().toString() +
					"&Reason=" +
					URLEncoder.encode(edtReason.getText().toString(), "UTF-8");
		} else {
			url = PreferencesService.getInstance().getIP() +
					"MobileAppService/Service1.svc/ApplyODEntryEmployee?EmpCode="
					+ PreferencesService.getInstance().getUserId() +
					"&Duration="
					+ selodDuration +
					"&Durationmultple=" +
					"&ODStart=" +
					txtODStartHour.getText().toString()
							+ ":" +
					txtODStartMinute.getText().toString()
							+ "&ODEnd=" +
					txtODEndHour.getText().toString()
							+ ":"
							+ txtODEndMinute.getText().toString()
							+ "&NextDay=" +
					selCheck
							+ "&Fromdate=" +
					txtDate.getText().toString()
							+ "&Todate=" +
					txtDate.getText().toString()
							+ "&Reason=" +
					URLEncoder.encode(edtReason.getText().toString(), "UTF-8");
		}
		Log.e("OD url", url);
		request(url);
	}

	/**
	 * Both outcomes end in hidepDialog. A response shows its MSG in a non-cancelable dialog whose
	 * button closes this screen only when the success value equals "1" ignoring case; otherwise
	 * the form stays open for another try.
	 */
	private void request(String url) {
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url,
				null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.e("OD apply", response.toString());
				try {
					// If this key or MSG is missing, getString throws before the dialog is shown,
					// and the exception text appears as a toast instead.
					final String success = response.getString("Success ");
					new AlertDialog.Builder(ODApplicationActivity.this)
							.setMessage(response.getString("MSG"))
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int which) {
											// success is final so the click handler can capture
											// it; the check runs when the user presses the button,
											// not when the response arrives.
											if (success.equalsIgnoreCase("1")) {
												finish();
											}
											dialog.dismiss();
										}
									}).show();

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT)
							.show();
				}

				hidepDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hidepDialog();
				String message = null;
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
		int socketTimeout = 30000; // 30 seconds
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsonObjReq.setRetryPolicy(policy);

		AppController.getInstance().addToRequestQueue(jsonObjReq, TAG);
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
				// With NEW_TASK and CLEAR_TOP, an existing MainActivity in the task has the
				// activities above it cleared, and finish() also closes this screen.
				// MainActivity.array is passed along as the "Array" extra.
				startActivity(new Intent(ODApplicationActivity.this,
								MainActivity.class)
								.putExtra("Array", MainActivity.array)
								.addFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				break;
		}
		// Returns true for every item, so any item other than these two is consumed with no
		// action.
		return true;
	}

	private void showpDialog() {
		// The guard keeps a single dialog when the two requests overlap, and it skips the layout
		// setup on a repeat call.
		if (!pDialog.isShowing()) {
			pDialog.show();
			// The custom layout is set after show because ProgressDialog builds its own content
			// during its first show, which would replace a layout set earlier. The transparent
			// window background leaves only the progress layout visible.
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
		// Dismissing here keeps the dialog's window from outliving the activity.
		hidepDialog();
		super.onDestroy();
	}

	/**
	 * Static so the framework can recreate it; it reaches the host only through getActivity() and
	 * the static dateField.
	 */
	@SuppressWarnings("ValidFragment")
	public static class FromDatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// The picker always opens on today's date, not on the date already shown in the target
			// field.
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The views are looked up by id in the host activity each time a date is set, so the
			// fragment holds no references to them.
			TextView txtDate = getActivity().findViewById(R.id.txtDate);
			TextView txtfromDate = getActivity().findViewById(R.id.txtFromDate);
			TextView txtToDate = getActivity().findViewById(R.id.txtToDate);
			// DatePicker months count from 0: month 0 and day 7 give "07/01/" followed by the
			// year, the same format onCreate writes.
			month = month + 1;

			String monthString = month > 9 ? "" + month : "0" + month;
			String dayString = day > 9 ? "" + day : "0" + day;
			String date = dayString + "/" + monthString + "/" + year;

			if (dateField == 0) {
				txtDate.setText(date);
			} else if (dateField == 1) {
				txtfromDate.setText(date);
			} else {
				txtToDate.setText(date);
			}
		}
	}
}
