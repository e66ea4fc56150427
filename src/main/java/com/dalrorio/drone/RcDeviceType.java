package com.dalrorio.drone;

/**
 * The models that get the S02 tutorial wizard.
 */
public class RcDeviceType extends DeviceInfo {
    RcDeviceType(int id, String displayName, int rcSource, int features, int defaultCameraMode) {
        super(id, displayName, rcSource, features, defaultCameraMode);
    }
}
