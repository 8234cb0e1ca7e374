/*
 * Static helpers that check and request the runtime permissions for location, camera and storage
 * through the support library's compat calls. A request's result comes back to the calling
 * activity's permission-result callback with the request code it was given.
 */
package com.dornezo.familylocator.component;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionManager {

    /** MainActivity handles this code after the permission banner is clicked. */
    public static final int REQUEST_LOCATION = 1009;

    private static boolean isGranted(Context context, String permission) {
        // A permission counts as held only when it is granted for this context.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Fine or coarse location is enough. */
    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void requestLocationPermission(Activity activity) {
        // Uses the fixed code, so the result reaches MainActivity's handler.
        requestLocationPermission(activity, REQUEST_LOCATION);
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        // Both location permissions are asked for in one dialog, and a grant of either is enough
        // for hasLocationPermission.
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
    }

    public static boolean hasCameraPermission(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    public static boolean hasStoragePermission(Context context) {
        // Storage means write access, which is also the permission asked for together with the
        // camera.
        return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Camera first, then storage: the result handlers read the two results in this order. */
    public static void requestCameraPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        // Storage alone, so the result array holds a single entry.
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
