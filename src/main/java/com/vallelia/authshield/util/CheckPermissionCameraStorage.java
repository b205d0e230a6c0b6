package com.vallelia.authshield.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Checks the camera and read-storage permissions, asking for them as CheckPermissionCamera does.
 */
public class CheckPermissionCameraStorage extends CheckPermissionCamera {

    public CheckPermissionCameraStorage(Context context, Activity activity, int code, Fragment fragment) {
        super(context, activity, fragment, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
