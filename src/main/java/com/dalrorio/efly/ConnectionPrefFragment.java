/*
 * Follows the drone Wi-Fi link for a preference screen. Attaching registers for the daemon
 * service's established, lost and changed broadcasts and binds that service. Both paths funnel
 * into the protected hooks on the handler's thread. The `connected` flag is shared by the
 * broadcast filter and the hooks, so a subclass overriding a hook must call super to keep the
 * filter in step.
 */
package com.dalrorio.efly;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.network.LocalBinder;
import com.dalrorio.network.WiFiDaemonService;
import com.dalrorio.settings.AppSettings;

/**
 * Preference screen counterpart of ConnectionFragment, with the same binding, broadcasts, gate
 * and hooks.
 */
public abstract class ConnectionPrefFragment extends PreferenceFragmentCompat {
    /**
     * Created without a looper argument, so it posts to the thread that constructs the fragment.
     */
    private Handler handler = new Handler();
    private LocalBinder wifiService;

    protected boolean connected;

    protected void onServiceBound() {
    }

    /**
     * The receiver reads this flag to drop repeated established and lost broadcasts.
     */
    protected void onConnectionEstablished() {
        connected = true;
    }

    protected void onConnectionChanged() {
        connected = true;
    }

    protected void onConnectionLost() {
        connected = false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /** The link counts when the phone is on a drone's Wi-Fi or develop mode is on. */
    private boolean online(Context context) {
        return DeviceUtils.isDeviceOnline(context) || AppSettings.getInstance(context).isDevelopMode();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter filter = new IntentFilter(WiFiDaemonService.ACTION_ESTABLISHED);
        filter.addAction(WiFiDaemonService.ACTION_LOST);
        filter.addAction(WiFiDaemonService.ACTION_CHANGED);
        activity.registerReceiver(connectionReceiver, filter);
        // The flag 1 is Context.BIND_AUTO_CREATE, so binding starts the service if it is not
        // running.
        activity.bindService(new Intent(activity, WiFiDaemonService.class), serviceConnection, 1);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Skipped when there is no activity, since the receiver and binding were made on the
        // activity.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(connectionReceiver);
            getActivity().unbindService(serviceConnection);
        }
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Drops an established broadcast when already connected or not on a drone's Wi-Fi, and
            // a lost broadcast when not connected. A changed broadcast always passes.
            if (WiFiDaemonService.ACTION_ESTABLISHED.equals(action) && (connected || !online(context))
                    || WiFiDaemonService.ACTION_LOST.equals(action) && !connected) {
                return;
            }
            // Posted so the hooks run on the handler's thread, not inside onReceive.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (WiFiDaemonService.ACTION_ESTABLISHED.equals(action)) {
                        onConnectionEstablished();
                    } else if (WiFiDaemonService.ACTION_CHANGED.equals(action)) {
                        onConnectionChanged();
                    } else {
                        onConnectionLost();
                    }
                }
            });
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            wifiService = (LocalBinder) service;
            // Set before posting, so an established broadcast arriving before the posted hooks run
            // is dropped as a repeat.
            connected = wifiService.isConnected() && online(getActivity());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceBound();
                    if (connected) {
                        onConnectionEstablished();
                    }
                }
            });
        }

        public void onServiceDisconnected(ComponentName name) {
            // Leaves `connected` as it was; only a lost broadcast clears it.
            wifiService = null;
        }
    };
}
