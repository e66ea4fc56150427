/*
 * Runs a gyro calibration screen. The button starts disabled and is enabled once
 * ConnectionFragment reports a connection, which also attaches a command client for the current
 * Wi-Fi SSID. A press sends the calibrate command. A successful reply to command 28 opens a
 * progress dialog that the user cannot cancel. Telemetry event 20 then watches the sensor bits
 * until processing starts and stops, and the result dialog that follows finishes the activity.
 * Telemetry starts on resume and is destroyed on pause.
 */
package com.dalrorio.efly;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrorio.drone.DroneEvents;
import com.dalrorio.drone.RecorderSet;
import com.dalrorio.drone.CalibrationResult;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;

public class GyroCalibrationFragment extends ConnectionFragment
        implements View.OnClickListener, DroneEvents.Listener,
        Telemetry.TelemetryListener {

    private CardView calibrationButton;
    private RecorderSet.UrlResolver uploader;
    private Telemetry telemetry;
    private ProgressDialog progressDialog;
    /**
     * Tracks the processing phase: 0 waits for processing to start, 1 has seen it start, and 2 has
     * shown the result. This ensures the result dialog appears only once per calibration.
     */
    private int gyroDiffMode = 0;

    private void showResultDialog(boolean success) {
        // The fragment can be detached by the time telemetry reports, so nothing is shown without
        // an activity.
        if (getActivity() == null) {
            return;
        }

        int messageId;
        if (success) {
            messageId = R.string.gyro_calibration_completed;
        } else {
            messageId = R.string.gyro_calibration_falied;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_gyro_calibration)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                })
                .create()
                .show();
    }

    private void startTelemetry() {
        telemetry.start();
        telemetry.addTelemetryCallback(this);
    }

    private void stopTelemetry() {
        // Guards against a pause arriving before onCreateView has created the telemetry.
        if (telemetry != null) {
            telemetry.removeTelemetryCallback(this);
            telemetry.destroy();
        }
    }

    @Override
    protected void onConnectionEstablished() {
        if (getActivity() == null) {
            return;
        }

        super.onConnectionEstablished();
        // The client is chosen from the SSID of the current Wi-Fi connection and attached before
        // the button is enabled.
        uploader = DeviceInfo.fromSsid(DeviceUtils.getWifiInfo((Context) getActivity()).getSSID()).getUrlResolver();
        uploader.attach(getActivity());

        calibrationButton.setEnabled(true);
    }

    @Override
    public void onEvent(int event) {
        if (event == Telemetry.MSG_FLIGHT_STATUS) {
            FlightStatus status = telemetry.getFlightStatus();
            // bit 23 is set while the AHRS is processing, bit 28 marks a failed calibration
            int ahrsStatus = (status.sensor >> 23) & 1;
            if (ahrsStatus == 1) {
                Log.e("GyroCalibrationFragment", "ahrs process");
                // Trace for bit 23 across frames 0, 1, 1, 0: the mode goes 0, 1, 1, 2, and the
                // result is decided on the fourth frame; any later frames do nothing.
                if(gyroDiffMode == 0) {
                    gyroDiffMode = 1;
                }
            } else {
                Log.e("GyroCalibrationFragment", "ahrs ok");
                if(gyroDiffMode == 1){
                    gyroDiffMode = 2;
                    int diffFalg = (status.sensor>>28) &1;
                    boolean result = true;
                    if(diffFalg == 1){
                        result = false;
                    }
                    // progressDialog is null until a successful calibrate reply, so frames that
                    // arrive earlier show no result. Telemetry calls in on its own thread; the
                    // dialogs belong to the main thread.
                    if (progressDialog != null) {
                        final boolean success = result;
                        calibrationButton.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                showResultDialog(success);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onCommandResult(int event, int resultCode, Object info) {
        if (getActivity() == null) {
            return;
        }

        switch (event) {
            case 28:
                // Re-enabled on any reply to command 28, whether it succeeded or not.
                calibrationButton.setEnabled(true);

                if (resultCode == DroneEvents.RESULT_OK) {
                    // A code-100 reply without a CalibrationResult returns silently; a reply whose
                    // success flag is false falls through to the failure toast.
                    if (!(info instanceof CalibrationResult)) {
                        return;
                    }
                    CalibrationResult calibrationResult = (CalibrationResult) info;
                    if (calibrationResult.success) {
                        gyroDiffMode = 0;
                        // Resets the phase tracking so that only the processing cycle after this
                        // reply counts. The dialog is indeterminate and cannot be cancelled, so
                        // only the telemetry path dismisses it.
                        progressDialog = ProgressDialog.show(getActivity(),
                                getString(R.string.str_wait),
                                getString(R.string.gyro_calibration_processing),
                                true, false);
                        return;
                    }
                }

                DeviceUtils.showToast(getActivity(), R.string.str_operation_failure);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(calibrationButton)) {
            if (DeviceUtils.isDeviceOnline(getActivity())) {
                // Disabled until the command reply arrives, so a second tap cannot send another
                // request.
                calibrationButton.setEnabled(false);
                uploader.calibrate("3,3", this);
            } else {
                DeviceUtils.showToast(getActivity(), getResources().getString(R.string.hint_connect_drone));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gyro_calibration,
                container, false);
        calibrationButton = (CardView) rootView
                .findViewById(R.id.calibration_button_container);
        calibrationButton.setOnClickListener(this);
        calibrationButton.setEnabled(false);

        // Created once per view; onResume starts it and onPause destroys it.
        telemetry = Telemetry.createInstance();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (uploader != null) {
            uploader.detach();
            uploader = null;
        }
        stopTelemetry();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTelemetry();
    }
}
