/*
 * Fragment counterpart of the connection-tracking base activity. It registers the connection
 * receiver and binds WiFiDaemonService in onAttach, and releases both in onDetach, so it hears
 * broadcasts for as long as it is attached. Hooks run through a Handler rather than runOnUiThread.
 * A connection counts only when the device is online or develop mode is on, both on bind and on
 * the established broadcast. Subclasses override the hooks and call super to keep the connected
 * flag in step.
 */
package com.dalrorio.efly;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.network.LocalBinder;
import com.dalrorio.network.WiFiDaemonService;
import com.dalrorio.settings.AppSettings;

public class ConnectionFragment extends Fragment {

    private static String TAG = "ConnectionFragment";

    /**
     * Created without an explicit Looper, so posted hooks run on the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler();
    private LocalBinder wifiService;

    protected boolean connected;

    protected void onConnectionEstablished() {
        connected = true;
        Log.i(TAG, "onConnectionEstablished");
    }

    protected void onServiceBound() {
    }

    protected void onConnectionChanged() {
        connected = true;
        Log.i(TAG, "onConnectionChanged");
    }

    protected void onConnectionLost() {
        connected = false;
        Log.i(TAG, "onConnectionLost");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        IntentFilter filter = new IntentFilter("com.dalrorio.broadcast.connection_established");
        filter.addAction("com.dalrorio.broadcast.connection_lost");
        filter.addAction("com.dalrorio.broadcast.connection_changed");
        // Registered on attach rather than on resume, so broadcasts still arrive while the
        // fragment is paused.
        activity.registerReceiver(connectionReceiver, filter);

        // Flag 1 is Context.BIND_AUTO_CREATE.
        activity.bindService(new Intent(activity, WiFiDaemonService.class), serviceConnection, 1);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Without an activity, neither the receiver nor the binding can be released here; the
        // failure is only logged.
        if ( this.getActivity() != null ) {

            this.getActivity().unregisterReceiver(connectionReceiver);
            this.getActivity().unbindService(serviceConnection);
        } else {
            Log.e("AlphaDebug", "cannot get activity");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Page-end and page-start analytics are keyed by the concrete subclass name.
        StatService.onPageEnd(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();

        StatService.onPageStart(getActivity(), getClass().getSimpleName());
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
                // Ignored when already connected, or when the device is offline and develop mode
                // is off. For example, an established broadcast while offline with develop mode
                // off leaves connected false.
                if ( connected || (!DeviceUtils.isDeviceOnline(context) &&
                        !AppSettings.getInstance(context).isDevelopMode()) ){
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Qualified so the call dispatches to the subclass override on this
                        // fragment.
                        ConnectionFragment.this.onConnectionEstablished();
                    }
                });
            } else if ( "com.dalrorio.broadcast.connection_changed".equals(intent.getAction()) ) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionChanged();
                    }
                });
            } else if ( "com.dalrorio.broadcast.connection_lost".equals(intent.getAction()) ) {
                if ( !connected ){
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionLost();
                    }
                });
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            wifiService = (LocalBinder) service;
            // Uses the same rule as the receiver: the binder must report a connection, and the
            // device must be online or in develop mode.
            connected = wifiService.isConnected() &&
                    (DeviceUtils.isDeviceOnline(ConnectionFragment.this.getActivity()) ||
                            AppSettings.getInstance(ConnectionFragment.this.getActivity()).isDevelopMode());

            // Posted so the hooks run later on the handler's thread rather than inside the binding
            // callback.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    onServiceBound();

                    if ( connected ){
                        onConnectionEstablished();
                    }
                }
            });
        }

        public void onServiceDisconnected(ComponentName name) {
            wifiService = null;
        }
    };
}
