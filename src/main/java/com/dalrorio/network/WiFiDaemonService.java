package com.dalrorio.network;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.dalrorio.device.DeviceUtils;

/**
 * Watches the phone's Wi-Fi and tells the app when it joins a drone's network, leaves it, or moves
 * to another drone's.
 */
public class WiFiDaemonService extends Service {
    public static final String ACTION_ESTABLISHED = "com.dalrorio.broadcast.connection_established";
    public static final String ACTION_LOST = "com.dalrorio.broadcast.connection_lost";
    public static final String ACTION_CHANGED = "com.dalrorio.broadcast.connection_changed";

    private final LocalBinder binder = new LocalBinder(this);
    private String droneSsid;

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ssid = currentDroneSsid();
            if (ssid == null ? droneSsid == null : ssid.equals(droneSsid)) {
                return;
            }
            String action = ssid == null ? ACTION_LOST : droneSsid == null ? ACTION_ESTABLISHED : ACTION_CHANGED;
            droneSsid = ssid;
            sendBroadcast(new Intent(action));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        droneSsid = currentDroneSsid();
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(wifiReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The SSID of the drone whose Wi-Fi the phone is on, or null. */
    String getDroneSsid() {
        return droneSsid;
    }

    private String currentDroneSsid() {
        return DeviceUtils.isDeviceOnline(this) ? DeviceUtils.getWifiInfo(this).getSSID() : null;
    }
}
