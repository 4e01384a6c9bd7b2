/*
 * Static helpers for runtime permissions. isPermissionGranted is the single check that the other
 * helpers build on. askPermissionsForAll filters a list down to the permissions not yet held and
 * requests them in one system dialog. getRequiredPermissions and allPermissionsGranted test every
 * permission the app's manifest declares. All requests use PERMISSION_REQUESTS, so the calling
 * activity's onRequestPermissionsResult receives 1001.
 */
package com.aldatix.library.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHelper {

    public static final String TAG = "PermissionsHelper";
    public static final int PERMISSION_REQUESTS = 1001;

    public static boolean isPermissionGranted(Context context, String permission) {

        // Before Android 6.0 (API 23), permissions are granted at install time, so the method
        // reports true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted: " + permission);
                return true;
            }
            Log.i(TAG, "Permission NOT granted: " + permission);
            return false;
        }
        return true;
    }

    public static void askPermissionsForAll(Activity context, List<String> permissions) {

        List<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            // Permissions already held are left out, so if all are granted no dialog is shown.
            if (!isPermissionGranted(context, permission))
                permissionsToRequest.add(permission);
        }

        if (!permissionsToRequest.isEmpty()) {

            String[] requests = new String[permissionsToRequest.size()];

            for (int i = 0; i < permissionsToRequest.size(); i++)
                requests[i] = permissionsToRequest.get(i);

            ActivityCompat.requestPermissions(context, requests,  PERMISSION_REQUESTS);
        }
    }

    /**
     * Unlike askPermissionsForAll, this does not check whether the permission is already granted;
     * only a null or empty name is skipped.
     */
    public static void askPermissionsFor(Activity context, String permission) {
        if (permission != null && !permission.isEmpty())
            ActivityCompat.requestPermissions(context, new String[]{permission},  PERMISSION_REQUESTS);
    }

    public static String[] getRequiredPermissions(Context context) {
        try {
            // GET_PERMISSIONS is needed to fill requestedPermissions; without it the field is null
            // and an empty array would be returned.
            PackageInfo info =
                    context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] ps = info.requestedPermissions;
            if (ps != null && ps.length > 0) {
                return ps;
            } else {
                return new String[0];
            }
        } catch (Exception e) {
            // Any failure, such as the package not being found, is treated as "no permissions
            // requested".
            return new String[0];
        }
    }

    /**
     * Returns true when the manifest requests nothing, because the loop never runs.
     */
    public static boolean allPermissionsGranted(Context context) {
        for (String permission : getRequiredPermissions(context)) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }
}
