package com.dalrorio.rc;

/**
 * Sends the stick data through the native RC link.
 */
public class NativeControlData extends SendControlData {
	@Override
	public void init(String params) {
		native_init(params);
	}
}
