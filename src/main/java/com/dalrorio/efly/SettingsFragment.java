/*
 * Builds the main settings screen from a preference resource, loading each control's current value
 * from AppSettings and writing user edits back through onPreferenceChange. Clicks go to
 * onPreferenceClick, which opens sub-screens or starts cache clearing, the firmware check result
 * or an app update check. Aircraft items show only while a drone connection is up, toggled by the
 * parent class's connection callbacks. Each resume reattaches the URL resolver, recomputes cache
 * size and starts a background thread that requests the drone's version and waits on versionLock
 * until onCommandResult answers. App update checks and downloads report through the auto-update
 * SDK callbacks, which share the progressDialog field.
 */
package com.dalrorio.efly;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.Log;
import android.view.View;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.device.DisplayUtils;
import com.dalrorio.device.download.FileCache;
import com.dalrorio.drone.DroneEvents;
import com.dalrorio.drone.RecorderSet;
import com.dalrorio.drone.update.FirmwareVersionChecker;
import com.dalrorio.drone.ElanVersion;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.storage.StoragePaths;
import com.dalrorio.widget.ModeSelectPreference;
import com.dalrorio.widget.SeekBarPreferenceCompat;

public class SettingsFragment extends ConnectionPrefFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, DroneEvents.Listener {
	private AppSettings droneSettings;

	private PreferenceCategory appCategory;
	private CheckBoxPreference rcConfirmPref;
    private ModeSelectPreference joystickModePref;
	private SeekBarPreferenceCompat sensitivityPref;
	private Preference clearCachePref;

	private PreferenceCategory aircraftCategory;
	private Preference magCalibrationPref;
	private Preference gyroCalibrationPref;
    private Preference aboutAircraftPref;
	private Preference connectDevicePref;
	private ListPreference droneFacePref;
	private FirmwareVersionChecker versionChecker;
	private Preference checkFwUpdatePref;
	private Preference checkAppUpdatePref;
	private SwitchPreferenceCompat wizardModePref;

	/**
	 * Holds the dialog for the app update check and its download; dismissProgress closes whichever
	 * one is current.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Replaced on every onResume and used by checkNewVersion to request the drone's version.
	 */
	private RecorderSet.UrlResolver urlResolver;
	/**
	 * Written by onCommandResult on the reply, read by the checking thread and passed on by
	 * openFirmwareUpdate.
	 */
	private ElanVersion elanVersion = null;	
	/**
	 * The checking thread waits on this and onCommandResult notifies it, so the thread can resume
	 * as soon as a reply arrives.
	 */
	private final Object versionLock = new Object();
	/**
	 * Null or empty means no newer firmware; onPreferenceClick opens the update screen only when
	 * this is non-empty.
	 */
	private String newVersionName = null;
	
	/**
	 * When connected, adds only the calibration and update items the device reports support for,
	 * plus the about item, and hides the connect item; when disconnected, empties the category and
	 * leaves only the connect item.
	 */
	private void setAircraftItemsVisible(boolean visible) {
		if (visible) {
            DeviceInfo deviceInfo = DeviceInfo.getInstance(getActivity());
			if (deviceInfo.supportsGyroCalibration())
				aircraftCategory.addPreference(gyroCalibrationPref);
			if (deviceInfo.supportsMagCalibration())
				aircraftCategory.addPreference(magCalibrationPref);
			if (deviceInfo.supportsFirmwareUpdate())
				aircraftCategory.addPreference(checkFwUpdatePref);
            aircraftCategory.addPreference(aboutAircraftPref);
			aircraftCategory.removePreference(connectDevicePref);
		} else {
			aircraftCategory.removeAll();
			aircraftCategory.addPreference(connectDevicePref);
		}
	}

	/**
	 * Mode values at or beyond the entry count are only logged and leave the summary as it was.
	 */
	private void updateJoystickModeSummary(int mode) {
        String[] entries = getResources().getStringArray(R.array.pref_joystick_mode_entries);
        if (mode < entries.length) {
            joystickModePref.setSummary(entries[mode]);
        } else {
        	Log.e("SettingsFragment", "invalid mode:" + mode);
		}
	}

