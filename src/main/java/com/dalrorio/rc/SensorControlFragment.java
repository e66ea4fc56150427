/*
 * Mixes a joystick with tilt: stick1 always supplies throttle from its vertical axis and pitch
 * from its horizontal axis, while stick2 is fixed in place and acts only as a touch switch. While
 * stick2 is touched, roll and yaw come from the latest accelerometer reading; otherwise both read
 * 0. A listener registered on attach and unregistered on detach turns each reading into values in
 * -1..1. The hint text shows while stick2 is released and hides while it is pressed.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrorio.efly.R;
import com.dalrorio.widget.JoyStickView;

public class SensorControlFragment extends ControlBaseFragment 
	implements JoyStickView.JoyStickListener{
	
	private JoyStickView stick1;
	private JoyStickView stick2;
	private TextView hintView;
	
	private SensorManager sensorManager;
	private Sensor sensor;
	private PointF point = new PointF();
	
	/**
	 * Written by the sensor callback and read by the getters; volatile so that a read sees the
	 * latest write from any thread.
	 */
	private volatile float yawValue;
	private volatile float rollValue;
	
	private Vibrator vibrator;
	private long[] vibratePattern = {100l, 10l, 100l, 80l};
	
	@Override
	public float getThrottle() {
		if(stick1 == null)
			return 0.0f;
		stick1.getPoint(point);
		return scaleThrottle(point.y);
	}
	
	@Override
	public void onStickReleased(JoyStickView view) {
		if(view.equals(stick1)){
			stick1.setStickImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_normal);
		}
		else if(view.equals(stick2)){
			stick2.setStickImages(R.drawable.rc_stick_bg_transparent, R.drawable.rc_stick_handler_land_normal);
			hintView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onStickPressed(JoyStickView view) {
		if(view.equals(stick1)){
			stick1.setStickImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_pressed);
		}
		else if(view.equals(stick2)){
			stick2.setStickImages(R.drawable.rc_stick_bg_transparent, R.drawable.rc_stick_handler_land_pressed);
			hintView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onStickDoubleTap(JoyStickView view) {
		
	}

	@Override
	public float getYaw() {
		// Yaw is gated by stick2's touch and then goes through the base dead zone. A tilt below
		// about 1.92 in sensor units, which is 0.2 after normalizing, still yields 0.
		if(stick2 != null && stick2.isTouched() == true){
			return scaleYaw(yawValue);
		}
		else{
			return 0;
		}
	}
	
	private void initViews(View rootView){
		hintView = (TextView)rootView.findViewById(R.id.motion_hint);
		
		stick1 = (JoyStickView)rootView.findViewById(R.id.joyStickView1);
		stick1.setSize(0.6f);
		stick1.setMovable(true);
		stick1.setStickImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_normal);
		stick1.setJoyStickListener(this);
		stick1.setZOrderMediaOverlay(true);
		
		stick2 = (JoyStickView)rootView.findViewById(R.id.joyStickView2);
		stick2.setSize(0.6f);
		// Not movable, so stick2 works as a hold-to-tilt pad rather than as an axis.
		stick2.setMovable(false);
		stick2.setStickImages(R.drawable.rc_stick_bg_transparent, R.drawable.rc_stick_handler_land_normal);
		stick2.setJoyStickListener(this);
		stick2.setZOrderMediaOverlay(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base call's return value is discarded; only the inflated layout is returned.
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_sensor_control,
				container, false);
		
		initViews(rootView);
		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer no listener is registered, so roll and yaw stay 0 even while
		// stick2 is touched.
		if(sensor != null){
			sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
		}
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if(sensor != null){
			sensorManager.unregisterListener(sensorListener, sensor);
		}
		if(vibrator != null){
			vibrator.cancel();
			vibrator = null;
		}
	}

	@Override
	public float getRoll() {
		if(stick2 != null && stick2.isTouched() == true){
			return scaleRoll(rollValue);
		}
		else{
			return 0;
		}
	}

	@Override
	public float getPitch() {
		if(stick1 == null)
			return 0.0f;
		stick1.getPoint(point);
		return scalePitch(point.x);
	}
	
	@Override
	public boolean usesSensor() {
		return stick2 != null && stick2.isTouched();
	}
	
	private SensorEventListener sensorListener = new SensorEventListener() {
		// Readings are scaled by 100, clamped to ±960 and divided by 960, giving values in -1..1.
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
			int xx = (int)(event.values[0] * 100);
			xx = clamp(xx);
			// Both branches negate, so roll always has the opposite sign to values[0]: 4.8 becomes
			// 480, then -480, then roll -0.5.
			if(xx < 0){//revert
				xx = 0 - xx;
			}else{
				xx = -xx;
			}
			rollValue = normalize(xx);
			
			// Unlike roll, yaw keeps the sign of values[1]: 12.0 becomes 1200, clamps to 960 and
			// gives yaw 1.0.
			int yy = (int)(event.values[1] * 100);
			yy = clamp(yy);
			yawValue = normalize(yy);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
}
