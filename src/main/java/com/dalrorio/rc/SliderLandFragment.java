/*
 * Landscape slider: inflates the landscape layout, exposes its SlideView to the base class and
 * styles it with the landscape image, using light colors when enabled and gray when disabled.
 */
package com.dalrorio.rc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrorio.efly.R;
import com.dalrorio.settings.ColorPalette;
import com.dalrorio.widget.SlideView;

public class SliderLandFragment extends SliderFragment {
	@Override
	protected View createSliderView(LayoutInflater inflater,
			ViewGroup container) {
		View view = inflater.inflate(
				R.layout.slider_layout_land, container, false);
		
		// The base onCreateView throws if this assignment is skipped.
		super.slider = (SlideView)view.findViewById(R.id.switch_slider);
		
		return view;
	}
	
	@Override
	protected void styleSlider(SlideView slider, boolean enabled) {
		slider.setAppearance(null, R.drawable.rc_slide_land_on, 
				(enabled ? ColorPalette.lightPalette : ColorPalette.grayPalette));	
	}
}
