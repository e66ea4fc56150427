/*
 * Keeps the app's user settings both in memory and in the private SharedPreferences file
 * app_settings. The single instance loads every key once, with defaults, when it is first created.
 * Each setter updates its field and then writes that one key with apply(). Getters return only the
 * in-memory fields and never reread the file, so a change made to the file by other code is not
 * seen.
 */
package com.dalrorio.settings;

import android.content.Context;

/**
 * Defines settings of the app. This class is singleton access.
 */
public class AppSettings {

    /**
     * Created lazily by getInstance and never cleared afterwards.
     */
    private static AppSettings instance;
    /**
     * The Context given to the first getInstance call; contexts passed to later calls are ignored.
     */
    private Context context;
    private int operationMode;
    private int joystickMode;
    private int sensitivityPercent;
    private boolean policyRead;
    private int continuousShooting;
    private int delayShooting;
    private boolean developMode;
    private int droneFace;
    private boolean firstEntry;
    private boolean wizardMode;
    private boolean rcCheckDontShow;
    private boolean wifiSwitchHintShow;
    private int gestureMode;


    /**
     * Defaults used when a key is absent: operation mode, joystick mode and drone face are 1 and
     * sensitivity is 70. The shooting values and gesture mode are 0. First entry,
     * RC-check-don't-show, Wi-Fi hint and wizard mode are true, while develop mode and policy read
     * are false.
     */
    private AppSettings(Context context) {
        this.context = context;
        // getSharedPreferences returns the same object for the same name, so every key here comes
        // from one file.
        operationMode = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("operation_mode_key", 1);
        joystickMode = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("joystick_mode_key", 1);
        sensitivityPercent = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("sensitivity_percent_key", 70);
        developMode = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("is_develop_mode_key", false);
        firstEntry = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("first_entry_key", true);
        policyRead = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("is_policy_read_key", false);
        continuousShooting = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("camera_continuous_shooting_key", 0);
        delayShooting = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("camera_delay_shooting_key", 0);
        droneFace = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("drone_face_key", 1);
        rcCheckDontShow = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("rc_check_dont_show", true);
        wifiSwitchHintShow = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("wifi_switch_hint_show", true);
        gestureMode = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("gesture_mode", 0);
        wizardMode = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("wizard_mode", true);
    }

    /**
     * The lock ensures only one thread creates the instance even when threads race. The read after
     * the lock returns the object set inside it.
     */
    public static AppSettings getInstance(Context context) {
        synchronized (AppSettings.class) {
            if (instance == null) {
                instance = new AppSettings(context);
            }
        }
        return instance;
    }

    public int getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(int value) {
        operationMode = value;
        // apply() updates the in-memory preferences at once and writes the file in the background
        // without returning a result.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("operation_mode_key", operationMode).apply();
    }

    public void setDevelopMode(boolean isDevelopMode) {
        developMode = isDevelopMode;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("is_develop_mode_key", developMode).apply();
    }

    public int getJoystickMode() {
        return joystickMode;
    }

    public void setJoystickMode(int value) {
        joystickMode = value;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("joystick_mode_key", joystickMode).apply();
    }

    public void setFirstEntry(boolean state) {
        firstEntry = state;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("first_entry_key", firstEntry).apply();
    }

    public int getSensitivityPercent() {
        return sensitivityPercent;
    }

    public void setSensitivityPercent(int percent) {
        sensitivityPercent = percent;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("sensitivity_percent_key", sensitivityPercent).apply();
    }

    public void setPolicyRead(boolean state) {
        policyRead = state;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("is_policy_read_key", policyRead).apply();
    }

    /**
     * Float division gives the fraction, so the default 70 becomes 0.7f.
     */
    public float getSensitivityRatio() {
        return (float) sensitivityPercent / 100;
    }

    public void setContinuousShooting(int ms) {
        continuousShooting = ms;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("camera_continuous_shooting_key", continuousShooting).apply();
    }

    public void setRcCheckDontShow(boolean state){
        rcCheckDontShow = state;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("rc_check_dont_show", rcCheckDontShow).apply();
    }

    public void setDelayShooting(int seconds) {
        delayShooting = seconds;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("camera_delay_shooting_key", delayShooting).apply();
    }

    public void setWifiSwitchHintShow(boolean state) {
        wifiSwitchHintShow = state;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("wifi_switch_hint_show", wifiSwitchHintShow).apply();
    }

    public boolean isDevelopMode() {
        return developMode;
    }

    public void setDroneFace(int droneFace) {
        this.droneFace = droneFace;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("drone_face_key", this.droneFace).apply();
    }

    public void setWizardMode(boolean state) {
        wizardMode = state;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("wizard_mode", wizardMode).apply();
    }

    public boolean isFirstEntry() {
        return firstEntry;
    }

    public void setGestureMode(int gestureMode) {
        this.gestureMode = gestureMode;
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("gesture_mode", gestureMode).apply();
    }

    public boolean isPolicyRead() {
        return policyRead;
    }

    public int getContinuousShooting() {
        return continuousShooting;
    }

    public int getDelayShooting() {
        return delayShooting;
    }

    public int getDroneFace() {
        return droneFace;
    }

    /**
     * Inverts the stored don't-show flag. With its default of true, this returns false until
     * setRcCheckDontShow(false) is called.
     */
    public boolean isRcCheckShown(){
        return !rcCheckDontShow;
    }

    public boolean isWifiSwitchHintShow() {
        return wifiSwitchHintShow;
    }

    public int getGestureMode() {
        return gestureMode;
    }

    public boolean isWizardMode() {
        return wizardMode;
    }
}
