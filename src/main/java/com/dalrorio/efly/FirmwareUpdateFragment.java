/*
 * Runs the firmware update screen. On resume it attaches a command client and telemetry, asks for
 * status and storage, and polls once a second until both replies are in, then enables the update
 * button. Command results fill updateState and freeSpace. Telemetry events set lowBattery and pass
 * an update result to the waiting update process. Pressing the button rechecks battery and free
 * space and then hands newVersionName to FirmwareUploader. Its upload and update callbacks swap
 * the button and the progress bar, and the final ones show a dialog that finishes the activity.
 * onPause tears down what onResume builds.
 */
package com.dalrorio.efly;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrorio.drone.RecorderSet;
import com.dalrorio.drone.DroneEvents;
import com.dalrorio.command.upgrade.FirmwareUploader;
import com.dalrorio.drone.ElanVersion;
import com.dalrorio.drone.SdCardInfo;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.firmware.WifiUpdateProcess;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;

public class FirmwareUpdateFragment extends Fragment implements
        View.OnClickListener, FirmwareUploader.UploadListener, DroneEvents.Listener, Telemetry.TelemetryListener {

    private static String TAG = "FirmwareUpdateFragment";
    private WifiUpdateProcess updateCallback = null;
    private int updateVersionFlag = 0;

    /**
     * Target version name from the arguments; it is shown in the label and passed to startUpdate,
     * and when it is null a button press starts nothing.
     */
    private String newVersionName = null;
    private ElanVersion currentVersion;

    private TextView versionInfoText, updateButtonText;
    private CardView updateButtonContainer;
    private ProgressBar progressBar;

    private FirmwareUploader updateHelper;
    private DeviceInfo deviceSession;

    private RecorderSet.UrlResolver uploader;
    private Telemetry telemetry;

    /**
     * When true, the poll clicks the update button itself as soon as it is enabled, so no tap is
     * needed.
     */
    private boolean forceUpdate = false;

    /**
     * Must run after the arguments are read, because the label is built from newVersionName;
     * String.format prints a null name as "null". The button starts disabled and only the poll
     * enables it.
     */
    private void bindViews(View rootView) {
        versionInfoText = (TextView) rootView
                .findViewById(R.id.upd_version_info);
        versionInfoText.setText(String.format("%s %s",
                getString(R.string.upd_name_united_fw), newVersionName));

        updateButtonContainer = (CardView) rootView
                .findViewById(R.id.upd_btn_container);
        updateButtonContainer.setOnClickListener(this);
        updateButtonContainer.setEnabled(false);

        updateButtonText = (TextView) rootView.findViewById(R.id.upd_btn_text);
        progressBar = (ProgressBar) rootView.findViewById(R.id.update_progressbar);
    }

    /**
     * Every dialog has a single OK button, and its listener decides what happens next; all
     * listeners in this class finish the activity.
     */
    private void showDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                getActivity());

        dialogBuilder.setTitle(android.R.string.dialog_alert_title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setIcon(null);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.create().show();
    }

    /**
     * Returns false after showing a dialog that ends the activity when the battery is low or free
     * space is short, and true otherwise.
     */
    private boolean checkUpdateConditions() {
        if (lowBattery) {
            showDialog(getString(R.string.upd_low_battery_warning), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            return false;
        }

        // Example: a free space of 8 fails and 10 passes. A value of -1 would also fail, but the
        // poll keeps the button disabled until a real value has arrived.
        if (freeSpace < 10) {
            showDialog(getString(R.string.hint_no_sdcard_no_update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            return false;
        }
        return true;
    }

    @Override
    public void onUploadFailed() {
        if (versionInfoText != null) {
            versionInfoText.setText(R.string.upd_upload_failed);
        }
        // The layout is reshaped only if the progress bar was showing. The button comes back but
        // stays disabled, so the exit dialog is the only way on.
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            updateButtonContainer.setVisibility(View.VISIBLE);
            updateButtonContainer.setEnabled(false);
        }

        showDialog(getString(R.string.upd_upload_exit_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onEvent(int event) {
        // Event 11 carries the update result. A result of -1 is skipped; any other value goes to
        // the waiting update process and is then reset, so each result is delivered once.
        if (event == Telemetry.MSG_UPDATE_RESULT) {
            if (updateCallback != null && updateCallback.isWaiting()) {
                Log.d(TAG, "updateResult = " + telemetry.getUpdateResult());
                if (telemetry.getUpdateResult() != -1) {
                    updateCallback.finishUpdate(telemetry.getUpdateResult());
                    telemetry.resetUpdateResult();
                }
            }
        } else if(event == Telemetry.MSG_FLIGHT_STATUS) {
            // Event 20 refreshes the flight status. lowBattery records whether batteryLevel rates
            // it 2, counting any nonzero flight value as flying.
            FlightStatus status = telemetry.getFlightStatus();
            boolean isFlying = status.flight != 0;
            lowBattery = deviceSession.getBatteryWarningLevel(status.battery, isFlying, status.batt_cap) == 2;
        }
    }

    @Override
    public void onCommandResult(int commandCode, int resultCode, Object extraInfo) {
        // Only result code 100 is used; any other code leaves updateState and freeSpace unchanged,
        // so the poll keeps waiting.
        switch (commandCode) {
            case 34:
                if (resultCode == DroneEvents.RESULT_OK && extraInfo instanceof Integer) {
                    int connected = (int) extraInfo;
                    // A value of 2 ends the wait for this reply. Any other value asks again
                    // through requestState(this, 2), whose answer can come back here.
                    if (connected == 2) {
                        updateState = connected;
                    }else if(uploader != null){
                        uploader.switchMode(this, 2);
                    }
                }
                break;
            case 6:
                if (resultCode == DroneEvents.RESULT_OK && extraInfo instanceof Integer) {
                    int initialized = (int) extraInfo;
                    if (initialized == 2) {
                        updateState = initialized;
                    }
                }
                break;
            case 9:
                if (resultCode == DroneEvents.RESULT_OK){
                    // A missing, mistyped or unparsable extra sets freeSpace to -1, which keeps
                    // the poll from enabling the button.
                    if(extraInfo != null){
                        try {
                            if (extraInfo instanceof SdCardInfo) {
                                SdCardInfo info = (SdCardInfo) extraInfo;
                                freeSpace = info.freeSpace;
                            } else {
                                freeSpace = -1;
                                Log.e(TAG, "extra_info is not WJJ");
                            }
                        } catch (NumberFormatException e) {
                            freeSpace = -1;
                            Log.e(TAG, " get sd free space error: " + e.getMessage());
                        }
                    }else{
                        freeSpace = -1;
                    }
                }
                break;
        }
    }

    @Override
    public void onUpdateFinished() {
        // Shows the finished text and hides the bar without bringing the button back, leaving only
        // the exit dialog.
        if (versionInfoText != null) {
            versionInfoText.setText(R.string.upd_finish);
        }
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            updateButtonContainer.setEnabled(false);
        }
        showDialog(getString(R.string.upd_exit_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onUploadProgress(int progress) {
        // Example: progress 42 shows the uploading text followed by "42%".
        if (versionInfoText != null) {
            final String text = String.format("%s %d%%",
                    getString(R.string.upd_uploading), Integer.valueOf(progress));

            versionInfoText.setText(text);
        }

        // The first progress report swaps the button for the progress bar; later reports only
        // change the text.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
            updateButtonContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdateFailed() {
        // Same teardown as an upload failure, but with the firmware failure text and its own exit
        // hint.
        if (versionInfoText != null) {
            versionInfoText.setText(R.string.upd_fw_failed);
        }

        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            updateButtonContainer.setVisibility(View.VISIBLE);
            updateButtonContainer.setEnabled(false);
        }

        showDialog(getString(R.string.upd_failed_exit_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onUpdateWaiting(int progress) {
        // Keeps the bar visible while the firmware is applied; the progress value passed in is not
        // displayed.
        if (versionInfoText != null) {
            versionInfoText.setText(R.string.upd_fw_waiting);
        }

        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
            updateButtonContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(updateButtonContainer)) {
            // Disabled first so that repeated taps cannot start a second update; if a check fails,
            // it stays disabled while the exit dialog is open.
            updateButtonContainer.setEnabled(false);
            if (!checkUpdateConditions()) {
                return;
            }

            if (newVersionName != null) {
                // updateHelper is assigned only by the poll, which is also the only place that
                // enables the button, so it is set by the time a click reaches here.
                updateCallback = this.updateHelper.startUpdate(getActivity(), newVersionName);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_firmware_update,
                container, false);

        if (getArguments() != null) {
            // Missing keys fall back to 0, null and false respectively.
            updateVersionFlag = getArguments().getInt("key_update_version_flag");
            currentVersion = getArguments().getParcelable("key_current_version");
            newVersionName = getArguments().getString("key_update_new_version_name");
            forceUpdate = getArguments().getBoolean("key_force_update", false);
        }
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        uploader = null;
        // onResume creates a new Telemetry and posts a new poll on every resume, so both are torn
        // down here to avoid a duplicate listener or a second polling loop.
        telemetry.removeTelemetryCallback(this);
        telemetry.destroy();
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The uploader outlives this screen; an update under way still finishes without it.
        if (updateHelper != null) {
            updateHelper.setListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drops a client left over from an earlier resume before fetching a fresh one.
        if (uploader != null) {
            uploader.detach();
            uploader = null;
        }
        // deviceSession is kept because onEvent rates the battery through it.
        deviceSession = DeviceInfo.getInstance(getActivity());
        uploader = deviceSession.getUrlResolver();
        uploader.attach(getActivity());
        // The replies arrive through onCommandResult and fill updateState and freeSpace, which the
        // poll posted below waits for.
        uploader.queryCameraMode(this);
        uploader.queryFreeSpace(this);

        telemetry = Telemetry.createInstance();
        telemetry.start();
        telemetry.addTelemetryCallback(this);

        handler.post(pollRunnable);
    }

    /**
     * Stays -1 until a command result reports 2; the poll needs 2 before it enables the button.
     */
    private int updateState = -1;
    // Polls every second until the state is 2 and the free space is known, then enables the update button
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (updateState != 2 || freeSpace == -1) {
                handler.postDelayed(pollRunnable, 1000);
            }else{
                // Registers this fragment for the upload and update callbacks before the button
                // can be pressed.
                updateHelper = FirmwareUploader.getInstance();
                updateHelper.setListener(FirmwareUpdateFragment.this);
                updateButtonText.setText(R.string.upd_version);
                updateButtonContainer.setEnabled(true);
                if(forceUpdate){
                    // performClick runs onClick at once, so a forced update still goes through the
                    // battery and space checks.
                    updateButtonContainer.performClick();
                }
            }
        }
    };
    /**
     * Handler() binds to the looper of the thread that constructs the fragment. pollRunnable reads
     * this field only when it runs, so declaring it after the runnable works.
     */
    private Handler handler = new Handler();
    /**
     * Set from telemetry event 20 and checked when the button is pressed.
     */
    private boolean lowBattery = false;
    /**
     * Free space from the storage reply; -1 means unknown or failed and blocks the poll.
     */
    private long freeSpace = -1;
}
