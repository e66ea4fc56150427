/*
 * Guides a magnetometer calibration. onResume creates a command client and starts telemetry. The
 * button cycles calibrationState through 0 (idle, Start), 1 (running, Stop) and 2 (finished).
 * Starting sends magCalibration with 1; a "0" reply to command 18 sets isRunning and starts a 500
 * ms status query loop. Telemetry event 20 hands the sensor word to updateStatus, which plays the
 * video for each step and marks step images. Step 8 ends the loop and moves to state 2. Pressing
 * Finish sends magCalibration with 0, and its reply opens a dialog whose OK ends the app's tasks.
 */
package com.dalrorio.efly;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.drone.DroneEvents;
import com.dalrorio.drone.RecorderSet;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;

import java.util.List;

public class MagCalibrationFragment extends ConnectionFragment implements
		View.OnClickListener, DroneEvents.Listener, Telemetry.TelemetryListener {

	private CardView calibrationButton;
	private ImageView step1Focus, step2Focus, step3Focus, step4Focus, step5Focus;
	private MediaPlayer mediaPlayer;
	private TextView mButtonText;
	private RecorderSet.UrlResolver uploader;
	private Handler handler = new Handler();
	private Telemetry telemetry;
	private SurfaceView demoSurface;

	/**
	 * True while the status query loop should keep rescheduling itself; set by a successful start
	 * reply.
	 */
	private boolean isRunning;

	/**
	 * mCurrentRawRes is the raw video now playing, with 0 meaning none, so that a later request
	 * for the same video doesn't restart it.
	 */
	private int calibrationState, mCurrentStatus, mCurrentRawRes = 0;
	private boolean mIsStart;
	/**
	 * Marks that the pending command 18 reply belongs to the finish request, so it opens the
	 * restart dialog instead of starting the loop.
	 */
	private boolean restartRequested;

	private void bindViews(View rootView) {
		calibrationButton = (CardView) rootView
				.findViewById(R.id.calibration_button_container);
		mButtonText = (TextView) rootView
				.findViewById(R.id.calibration_button_text);
		step1Focus = (ImageView) rootView.findViewById(R.id.step1_focus);
		step2Focus = (ImageView) rootView.findViewById(R.id.step2_focus);
		step3Focus = (ImageView) rootView.findViewById(R.id.step3_focus);
		step4Focus = (ImageView) rootView.findViewById(R.id.step4_focus);
		step5Focus = (ImageView) rootView.findViewById(R.id.step5_focus);

		demoSurface = (SurfaceView) rootView.findViewById(R.id.demonstrate_anim);

		calibrationButton.setOnClickListener(this);
	}

	private void playStepVideo(int resId) {
		// Status codes without a clip of their own never reach here, but a 0 id is ignored as
		// well.
		if (resId == 0) {
			return;
		}

		// Repeated telemetry frames for the same step leave the looping clip running instead of
		// recreating the player.
		if (mCurrentRawRes != resId) {
			releaseMediaPlayer();

			mCurrentRawRes = resId;
			mediaPlayer = MediaPlayer.create(getActivity(), mCurrentRawRes);
			mediaPlayer.setDisplay(demoSurface.getHolder());
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		}
	}

	/**
	 * Example: sensor word 0x48 has bit 3 set, so calibration is running, and (0x48 >> 4) & 0x0f
	 * is 4, which plays the step-3 video and shows step3Focus.
	 */
	private void updateStatus(int mag) {
		// bit 3 tells whether calibration runs, bits 4-7 hold the current step
		int showStart = bitAnd(mag >> 3, 1);
		if (showStart == 1) {
			mIsStart = true;
		} else {
			mIsStart = false;
		}

		mCurrentStatus = bitAnd(mag >> 4, 0x0f);

		Log.v("MagCalibrationFragment", "@@@@@ isStart --> " + mIsStart);
		Log.v("MagCalibrationFragment", "@@@@@ mCurrentStatus --> "
				+ mCurrentStatus);

		// Nothing changes while the start bit is clear. Step images are only ever made visible
		// here, so earlier steps stay marked until the user presses Stop.
		if (mIsStart) {
			switch (mCurrentStatus) {
			case 0:
				playStepVideo(R.raw.mag_step_1);
				step1Focus.setVisibility(View.VISIBLE);
				break;
			case 1:
				break;
			case 2:
				playStepVideo(R.raw.mag_step_2);
				step2Focus.setVisibility(View.VISIBLE);
				break;
			case 3:
				break;
			case 4:
				playStepVideo(R.raw.mag_step_3);
				step3Focus.setVisibility(View.VISIBLE);
				break;
			case 5:
				break;
			case 6:
			case 7:
				step4Focus.setVisibility(View.VISIBLE);
				break;
			case 8:
				// Step 8 stops further status queries and moves to the finished state;
				// updateButtonText then shows Finish and releases the video.
				handler.removeCallbacks(animRunnable);
				step4Focus.setVisibility(View.VISIBLE);
				step5Focus.setVisibility(View.VISIBLE);
				calibrationState = 2;
				updateButtonText();
				break;
			default:
				break;
			}

		}
	}

	private void startTelemetry() {
		telemetry.start();
		telemetry.addTelemetryCallback(this);
	}

	private void stopTelemetry() {
		if (telemetry != null) {
			telemetry.removeTelemetryCallback(this);
			telemetry.destroy();
		}
	}

	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void updateButtonText() {
		// States 2 and 0 release the video; state 1 keeps it playing.
		if (calibrationState == 2) {
			mButtonText.setText(R.string.str_finish);
			releaseMediaPlayer();
		}
		if (calibrationState == 0) {
			mButtonText.setText(R.string.str_start);
			releaseMediaPlayer();
		} else if (calibrationState == 1) {
			mButtonText.setText(R.string.str_stop);
		}
	}

	private void showRestartDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					dialog.dismiss();
					ActivityManager manager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
					// Below API 21 the whole process is killed; from API 21 each of the app's
					// tasks is finished and removed, since getAppTasks needs that level.
					if(Build.VERSION.SDK_INT<21) {
						Process.killProcess(Process.myPid());
					}else{
						List<ActivityManager.AppTask> taskList = manager.getAppTasks();
						for(int i=0;i<taskList.size();i++){
							taskList.get(i).finishAndRemoveTask();
						}

					}
					break;
				default:
					break;
				}
			}
		};

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());

		dialogBuilder.setTitle(R.string.pref_mag_calibration);
		dialogBuilder.setMessage(R.string.mag_calibration_completed);
		dialogBuilder.setIcon(null);
		dialogBuilder.setPositiveButton(android.R.string.ok, listener);
		dialogBuilder.create().show();
	}

	@Override
	public void onEvent(int event) {
		switch (event) {
		case Telemetry.MSG_FLIGHT_STATUS:
			final FlightStatus status = telemetry.getFlightStatus();
			if (status != null) {
				// Telemetry calls in on its own thread; the steps are views of the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateStatus(status.sensor);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCommandResult(int command, int result, Object param) {
		Log.d("MagCalibrationFragment", " @@@@ command_code = " + command
				+ ", result_code = " + result + ", extra_info = " + param);
		switch (command) {
		case 18:
			// Only result code 100 with a parameter of exactly "0" counts as accepted. The dialog
			// is posted through the handler so it runs on the handler's looper thread and clears
			// restartRequested afterwards.
			if (result == DroneEvents.RESULT_OK && "0".equals(param)) {
				if (restartRequested) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showRestartDialog();
							restartRequested = false;
						}
					});
				} else if (calibrationState == 1) {
					isRunning = true;
					handler.post(animRunnable);
				}
			} else {
				// On a failed or unexpected reply, the loop flag is cleared and the button shows
				// Start again, which the next press does.
				isRunning = false;
				calibrationState = 0;
				step1Focus.setVisibility(View.INVISIBLE);
				mButtonText.setText(R.string.str_start);
				DeviceUtils.showToast(getActivity(), getResources().getString(
						R.string.str_operation_failure));
			}

			break;
		default:
			break;
		}
	}

	private int bitAnd(int val, int mask) {
		return val & mask;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(calibrationButton)) {
			if (DeviceUtils.isDeviceOnline(getActivity())) {
				// Each press sends the command matching the current state and then moves the state
				// on: 0 starts, 1 stops, and 2 asks for the finishing command.
				switch (calibrationState) {
				case 0:
					calibrationState = 1;
					mCurrentStatus = 0;
					step1Focus.setVisibility(View.VISIBLE);
					uploader.magCalibration(this, 1);
					break;
				case 1:
					mCurrentStatus = 0;
					calibrationState = 0;
					isRunning = false;
					mIsStart = false;
					// Clearing mCurrentRawRes lets a new run replay step 1's video even though it
					// was the last one played.
					mCurrentRawRes = 0;

					uploader.magCalibration(this, 2);

					step1Focus.setVisibility(View.INVISIBLE);
					step2Focus.setVisibility(View.INVISIBLE);
					step3Focus.setVisibility(View.INVISIBLE);
					step4Focus.setVisibility(View.INVISIBLE);
					step5Focus.setVisibility(View.INVISIBLE);
					handler.removeCallbacks(animRunnable);
					break;
				case 2:
					// The state stays 2; only the reply to this command opens the restart dialog.
					restartRequested = true;
					uploader.magCalibration(this, 0);
					break;
				default:
					break;
				}

				// Runs after the state change, so the label shows the action for the new state.
				updateButtonText();
			} else {
				DeviceUtils.showToast(getActivity(), getResources().getString(
						R.string.hint_connect_drone));
			}
		}
	}

	// Polls the calibration status every 500 ms while running
	private Runnable animRunnable = new Runnable() {
		@Override
		public void run() {
			if (isRunning) {
				uploader.queryMagStatus(MagCalibrationFragment.this);
			}
			// Clearing pending copies before reposting keeps a single loop running, even when
			// onCommandResult posts the runnable again while it is already scheduled.
			handler.removeCallbacks(animRunnable);

			if (isRunning) {
				handler.postDelayed(animRunnable, 500);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mag_calibration,
				container, false);
		bindViews(rootView);

		telemetry = Telemetry.createInstance();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the query loop before the client is detached, so no query uses a null uploader.
		handler.removeCallbacks(animRunnable);

		if (uploader != null) {
			uploader.detach();
			uploader = null;
		}
		stopTelemetry();

		releaseMediaPlayer();
		// The step's video is made again once resumed.
		mCurrentRawRes = 0;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (uploader != null) {
			uploader.detach();
			uploader = null;
		}

		// A new client is built on every resume, after any leftover client has been detached.
		uploader = RecorderSet.create(100);
		uploader.attach(getActivity());

		startTelemetry();
	}
}
