package com.vallelia.authshield.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Checks the camera permission. When it is missing it asks for it
 * through the fragment with request code 101, the code the callers' onRequestPermissionsResult
 * resumes on.
 */
public class CheckPermissionCamera {

    private static final int REQUEST_CODE = 101;

    private final String[] permissions;
    private final Context context;
    private final Activity activity;
    private final Fragment fragment;

    /**
     * The int is the caller's own code; the request itself always uses REQUEST_CODE.
     */
    public CheckPermissionCamera(Context context, Activity activity, int code, Fragment fragment) {
        this(context, activity, fragment, Manifest.permission.CAMERA);
    }

    protected CheckPermissionCamera(Context context, Activity activity, Fragment fragment, String... permissions) {
        this.permissions = permissions;
        this.context = context;
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * True when every permission is already granted; otherwise the request is made and false
     * returned.
     */
    public boolean checkPermission() {
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            return true;
        }
        if (fragment != null) {
            fragment.requestPermissions(permissions, REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        }
        return false;
    }
}
