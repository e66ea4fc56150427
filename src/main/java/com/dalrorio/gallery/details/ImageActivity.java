/*
 * Pages through a list of image paths that the launching Intent supplies: the "image_address"
 * array, a "position" start index and a "mode" string. Each page is a new BigImageFragment whose
 * arguments carry its path and the local flag. When a page reports a deletion through
 * onImageDeleted, the path is removed from the array and the adapter is reattached. Outside local
 * mode a "list_changed" result is also set for the caller. Dragging hides the action bar and it
 * reappears when scrolling stops.
 */
package com.dalrorio.gallery.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.dalrorio.efly.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageActivity extends FragmentActivity implements BigImageFragment.Callback {

	private ViewPager imagePager;
	/**
	 * Null until setupPager reads the Intent, and getCount dereferences it, so the adapter must
	 * not be attached before this is set.
	 */
	private String[] imageAddresses;
	private boolean localMode;

	private FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

		@Override
		public int getCount() {
			return imageAddresses.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Pages are built from positions, not from stored fragments, so the array must already
			// be updated when a page is rebuilt.
			String path = imageAddresses[position];
			BigImageFragment fragment = new BigImageFragment();
			Bundle bundle = new Bundle();
			bundle.putString("photoname", path);
			bundle.putBoolean("local", localMode);
			fragment.setArguments(bundle);
			return fragment;
		}

	};

	private void setupPager() {
		imagePager = (ViewPager) findViewById(R.id.image_pager);
		String[] images = getIntent().getStringArrayExtra("image_address");
		int position = getIntent().getIntExtra("position", 0);
		// Without the extra, the method returns before setAdapter, leaving an empty pager.
		if (images == null) {
			Log.e("ImageActivity", "no image input");
			return;
		} else {
			imageAddresses = images;
		}
		imagePager.setAdapter(pagerAdapter);
		imagePager.setCurrentItem(position);
		imagePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (getActionBar() != null && !getActionBar().isShowing()) {
						getActionBar().show();
					}
				} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					if (getActionBar() != null && getActionBar().isShowing()) {
						getActionBar().hide();
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Sent on every page change, with no extras.
				sendBroadcast(new Intent("com.dalrorio.broadcast.close_actionmode"));
			}

		});
	}

	@Override
	public void onImageDeleted() {
		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList to allow
		// remove.
		ArrayList<String> list = new ArrayList<String>(
				Arrays.asList(imageAddresses));

		if (imagePager != null) {
			int currentPosition = imagePager.getCurrentItem();
			Log.i("ImageActivity","## onDeleted, currentPosition=" + currentPosition + ", length=" + imageAddresses.length);
			// With 5 images: at position 2, index 2 is removed and position 2 then shows the next
			// image; at position 4, the last is removed and position becomes 3. A position past
			// the end is only clamped, and nothing is removed.
			if (currentPosition >= imageAddresses.length) {
				currentPosition = imageAddresses.length - 1;
			} else if (currentPosition != imageAddresses.length - 1) {
				list.remove(currentPosition);
				imageAddresses = list.toArray(new String[list.size()]);
			} else {
				list.remove(currentPosition);
				imageAddresses = list.toArray(new String[list.size()]);
				currentPosition = imageAddresses.length - 1;
			}
			
			pagerAdapter.notifyDataSetChanged();
			// With FragmentStatePagerAdapter's default getItemPosition, notifyDataSetChanged alone
			// keeps existing pages, so the adapter is set again to rebuild them from the shortened
			// array.
			imagePager.setAdapter(pagerAdapter);
			imagePager.setCurrentItem(currentPosition);
			if (!localMode) {
				Intent i = new Intent();
				i.putExtra("list_changed", true);
				// Result code 1 with "list_changed" is set only outside local mode.
				setResult(1, i);
				Log.i("ImageActivity","## setResult 1");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle("");
			getActionBar().setIcon(R.drawable.none);
		}
		// Only the exact string "local" enables local mode; a null or any other mode string means
		// non-local.
		localMode = "local".equals(getIntent().getStringExtra("mode"));
		setupPager();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
