package com.dalrorio.drone.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dalrorio.storage.StoragePaths;

import java.io.File;

/**
 * The firmware the app can install: the one it ships (application meta-data "cam_version", its
 * file "cam_file" in the assets' update/ folder) or one put on the phone as
 * dalrorio/update/firmware_&lt;version&gt;.bin.
 */
public class FirmwareVersionChecker {
    private static FirmwareVersionChecker instance;

    public static synchronized FirmwareVersionChecker getInstance() {
        if (instance == null) {
            instance = new FirmwareVersionChecker();
        }
        return instance;
    }

    /**
     * The newest firmware version above the drone's, or null when there is none. flavour: the
     * build's own firmware line, the only one this app carries.
     */
    public String getNewVersionName(Context context, String current, boolean flavour) {
        String newest = null;
        String shipped = getShippedVersion(context);
        if (shipped != null && compare(shipped, current) > 0) {
            newest = shipped;
        }
        String[] names = getPhoneFolder().list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].matches("firmware_.+\\.bin")) {
                String version = names[i].substring("firmware_".length(), names[i].length() - ".bin".length());
                if (compare(version, current) > 0 && (newest == null || compare(version, newest) > 0)) {
                    newest = version;
                }
            }
        }
        return newest;
    }

    public static File getPhoneFolder() {
        return new File(StoragePaths.getRootDir() + "update/");
    }

    private static Bundle metaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getShippedVersion(Context context) {
        Bundle data = metaData(context);
        return data == null ? null : data.getString("cam_version");
    }

    /** The shipped firmware's file in the assets. */
    public static String getShippedAsset(Context context) {
        Bundle data = metaData(context);
        return data == null ? null : "update/" + data.getString("cam_file");
    }

    /** Dotted versions compared number by number: "1.10.0" is above "1.9.2". */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = part(x, i) - part(y, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
