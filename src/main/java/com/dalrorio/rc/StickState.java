package com.dalrorio.rc;

/**
 * Plain holder for one stick's position and touch state.
 */
public class StickState {
	public float x;
	public float y;
	public boolean enabled;
	public boolean pressed;
}
