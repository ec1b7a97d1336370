/*
 * A menu screen whose four entries all open PanAppListActivity. The "isFrom" extra picks the list
 * kind, either "Pending Approval" or "Pending Cancellation". The static
 * Constant.isHODPendingSelfClick picks between the two sets of entries: false for the rlPending
 * rows and true for the rlMyPending rows. The flag is a shared static rather than an intent extra,
 * so it must be set before startActivity, and any reader sees whichever value was set last.
 */
package com.melreno.timetrack.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melreno.timetrack.Constant;
import com.melreno.timetrack.R;

public class HODPendingApplication extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hod_pending);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Pending Application");
        findViewById(R.id.rlPendingApproval).setOnClickListener(this);
        findViewById(R.id.rlPendingCancellation).setOnClickListener(this);
        findViewById(R.id.rlMyPendingApproval).setOnClickListener(this);
        findViewById(R.id.rlMyPendingCancellation).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlPendingApproval:
                // Set to false for this row and for rlPendingCancellation. The rlMyPending rows
                // set it to true.
                Constant.isHODPendingSelfClick = false;
                startActivity(new Intent(HODPendingApplication.this, PanAppListActivity.class).putExtra("isFrom", "Pending Approval"));
                break;
            case R.id.rlPendingCancellation:
                Constant.isHODPendingSelfClick = false;
                startActivity(new Intent(HODPendingApplication.this, PanAppListActivity.class).putExtra("isFrom", "Pending Cancellation"));
                break;
            case R.id.rlMyPendingApproval:
                Constant.isHODPendingSelfClick = true;
                startActivity(new Intent(HODPendingApplication.this, PanAppListActivity.class).putExtra("isFrom", "Pending Approval"));
                break;
            case R.id.rlMyPendingCancellation:
                Constant.isHODPendingSelfClick = true;
                startActivity(new Intent(HODPendingApplication.this, PanAppListActivity.class).putExtra("isFrom", "Pending Cancellation"));
                break;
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
            case R.id.menu_home:
                // CLEAR_TOP removes the screens above an existing MainActivity. MainActivity.array
                // is passed back as the "Array" extra.
                startActivity(new Intent(this, MainActivity.class).putExtra("Array", MainActivity.array).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case android.R.id.home:
                // The action bar's up arrow acts the same as the back button.
                onBackPressed();
                break;
        }
        return true;
    }
}
