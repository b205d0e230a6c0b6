package com.vallelia.authshield.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Checks the camera and read-storage permissions. When one is missing it asks for them
 * through the fragment with request code 101, the code the callers' onRequestPermissionsResult
 * resumes on.
 */
public class CheckPermissionCameraStorage {

    private static final int REQUEST_CODE = 101;
    private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE };

    private final Context context;
    private final Activity activity;
    private final Fragment fragment;

    /**
     * The int is the caller's own code; the request itself always uses REQUEST_CODE.
     */
    public CheckPermissionCameraStorage(Context context, Activity activity, int code, Fragment fragment) {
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
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            return true;
        }
        if (fragment != null) {
            fragment.requestPermissions(PERMISSIONS, REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        }
        return false;
    }
}
