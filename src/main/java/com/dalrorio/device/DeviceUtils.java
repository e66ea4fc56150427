/*
 * Static helpers with no shared state. They cover network and Wi-Fi checks through the system
 * services, size and time formatting, file-name and folder checks, JPEG saving, heading arithmetic
 * in degrees, an object-detection trial on a worker thread, and toasts.
 */
package com.dalrorio.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.dalrorio.detection.Classifier;
import com.dalrorio.detection.ClassifierFactory;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.drone.UnknownDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Helpers for the phone: network state, formats, files, angles and toasts.
 */
public class DeviceUtils {

    /** Window setup of the app's portrait screens. */
    public static void configure(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** The phone is on a Wi-Fi network. */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** The phone's Wi-Fi is a drone's. */
    public static boolean isDeviceOnline(Context context) {
        // Any device other than UnknownDevice counts as a drone.
        return !(DeviceInfo.getInstance(context) instanceof UnknownDevice);
    }

    /** The phone has a network connection for the internet. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives an empty name when the package manager cannot find this package.
            return "";
        }
    }

    /** Ends this app's other processes whose name contains the given part. */
    public static void killOtherProcesses(Context context, String namePart) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            // Skips this process and any process of another user id, so only this app's own other
            // processes are ended.
            if (info.pid != Process.myPid() && info.uid == Process.myUid()
                    && info.processName != null && info.processName.contains(namePart)) {
                Process.killProcess(info.pid);
            }
        }
    }

    /** For example "12.3 MB". */
    public static String formatFileSize(long bytes) {
        // Below 1024 bytes the count is shown whole, such as "512 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit reaches TB: 5,000,000 bytes
        // give 4882.8 KB, then 4.8 MB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** mm:ss */
    public static String formatTime(int seconds) {
        // Minutes are not wrapped into hours: 3700 seconds give "61:40".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isPhoto(String name) {
        // Lowercasing with Locale.US keeps the match independent of the phone's language.
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    public static boolean isVideo(String name) {
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".3gp");
    }

    public static boolean makeDirs(String path) {
        File dir = new File(path);
        // True when the folder already exists or was made.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Writes the bitmap as a JPEG, and recycles it after when asked. */
    public static boolean saveBitmap(Bitmap bitmap, boolean recycle, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 95; the result is compress's own success flag.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e("DeviceUtils", "save " + file + ": " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // Sits in finally, so the bitmap is recycled on failure too.
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

    /** The angle in degrees, wrapped to -180..180. */
    public static float normalizeAngle(float angle) {
        // Java's remainder keeps the sign, which leaves -360..360 to fold: 450 gives 90, -270
        // gives 90 and 540 stays 180.
        angle %= 360;
        if (angle > 180) {
            angle -= 360;
        } else if (angle < -180) {
            angle += 360;
        }
        return angle;
    }

    /** The signed turn from one heading to another, -180..180 degrees. */
    public static float angleDiff(float from, float to) {
        // From 350 to 10 is -340, which folds to a turn of 20.
        return normalizeAngle(to - from);
    }

    /** The screen is turned by 90 or 270 degrees. */
    public static boolean getScreenRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Returns whether the screen is sideways, not the rotation itself.
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    public interface OdTestCallback {
        /** true when object detection can run on this phone; main thread */
        void onOdTestResult(boolean works);
    }

    /** Tries the object detector on a blank picture, off the main thread. */
    public static void runOdTest(final OdTestCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean works;
                try {
                    // Builds the detector, runs it on a blank square of the model's input size and
                    // closes it. A RuntimeException or LinkageError, such as a missing native
                    // library, counts as not working.
                    Classifier detector = ClassifierFactory.create(null, ClassifierFactory.ModelType.TF_OD_API);
                    int size = ClassifierFactory.getInputSize();
                    detector.recognizeImage(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
                    detector.close(null);
                    works = true;
                } catch (RuntimeException | LinkageError e) {
                    Log.e("DeviceUtils", "object detection cannot run: " + e);
                    works = false;
                }
                final boolean result = works;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so that the callback runs on the main thread.
                        callback.onOdTestResult(result);
                    }
                });
            }
        }, "od-test").start();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int length) {
        showToast(context, context.getString(resId), length);
    }

    /** length: Toast.LENGTH_SHORT, or anything else for long */
    public static void showToast(Context context, String text, int length) {
        // Any length other than LENGTH_SHORT is shown as LENGTH_LONG.
        Toast.makeText(context, text, length == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }
}
