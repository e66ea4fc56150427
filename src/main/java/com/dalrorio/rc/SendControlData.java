/*
 * Base for RC senders: subclasses supply init, while the default fillControlData and release
 * forward to native code.
 */
package com.dalrorio.rc;

public abstract class SendControlData {
	public abstract void init(String params);
	public int fillControlData(RcData value, int option, int speed, int flags, int turnFlag,
			boolean tolerance, boolean carefree, boolean followMe, boolean landKill, boolean manualOverride) {
		// Axis values go out in roll, yaw, throttle, pitch order to match the native signature.
		// manualOverride has no native parameter and is not passed on.
		return native_fillControlData(value.roll, value.yaw,
				value.throttle, value.pitch, option, speed, flags, turnFlag, tolerance,
				carefree, followMe, landKill);
	}

	public void release() {
		native_deinit();
	}
	
	protected native int native_init(String param);
	protected native int native_fillControlData(float roll, float yaw, float throttle, float pitch, int option,
			int speed, int flags, int turnFlag, boolean tolerance, boolean carefree, boolean followMe, boolean landKill);
	protected native int native_deinit();
}
