/*
 * Main screen with four tabs behind a bottom navigation bar. Each selection swaps the content area
 * to that tab's fragment, which is looked up by tag or created on first use. The current tag is
 * saved in the instance state and read back in onCreate, so a recreated activity reopens the same
 * tab, with Devices as the default. Back presses go first to BackStack entries that fragments
 * register and remove through the BackStackListener methods. The connection callbacks only call
 * the ConnectionBaseActivity versions.
 */
package com.dalrorio.efly;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.device.PermissionsUtil;
import com.dalrorio.gallery.GalleryTabFragment;
import com.dalrorio.tutorials.TutorialTabsFragment;
import com.dalrorio.widget.BottomNavigationViewEx;
import com.dalrorio.widget.SystemUiHelper;

import java.util.ArrayList;

public class MainActivity extends ConnectionBaseActivity implements BackStack.BackStackListener{
	private String currentTag;
	/**
	 * Maps each menu item id to a fragment tag; other ids return false, so the bar does not select
	 * the item.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
		@Override
		public boolean onNavigationItemSelected(MenuItem item) {
			switch(item.getItemId()){
				case R.id.navigation_device:
					showFragment("Devices");
					return true;
				case R.id.navigation_gallery:
					showFragment("Gallery");
					return true;
				case R.id.navigation_tutorial:
					showFragment("Tutorial");
					return true;
				case R.id.navigation_settings:
					showFragment("Settings");
					return true;
			}
			return false;
		}
	};

	
	/**
	 * Reuses a fragment that the manager still holds under this tag; only the four tags used by
	 * navListener and onCreate create new ones.
	 */
	private void showFragment(String tag){
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if(fragment == null){
			if("Devices".equals(tag)){
				fragment = new DeviceFragment();
			}else if("Settings".equals(tag)){
				fragment = new SettingsFragment();
			}else if("Gallery".equals(tag)){
				fragment = new GalleryTabFragment();
			}else if("Tutorial".equals(tag)){
				fragment = new TutorialTabsFragment();
			}
		}

		// Recorded before the transaction so onSaveInstanceState stores the tab being shown.
		currentTag = tag;

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// replace removes whatever fragment is in R.id.content and adds this one under the tag,
		// which findFragmentByTag matches next time.
		transaction.replace(R.id.content, fragment, tag);
		transaction.commit();
	}

	@Override
	protected void onConnectionEstablished() {
		super.onConnectionEstablished();
	}

	@Override
	protected void onConnectionLost() {
		super.onConnectionLost();
	}

	@Override
	protected void onConnectionChanged() {
		super.onConnectionChanged();
	}

	/**
	 * Back entries get the first chance at a back press. The default back behaviour runs only when
	 * allReady returns false.
	 */
	private ArrayList<BackStack.BackEntry> backStack = new ArrayList<>();

	@Override
	public void addBackEntry(BackStack.BackEntry entry) {
		// Entries live only in this activity's list; fragments add and remove them through these
		// two calls.
		BackStack.addIfAbsent(entry, backStack);
	}
	@Override
	public void removeBackEntry(BackStack.BackEntry entry) {
		BackStack.removeItem(entry, backStack);
	}
	
	@Override
	public void onBackPressed(){
		if(!BackStack.allReady(backStack)){
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DeviceUtils.configure(this);
		setContentView(R.layout.activity_main);
		BottomNavigationViewEx navigation = findViewById(R.id.navigation);
		navigation.setSmallTextSize(10.0f);
		navigation.setLargeTextSize(10.0f);
		navigation.enableAnimation(false);
		navigation.enableShiftingMode(false);
		navigation.setItemIconTintList(null);
		navigation.setOnNavigationItemSelectedListener(navListener);

		String showTag = "Devices";
		// savedInstanceState is null on a fresh start, and a missing saved tag also falls back to
		// Devices.
		if(savedInstanceState != null) {
			String tag = savedInstanceState.getString("current_fragment");
			if(tag != null) {
				showTag = tag;
			}
		}

		showFragment(showTag);

		// check permission
		PermissionsUtil.requestMissingPermissions(this);

		SystemUiHelper.apply(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Key read back in onCreate; both overloads store it, so the tag survives whichever save
		// path the system uses.
		outState.putString("current_fragment", currentTag);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		outState.putString("current_fragment", currentTag);
	}
}
