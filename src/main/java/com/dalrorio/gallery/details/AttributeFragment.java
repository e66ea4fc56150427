/*
 * Shows a dialog listing one file's attributes. showAttributes stores the FileInfo in a field and
 * shows the dialog, and onCreateView then picks one of three layouts by the object's runtime type:
 * ExifFileInfo for images, MediaDetails for videos, anything else as a plain file. Each bind
 * method first fills the name, size, path and close button that every layout shares, then adds its
 * own rows. Missing, empty or non-positive values are written as "N/A".
 */
package com.dalrorio.gallery.details;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.efly.R;

public class AttributeFragment extends DialogFragment {

	/**
	 * Set only by showAttributes; onCreateView reads it to choose and fill a layout, and treats
	 * null as nothing to show.
	 */
	private FileInfo attributes;

	private void bindImageInfo(View view) {
		bindCommonInfo(view);

		// The cast holds because onCreateView calls this method only after an instanceof
		// ExifFileInfo check.
		ExifFileInfo imageAttr = (ExifFileInfo) attributes;

		// resolution
		TextView resolution = (TextView) view.findViewById(R.id.attr_resolution);
		// Both dimensions must be positive: 4000 and 3000 give "4000 * 3000", while a zero width
		// gives "N/A".
		resolution.setText((imageAttr.imageWidth > 0 && imageAttr.imageLength > 0) ? (imageAttr.imageWidth + " * " + imageAttr.imageLength) : "N/A");
		// model
		TextView model = (TextView) view.findViewById(R.id.attr_model);
		model.setText((imageAttr.model != null && imageAttr.model.length() > 0) ? imageAttr.model : "N/A");
		// focal length
		TextView focalLength = (TextView) view.findViewById(R.id.attr_focal_length);
		// A focal length of zero or below counts as unknown, not as a real value.
		focalLength.setText(imageAttr.focalLength > 0 ? (String.valueOf(imageAttr.focalLength) + " mm") : "N/A");
		// aperture
		TextView aperture = (TextView) view.findViewById(R.id.attr_aperture);
		// fNumber is a string, so an empty or null value shows "N/A" instead of a bare "f/".
		aperture.setText((imageAttr.fNumber != null && imageAttr.fNumber.length() > 0) ? ("f/" +imageAttr.fNumber) : "N/A");
		// ISO speed
		TextView isoSpeed = (TextView) view.findViewById(R.id.attr_iso);
		isoSpeed.setText(imageAttr.isoSpeed > 0 ? String.valueOf(imageAttr.isoSpeed) : "N/A");
		// white balance
		TextView whiteBalance = (TextView) view.findViewById(R.id.attr_white_balance);
		String whiteBalanceText = "N/A";
		// Only the two ExifInterface white-balance constants get localized text; any other value
		// keeps "N/A".
		switch (imageAttr.whiteBalance) {
		case ExifInterface.WHITEBALANCE_AUTO:
			whiteBalanceText = getString(R.string.attr_white_balance_auto);
			break;
		case ExifInterface.WHITEBALANCE_MANUAL:
			whiteBalanceText = getString(R.string.attr_white_balance_manual);
			break;
		default:
		}
		whiteBalance.setText(whiteBalanceText);
	}

	private void bindVideoInfo(View view) {
		bindCommonInfo(view);

		// The cast holds because onCreateView calls this method only after an instanceof
		// MediaDetails check.
		MediaDetails videoAttr = (MediaDetails) attributes;
		// resolution
		TextView resolution = (TextView) view.findViewById(R.id.attr_resolution);
		// Width and height are strings here, so both must be non-null and non-empty before they
		// are joined.
		resolution.setText((videoAttr.width != null && videoAttr.width.length() > 0 && videoAttr.height != null && videoAttr.height.length() > 0) ? (videoAttr.width + " * " + videoAttr.height) : "N/A");
		// duration
		TextView duration = (TextView) view.findViewById(R.id.attr_duration);
		int durationInSeconds = 0;
		try {
			if (videoAttr.duration != null && videoAttr.duration.length() > 0) {
				// The string is parsed as milliseconds and divided with integer division, so
				// "95500" becomes 95 seconds before formatting.
				durationInSeconds = (int) (Long.valueOf(videoAttr.duration) / 1000);
				duration.setText(DeviceUtils.formatTime(durationInSeconds));
			} else {
				duration.setText("00:00");
			}
		} catch (NumberFormatException e) {
			// A non-numeric duration shows the same "00:00" as a missing one instead of failing
			// the dialog.
			duration.setText("00:00");
			e.printStackTrace();
		}
	}

	/**
	 * Every layout must hold attr_name, attr_size, attr_path and attr_button, because each view is
	 * used without a null check.
	 */
	private void bindCommonInfo(View view) {
		// name
		TextView name = (TextView) view.findViewById(R.id.attr_name);
		name.setText((attributes.name != null && attributes.name.length() > 0) ? attributes.name : "N/A");
		// size
		TextView size = (TextView) view.findViewById(R.id.attr_size);
		size.setText(attributes.size > 0 ? DeviceUtils.formatFileSize(attributes.size) : "N/A");
		// path
		TextView path = (TextView) view.findViewById(R.id.attr_path);
		path.setText((attributes.path != null && attributes.path.length() > 0) ? attributes.path : "N/A");
		// button
		Button button = (Button) view.findViewById(R.id.attr_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The only control on the dialog; it closes it.
				dismiss();
			}

		});
	}

	/**
	 * Attributes are kept only in a field, not in the fragment's arguments, so a dialog recreated
	 * by the system closes. Call this before the dialog builds its view, because onCreateView
	 * picks the layout from them.
	 */
	public void showAttributes(FragmentManager fragmentManager, FileInfo attr) {
		attributes = attr;
		show(fragmentManager, "AttributeFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Recreated by the system: the attributes lived only in the field, so there is nothing to
		// show.
		if (attributes == null) {
			dismissAllowingStateLoss();
			return null;
		}
		// set no title
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// make background transparent
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The inflater is cloned with a Theme_Light wrapper, so all three layouts inflate in the
		// light theme whatever the activity's theme is.
		LayoutInflater layoutInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light));

		if (attributes instanceof ExifFileInfo) { // images
			View view = layoutInflater.inflate(R.layout.attribute_image_layout, container, false);
			bindImageInfo(view);
			return view;
		} else if (attributes instanceof MediaDetails) { // videos
			View view = layoutInflater.inflate(R.layout.attribute_video_layout, container, false);
			bindVideoInfo(view);
			return view;
		} else { // other files
			View view = layoutInflater.inflate(R.layout.attribute_file_layout, container, false);
			bindCommonInfo(view);
			return view;
		}
	}

}
