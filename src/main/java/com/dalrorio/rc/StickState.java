package com.dalrorio.rc;

/**
 * Plain holder for a stick correction: each axis's value and whether it applies.
 */
public class StickState {
	public float horizontal;
	public float vertical;
	public boolean horizontalOn;
	public boolean verticalOn;
}
