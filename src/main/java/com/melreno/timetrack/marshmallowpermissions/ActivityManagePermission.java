/*
 * A base activity that keeps only the permissions not yet granted. It answers at once when nothing
 * is missing, and otherwise requests the rest and reports in onRequestPermissionsResult. The
 * callback sits in a single field, so only the most recent askCompactPermissions call receives the
 * outcome.
 */
package com.melreno.timetrack.marshmallowpermissions;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and tells the caller the outcome through a PermissionResult.
 */
public class ActivityManagePermission extends AppCompatActivity {
    private static final int REQUEST_CODE = 1001;
    private PermissionResult permissionResult;

    public void askCompactPermissions(String[] permissions, PermissionResult permissionResult) {
        this.permissionResult = permissionResult;
        // For example, asking for camera and location when only location is granted requests just
        // camera. An empty input array leads straight to permissionGranted.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            permissionResult.permissionGranted();
        else
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results carrying another request code are ignored, as are results that arrive when no
        // callback has been stored.
        if (requestCode != REQUEST_CODE || permissionResult == null)
            return;
        // One non-granted entry is enough to report denial and stop. If grantResults is empty, the
        // loop does nothing and permissionGranted is called.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionResult.permissionDenied();
                return;
            }
        }
        permissionResult.permissionGranted();
    }
}
