/*
 * Base for control fragments: it holds sensitivity, joystick mode and axis sign, read from
 * AppSettings on attach and cleared on detach, plus helpers that scale a raw axis value.
 * Subclasses override the getters and route raw input through the matching helper.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.app.Fragment;

import com.dalrorio.settings.AppSettings;

public abstract class ControlBaseFragment extends Fragment {
	
	protected float throttle = 0.0f;
	protected float pitch = 0.0f;
	protected float roll = 0.0f;
	protected float yaw = 0.0f;
	
	protected int mode;
	protected int axisSign;
	protected float scale;
	
	public float getThrottle(){
		return throttle;
		
	}
	
	// dead zone around the center, saturation near both ends
	protected float scaleThrottle(float v){
		// With scale 0.8: 0.1 gives 0, 0.5 gives 0.4 and 0.97 gives 0.8. Values from 0.2 to 0.95
		// pass unchanged, so the output jumps from 0 to 0.2*scale at the dead-zone edge.
		if(v > -0.2f && v < 0.2f)
			v = 0.0f;
		else if(v > 0.95f)
			v = 1.0f;
		else if(v < -0.95f)
			v = -1.0f;
		return scale * v;
	}
	
	public void loadSettings(Activity activity){
		AppSettings settings = AppSettings.getInstance(activity);
		scale = settings.getSensitivityRatio();
		mode = settings.getJoystickMode();
		// Drone face 0 gives +1 and anything else gives -1, which flips yaw, roll and pitch but
		// not throttle.
		axisSign = (settings.getDroneFace() == 0 ? 1 : -1);
	}
	
	public float getYaw(){
		return yaw;
		
	}
	
	protected float scaleYaw(float v){
		if(v > -0.2f && v < 0.2f)
			v = 0.0f;
		else if(v > 0.95f)
			v = 1.0f;
		else if(v < -0.95f)
			v = -1.0f;
		return scale * v * axisSign;
	}
	
	public float getRoll(){
		return roll;
		
	}
	
	protected float scaleRoll(float v){
		if(v > -0.2f && v < 0.2f)
			v = 0.0f;
		else if(v > 0.95f)
			v = 1.0f;
		else if(v < -0.95f)
			v = -1.0f;
		return scale * v * axisSign;
	}
	
	public float getPitch(){
		return pitch;
	}
	
	protected float scalePitch(float v){
		if(v > -0.2f && v < 0.2f)
			v = 0.0f;
		else if(v > 0.95f)
			v = 1.0f;
		else if(v < -0.95f)
			v = -1.0f;
		return scale * v * axisSign;
	}
	
	public boolean usesSensor(){
		return false;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		AppSettings settings = AppSettings.getInstance(activity);
		scale = settings.getSensitivityRatio();
		mode = settings.getJoystickMode();
		axisSign = (settings.getDroneFace() == 0 ? 1 : -1);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// With scale and axisSign at 0, every helper returns 0 until the next attach.
		scale = 0.0f;
		mode = 0;
		axisSign = 0;
	}
}
