package com.dalrorio.drone;

/**
 * Whether the drone accepted a gyro calibration (request 28).
 */
public class CalibrationResult {
    public boolean success;

    public CalibrationResult(boolean success) {
        this.success = success;
    }
}
