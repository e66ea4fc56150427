/*
 * Tracks firmware version data for the connected drone. getInstance reads the current Wi-Fi SSID
 * and maps it to a numeric drone ID. It keeps one shared instance and rebuilds it whenever the ID
 * changes, as a subclass for IDs 4 to 7 and as this base class otherwise. Command results arrive
 * through onCommandResult, which stores the version, flight-controller type or bootloader string
 * and then wakes threads waiting on the matching lock object. release clears the stored results
 * and the shared instance, so the next getInstance call builds a fresh one.
 */
package com.dalrorio.drone;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Version info of the connected drone; the instance type is chosen from the drone ID
 * detected through the Wi-Fi SSID.
 */

public class DroneVersions implements DroneEvents.Listener {
    /**
     * Static, so every construction overwrites it with the latest Context for all instances.
     */
    protected static Context appContext;
    private static DroneVersions instance;
    /**
     * ID the current instance was built for; it is 0 after release or when no pattern matched.
     */
    private static int droneId;

    public interface VersionCallback {
    }

    protected ElanVersion elanVersion;
    protected String fcType;
    protected String fcBootloaderVersion;


    protected ApplicationInfo appInfo = null;

    protected String camVersionKey = "cam_version";
    protected String fcVersionKey = "fc_version";
    protected String opVersionKey = "op_version";

    protected String updateDir = "update/";
    protected String camFileKey = "cam_file";
    protected String fcFileKey = "fc_file";
    protected String opFileKey = "op_file";

    /**
     * Each request type has its own monitor, so a result only wakes threads waiting for that
     * reply.
     */
    private final Object versionLock = new Object();
    private final Object fcTypeLock = new Object();
    private final Object bootloaderLock = new Object();

    private int state = 0;

    private VersionCallback callback = null;
    private HashMap<String, Object> cache = new HashMap<>();
    private ArrayList<Object> queue = new ArrayList<Object>();

    /**
     * Rebuilds only when the detected ID differs from the last one or no instance exists;
     * otherwise the same object is returned. Example: the SSID "AirSelfie_ab12cd34" gives 4 and an
     * AirSelfieVersions, while IDs 1 to 3 and 0 fall to the default branch and get a plain
     * DroneVersions.
     */
    public static DroneVersions getInstance(Context context) {
        int id = detectDroneId(context);
        Log.i("Versions", "## drone id: " + id + ", mDroneId=" + droneId);

        if (droneId != id || instance == null) {
            droneId = id;
            switch (id) {
                case 4:
                    instance =  new AirSelfieVersions(context);
                    break;
                case 5:
                    instance =  new EsMoreVersions(context);
                    break;
                case 6:
                    instance =  new EsUltraVersions(context);
                    break;
                case 7:
                    instance =  new EsFunVersions(context);
                    break;
                default:
                    Log.w("Versions", "Unknown drone ID: " + id);
                    instance =  new DroneVersions(context);
                    break;
            }
        }

        return instance;
    }

    /**
     * Android reports a UTF-8 SSID wrapped in double quotes, so the quotes are stripped before
     * matching, and the name is lowercased so any letter case of the prefix matches. A prefix plus
     * exactly 8 alphanumerics is required (8 or 16 for airselfie); anything else, including an
     * empty SSID, yields 0.
     */
    private static int detectDroneId(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String ssid = connectionInfo.getSSID();
        if (ssid == null || ssid.length() <= 0) {
            return 0;
        }

        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        ssid = ssid.toLowerCase();

        if (ssid.matches("cicada_[A-Za-z0-9]{8}")) {
            return 1;
        } else if (ssid.matches("cicada_s_[A-Za-z0-9]{8}")) {
            return 2;
        } else if (ssid.matches("cicada_k_[A-Za-z0-9]{8}")) {
            return 3;
        } else if (ssid.matches("airselfie_[A-Za-z0-9]{8}") || ssid.matches("airselfie_[A-Za-z0-9]{16}")) {
            return 4;
        } else if (ssid.matches("es-more_[A-Za-z0-9]{8}")) {
            return 5;
        } else if (ssid.matches("es-ultra_[A-Za-z0-9]{8}")) {
            return 6;
        } else if (ssid.matches("es-fun_[A-Za-z0-9]{8}")) {
            return 7;
        }

        return 0;
    }

    /**
     * Stores the shared appContext and loads the package's ApplicationInfo with metadata; if the
     * package lookup fails, the stack trace is printed and appInfo stays null.
     */
    public DroneVersions(Context context) {
        appContext = context;
        if (appInfo == null) {
            try {
                appInfo = appContext.getPackageManager()
                        .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        state = 0;
        callback = null;

        clearCache();
        clearQueue();
    }

    private void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    private void clearQueue() {
        if (queue != null) {
            queue.clear();
        }
    }

    /**
     * Clears the stored results and also the static droneId and instance, so the next getInstance
     * call constructs a new object even if the SSID is unchanged.
     */
    public void release() {
        Log.i("Versions", "## release");
        state = 0;
        callback = null;
        elanVersion = null;
        fcType = null;
        fcBootloaderVersion = null;
        droneId = 0;
        instance = null;
    }

    @Override
    public void onCommandResult(int request, int result, Object para) {
        // request 8: version, 36: FC type, 37: FC bootloader; result 100 means success
        switch (request) {
            case 8:
                Log.i("Versions", "REQUEST_GET_VERSION response");
                // A failed request keeps the previous elanVersion, while a success with a payload
                // of another type clears it to null.
                if (result == DroneEvents.RESULT_OK) {
                    if (para instanceof ElanVersion) {
                        elanVersion = (ElanVersion) para;
                        Log.i("Versions", "## mElanVersion=" + elanVersion.toString());
                    } else {
                        Log.e("Versions", "Not ElanVersion");
                        elanVersion = null;
                    }
                } else {
                    Log.e("Versions", "Get ElanVersion failed");
                }
                // Notified after every outcome, success or not, so a waiting thread must check
                // elanVersion itself to learn whether it was filled.
                synchronized (versionLock) {
                    versionLock.notifyAll();
                }
                break;
            case 36:
                // Unlike the version case, a wrong payload type leaves the old fcType in place.
                if (result == DroneEvents.RESULT_OK) {
                    if (para instanceof String) {
                        fcType = (String) para;
                        Log.i("Versions", "## mFcType=" + fcType);
                    } else {
                        Log.e("Versions", "Not FC type");
                    }
                } else {
                    Log.e("Versions", "Get FC type failed");
                }
                synchronized (fcTypeLock) {
                    fcTypeLock.notifyAll();
                }
                break;
            case 37:
                if (result == DroneEvents.RESULT_OK) {
                    if (para instanceof String) {
                        fcBootloaderVersion = (String) para;
                        Log.i("Versions", "## mFcBootLoaderVersion=" + fcBootloaderVersion);
                    } else {
                        Log.e("Versions", "Not FC bootloader version");
                    }
                } else {
                    Log.e("Versions", "Get FC bootloader version");
                }
                // As in the other cases, waiters wake on failure too, and fcBootloaderVersion then
                // still holds its previous value.
                synchronized (bootloaderLock) {
                    bootloaderLock.notifyAll();
                }
                break;
        }
    }
}
