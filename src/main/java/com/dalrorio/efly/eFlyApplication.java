package com.dalrorio.efly;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.danikula.videocache.HttpProxyCacheServer;
import com.dalrorio.device.FlightRecorder;
import com.dalrorio.device.LogcatHelper;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.network.WiFiDaemonService;

public class eFlyApplication extends Application {
    private static eFlyApplication instance;
    private static HttpProxyCacheServer videoCache;
    private DeviceInfo.Profile currentDevice;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the drone link: telemetry, stick packets
        System.loadLibrary("dronelink");
        LogcatHelper.getInstance(this).start();
        FlightRecorder.cleanOldRecords();
        // The drone chosen on the Devices tab stays current only while the phone is on its Wi-Fi.
        IntentFilter left = new IntentFilter(WiFiDaemonService.ACTION_LOST);
        left.addAction(WiFiDaemonService.ACTION_CHANGED);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                currentDevice = null;
            }
        }, left);
    }

    /** Face tracking can run on this phone. */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Object detection can run on this phone. */
    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** The build offers the camera's tone filters. */
    public static boolean isDemoMode() {
        return instance.getResources().getBoolean(R.bool.demo_mode);
    }

    /** The app's video cache, which tutorial videos play through. */
    public static synchronized HttpProxyCacheServer getVideoCache(Context context) {
        if (videoCache == null) {
            videoCache = new HttpProxyCacheServer(context);
        }
        return videoCache;
    }

    /** The drone chosen on the Devices tab, or null. */
    public DeviceInfo.Profile getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(DeviceInfo.Profile device) {
        currentDevice = device;
    }
}