    /**
     * Only modes 0 and 1 are saved; any other value returns before touching settings, so for
     * example a mode of 2 is dropped.
     */
    private void applyJoystickMode(int mode) {
        int droneMode;
        switch (mode) {
            case 0:
                droneMode = 0;
                break;
            case 1:
                droneMode = 1;
                break;
            default:
                return;
        }
        droneSettings.setJoystickMode(droneMode);
    }

	/**
	 * Out-of-range values leave the summary unchanged; if the bounds were 10 and 100, then 5 would
	 * show nothing new.
	 */
	private void showSensitivityPercent(int percent) {
		if (percent >= sensitivityPref.getMinValue() && percent <= sensitivityPref.getMaxValue())
			sensitivityPref.setSummary(String.valueOf(percent) + "%");
	}

	/**
	 * Uses the same range check as the summary, so a value that is not shown is also not saved.
	 */
	private void applySensitivity(int percent) {
        if (percent >= sensitivityPref.getMinValue() && percent <= sensitivityPref.getMaxValue()) {
            droneSettings.setSensitivityPercent(percent);
        }
	}

	/**
	 * Requires the preference hierarchy to be inflated first, since every findPreference result is
	 * cast and used without a null check.
	 */
	private void initPreferences() {
        droneSettings = AppSettings.getInstance(getActivity());
		versionChecker = FirmwareVersionChecker.getInstance();
		droneSettings.isRcCheckShown();

		// app category
		appCategory = (PreferenceCategory) findPreference("pref_category_app_key");

		rcConfirmPref = (CheckBoxPreference) findPreference("pref_rc_confirm_key");
		// The box is forced checked, given a listener, then taken out of the category, so it is
		// not displayed on this screen.
		rcConfirmPref.setChecked(true);
		rcConfirmPref.setOnPreferenceChangeListener(this);
		appCategory.removePreference(rcConfirmPref);

        joystickModePref = (ModeSelectPreference) findPreference("pref_joystick_mode_key");
		joystickModePref.attachFragment(this);
		joystickModePref.setOnPreferenceChangeListener(this);
        // Joystick mode, sensitivity, drone face and wizard mode all start from the stored
        // AppSettings values, not from the preferences' own saved state.
        int mode = droneSettings.getJoystickMode();
        joystickModePref.setMode(mode);
		updateJoystickModeSummary(mode);
		
		sensitivityPref = (SeekBarPreferenceCompat) findPreference("pref_sensitivity_percent_key");
		sensitivityPref.setOnPreferenceChangeListener(this);
        int sensitivity = droneSettings.getSensitivityPercent();
        sensitivityPref.setValue(sensitivity);
		if (sensitivityPref.isShowValue()) {
			showSensitivityPercent(sensitivity);
		}

		clearCachePref = findPreference("pref_clear_cache_key");
		clearCachePref.setOnPreferenceClickListener(this);

		// aircraft category
		aircraftCategory = (PreferenceCategory) findPreference("pref_category_aircraft_key");
        
        magCalibrationPref = findPreference("pref_mag_calibration_key");
        magCalibrationPref.setOnPreferenceClickListener(this);

        gyroCalibrationPref = findPreference("pref_gyro_calibration_key");
        gyroCalibrationPref.setOnPreferenceClickListener(this);

		checkFwUpdatePref = findPreference("pref_check_fw_update_key");
		checkFwUpdatePref.setOnPreferenceClickListener(this);

        aboutAircraftPref = findPreference("pref_about_aircraft_key");
        aboutAircraftPref.setOnPreferenceClickListener(this);

        connectDevicePref = findPreference("pref_connect_device_key");
        
        droneFacePref = (ListPreference) findPreference("pref_drone_face_key");
        // The stored number is turned into the list's string value so getEntry can show the
        // matching label as the summary.
        droneFacePref.setValue(String.valueOf(droneSettings.getDroneFace()));
        droneFacePref.setSummary(droneFacePref.getEntry());
        droneFacePref.setOnPreferenceChangeListener(this);

		checkAppUpdatePref = findPreference("pref_check_app_update_key");
		checkAppUpdatePref.setOnPreferenceClickListener(this);
		checkAppUpdatePref.setSummary(DeviceUtils.getAppVersionName(getActivity()));

		wizardModePref = (SwitchPreferenceCompat) findPreference("pref_wizard_mode_key");
		boolean wizard = droneSettings.isWizardMode();
		wizardModePref.setChecked(wizard);
		wizardModePref.setOnPreferenceChangeListener(this);

		// Starts in the disconnected layout; onConnectionEstablished later adds the aircraft
		// items.
		setAircraftItemsVisible(false);
	}
	
