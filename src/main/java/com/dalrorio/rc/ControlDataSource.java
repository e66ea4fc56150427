/*
 * Keeps one shared sender, created on the first getInstance call; init passes the parameter string
 * to native_init.
 */
package com.dalrorio.rc;

/**
 * The shared native RC sender.
 */
public class ControlDataSource extends SendControlData {
	private static ControlDataSource instance;

	public static synchronized ControlDataSource getInstance() {
		if (instance == null) {
			instance = new ControlDataSource();
		}
		return instance;
	}

	@Override
	public void init(String params) {
		native_init(params);
	}
}
