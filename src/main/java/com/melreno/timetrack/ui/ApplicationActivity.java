/*
 * Shows a menu of application types (leave, outdoor duty, manual, compensatory off, LWP, short
 * leave, work from home, holiday) and opens the matching form activity when one is tapped.
 * onCreate looks up eight rows in the layout, hides each row whose feature flag in
 * PreferencesService is "0", and registers the activity as the click listener for all of them.
 * onClick then maps the tapped row's id to the activity to start.
 */
package com.melreno.timetrack.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.melreno.timetrack.R;
import com.melreno.timetrack.utils.PreferencesService;

public class ApplicationActivity extends AppCompatActivity implements View.OnClickListener {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application);
        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RelativeLayout rlleave = findViewById(R.id.rlLeave);
        RelativeLayout rlOD = findViewById(R.id.rlOD);
        RelativeLayout rlManual = findViewById(R.id.rlManual);
        RelativeLayout rlCoff = findViewById(R.id.rlCoff);
        RelativeLayout rlLWP = findViewById(R.id.rlLWP);
        RelativeLayout rlShortLeave = findViewById(R.id.rlShortLeave);
        RelativeLayout rlWFH = findViewById(R.id.rlWFH);
        RelativeLayout rlHoliday = findViewById(R.id.rlHoliday);

        // Each flag is compared case-insensitively with "0", and any other value leaves its row
        // visible. Rows are hidden with GONE, so they take no space and the remaining rows close
        // up.
        if(PreferencesService.getInstance().getLeaveRegister().equalsIgnoreCase("0"))
            rlleave.setVisibility(View.GONE);
        if(PreferencesService.getInstance().getOutdoorDuty().equalsIgnoreCase("0"))
            rlOD.setVisibility(View.GONE);
        if(PreferencesService.getInstance().getManualRegister().equalsIgnoreCase("0"))
            rlManual.setVisibility(View.GONE);
        if(PreferencesService.getInstance().getCompensatory_Off().equalsIgnoreCase("0"))
            rlCoff.setVisibility(View.GONE);
        if(PreferencesService.getInstance().getLWP().equalsIgnoreCase("0"))
            rlLWP.setVisibility(View.GONE);
        if(PreferencesService.getInstance().getShort_Leave().equalsIgnoreCase("0"))
            rlShortLeave.setVisibility(View.GONE);
        if(PreferencesService.getInstance().getWFH().equalsIgnoreCase("0"))
            rlWFH.setVisibility(View.GONE);
        if(PreferencesService.getInstance().getHoliday_Entry().equalsIgnoreCase("0"))
            rlHoliday.setVisibility(View.GONE);


        // Listeners are set on every row, hidden or not. A GONE row cannot receive taps, so only
        // the visible rows lead anywhere.
        rlleave.setOnClickListener(this);
        rlOD.setOnClickListener(this);
        rlManual.setOnClickListener(this);
        rlCoff.setOnClickListener(this);
        rlLWP.setOnClickListener(this);
        rlShortLeave.setOnClickListener(this);
        rlWFH.setOnClickListener(this);
        rlHoliday.setOnClickListener(this);
    }


    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both the menu's home item and the action bar up arrow just go back. True is returned for
     * every item, so unhandled items are also marked as consumed.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_home:
                onBackPressed();
                break;

            case android.R.id.home:
                onBackPressed();
                break;

        }
        return true;
    }


    @Override public void onClick(View v) {

        // Each case starts a new activity without finishing this one, so back returns to this
        // menu. The intent variable declared in the first case is reused by the later ones,
        // because all cases share one switch scope. Ids that are not listed do nothing.
        switch (v.getId()) {
            case R.id.rlManual:
                Intent intent = new Intent(ApplicationActivity.this, ManualApplicationActivity.class);
                startActivity(intent);
                break;
            case R.id.rlLeave:
                intent = new Intent(ApplicationActivity.this, LeaveApplicationActivity.class);
                startActivity(intent);
                break;
            case R.id.rlOD:
                intent = new Intent(ApplicationActivity.this, ODApplicationActivity.class);
                startActivity(intent);
                break;
            case R.id.rlCoff:
                intent = new Intent(ApplicationActivity.this, CompoffApplicationActivity.class);
                startActivity(intent);
                break;
            case R.id.rlLWP:
                intent = new Intent(ApplicationActivity.this, LWPApplicationActivity.class);
                startActivity(intent);
                break;
            case R.id.rlWFH:
                intent = new Intent(ApplicationActivity.this, WFHApplicationActivity.class);
                startActivity(intent);
                break;
            case R.id.rlShortLeave:
                intent = new Intent(ApplicationActivity.this, ShortLeaveApplicationActivity.class);
                startActivity(intent);
                break;
            case R.id.rlHoliday:
                intent = new Intent(ApplicationActivity.this, HolidayApplicationActivity.class);
                startActivity(intent);
                break;

        }

    }
}
