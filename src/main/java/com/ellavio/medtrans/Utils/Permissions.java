/*
 * Checks and requests the app's runtime permissions for location and camera. A check passes only
 * when every permission in the group is granted, and location needs both fine and coarse. The
 * requests use codes 101 and 102, which the receiving Activity's result callback can match.
 */
package com.ellavio.medtrans.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests. The request methods take the Context of an Activity (an
 * adapter passes its Activity as a Context); the result reaches that Activity.
 */
public class Permissions {
    public static final int LOCATION_PERMISSION_REQUEST = 101;
    public static final int CAMERA_PERMISSION_REQUEST = 102;

    /**
     * Both entries must be granted. Holding only coarse location makes hasLocationPermissions
     * return false.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    public static boolean hasLocationPermissions(Context context) {
        return hasAll(context, LOCATION);
    }

    public static void getLocationPermissions(Context context) {
        // If the Context is not an Activity, this cast throws ClassCastException.
        ActivityCompat.requestPermissions((Activity) context, LOCATION, LOCATION_PERMISSION_REQUEST);
    }

    public static boolean hasCameraPermissions(Context context) {
        return hasAll(context, CAMERA);
    }

    public static void getCameraPermissions(Context context) {
        ActivityCompat.requestPermissions((Activity) context, CAMERA, CAMERA_PERMISSION_REQUEST);
    }

    /**
     * It stops at the first permission not granted, and an empty array yields true.
     */
    private static boolean hasAll(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
