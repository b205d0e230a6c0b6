package com.vallelia.authshield.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Checks the camera and write-storage permissions, asking for them as CheckPermissionCamera does.
 */
public class CheckPermissionCameraExtStorage extends CheckPermissionCamera {

    public CheckPermissionCameraExtStorage(Context context, Activity activity, int code, Fragment fragment) {
        super(context, activity, fragment, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