	/**
	 * Runs on a new thread because it blocks for up to five seconds waiting for the drone's
	 * version reply.
	 */
	private void checkNewVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Cleared first so a reply from an earlier check is not mistaken for this one's.
				elanVersion = null;
				// The reply comes back through onCommandResult, which sets elanVersion and
				// notifies versionLock.
				urlResolver.requestVersion(SettingsFragment.this);
				// wait up to five seconds for the version reply
				synchronized(versionLock) {
					try {
						versionLock.wait(5000L);
					} catch (InterruptedException e) { }
				}
				// If the reply arrived before the wait began, the notify is missed and the wait
				// runs the full five seconds, but elanVersion is already set, so the result is
				// still used.
				newVersionName = null;
				
				if(elanVersion != null && elanVersion.versionName != null) {
					// The two literals never match, so the last argument is always true.
					newVersionName = versionChecker.getNewVersionName(getActivity(), elanVersion.versionName, !"oem".equals("global"));
				}
				Log.d("SettingsFragment", "Check new version: " + newVersionName);

				// The fragment may be detached by the time the wait ends; the preference is
				// changed only on the UI thread and only while an activity exists.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (newVersionName != null && newVersionName.length() > 0) {
								checkFwUpdatePref.setWidgetLayoutResource(R.layout.pref_widget_new_version_layout);
								checkFwUpdatePref.setTitle(R.string.upd_version_new);
                            } else {
								checkFwUpdatePref.setWidgetLayoutResource(R.layout.pref_widget_arrow_layout);
								checkFwUpdatePref.setTitle(R.string.upd_version_latest);

                            }
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Hands the firmware screen the version read from the drone and the newer name found by
	 * checkNewVersion, inside a nested extras bundle.
	 */
	private void openFirmwareUpdate() {
		Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
		intent.putExtra("sub_fragment", "firmware_update_fragment");
        Bundle extras = new Bundle();
        extras.putInt("key_update_version_flag", 1);
        extras.putParcelable("key_current_version", elanVersion);
		extras.putString("key_update_new_version_name", newVersionName);
		intent.putExtra("sub_extras", extras);
		startActivity(intent);
	}

	//for app version check in Baidu
	private CPUpdateDownloadCallback downloadListener = new CPUpdateDownloadCallback() {

		@Override
		public void onStart() {

		}

		@Override
		public void onPercent(int bytesWritten, long totalSize, long newSpeed) {
			// Passes the first callback argument straight to the bar, whose maximum is set to 100
			// when the download starts.
			progressDialog.setProgress(bytesWritten);
		}

		@Override
		public void onDownloadComplete(String status) {
			dismissProgress();

			// The status string from the SDK is handed back to the SDK as the install argument.
			BDAutoUpdateSDK.cpUpdateInstall(getActivity(), status);
		}

		@Override
		public void onFail(Throwable error, String content) {
			Log.w("SettingsFragment", "download failed,error:" + content + " exception:" + error);

			dismissProgress();

			if (getActivity() == null)
				return;

			DeviceUtils.showToast(getActivity(), R.string.upd_app_version_download_failed);
		}

		@Override
		public void onStop() {

		}
	};

	//for app version check in Baidu
	private CPCheckUpdateCallback updateCallback = new CPCheckUpdateCallback() {
		
		@Override
		public void onCheckUpdateCallback(final AppUpdateInfo newApkInfo, final AppUpdateInfoForInstall appInstallInfo) {
			dismissProgress();

			if (getActivity() == null)
				return;

			// With no update info at all, the toast tells "up to date" apart from "no network" by
			// checking connectivity again.
			if (newApkInfo == null && appInstallInfo == null) {
				if (DeviceUtils.isNetworkAvailable(getActivity()))
					DeviceUtils.showToast(getActivity(), R.string.upd_app_version_latest);
				else
					DeviceUtils.showToast(getActivity(), R.string.hint_no_internet);
				return;
			}

			// Update info with no install info means nothing is ready to install, so the user is
			// offered a download with a progress bar.
			if (newApkInfo != null && appInstallInfo == null) {
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.upd_app_version_new_title)
				.setMessage(R.string.upd_app_version_new_msg_download)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (getActivity() == null)
							return;

						dismissProgress();
						// Replaces the shared field, so the download callbacks update and dismiss
						// this dialog.
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setMessage(getString(R.string.str_wait));
						progressDialog.setMax(100);
						progressDialog.show();
						BDAutoUpdateSDK.cpUpdateDownload(getActivity(), newApkInfo, downloadListener);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
			else {
				// Reached whenever install info is present, whether or not new update info came
				// too; confirming installs from its path.
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.upd_app_version_new_title)
				.setMessage(R.string.upd_app_version_new_msg_install)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (getActivity() == null)
							return;
						BDAutoUpdateSDK.cpUpdateInstall(getActivity(), appInstallInfo.getInstallPath());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
		}
	};

	/**
	 * Safe to call when no dialog was ever created or it is already closed.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
    /**
     * Clears both caches off the UI thread, then refreshes the cache size summary.
     */
    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {

        /**
         * Separate from the fragment's progressDialog field, so dismissProgress never closes this
         * one.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			if (getActivity() == null) {
				return;
			}
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.str_wait),
                    true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
			if (getActivity() == null) {
				return null;
			}
			FileCache.getInstance(getActivity()).clear();
			StoragePaths.clearCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog != null)
                progressDialog.dismiss();

			if (getActivity() == null)
				return;

            DeviceUtils.showToast(getActivity(), getResources().getString(R.string.clear_cache_ok));

            // A new task instance is needed because an AsyncTask can be executed only once.
            new CacheSizeTask().execute();
        }
    }

    /**
     * Shows a placeholder summary, then replaces it with the combined size of both caches once
     * computed.
     */
    private class CacheSizeTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            clearCachePref.setSummary(R.string.calculating);
        }

        @Override
        protected Long doInBackground(Void... params) {
			if (getActivity() == null) {
				// Returns zero when detached, which onPostExecute shows as a formatted size.
				return 0L;
			}
			long flightSize = FileCache.getInstance(getActivity()).getSize();
			return flightSize + StoragePaths.getCacheSize();
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            String size = DeviceUtils.formatFileSize(aLong.longValue());
            clearCachePref.setSummary(size);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		super.onCreatePreferences(savedInstanceState, rootKey);

		// Inflation must come first so initPreferences can find every key.
		setPreferencesFromResource(R.xml.pref_main, rootKey);
        initPreferences();
    }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent;
		String subFragment = null;
		
		// With no activity nothing can be started, so the click is reported as handled.
		if (getActivity() == null)
			return true;

		// Returning false reports the click as not handled; only the three sub-screen keys reach
		// the startActivity call below.
		switch (preference.getKey()) {
			case "pref_clear_cache_key":
				new ClearCacheTask().execute();
				return false;
			case "pref_mag_calibration_key":
				intent = new Intent(getActivity(), SubSettingsActivity.class);
				subFragment = "mag_calibration_fragment";
				break;
			case "pref_gyro_calibration_key":
				intent = new Intent(getActivity(), SubSettingsActivity.class);
				subFragment = "gyro_calibration_fragment";
                break;
            case "pref_about_aircraft_key":
                intent = new Intent(getActivity(), SubSettingsActivity.class);
                subFragment = "about_drone_fragment";
                break;
			case "pref_check_fw_update_key":
				// Does nothing until checkNewVersion has found a newer firmware name.
				if (newVersionName != null && newVersionName.length() > 0) {
					openFirmwareUpdate();
				}
				return false;
			case "pref_check_app_update_key":
				if (DeviceUtils.isNetworkAvailable(getActivity())) {
					// Opens a spinner dialog that updateCallback dismisses when the check returns.
					progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.str_wait), true, false);
					BDAutoUpdateSDK.cpUpdateCheck(getActivity(), updateCallback);
				} else {
					DeviceUtils.showToast(getActivity(), R.string.hint_no_internet);
				}
				return false;
			default:
				return false;
		}
		// Only the calibration and about cases break out of the switch, so intent is always set
		// here.
		intent.putExtra("sub_fragment", subFragment);
		startActivity(intent);
		
		return false;
	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		Log.i("SettingsFragment", "## key=" + key + ", newValue=" + newValue);
        switch (key) {
            case "pref_joystick_mode_key":
                // Each case casts newValue to the type its preference widget emits; returning true
                // lets the preference keep the new value.
                int mode = (Integer) newValue;
                applyJoystickMode(mode);
                updateJoystickModeSummary(mode);
                break;
			case "pref_sensitivity_percent_key":
				int percent = (Integer) newValue;
				applySensitivity(percent);
				if (sensitivityPref.isShowValue()) {
					showSensitivityPercent(percent);
					// Returns early only so the summary update is skipped otherwise; both paths
					// return true.
					return true;
				}
				break;
	        case "pref_drone_face_key":
	    		String strValue = (String) newValue;
	    		// The list stores its values as strings, so the number is parsed before saving; a
	    		// non-numeric value would throw.
	    		int value = Integer.parseInt(strValue);
	    		droneSettings.setDroneFace(value);
	            droneFacePref.setValue(strValue);
                droneFacePref.setSummary(droneFacePref.getEntry());
	        	return true;
            case "pref_rc_confirm_key":
                boolean show = (boolean) newValue;
                // The checkbox means "show", while the setting stores "don't show", hence the
                // negation.
                droneSettings.setRcCheckDontShow(!show);
                return true;
			case "pref_wizard_mode_key":
				boolean wizard = (boolean) newValue;
				droneSettings.setWizardMode(wizard);
				return true;
        }

        return true;
    }

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// Seek bar preferences get their own dialog, shown under the tag the support library uses
		// for preference dialogs.
		if (preference instanceof SeekBarPreferenceCompat) {
			SeekBarPreferenceCompat.SeekBarPreferenceDialog dialog = SeekBarPreferenceCompat.SeekBarPreferenceDialog.newInstance(preference.getKey());
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
		} else
			super.onDisplayPreferenceDialog(preference);
	}

	@Override
	protected void onConnectionEstablished() {
		super.onConnectionEstablished();
		setAircraftItemsVisible(true);
	}

	@Override
	protected void onConnectionLost() {
		super.onConnectionLost();
		setAircraftItemsVisible(false);
	}
	
	/**
	 * Only command 8 is handled; every reply, failed or not, notifies versionLock so the waiting
	 * thread in checkNewVersion moves on at once.
	 */
	@Override
	public void onCommandResult(int command, int result, Object data) {
		switch (command) {
		case 8:
			if (result == DroneEvents.RESULT_OK) {
				if (data instanceof ElanVersion) {
					this.elanVersion = (ElanVersion)data;
					Log.i("SettingsFragment", "ElanVersion: " + this.elanVersion.toString());
				} else {
					Log.e("SettingsFragment", "Not ElanVersion");
					// A reply of the wrong type clears the version so no firmware update is
					// offered.
					this.elanVersion = null;
				}
			} else {
				Log.e("SettingsFragment", "Get ElanVersion failed");
			}
			synchronized(versionLock) { versionLock.notifyAll(); }
		}
	}

	@Override
	protected void onConnectionChanged() {
		super.onConnectionChanged();
		// Any connection change is treated as an established connection, so the aircraft items are
		// shown.
		onConnectionEstablished();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Attached again by onResume.
		if (urlResolver != null) {
			urlResolver.detach();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Detaching any old resolver before fetching a new one keeps only one attached to the
		// activity.
		if (urlResolver != null) {
			urlResolver.detach();
			urlResolver = null;
		}
        urlResolver = DeviceInfo.getInstance(getActivity()).getUrlResolver();
		// Must be attached before checkNewVersion below sends its version request through it.
		urlResolver.attach(getActivity());

		new CacheSizeTask().execute();

		checkNewVersion();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setDivider(getResources().getDrawable(R.drawable.pref_list_divider));
		// Converts 1 dp to pixels so the divider is one density-independent pixel thick on every
		// screen.
		setDividerHeight(DisplayUtils.dpToPx(getActivity(), 1.0f));
	}
}
