package com.dalrorio.rc;

/**
 * Stick values sent to the drone, each in [-1, 1].
 */
public class RcData {
    public float throttle;
    public float roll;
    public float pitch;
    public float yaw;

    public void set(float throttle, float roll, float pitch, float yaw) {
        this.throttle = throttle;
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
    }
}
