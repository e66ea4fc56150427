/*
 * Shows details of the connected drone: its name, flight statistics, free storage, firmware
 * version and serial number. When the inherited connection logic reports an established link, the
 * fragment builds a DeviceInfo from the current Wi-Fi SSID, shows a display name, and registers
 * itself with a RecorderSet.UrlResolver for status, version and storage results. Those results
 * come back through onCommandResult, which dispatches on the info type and fills the matching
 * TextView or falls back to an "unknown" string. The views are looked up in onCreateView, and the
 * resolver is detached in onPause.
 */
package com.dalrorio.efly;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.drone.DroneEvents;
import com.dalrorio.drone.RecorderSet;
import com.dalrorio.drone.SdCardInfo;
import com.dalrorio.drone.ElanVersion;

public class AboutDroneFragment extends ConnectionFragment implements DroneEvents.Listener {

    private TextView nameView;
    private TextView timesView;
    private TextView flightView;
    private TextView motorUsedView;
    private TextView storageView;
    private TextView versionView;
    private TextView snView;

    /**
     * Replaced with a new resolver on each established connection; stays null until the first one,
     * which is why onPause checks it.
     */
    private RecorderSet.UrlResolver statusReporter;


    /**
     * Expects a comma-separated string with at least four fields, where fields 1, 2 and 3 are
     * flight time, motor time and a count. For example, "0,120,300,5" shows "120 <seconds>", "300
     * <seconds>" and "5 <times>".
     */
    private void showFlightStats(String stats) {
        try {
            String[] items = stats.split(",");

            Log.d("AboutDroneFragment", "stat:" + stats);

            // Fewer than four fields cannot fill all three views, so all of them show the unknown
            // text.
            if (items.length >= 4) {
                // a malformed first field falls through to the unknown state
                Integer.parseInt(items[0]);
            } else {
                showUnknownStats();
                return;
            }

            String units = getString(R.string.unit_times);
            String timeUnit = getString(R.string.unit_seconds);

            String flightTime = items[1];
            String motorTime = items[2];
            String times = items[3];

            String flightStr = flightTime + " " + timeUnit;
            flightView.setText(flightStr);

            String motorUsed = motorTime + " " + timeUnit;
            motorUsedView.setText(motorUsed);

            String timesStr = times + " " + units;
            timesView.setText(timesStr);
        } catch (Exception e) {
            // Catches the NumberFormatException from field 0 as well as any other failure while
            // formatting or setting text.
            showUnknownStats();

        }


    }

    /**
     * Reuses the storage-unknown string for all three statistic views.
     */
    private void showUnknownStats() {
        flightView.setText(R.string.about_drone_storage_unknown);
        motorUsedView.setText(R.string.about_drone_storage_unknown);
        timesView.setText(R.string.about_drone_storage_unknown);
    }

    private void showUnknownStorage() {
        storageView.setText(R.string.about_drone_storage_unknown);
    }

    @Override
    protected void onConnectionEstablished() {

        // Returns before calling super, so the connected flag stays unchanged when there is no
        // activity to read Wi-Fi info or the application from.
        if ( getActivity() == null ){
            return;
        }

        super.onConnectionEstablished();

        String ssid = DeviceUtils.getWifiInfo(getActivity()).getSSID();
        DeviceInfo deviceInfo = DeviceInfo.fromSsid(ssid);
        DeviceInfo.Profile currentInfo = ((eFlyApplication)getActivity().getApplication()).getCurrentDevice();
        // A saved profile name from the application takes precedence over the name derived from
        // the SSID.
        if ( currentInfo != null ) {
            nameView.setText(currentInfo.name);
        } else {
            nameView.setText(deviceInfo.getDisplayName());
        }

        // Registers this fragment for status, version and storage results. They arrive
        // asynchronously in onCommandResult.
        statusReporter = deviceInfo.getUrlResolver();
        statusReporter.attach(getActivity());
        statusReporter.listenStatus(this);
        statusReporter.listenVersion(this);
        statusReporter.listenStorage(this);
    }

    @Override
    public void onCommandResult(int infoType, int code, Object extra_info) {
        // code 100 marks a successful query
        switch (infoType) {
            case 8: // firmware version
                // The version is shown only when the result is OK and the payload really is an
                // ElanVersion; anything else shows the version-unknown text.
                if (code == DroneEvents.RESULT_OK && extra_info instanceof ElanVersion) {
                    ElanVersion verObj = (ElanVersion) extra_info;
                    versionView.setText(verObj.versionName);
                } else {
                    versionView.setText(R.string.about_drone_version_unknown);
                }
                break;
            case 17: { // serial number
                // The serial-number case uses the storage-unknown string as its fallback text.
                String strUnknownStorage = getResources().getString(R.string.about_drone_storage_unknown);
                if (code == DroneEvents.RESULT_OK) {

                    if (extra_info instanceof String) {
                        String sn = (String) extra_info;
                        snView.setText(sn);
                        // Breaking here skips the fallback below, which runs only for a non-OK
                        // code or a non-String payload.
                        break;
                    } else {
                        Log.e("AboutDroneFragment", "extra is not String");
                    }
                }
                snView.setText(strUnknownStorage);
                break;
            }
            case 9: { // storage
                if (code == DroneEvents.RESULT_OK) {
                    // An OK result with no payload returns without touching storageView, so it
                    // keeps its previous text.
                    if (extra_info == null) {
                        return;
                    }

                    try {

                        if (extra_info instanceof SdCardInfo) {
                            long remain = ((SdCardInfo) extra_info).freeSpace;


                            // The free-space byte count is turned into readable text by
                            // DeviceUtils.formatFileSize.
                            String str = DeviceUtils.formatFileSize(remain);
                            storageView.setText(str);
                            break;
                        } else {
                            Log.e("AboutDroneFragment", " extra_info is not WJJ");
                        }
                    } catch (NumberFormatException nfe) {
                        Log.e("AboutDroneFragment", " get sd free space error. -->" + nfe.getMessage());
                    }
                }
                // Reached for a non-OK code, a payload that is not SdCardInfo, or a
                // NumberFormatException.
                showUnknownStorage();
                break;
            }

            case 38: // flight statistics
                // With code 100 but a non-String payload, neither branch runs and the three views
                // keep their previous text.
                if (code != 100) {
                    showUnknownStats();
                } else if (extra_info instanceof String) {
                    showFlightStats((String) extra_info);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View v = inflater.inflate(R.layout.fragment_about_drone, container, false);

        nameView = (TextView) v.findViewById(R.id.name_value);
        flightView = (TextView) v.findViewById(R.id.flight_value);
        timesView = (TextView) v.findViewById(R.id.times_value);
        motorUsedView = (TextView) v.findViewById(R.id.motor_used_value);
        storageView = (TextView) v.findViewById(R.id.storage_value);
        versionView = (TextView) v.findViewById(R.id.version_value);
        snView = (TextView) v.findViewById(R.id.sn_value);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stays null if no connection was ever established while the fragment was shown.
        if (statusReporter != null){
            statusReporter.detach();
        }
    }
}
