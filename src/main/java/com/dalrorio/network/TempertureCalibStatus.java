package com.dalrorio.network;

/**
 * Start and end temperature of the drone's temperature calibration.
 */
public class TempertureCalibStatus {
    public final float start;
    public final float end;

    public TempertureCalibStatus(float start, float end) {
        this.start = start;
        this.end = end;
    }
}
