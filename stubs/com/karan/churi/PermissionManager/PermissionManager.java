/*
 * Stand-in for the PermissionManager library (not served here): checks the permissions that
 * setPermission lists and asks the activity for the missing ones; the answer arrives in the
 * activity's onRequestPermissionsResult.
 */
package com.karan.churi.PermissionManager;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionManager {

    private static final int REQUEST_CODE = 1;

    public abstract List<String> setPermission();

    /** Returns true when every listed permission is already granted. */
    public boolean checkAndRequestPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : setPermission()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return false;
    }
}
