/*
 * One-stick control with tilt: the stick's vertical axis drives throttle and its horizontal axis
 * drives pitch. While the stick is touched, yaw and roll switch over to the accelerometer, which
 * an attach-time listener turns into values in -1..1. Releasing the stick shows the hint, pressing
 * it hides it, and a double tap sends a broadcast to the host. isCalibrated reports whether a
 * reading has arrived since the last attach.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrorio.efly.R;
import com.dalrorio.widget.JoyStickView;

public class SingleHandMotionRCFragment extends ControlBaseFragment 
	implements JoyStickView.JoyStickListener {
	
	private static String TAG = "SingleHandMotionRC";
	private JoyStickView stick;
	private SensorManager sensorManager;
	private Sensor sensor;
	private PointF point = new PointF();
	
	/** The accelerometer is registered and has given a reading. */
	private volatile boolean calibrated;
	/**
	 * Written by the sensor callback and read by the getters; volatile so that the latest write is
	 * visible across threads.
	 */
	private volatile float yawValue;
	private volatile float rollValue;
	private TextView hintView;
	
	@Override
	public float getThrottle() {
		if(stick == null)
			return 0.0f;
		stick.getPoint(point);
		return scaleThrottle(point.y);
	}
	
	@Override
	public void onStickReleased(JoyStickView view) {
		if(view.equals(stick)){
			hintView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onStickPressed(JoyStickView view) {
		if(view.equals(stick)){
			hintView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onStickDoubleTap(JoyStickView view) {
		// A double tap after detach sends nothing, since there is no activity to broadcast from.
		if(getActivity() != null){
			Intent i = new Intent("com.dalrorio.broadcast.double_tap");
			getActivity().sendBroadcast(i);
		}
		
	}

	@Override
	public float getYaw() {
		// With the stick released, yaw is 0 whatever the tilt; the sensor value reaches scaleYaw
		// only while the stick is touched.
		if(stick != null && stick.isTouched()){
			return scaleYaw(yawValue);
		}
		else{//no value.
			return 0;
		}
	}
	
	private void initViews(View rootView){
		stick = (JoyStickView)rootView.findViewById(R.id.joyStickView);
		stick.setSingleHandMode(true);
		stick.setSize(0.5f);
		stick.setMovable(true);
		stick.setStickImages(R.drawable.rc_stick_bg_transparent, R.drawable.rc_stick_handler);
		stick.setJoyStickListener(this);
		
		hintView = (TextView)rootView.findViewById(R.id.motion_hint);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_singlehand_motion_rc,
				container, false);
		
		initViews(rootView);
		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if(sensor != null){
			sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		if(sensor != null){
			sensorManager.unregisterListener(sensorListener, sensor);
		}
		// Cleared so that after a reattach isCalibrated stays false until a new reading arrives.
		calibrated = false;
	}

	@Override
	public float getRoll() {
		if(stick != null && stick.isTouched()){
			return scaleRoll(rollValue);
		}
		else{
			return 0;
		}
	}

	@Override
	public float getPitch() {
		if(stick == null)
			return 0.0f;
		stick.getPoint(point);
		return scalePitch(point.x);
	}
	
	@Override
	public boolean usesSensor() {
		return stick != null && stick.isTouched();
	}
	
	public boolean isCalibrated() {
		return calibrated;
	}

	/**
	 * Same test as usesSensor, exposed under a second name.
	 */
	public boolean isStickActive(){
		return (stick != null && stick.isTouched());
	}
	
	private SensorEventListener sensorListener = new SensorEventListener() {
		private int limit = 960;
		private int clamp(int v){
			if(v < -limit)
				return -limit;
			else if(v > limit)
				return limit;
			else
				return v;
		}
		private float normalize(int v){
			return (v * 1.0f / (limit * 1.0f));
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Here values[0] drives yaw rather than roll, and it is negated: -2.4 gives -240, then
			// 240, so yaw is 0.25 before scaling.
			int x = (int)(event.values[0] * 100);
			x = clamp(x);
			if(x < 0){//revert
				x = 0 - x;
			}else{
				x = -x;
			}
			yawValue = normalize(x);
			
			int y = (int)(event.values[1] * 100);
			y = clamp(y);
			// values[1] is negated too, so both tilt axes come out with the opposite sign to the
			// reading.
			if(y < 0){//revert
				y = 0 - y;
			}else{
				y = -y;
			}
			rollValue = normalize(y);
			// Set on every reading, not just the first.
			calibrated = true;
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
}
