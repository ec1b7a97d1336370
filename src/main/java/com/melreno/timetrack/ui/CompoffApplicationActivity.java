/*
 * Shows a date field for a comp-off application, filled with today's date, and lets the user
 * change it through a date picker that blocks earlier days. Tapping the date opens
 * FromDatePickerFragment, whose onDateSet writes the chosen date back into the same TextView in
 * the same zero-padded dd/MM/yyyy form. The action bar offers back and a home menu item that
 * returns to MainActivity.
 */
package com.melreno.timetrack.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.melreno.timetrack.R;

import java.util.Calendar;

public class CompoffApplicationActivity extends AppCompatActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compoff_application);
        TextView txtDate = findViewById(R.id.txtDate);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Calendar c = Calendar.getInstance();
        int year1 = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from zero, so one is added. Day and month below 10 get a leading
        // zero, so day 5 with month index 0 gives "05/01/" followed by the year.
        int month1 = month+1;
        txtDate.setText((day > 9 ? day:"0"+day)+"/"+(month1 > 9 ? month1:"0"+month1)+"/"+year1);
        txtDate.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        DialogFragment newFragment;
        // Only txtDate is registered with this listener, so only it opens the picker.
        switch (v.getId()) {
            case R.id.txtDate:
                newFragment = new FromDatePickerFragment();
                newFragment.show(getFragmentManager(), "Date Picker");
        }
    }

    public static class FromDatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            final int month = c.get(Calendar.MONTH);
            final int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog f=new DatePickerDialog(getActivity(), this, year, month, day);
            // The minimum is one second before now, so today stays selectable while earlier days
            // are blocked.
            f.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            return f;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Looks the field up in the host activity and writes the chosen date straight into it,
            // with no callback to the activity.
            TextView txtDate = getActivity().findViewById(R.id.txtDate);
            txtDate.setText((day > 9 ? day:"0"+day)+"/"+((month+1) > 9 ? (month+1):"0"+(month+1))+"/"+year);
        }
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

            case android.R.id.home:
                onBackPressed();
                break;
            // Returns to MainActivity with CLEAR_TOP and SINGLE_TOP, which removes the activities
            // above it, and passes MainActivity.array; finish then closes this screen.
            case R.id.menu_home:
                startActivity(new Intent(this,MainActivity.class).putExtra("Array",MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                break;
        }
        return true;

    }
}
