/*
 * Collects a work site's name, latitude, longitude, range and security code, and saves them
 * through PreferencesService before moving on to LoginActivity. Validation runs top to bottom on
 * each tap, so only the first empty field gets an error and focus. Once all five are filled, the
 * values are stored and this screen finishes, so pressing back from the login screen does not
 * return here.
 */
package com.melreno.timetrack.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melreno.timetrack.R;
import com.melreno.timetrack.marshmallowpermissions.ActivityManagePermission;
import com.melreno.timetrack.utils.PreferencesService;

public class LoginBeforeActivity extends ActivityManagePermission {
    private EditText etSiteName, etLat, etLng, etRange, etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_before);
        getSupportActionBar().hide();
        // PreferencesService must be initialised with a context before getInstance() is used in
        // the click handler below.
        PreferencesService.init(this);
        etSiteName = findViewById(R.id.etSiteName);
        etLat = findViewById(R.id.etLat);
        etLng = findViewById(R.id.etLng);
        etRange = findViewById(R.id.etRange);
        etCode = findViewById(R.id.etCode);

        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks test the raw text before trimming. The else-if chain stops at the
                // first empty field, so a user fixes fields one at a time.
                if (etSiteName.getText().toString().isEmpty()) {
                    etSiteName.setError("Enter Site Name");
                    etSiteName.requestFocus();
                } else if (etLat.getText().toString().isEmpty()) {
                    etLat.setError("Enter Latitude");
                    etLat.requestFocus();
                } else if (etLng.getText().toString().isEmpty()) {
                    etLng.setError("Enter Longitude");
                    etLng.requestFocus();
                } else if (etRange.getText().toString().isEmpty()) {
                    etRange.setError("Enter Range in meter");
                    etRange.requestFocus();
                } else if (etCode.getText().toString().isEmpty()) {
                    etCode.setError("Enter Security code");
                    etCode.requestFocus();
                } else {
                    PreferencesService.getInstance().setSiteName(etSiteName.getText().toString().trim());
                    PreferencesService.getInstance().setLatitude(etLat.getText().toString().trim());
                    PreferencesService.getInstance().setLongitude(etLng.getText().toString().trim());
                    PreferencesService.getInstance().setRange(etRange.getText().toString().trim());
                    // The security code is stored exactly as typed, without the trim applied to
                    // the other four values.
                    PreferencesService.getInstance().setCode(etCode.getText().toString());
                    // finish() after startActivity removes this screen from the back stack once
                    // setup is saved.
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    finish();
                }
            }
        });
    }
}
