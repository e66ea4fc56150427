package com.dalrorio.drone;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.rc.ControlDataFactory;
import com.dalrorio.rc.SendControlData;

/**
 * The connected drone model, told by its Wi-Fi SSID with the patterns of DroneVersions, and what
 * it can do.
 */
public class DeviceInfo {
    protected static final int GPS = 1;
    protected static final int GYRO_CALIBRATION = 1 << 1;
    protected static final int MAG_CALIBRATION = 1 << 2;
    protected static final int FIRMWARE_UPDATE = 1 << 3;
    protected static final int HEADLESS = 1 << 4;
    protected static final int TOL = 1 << 5;
    protected static final int KEEP_STREAM = 1 << 6;
    protected static final int ORIENTATION_FIXED = 1 << 7;
    protected static final int FLIGHT_INFO = 1 << 8;
    protected static final int TOSS = 1 << 9;
    protected static final int TAKEOFF_CONFIRM = 1 << 10;
    protected static final int HEIGHT_SENSOR = 1 << 11;
    protected static final int LAND_BUTTON = 1 << 12;
    protected static final int LANDING = 1 << 13;
    protected static final int GO_HOME = 1 << 14;
    protected static final int FACE_TRACKING = 1 << 15;

    /** A drone the user picked on the Devices tab. */
    public static class Profile {
        public String name;

        public Profile(String name) {
            this.name = name;
        }
    }

    private final int id;
    private final String displayName;
    private final int rcSource;
    private final int features;
    private final int defaultCameraMode;

    protected DeviceInfo(int id, String displayName, int rcSource, int features, int defaultCameraMode) {
        this.id = id;
        this.displayName = displayName;
        this.rcSource = rcSource;
        this.features = features;
        this.defaultCameraMode = defaultCameraMode;
    }

    /** The drone whose Wi-Fi the phone is on. */
    public static DeviceInfo getInstance(Context context) {
        return fromSsid(DeviceUtils.getWifiInfo(context).getSSID());
    }

    /** An SSID may come quoted, as Android reports it; letter case does not count. */
    public static DeviceInfo fromSsid(String ssid) {
        if (ssid == null) {
            return new UnknownDevice();
        }
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        ssid = ssid.toLowerCase();
        int small = LANDING | LAND_BUTTON | TOSS | GYRO_CALIBRATION | FIRMWARE_UPDATE;
        int selfie = small | FACE_TRACKING | HEIGHT_SENSOR | TAKEOFF_CONFIRM | TOL | KEEP_STREAM;
        int gps = selfie | GPS | MAG_CALIBRATION | HEADLESS | GO_HOME | FLIGHT_INFO;
        if (ssid.matches("cicada_[a-z0-9]{8}")) {
            return new RcDeviceType(1, "Cicada", 1, small | ORIENTATION_FIXED, 1);
        } else if (ssid.matches("cicada_s_[a-z0-9]{8}")) {
            return new RcDeviceType(2, "Cicada S", 1, small | ORIENTATION_FIXED | HEIGHT_SENSOR, 1);
        } else if (ssid.matches("cicada_k_[a-z0-9]{8}")) {
            return new RcDeviceType(3, "Cicada K", 1, small | ORIENTATION_FIXED | HEIGHT_SENSOR, 1);
        } else if (ssid.matches("airselfie_[a-z0-9]{8}") || ssid.matches("airselfie_[a-z0-9]{16}")) {
            return new DeviceInfo(4, "AirSelfie 2", 2, selfie, 0);
        } else if (ssid.matches("es-more_[a-z0-9]{8}")) {
            return new DeviceInfo(5, "ES-More", 3, selfie | MAG_CALIBRATION | FLIGHT_INFO, 0);
        } else if (ssid.matches("es-ultra_[a-z0-9]{8}")) {
            return new DeviceInfo(6, "ES-Ultra", 3, gps, 1);
        } else if (ssid.matches("es-fun_[a-z0-9]{8}")) {
            return new DeviceInfo(7, "ES-Fun", 3, small | HEIGHT_SENSOR, 0);
        }
        return new UnknownDevice();
    }

    /** The model number, as DroneVersions detects it; 0 for none. */
    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** A new command and media client for this drone. */
    public RecorderSet.UrlResolver getUrlResolver() {
        return RecorderSet.create(id);
    }

    public SendControlData getRcSender() {
        return ControlDataFactory.create(rcSource);
    }

    private boolean has(int feature) {
        return (features & feature) == feature;
    }

    public boolean supportsGyroCalibration() {
        return has(GYRO_CALIBRATION);
    }

    public boolean supportsMagCalibration() {
        return has(MAG_CALIBRATION);
    }

    public boolean supportsFirmwareUpdate() {
        return has(FIRMWARE_UPDATE);
    }

    public boolean isHeadlessModeSupported() {
        return has(HEADLESS);
    }

    public boolean isTolEnabled() {
        return has(TOL);
    }

    public boolean keepsStreamOnModeSwitch() {
        return has(KEEP_STREAM);
    }

    public boolean hasGps() {
        return has(GPS);
    }

    public boolean isOrientationFixed() {
        return has(ORIENTATION_FIXED);
    }

    public boolean hasFlightInfo() {
        return has(FLIGHT_INFO);
    }

    public boolean supportsToss() {
        return has(TOSS);
    }

    public boolean requiresTakeoffConfirm() {
        return has(TAKEOFF_CONFIRM);
    }

    public boolean hasHeightSensor() {
        return has(HEIGHT_SENSOR);
    }

    public boolean hasLandButton() {
        return has(LAND_BUTTON);
    }

    public boolean supportsLanding() {
        return has(LANDING);
    }

    public boolean supportsGoHome() {
        return has(GO_HOME);
    }

    public boolean supportsFaceTracking() {
        return has(FACE_TRACKING);
    }

    /** 0 photo, 1 video */
    public int getDefaultCameraMode() {
        return defaultCameraMode;
    }

    /** How long a lost face keeps its box, in ms. */
    public long getFaceClearDelay() {
        return 1000;
    }

    /** Stick correction per unit of the face's horizontal offset from the frame's centre. */
    public float getHorizontalTrackingGain() {
        return hasGps() ? 0.4f : 0.6f;
    }

    /** Throttle correction per unit of the face's vertical offset from the frame's centre. */
    public float getVerticalTrackingGain() {
        return hasGps() ? 0.3f : 0.5f;
    }

    /** rssi in dBm */
    public boolean isRssiWeak(int rssi) {
        return rssi < -80;
    }

    /** The signal icon's level, 0 to 4. */
    public int getRcSignalLevel(int rssi) {
        return WifiManager.calculateSignalLevel(rssi, 5);
    }

    /** The battery icon's level, 0 to 4. */
    public int getBatteryLevel(int volt, boolean motorOn, int percent) {
        return Math.max(0, Math.min(4, percent / 20));
    }

    /**
     * 0 none, 1 low, 2 critical, from the battery's voltage in mV, which sags while the motors
     * run, and its charge in percent.
     */
    public int getBatteryWarningLevel(int volt, boolean motorOn, int percent) {
        int sag = motorOn ? 200 : 0;
        if (percent <= 10 || volt < 3500 - sag) {
            return 2;
        } else if (percent <= 20 || volt < 3650 - sag) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceInfo && o.getClass() == getClass() && ((DeviceInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return displayName + " (" + id + ")";
    }
}
