/*
 * A slide-to-confirm control whose enabled state is reference-counted. Each disable request counts
 * up and takes effect at once; each enable request counts down and re-enables only when no
 * disables remain. Subclasses supply the layout and colors. The host activity must implement
 * SliderCallback, which is told when a slide completes.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrorio.widget.SlideView;

public abstract class SliderFragment extends Fragment 
	implements SlideView.OnSlideListener{
	private int referenceCount = 0;
	protected SlideView slider;
	private SliderCallback callback;
	
	public interface SliderCallback{
		void onSlideConfirmed();
	}
	
	protected abstract void styleSlider(SlideView slider, boolean enabled);
	protected abstract View createSliderView(LayoutInflater inflater, ViewGroup container);
	
	public void setHint(String text, int imageRes, int[] colors){
		slider.setAppearance(text, imageRes, colors);
	}
	
	/**
	 * @param enabled On or off.
	 * @return True if state is successfully applied. False otherwise.
	 */
	public boolean setEnabledCounted(boolean enabled){
		Log.d("SliderFragment", "before reference count:" + referenceCount + " enable:" + enabled);
		// Two disables make the count 2. One enable leaves 1 and returns false with the slider
		// still off; a second enable reaches 0, enables the slider and returns true.
		if (enabled){
			if (referenceCount > 0)
				referenceCount--;
		}
		else{
			referenceCount++;
		}
		Log.d("SliderFragment", "after reference count:" + referenceCount);
		
		// A disable applies at once and never returns true, since the count is at least 1 after
		// the increment.
		if(enabled == false) {
			applySliderState(false);
		}
		
		if(referenceCount == 0){
			applySliderState(enabled);
			return true;
		}
		return false;
	}
	
	public void applySliderState(boolean enabled){
		styleSlider(slider, enabled);
		slider.setEnabled(enabled);
	}
	
	@Override
	public void onSlideComplete() {
		// The slider is reset before the host is notified.
		slider.reset();
		callback.onSlideConfirmed();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			callback = (SliderCallback)activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() 
					+ " must implement SliderFragment"); 
		}
		referenceCount = 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = createSliderView(inflater, container);
		// createSliderView must assign slider before this check.
		if(slider == null){
			throw new IllegalArgumentException("corresponding view should be assigned");
		}
		slider.setSlideListener(this);
		slider.setEnabled(false);
		slider.setAppearance("Loading...", 0, null);
		styleSlider(slider, false);	// gray will be displayed by default.
		
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
		referenceCount = 0;
	}
}
