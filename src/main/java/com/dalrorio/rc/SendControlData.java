package com.dalrorio.rc;

/**
 * Subclasses prepare the link in init. release always goes through native_deinit.
 */
public abstract class SendControlData {
	public abstract void init(String params);
	public int fillControlData(RcData value, int option, int speed, int flags, int turnFlag,
			boolean v0, boolean v1, boolean v2, boolean v3, boolean bDebug_Ex) {
		// Axes reach native code in the order roll, yaw, throttle, pitch. Keep this in step with
		// the native signature.
		int errCode = native_fillControlData(value.roll, value.yaw,
				value.throttle, value.pitch, option, speed, flags, turnFlag, v0,
				v1, v2, v3);
		return errCode;
	}

	public void release() {
		native_deinit();
	}
	
	protected native int native_init(String param);
	protected native int native_fillControlData(float c0, float c1, float c2, float c3, int c4, int c5, int c6, int c7, boolean c8, boolean c9, boolean ca, boolean cb);
	protected native int native_deinit();
}
