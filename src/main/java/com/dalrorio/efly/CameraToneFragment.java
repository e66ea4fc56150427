/*
 * Camera options screen built from a preference XML whose lists are FullScreenListPreference
 * items. Delay-shooting changes go straight to AppSettings, and onResume reloads every value from
 * AppSettings and the held filter index, so the lists show stored state. The filter list stays
 * only in demo mode: its choice lives in selectedFilter, seeded from the "effect" argument and
 * pushed to a FilterListener. Outside demo mode the list is removed and no listener is kept. The
 * continuous-shooting and gesture-mode preferences are removed from the screen, yet they still get
 * attachTo calls and values.
 */
package com.dalrorio.efly;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalrorio.device.DisplayUtils;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.widget.FullScreenListPreference;

public class CameraToneFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	public interface FilterListener {
		public void onFilterChanged(int type);
	}

	private AppSettings settings;
	private FullScreenListPreference continuousShootingPref;
	private FullScreenListPreference delayShootingPref;
	private FullScreenListPreference gestureModePref;
	private FullScreenListPreference filterPref;
	private FilterListener filterListener;
	private int selectedFilter;

	public void setFilterListener(FilterListener listener){
		// Outside demo mode the listener is dropped, so onFilterChanged is never called.
		filterListener = eFlyApplication.isDemoMode() ? listener : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = AppSettings.getInstance(getActivity());

		addPreferencesFromResource(R.xml.pref_camera_tone);
		continuousShootingPref = (FullScreenListPreference) findPreference("pref_camera_continuous_shooting_key");
		// Removed preferences stay in fields and are used again in onCreateView and onResume, so
		// each must be found here before removal.
		continuousShootingPref.setOnPreferenceChangeListener(this);
		// remove continuous shooting
		getPreferenceScreen().removePreference(continuousShootingPref);

		delayShootingPref = (FullScreenListPreference) findPreference("pref_camera_delay_shooting_key");
		delayShootingPref.setOnPreferenceChangeListener(this);

		gestureModePref = (FullScreenListPreference) findPreference("pref_gesture_mode_key");
		gestureModePref.setOnPreferenceChangeListener(this);
		// remove gesture mode
		getPreferenceScreen().removePreference(gestureModePref);

		filterPref = (FullScreenListPreference) findPreference("pref_viode_filter");
		if(eFlyApplication.isDemoMode()){
			filterPref.setOnPreferenceChangeListener(this);
			Bundle args = getArguments();
			// Without arguments selectedFilter keeps its default 0; the return skips nothing else
			// because this is the last step.
			if(args == null)
				return;
			selectedFilter = args.getInt("effect");
		}else{
			// remove filter
			getPreferenceScreen().removePreference(filterPref);
			selectedFilter = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// container.getId() needs a non-null container; its id goes to every list preference
		// through attachTo, including the removed ones.
		int viewId = container.getId();
		View rootView = inflater.inflate(R.layout.fragment_camera_tone, container, false);
		continuousShootingPref.attachTo(this, viewId);
		delayShootingPref.attachTo(this, viewId);
		gestureModePref.attachTo(this, viewId);
		filterPref.attachTo(this, viewId);
		return rootView;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference.equals(continuousShootingPref)) {
			// List values arrive as integer strings, e.g. "3" stores 3; a non-numeric value would
			// throw NumberFormatException.
			settings.setContinuousShooting(Integer.parseInt((String) newValue));
		} else if(preference.equals(delayShootingPref)) {
			settings.setDelayShooting(Integer.parseInt((String) newValue));
		} else if(preference.equals(gestureModePref)) {
			settings.setGestureMode(Integer.parseInt((String) newValue));
		} else if(preference.equals(filterPref)) {
			selectedFilter = Integer.parseInt((String) newValue);
			if(filterListener != null){
				filterListener.onFilterChanged(selectedFilter);
			}
		}

		// Returning true lets the preference accept and keep the new value.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Values are set before summaries so getEntry returns the label for the current value; the
		// gesture preference gets no summary.
		delayShootingPref.setValue(Integer.toString(settings.getDelayShooting()));
		continuousShootingPref.setValue(Integer.toString(settings.getContinuousShooting()));
		gestureModePref.setValue(Integer.toString(settings.getGestureMode()));
		filterPref.setValue(Integer.toString(selectedFilter));
		continuousShootingPref.setSummary(continuousShootingPref.getEntry());
		delayShootingPref.setSummary(delayShootingPref.getEntry());
		filterPref.setSummary(filterPref.getEntry());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listView = view.findViewById(android.R.id.list);
		// The divider height is 1 dp converted to pixels for this screen's density.
		listView.setDivider(getResources().getDrawable(R.drawable.pref_camera_tone_list_divider));
		listView.setDividerHeight(DisplayUtils.dpToPx(getActivity(), 1.0f));
	}
}
