/*
 * Asks at runtime, on API 23 and later, for each permission the app's manifest requests that is
 * still denied, skipping four special or system permissions listed in restrictedPermissions. It
 * reads the requested list from the package info and drops the restricted entries. It logs the
 * first missing permission when no rationale would be shown, then requests every missing one in a
 * single call with request code 1.
 */
package com.dalrorio.device;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * util class for handling permissions
 */
public class PermissionsUtil {

    // permissions that are skipped when collecting missing permissions
    private static String[] restrictedPermissions = {
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.READ_LOGS,
            Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
    };

    /**
     * request missing permissions for an activity
     */
    public static void requestMissingPermissions(Activity activity) {
        // 在API23以上的级别动态申请权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23, permissions are granted at install time, so there is nothing to ask
            // for.
            return;
        }
        ArrayList<String> missingPermissions = new ArrayList<String>();

        // manifest has permissions
        PackageInfo pi = null;
        // Stays null if the package lookup fails, and then nothing is requested.
        String[] permissions = null;
        try {
            pi = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            permissions = pi.requestedPermissions;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (permissions != null && permissions.length > 0) {
            List<String> restrictedPermissionsList = Arrays.asList(restrictedPermissions);
            for (String permission : permissions) {
                if (restrictedPermissionsList != null && restrictedPermissionsList.contains(permission)) {
                    continue;
                }
                // Only permissions that are currently denied are collected; granted ones are left
                // out.
                if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                    missingPermissions.add(permission);
                }
            }
        }

        String[] permissionList = missingPermissions
                .toArray(new String[missingPermissions.size()]);

        if (permissionList.length > 0) {
            // only the first missing permission is checked
            Iterator<String> iterator = missingPermissions.iterator();
            if (iterator.hasNext()) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after the user chooses not to be asked again, so this log cannot tell those two
                // cases apart.
                String p = iterator.next();
                // Logs when no rationale would be shown.
                if (!shouldShowRationale(activity,p)) {
                    Log.i("PermissionsUtil", "Denied permission: " + p);
                }
            }
            // The user's answers come back through the activity's onRequestPermissionsResult with
            // request code 1.
            requestPermissions(activity, permissionList);
        }
    }

    /**
     * perform permission request
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        // The request code is fixed at 1, so callers must match on 1 when handling the result.
        ActivityCompat.requestPermissions(activity, permissions, 1);
    }

    /**
     * check whether a rationale should be shown for the permission
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

}
