/*
 * Base activity that tracks the drone link through a binding to WiFiDaemonService and through
 * three connection broadcasts. The binding is made in onCreate; once bound, the activity reads the
 * current state from the binder and, on the UI thread, calls onServiceBound and then
 * onConnectionEstablished if already connected. While resumed, a receiver maps the established,
 * changed and lost actions to the matching hooks on the UI thread. The connected flag filters out
 * repeated established or lost events. Subclasses override the hooks and call super so the flag
 * stays correct.
 */
package com.dalrorio.efly;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.dalrorio.drone.DroneVersions;
import com.dalrorio.network.LocalBinder;
import com.dalrorio.network.WiFiDaemonService;

public class ConnectionBaseActivity extends AppCompatActivity {

    private static String TAG = "ConnectionBase";

    private ProgressDialog progressDialog ;
    private LocalBinder wifiService;

    /**
     * Shared by the service callback, the receiver and the hooks. It is set from the binder on
     * bind and then by each hook.
     */
    protected boolean connected;

    protected void onServiceBound() {
    }

    protected void onConnectionEstablished() {
        Log.i(TAG, "onConnectionEstablished");
        connected = true;
    }

    protected void onConnectionLost() {
        Log.i(TAG, "onConnectionLost");
        connected = false;

        // Releases the DroneVersions singleton so version data from the lost link is not kept.
        DroneVersions.getInstance(getApplicationContext()).release();

        dismissProgressDialog();
    }

    protected void onConnectionChanged() {
        Log.i(TAG, "onConnectionChanged");
        connected = true;
    }

    protected void dismissProgressDialog() {
        // The dialog may never have been created, or may already be hidden, so both are checked
        // before dismissing.
        if ( progressDialog != null && progressDialog.isShowing() ){
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flag 1 is Context.BIND_AUTO_CREATE, which starts the service if it is not already
        // running.
        bindService(new Intent(this, WiFiDaemonService.class), serviceConnection, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the bind in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so connection broadcasts are handled only while
        // the activity is resumed.
        unregisterReceiver(connectionReceiver);
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("com.dalrorio.broadcast.connection_established");
        filter.addAction("com.dalrorio.broadcast.connection_lost");
        filter.addAction("com.dalrorio.broadcast.connection_changed");
        registerReceiver(connectionReceiver, filter);

        StatService.onResume(this);
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
                // Already connected, so a repeated established broadcast does not run the hook
                // again.
                if ( connected ){
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionEstablished();
                    }
                });
            } else if ( "com.dalrorio.broadcast.connection_changed".equals(intent.getAction()) ) {
                // Changed events are always forwarded; onConnectionChanged sets connected to true.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionChanged();
                    }
                });
            } else if ( "com.dalrorio.broadcast.connection_lost".equals(intent.getAction()) ) {
                // A lost broadcast while not connected is ignored, so onConnectionLost runs once
                // per connection.
                if ( !connected ){
                    return;
                }

                runOnUiThread(new Runnable() {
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
            // Takes the current state from the binder, so an activity bound after the link came up
            // still gets onConnectionEstablished.
            connected = wifiService.isConnected();

            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    onServiceBound();

                    if (connected){
                        onConnectionEstablished();
                    }
                }
            });
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the binder reference is cleared; the connected flag keeps its last value.
            wifiService = null;
        }
    };
}
