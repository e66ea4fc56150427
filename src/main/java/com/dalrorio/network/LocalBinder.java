package com.dalrorio.network;

import android.os.Binder;

/**
 * What a screen bound to WiFiDaemonService asks it.
 */
public class LocalBinder extends Binder {
    private final WiFiDaemonService service;

    LocalBinder(WiFiDaemonService service) {
        this.service = service;
    }

    /** The phone is on a drone's Wi-Fi. */
    public boolean isConnected() {
        return service.getDroneSsid() != null;
    }
}
