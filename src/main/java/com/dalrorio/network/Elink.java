/*
 * Holds one lazily created instance through which the app calls native routines for stick input,
 * version and serial-number requests, calibration, PWM and servo output, control mode and factory
 * mode. The Java side keeps no state of its own, and replies to the request calls arrive through
 * Telemetry rather than as return values.
 */
package com.dalrorio.network;

public class Elink {

	private Elink() {

	}

	public static Elink mInstance;

	/**
	 * Creates the instance on the first call and returns that same one afterwards; mInstance is
	 * public, so it can also be assigned directly.
	 */
	public static Elink getInstance() {
		if (mInstance == null) {
			mInstance = new Elink();
		}

		return mInstance;
	}

	/*
	 * opType: operation type
	 */
	public native void sendRC(short roll, short pitch, short thro, short yaw,
			byte btn, byte d_pad, short opType);

	/*
	 * the response is read via Telemetry
	 */
	public native void verionRequest();

	/*
	 * the response is read via Telemetry
	 */
	public native void snRequest();

	public native int systemCMD(String command);

	public native void snWrite(String sn);

	public native void calibationRequest(int axis, int subCMD, int value);

	public native int enableTempertureCalibration();

	public native int queryTempertureCalibrationStatus();

	public native int statisticsRequest();

	public native int fillPwmData(float pwm1, float pwm2,
			float pwm3, float pwm4);

	public native int fillServoData(int ulServoMask, int pwmValue);

	public native int enablePWMData(boolean enable);

	public native int setControlMode(int mode);

	public native void sendEncrypt();

	public native void factoryMode(boolean enable);

	public native void factoryModeOnly(boolean enable);
	
}
