package com.dalrorio.drone;

/**
 * The phone's Wi-Fi is no drone's.
 */
public class UnknownDevice extends DeviceInfo {
    public UnknownDevice() {
        super(0, "Unknown", 2, 0, 0);
    }
}
