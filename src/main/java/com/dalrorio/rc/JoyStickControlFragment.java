/*
 * Two-stick control: each getter reads stick positions on demand and passes them through the base
 * class scaling. The joystick mode decides which stick's vertical axis drives throttle and which
 * drives roll. Pitch always follows stick1's horizontal axis and yaw follows stick2's. Every
 * getter returns 0 until onCreateView has found the sticks.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrorio.efly.R;
import com.dalrorio.widget.JoyStickView;

public class JoyStickControlFragment extends ControlBaseFragment 
	implements JoyStickView.JoyStickListener{
	
	private JoyStickView stick1;
	private JoyStickView stick2;
	/**
	 * Reused buffers that getPoint fills on each read; point1 serves stick1 and point2 serves
	 * stick2.
	 */
	private PointF point1 = new PointF();
	private PointF point2 = new PointF();
	private Vibrator vibrator;
	private long[] vibratePattern = {100l, 10l, 100l, 80l};

	@Override
	public float getThrottle() {
		// Mode 1 puts throttle on stick1's vertical axis and roll on stick2's; any other mode
		// swaps them.
		if(mode == 1){
			if(stick1 == null)
				return 0.0f;
			stick1.getPoint(point1);
			return scaleThrottle(point1.y);
		}
		else{
			if(stick2 == null)
				return 0.0f;
			stick2.getPoint(point2);
			return scaleThrottle(point2.y);
		}
	}
	
	@Override
	public void onStickReleased(JoyStickView view) {
		// Press and release only swap the handler image; the background stays the same for both
		// sticks.
		if(view.equals(stick1)){
			stick1.setStickImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_normal);
		}
		else if(view.equals(stick2)){
			stick2.setStickImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_normal);
		}
	}
	
	@Override
	public void onStickPressed(JoyStickView view) {
		if(view.equals(stick1)){
			stick1.setStickImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_pressed);
		}
		else if(view.equals(stick2)){
			stick2.setStickImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_pressed);
		}
	}
	
	/**
	 * A double tap has no effect in this layout.
	 */
	@Override
	public void onStickDoubleTap(JoyStickView view) {
		
	}

	@Override
	public float getYaw() {
		if(stick2 == null)
			return 0.0f;
		stick2.getPoint(point2);
		return scaleYaw(point2.x);
	}
	
	private void initViews(View rootView){
		stick1 = (JoyStickView)rootView.findViewById(R.id.joyStickView1);
		stick1.setSize(0.6f);
		stick1.setMovable(true);
		stick1.setStickImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_normal);
		stick1.setJoyStickListener(this);
		stick1.setZOrderMediaOverlay(true);
		
		stick2 = (JoyStickView)rootView.findViewById(R.id.joyStickView2);
		stick2.setSize(0.6f);
		stick2.setMovable(true);
		stick2.setStickImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_normal);
		stick2.setJoyStickListener(this);
		stick2.setZOrderMediaOverlay(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_joystick_control,
				container, false);
		
		initViews(rootView);
		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Taken after super.onAttach so that getActivity returns the attached activity; it is
		// cancelled and dropped on detach.
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if(vibrator != null){
			vibrator.cancel();
			vibrator = null;
		}
	}

	@Override
	public float getRoll() {
		if(mode == 1){
			if(stick2 == null)
				return 0.0f;
			stick2.getPoint(point2);
			return scaleRoll(point2.y);
		}
		else{
			if(stick1 == null)
				return 0.0f;
			stick1.getPoint(point1);
			return scaleRoll(point1.y);
		}
	}

	@Override
	public float getPitch() {
		if(stick1 == null)
			return 0.0f;
		stick1.getPoint(point1);
		return scalePitch(point1.x);
	}
}
