/*
 * Runs the single-hand remote-control screen for a drone. The base activity's telemetry and device
 * callbacks are turned into status-bar values, event-bar items and slider hints. Taps on the video
 * surface, camcorder controls, hand-pose detections and voice commands drive taking photos and
 * recording video. The get*Input methods build each stick value from a voice-held stick state,
 * face tracking and the motion control fragment, and pass the result through the UserWizard
 * filter. The fields motorStatus, landingStarted and takeOffPending together choose the slider
 * hint. ModeSwitchTask waits on modeLock until onCameraModeChanged notifies it, then shoots in the
 * new mode.
 */
package com.dalrorio.efly;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrorio.device.CountdownTimer;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.drone.RcDeviceType;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.rc.ControlBaseFragment;
import com.dalrorio.rc.SingleHandMotionRCFragment;
import com.dalrorio.rc.SliderFragment;
import com.dalrorio.settings.ColorPalette;
import com.dalrorio.voice.VoiceRecognizer;
import com.dalrorio.widget.CameraOrientationHint;
import com.dalrorio.widget.EventBar;
import com.dalrorio.widget.FullscreenHelper;
import com.dalrorio.widget.PreCheckToggleButton;
import com.dalrorio.widget.StatusBarFragment;
import com.dalrorio.widget.TossHintFragment;
import com.dalrorio.widget.VideoOverlayView;
import com.iflytek.cloud.SpeechError;

import java.lang.ref.WeakReference;

/**
 * single hand remote control acitivity
 * 
 */
public class SingleHandRCActivity extends FlyBaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, SliderFragment.SliderCallback,
		PreCheckToggleButton.PreCheckListener {
	private static final String TAG = "SingleHandRCActivity";

	private SliderFragment sliderFragment;
	private ImageButton switchModeButton;
	private PreCheckToggleButton landingButton, goHomeButton;
	private ImageButton cameraToneButton;
	private EventBar eventBar;
	private StatusBarFragment statusBarFragment;
	private TextView sdSpaceText;
	private ViewGroup cameraToneFrame;
	private ViewGroup eventListFrame;
	private CamcorderFragment camcorderFragment;
	private TextView delayHintText;
	/**
	 * Set by onVideoStorageLowChanged and onPhotoStorageLowChanged. handleRecordClick reads them
	 * to refuse a new recording or snapshot. onRecordStopResult and onShutterResult read them to
	 * keep the camcorder controls disabled after an action ends.
	 */
	private boolean storageFullRecord = false, storageFullSnapshot = false;
	/**
	 * Toggled by onSlideConfirmed while motors are on, and set by updateFlySmHover. Cleared when
	 * the flight ends, on a crash and on a state-machine reset. It picks the slider's landing
	 * text, and it makes isLandKillEnabled return true.
	 */
	private boolean landingStarted = false;
	/**
	 * Set only through syncLandingSlider when a blocking condition is raised. While it is true and
	 * motors are off, the slider shows the gray unable-to-fly hint instead of the take-off hint.
	 */
	private boolean takeOffPending = false;
	/**
	 * Holds the SingleHandMotionRCFragment created in initViews. Any non-zero stick value it
	 * reports overrides the defaults in the get*Input methods. ActivityMotionCallback.isReady
	 * casts it back to that type.
	 */
	private ControlBaseFragment controlFragment;
	private TossHintFragment tossHintFragment;
	private SurfaceView videoView;
	private Button emergencyStopButton;
	private TextView battDebugText;
	private Button voiceControlButton;
	/**
	 * Created in onCreate only when the voice_control resource flag is true; otherwise it stays
	 * null and the voice button is hidden.
	 */
	private VoiceRecognizer voiceController;
	private SurfaceView wizardHintView;
	/**
	 * Built in onCreate with a mode chosen by the device type. Every stick input passes through
	 * its filterInput, and onSlideConfirmed is refused while its canAdvance returns false.
	 */
	private UserWizard motionController;
	/**
	 * The flight-mode event now in the event bar, kept so that onStatusUpdate can remove it before
	 * adding the item for a new mode.
	 */
	private EventBar.EventItem lastFlightEvent;
	private ProgressDialog odProgressDialog;
	/**
	 * Filled by loadSounds; the voice listener uses these ids for feedback sounds.
	 */
	private int startSoundId, successSoundId, errorSoundId, jokerSoundId;
	private PreCheckToggleButton faceButton;
	private int hintSoundId;
	private PreCheckToggleButton odButton;
	/**
	 * Read once in onCreate from the sensitivity ratio preference; it scales the ±1 speeds
	 * produced by voice stick commands.
	 */
	private float speedScale;
	/**
	 * Read once in onCreate: 1 when the drone-face preference is 0, otherwise -1. It multiplies
	 * the voice defaults for yaw, elevator and aileron, but not for throttle.
	 */
	private int rotationSign;
	/**
	 * Monitor shared by ModeSwitchTask, which waits on it, and onCameraModeChanged, which notifies
	 * it.
	 */
	private final Object modeLock = new Object();
	/**
	 * Set by voice command type 6 to the command's value, and reset to 0 by stickStateReset. The
	 * values 1 through 8 each select +1 or -1 on one axis in the get*Input methods; any other
	 * value gives 0 on every axis.
	 */
	private int stickState;

	/**
	 * The field must be stored before the hint is refreshed, because updateSliderHint(false) reads
	 * it. If motorStatus is neither the on nor the off constant, only the field changes.
	 */
	private void setTakeOffPending(boolean takeOffPending) {
		this.takeOffPending = takeOffPending;
		if (motorStatus == motorStateOn) {
			updateSliderHint(true);
		} else if (motorStatus == motorStateOff) {
			updateSliderHint(false);
		}
	}

	/**
	 * If the camera is not ready, it shows a toast, whose text depends on recordToggle, and
	 * returns without disabling anything. Otherwise it disables the mode switch and resets the
	 * progress bar; onShutterResult re-enables both. A non-zero delay hands the shot to
	 * countdownListener.onFinish.
	 */
	private void startSnapshot() {
		if (!cameraReady) {
			Log.i(TAG, "snapshot operation too frequency");
			if (!recordToggle) {
				DeviceUtils.showToast(SingleHandRCActivity.this, R.string.hint_snapshot_too_frequency);
			} else {
				DeviceUtils.showToast(SingleHandRCActivity.this, R.string.hint_sdcard_not_detected);
			}
			return;
		}
		switchModeButton.setEnabled(false);

		camcorderFragment.setProgressEnabled(false);
		camcorderFragment.setProgress(0);

		final int count = appPrefs.getContinuousShooting();
		final int delay = appPrefs.getDelayShooting();
		// no delay set: shoot right away
		if (delay == 0) {
			takePhoto(count);
			playSoundEffect(focusSoundId);
			return;
		}

		delayHintText.setVisibility(View.VISIBLE);
		// The first argument is 1000 ms and the second is the delay in milliseconds. For example,
		// a delay of 3 passes 3000.
		countdownTimer.start(1000L, delay * 1000);
	}

	/**
	 * This field must be declared before countdownTimer. Instance initializers run in text order,
	 * so a later declaration would hand the timer a null listener. onFinish reads the burst count
	 * again when it fires.
	 */
	private CountdownTimer.TickListener countdownListener = new CountdownTimer.TickListener() {
		@Override
		public void onFinish() {
			final int count = appPrefs.getContinuousShooting();
			takePhoto(count);
			playSoundEffect(focusSoundId);
			delayHintText.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onTick(int secondsRemaining) {
			delayHintText.setText(String.valueOf(secondsRemaining));
			playSoundEffect(delayHintSoundId);
		}
	};

	/**
	 * Cancelled in onPause, so a pending delayed photo is not taken after the screen is left.
	 */
	private CountdownTimer countdownTimer = new CountdownTimer(countdownListener);

	private boolean isCameraToneShown() {
		return cameraToneFrame.getVisibility() == View.VISIBLE;
	}

	/**
	 * Builds a fresh CameraToneFragment with the current filter under the argument key "effect".
	 * It replaces the frame's content under the tag "CameraTone", which hideCameraTone looks up to
	 * remove it.
	 */
	private void showCameraTone() {
		Animator popIn = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
		popIn.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Dropping the listener once the animation ends means the inflated animator no
				// longer refers to this callback.
				popIn.removeAllListeners();
			}
		});
		popIn.setTarget(cameraToneFrame);
		popIn.start();

		// Visibility is set at once, not at the end of the animation, so isCameraToneShown reports the
		// panel as open immediately.
		cameraToneFrame.setVisibility(View.VISIBLE);

		CameraToneFragment fragment = new CameraToneFragment();
		int effectType = getFilter();
		Bundle bundle = new Bundle();
		bundle.putInt("effect", effectType);
		fragment.setArguments(bundle);
		fragment.setFilterListener(toneListener);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.camera_tone_frame, fragment, "CameraTone");
		transaction.commit();
	}

	/**
	 * Unlike showCameraTone, visibility changes to GONE only at the end of the animation, and the
	 * fragment is removed then. Until then, isCameraToneShown still returns true.
	 */
	private void hideCameraTone() {
		Animator popOut = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
		popOut.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				popOut.removeAllListeners();
				Fragment toneFragment = getFragmentManager().findFragmentByTag("CameraTone");
				if (toneFragment != null) {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.remove(toneFragment);
					transaction.commit();
				}
				cameraToneFrame.setVisibility(View.GONE);
			}
		});
		popOut.setTarget(cameraToneFrame);
		popOut.start();
	}

	private boolean isEventListShown() {
		return eventListFrame.getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns without animating when the event bar holds 0 or 1 events; a list is shown only for
	 * two or more.
	 */
	private void showEventList() {
		if (eventBar.getEvents().size() <= 1) {
			return;
		}

		Animator topIn = AnimatorInflater.loadAnimator(this, R.animator.animator_top_in);
		topIn.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				topIn.removeAllListeners();
			}
		});
		topIn.setTarget(eventListFrame);
		topIn.start();

		eventListFrame.setVisibility(View.VISIBLE);

		// The list fragment comes from the event bar itself, and hideEventList releases it there
		// with releaseListFragment before removing it.
		final EventBar.ListFragment fragment = eventBar.createListFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.event_list_frame, fragment, "EventList");
		transaction.commit();
	}

	/**
	 * At the end of the animation, the event bar releases its list fragment first, then the
	 * fragment tagged "EventList" is removed and the frame collapses to GONE.
	 */
	private void hideEventList() {
		Animator topOut = AnimatorInflater.loadAnimator(this, R.animator.animator_top_out);
		topOut.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				topOut.removeAllListeners();
				Fragment fragment = getFragmentManager().findFragmentByTag("EventList");
				eventBar.releaseListFragment();
				if (fragment != null) {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.remove(fragment);
					transaction.commit();
				}
				eventListFrame.setVisibility(View.GONE);
			}
		});
		topOut.setTarget(eventListFrame);
		topOut.start();
	}

	/**
	 * Back closes an open tone panel and stops there. An open event list is not handled here and
	 * goes on to the base behaviour.
	 */
	@Override
	public void onBackPressed() {
		if (isCameraToneShown()) {
			hideCameraTone();
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Only faceButton and odButton are given this listener, and only on the platform versions
	 * checked in initViews. The face tracking flag is read by getAileronInput and
	 * getThrottleInput.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.equals(faceButton)) {
			faceTrackingEnabled = isChecked;
			DeviceUtils.showToast(SingleHandRCActivity.this,
					isChecked ? R.string.rc_face_tracking_start
							: R.string.rc_face_tracking_stop);
		} else if (buttonView.equals(odButton)) {
			faceDetectActive = isChecked;
		}
	}

	/**
	 * Dispatches by comparing the clicked view with each control that initViews registered with
	 * this listener.
	 */
	@Override
	public void onClick(View view) {
		if (view.equals(switchModeButton)) {
			if (recording) {
				DeviceUtils.showToast(SingleHandRCActivity.this, R.string.rc_exit_recording);
				return;
			}

			// onCameraModeChanged shows the record button for mode 1 and the capture progress for
			// mode 0, so this click flips between video and photo.
			if (cameraMode == 1) {
				setCameraMode(0);
			} else if (cameraMode == 0) {
				setCameraMode(1);
			} else {
				throw new IllegalStateException("unexpected mCurrentMode:" + cameraMode);
			}

			// The button stays disabled until onCameraModeChanged re-enables it.
			switchModeButton.setEnabled(false);
		} else if (view.equals(cameraToneButton)) {
			if (isEventListShown()) {
				hideEventList();
			}

			if (!isCameraToneShown()) {
				showCameraTone();
			} else {
				hideCameraTone();
			}
		} else if (view.equals(videoView)) {
			if (isCameraToneShown()) {
				hideCameraTone();
				return;
			}

			if (isEventListShown()) {
				hideEventList();
				return;
			}

			if (connected) {
				handleRecordClick(view);
			}
		} else if (view.equals(eventBar)) {
			if (isCameraToneShown()) {
				hideCameraTone();
			}

			if (isEventListShown()) {
				hideEventList();
			} else {
				showEventList();
			}
		} else if (view.equals(emergencyStopButton)) {
			motorStatus = motorStateOff;
			manualOverride = false;
			updateSliderHint(false);
			flySmState = STATE_PRE_TAKEOFF;

			if (device.supportsToss()) {
				tossHintFragment.cancelCountdown();
			}
		} else if (view.equals(voiceControlButton)) {
			voiceController.startListening(this);
		}
	}

	/**
	 * In mode 1, a tap toggles recording; in mode 0, it takes a snapshot. Each started action
	 * leaves the tapped view unclickable until a result callback restores it. A full-storage flag
	 * refuses the action with only a log line.
	 */
	private void handleRecordClick(View view) {
		if (cameraMode == 1) {
			if (!cameraReady) {
				Log.i(TAG, "record operation too frequency");
				if (!recordToggle) {
					DeviceUtils.showToast(SingleHandRCActivity.this, R.string.hint_snapshot_too_frequency);
				} else {
					DeviceUtils.showToast(SingleHandRCActivity.this, R.string.hint_sdcard_not_detected);
				}

				return;
			}
			if (recording) {
				Log.i(TAG, "click action : stop  record");
				stopVideoRecording();
				// The view stays unclickable until onRecordStartResult or onRecordStopResult
				// re-enables it, which blocks double taps.
				view.setClickable(false);
			} else {
				Log.i(TAG, "click action : start record");
				if (!storageFullRecord) {
					startVideoRecording();
					view.setClickable(false);
				} else {
					Log.i(TAG, "storage full, record abort");
				}
			}
		} else if (cameraMode == 0) {
			Log.i(TAG, "click action : snapshot");
			// The view turns clickable again in onShutterResult. startSnapshot checks cameraReady
			// again before it shoots.
			if (!storageFullSnapshot) {
				if (!cameraReady) {
					Log.i(TAG, "snapshot operation too frequency");

					if (!recordToggle) {
						DeviceUtils.showToast(SingleHandRCActivity.this, R.string.hint_snapshot_too_frequency);
					} else {
						DeviceUtils.showToast(SingleHandRCActivity.this, R.string.hint_sdcard_not_detected);
					}
					return;
				}
				startSnapshot();
				view.setClickable(false);
			} else {
				Log.i(TAG, "storage full, snapshot abort");
			}
		}
	}

	/**
	 * Height is always shown. A distance of 0 or less leaves the last shown distance in place. In
	 * develop mode without GPS, gpsDist is written after estDist, so it is the value that stays
	 * shown.
	 */
	@Override
	protected void onAttitudeUpdate(float height, float estDist, float gpsDist, float yaw,
			float pitch) {
		super.onAttitudeUpdate(height, estDist, gpsDist, yaw, pitch);

		statusBarFragment.setHeight(height);

		if (estDist > 0) {
			statusBarFragment.setDistance(estDist);
		}

		if (appPrefs.isDevelopMode() && !device.hasGps()) {
			statusBarFragment.setDistance(gpsDist);
		}
	}

	@Override
	protected void onPhotoProgress(int taken, int total) {
		Log.e(TAG, "onCaptureStateUpdate :" + taken + " , " + total);
		super.onPhotoProgress(taken, total);

		// total must be non-zero, because this is integer division. For example, 3
		// taken of 4 gives 75; 1 of 3 gives 33.
		int percent = 100 * taken / total;
		camcorderFragment.setProgress(percent);

		// No shutter sound when taken equals total.
		if (taken != total) {
			playSoundEffect(shutterSoundId);
		}
	}

	/**
	 * The base sounds are loaded first by super. Each id here is loaded with priority 1 and is
	 * later used by the voice listener or the wizard step callback.
	 */
	@Override
	protected void loadSounds(SoundPool soundPool) {
		super.loadSounds(soundPool);
		startSoundId = soundPool.load(this, R.raw.voice_start, 1);
		successSoundId = soundPool.load(this, R.raw.voice_success, 1);
		errorSoundId = soundPool.load(this, R.raw.voice_error, 1);
		jokerSoundId = soundPool.load(this, R.raw.voice_joker, 1);
		hintSoundId = soundPool.load(this, R.raw.user_wizard_step_hint, 1);
	}

	/**
	 * Scans the detections for any of the labels "hi", "victory", "ok" or "good" and stops at the
	 * first match.
	 */
	@Override
	protected void onObjectsDetected(LabeledRectList list) {
		super.onObjectsDetected(list);

		boolean handPost = false;
		for (LabeledRectList.LabeledRect rect : list.items) {
			if ("hi".equals(rect.label) || "victory".equals(rect.label) || "ok".equals(rect.label)
					|| "good".equals(rect.label)) {
				handPost = true;
				break;
			}
		}

		// AsyncTask.execute and view clicks must run on the main thread, hence runOnUiThread.
		// Inference is turned off for 3000 ms, after which cooldownReset turns it back on. In
		// photo mode the video view is tapped to shoot; otherwise ModeSwitchTask moves to mode 0
		// and shoots there.
		if (handPost && inferenceAllowed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (cameraReady) {
						inferenceAllowed = false;
						handler.postDelayed(cooldownReset, 3000);

						if (cameraMode == 0) {
							videoView.performClick();
						} else {
							new ModeSwitchTask().execute(0);
						}
					}
				}
			});
		}
	}

	/**
	 * Re-enables the video tap, the progress control and the mode switch. If snapshot storage is
	 * full, progress is disabled again straight away. A failed capture also shows a toast.
	 */
	@Override
	protected void onShutterResult(boolean result) {
		super.onShutterResult(result);
		videoView.setClickable(true);
		camcorderFragment.setProgressEnabled(true);
		switchModeButton.setEnabled(true);

		if (storageFullSnapshot) {
			camcorderFragment.setProgressEnabled(false);
		}
		camcorderFragment.setProgress(0);
		playSoundEffect(shutterSoundId);

		if (!result) {
			DeviceUtils.showToast(SingleHandRCActivity.this,
					R.string.rc_capture_failed, 2);
		}
	}

	@Override
	protected void onRssiChanged(boolean flag, int rssi) {
		super.onRssiChanged(flag, rssi);

		// When flag is false, the status bar keeps its previous signal values.
		if (flag) {
			final int rc_signal = device.getRcSignalLevel(rssi);

			statusBarFragment.setRcSignalLevel(rc_signal);

			if (appPrefs.isDevelopMode()) {
				statusBarFragment.setRcValue(rssi);
			}
		}
	}

	/**
	 * The motor state is passed to getBatteryLevel as a boolean: true while motors are on. The raw
	 * voltage is written to the debug text even when that view is hidden outside develop mode.
	 */
	@Override
	protected void onBatteryChanged(boolean flag, int volt, int percent) {
		super.onBatteryChanged(flag, volt, percent);

		if (flag) {
			final int charge = this.motorStatus == this.motorStateOn ? 1 : 0;
			int voltLevel = device.getBatteryLevel(volt, (charge == 1), percent);
			statusBarFragment.setBatteryLevel(voltLevel);

			if (appPrefs.isDevelopMode()) {
				statusBarFragment.setBatteryPercent((float) percent);
			}

			battDebugText.setText(String.valueOf(volt));
		}
	}

	@Override
	protected void onSdFreeSpace(boolean flag, long bytes) {
		super.onSdFreeSpace(flag, bytes);

		if (flag) {
			sdSpaceText.setText(DeviceUtils.formatFileSize(bytes));
		} else {
			sdSpaceText.setText("N/A");
		}
	}

	/**
	 * Acts only when the flight value differs from previousFlight. It swaps the flight-mode event,
	 * then handles the edges. Leaving 0 (for example 0→2) starts the flight record and
	 * chronometer. Reaching 0 (for example 2→0) ends them and clears landingStarted. A change such
	 * as 2→3 only swaps the event.
	 */
	@Override
	protected void onStatusUpdate(boolean flag, FlightStatus status) {
		super.onStatusUpdate(flag, status);

		if (this.previousFlight != status.flight) {
			if (lastFlightEvent != null) {
				eventBar.removeEvent(lastFlightEvent);
			}

			String flightEventText = getFlightModeText(status.flight);
			if (flightEventText != null) {
				lastFlightEvent = new EventBar.EventItem(flightEventText, 0);
				eventBar.addEvent(lastFlightEvent);
			}

			if (this.previousFlight == 0) {
				startFlightRecord();
				if (eventBar != null) {
					eventBar.setFlightRecord(getTelemetryLogger());
				}
				startChronometer();
			} else if (status.flight == 0) {
				if (eventBar != null) {
					eventBar.endFlightRecord();
				}
				stopFlightRecord();
				stopChronometer();
				landingStarted = false;
			}
		}
	}

	/**
	 * flag sets the slider's enabled state, and startedEngine sets motorStatus and the hint. When
	 * flag is false and the link is down, the disconnected hint, with no icon or palette, replaces
	 * the hint just set.
	 */
	@Override
	protected void onMotorChanged(boolean flag, boolean startedEngine) {
		super.onMotorChanged(flag, startedEngine);
		Log.i(TAG, "onMotorLockUpdate :" + flag + " motor on:" + startedEngine);
		sliderFragment.applySliderState(flag);
		motorStatus = startedEngine ? motorStateOn : motorStateOff;

		updateSliderHint(startedEngine);

		if (!flag && !connected) {
			sliderFragment.setHint(getString(R.string.rc_disconnected), 0, null);
		}
	}

	/**
	 * Returning false vetoes the toggle. Landing needs motors on, and face tracking needs the face
	 * engine. For odButton, unchecking is always allowed. Checking is allowed once highApi is
	 * true, after waiting for initThread. Otherwise a test runs asynchronously, the toggle is
	 * refused for now, and odTestCallback checks the button if the test passes. The go-home button
	 * always passes.
	 */
	@Override
	public boolean onPreCheck(View buttonView) {
		if (buttonView.equals(landingButton)) {
			if (motorStatus == motorStateOff) {
				DeviceUtils.showToast(SingleHandRCActivity.this, R.string.rc_landing_disable_hint);
				return false;
			}
		} else if (buttonView.equals(faceButton)) {
			if (!faceEngineReady) {
				DeviceUtils.showToast(SingleHandRCActivity.this, R.string.rc_face_not_supported);
				return false;
			}
		} else if (buttonView.equals(odButton)) {
			if (odButton.isChecked()) {
				return true;
			}

			if (highApi) {
				if (initThread != null) {
					try {
						// join blocks the calling thread until initialization ends. An interrupt
						// is ignored, and the toggle is still allowed.
						initThread.join();
					} catch (InterruptedException e) {
						// Ignore
					}
				}

				return true;
			}

			showEvaluateDialog();
			DeviceUtils.runOdTest(odTestCallback);
			return false;
		}

		return true;
	}

	/**
	 * Dismisses the evaluation dialog. On success it sets highApi, so later prechecks skip the
	 * test, waits for initThread, and checks the button. On failure only a toast is shown.
	 */
	private DeviceUtils.OdTestCallback odTestCallback = new DeviceUtils.OdTestCallback() {
		@Override
		public void onOdTestResult(boolean result) {
			Log.i(TAG, "od test :" + (result ? "ok" : "failed"));
			// Closes the dialog opened by showEvaluateDialog before the test was started.
			if (odProgressDialog != null && odProgressDialog.isShowing()) {
				odProgressDialog.dismiss();
			}

			if (result) {
				highApi = true;
				if (initThread != null) {
					try {
						initThread.join();
					} catch (InterruptedException e) {
						// Ignore
					}
				}

				odButton.setChecked(true);
			} else {
				// Show tips
				DeviceUtils.showToast(getApplicationContext(), R.string.rc_od_not_supported);
			}
		}
	};

	/**
	 * The tap and the record button are re-enabled whether or not recording started. On failure
	 * the recorder is shown as not recording.
	 */
	@Override
	protected void onRecordStartResult(boolean result) {
		super.onRecordStartResult(result);
		videoView.setClickable(true);
		camcorderFragment.setRecordEnabled(true);

		if (result) {
			camcorderFragment.setRecording(true);
			camcorderFragment.resetTime();

			playSoundEffect(videoStartSoundId);

		} else {
			camcorderFragment.setRecording(false);
			DeviceUtils.showToast(SingleHandRCActivity.this,
					R.string.rc_record_failed, 2);
		}
	}

	/**
	 * When flag is true, the elapsed seconds are shown; when false, the recording display and time
	 * are reset.
	 */
	@Override
	protected void onRecordingProgress(boolean flag, int seconds) {
		super.onRecordingProgress(flag, seconds);

		if (flag) {
			camcorderFragment.setRecording(true);
			camcorderFragment.setElapsedTime(seconds);
		} else {
			camcorderFragment.setRecording(false);
			camcorderFragment.resetTime();
		}
	}

	/**
	 * A failed stop keeps the recording state shown, since the recording goes on. A successful
	 * stop with full video storage leaves the record button disabled. Both start and stop play
	 * videoStartSoundId.
	 */
	@Override
	protected void onRecordStopResult(boolean result) {
		super.onRecordStopResult(result);
		videoView.setClickable(true);
		camcorderFragment.setRecordEnabled(true);

		if (result) {
			camcorderFragment.setRecording(false);
			camcorderFragment.resetTime();
			if (storageFullRecord) {
				camcorderFragment.setRecordEnabled(false);
			}

			playSoundEffect(videoStartSoundId);
		} else {
			camcorderFragment.setRecording(true);
			DeviceUtils.showToast(SingleHandRCActivity.this,
					R.string.rc_record_failed, 2);
		}
	}

	/**
	 * Re-enables the mode switch that onClick disabled. It updates the icon and controls only when
	 * ready is true. notifyAll runs in every case, so a waiting ModeSwitchTask wakes up even when
	 * the switch was not ready.
	 */
	@Override
	protected void onCameraModeChanged(boolean ready, int newMode) {
		super.onCameraModeChanged(ready, newMode);
		switchModeButton.setEnabled(true);

		if (ready) {
			if (newMode == 1) {
				switchModeButton.setImageResource(R.drawable.rc_sm_record_port);
				camcorderFragment.showRecordButton();
			} else if (newMode == 0) {
				switchModeButton.setImageResource(R.drawable.rc_sm_capture_port);
				camcorderFragment.showProgress();
			}
		}

		synchronized (modeLock) {
			modeLock.notifyAll();
		}
	}

	@Override
	protected void onPhotoStorageLowChanged(boolean flag) {
		super.onPhotoStorageLowChanged(flag);

		// The photo path and the video path add the same low-storage text at level 2. Removal
		// passes a newly built item with that same text and level.
		if (flag) {
			eventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), 2));
			camcorderFragment.setProgressEnabled(false);
			storageFullSnapshot = true;
		} else {
			eventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), 2));
			storageFullSnapshot = false;
			camcorderFragment.setProgressEnabled(true);
		}
	}

	/**
	 * result true with flag 1 shows the level-2 low event, calls playSoundCue on the critical
	 * sound and loops the low sound with 10000. flag 2 is the reverse, with 5000. Any other flag
	 * only vibrates. result false clears both events and calls playSoundCue on both sounds.
	 */
	@Override
	protected void onLowBatteryChanged(boolean result, int flag) {
		super.onLowBatteryChanged(result, flag);

		EventBar.EventItem lowEvent = new EventBar.EventItem(
				getString(R.string.rc_low_battery), 2);
		EventBar.EventItem alertEvent = new EventBar.EventItem(
				getString(R.string.rc_criticial_low_battery), 3);

		if (result) {
			vibratePattern(warningVibratePattern);
			if (flag == 1) {
				eventBar.removeEvent(alertEvent);
				eventBar.addEvent(lowEvent);
				playSoundCue(criticalBatSoundId);
				playSound(lowBatSoundId, 10000, true);
			} else if (flag == 2) {
				eventBar.removeEvent(lowEvent);
				eventBar.addEvent(alertEvent);
				playSoundCue(lowBatSoundId);
				playSound(criticalBatSoundId, 5000, true);
			}
		} else {
			vibrateRepeat(warningVibratePattern);
			playSoundCue(lowBatSoundId);
			playSoundCue(criticalBatSoundId);
			eventBar.removeEvent(lowEvent);
			eventBar.removeEvent(alertEvent);
		}
	}

	/**
	 * Mirrors onPhotoStorageLowChanged for the record button and storageFullRecord.
	 */
	@Override
	protected void onVideoStorageLowChanged(boolean flag) {
		super.onVideoStorageLowChanged(flag);
		if (flag) {
			eventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), 2));
			camcorderFragment.setRecordEnabled(false);
			storageFullRecord = true;
		} else {
			eventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), 2));
			storageFullRecord = false;
			camcorderFragment.setRecordEnabled(true);
		}
	}

	/**
	 * Crash state also blocks the slider through syncLandingSlider. A crash ends the flight record
	 * and chronometer, clears landingStarted and restarts the wizard from the start of its hint
	 * view.
	 */
	@Override
	protected void onCrashChanged(boolean flag) {
		super.onCrashChanged(flag);
		EventBar.EventItem alertEvent = new EventBar.EventItem(
				getString(R.string.rc_drone_crashed), 4);

		syncLandingSlider(flag);

		if (flag) {
			if (eventBar != null) {
				eventBar.addEvent(alertEvent);
				eventBar.endFlightRecord();
			}

			stopFlightRecord();
			stopChronometer();
			landingStarted = false;

			motionController.stop();
			motionController.start(wizardHintView);
		} else {
			eventBar.removeEvent(alertEvent);
		}
	}

	/**
	 * Raises or clears a level-3 event only; unlike the sensor errors, it does not touch the
	 * slider.
	 */
	@Override
	protected void onMagInterferenceChanged(boolean flag) {
		super.onMagInterferenceChanged(flag);
		EventBar.EventItem alertEvent = new EventBar.EventItem(
				getString(R.string.rc_mag_interfered), 3);
		if (flag) {
			eventBar.addEvent(alertEvent);
		} else {
			eventBar.removeEvent(alertEvent);
		}
	}

	/**
	 * Does nothing when flag is false. In wizard mode, a step below 14 restarts the wizard. For
	 * example, step 9 restarts it, while step 14 or higher turns wizard mode off and shows the
	 * completion toast.
	 */
	@Override
	protected void resetFlySm(boolean flag) {
		super.resetFlySm(flag);
		if (flag) {
			motorStatus = motorStateOff;
			updateSliderHint(false);

			landingStarted = false;
			if (eventBar != null) {
				eventBar.endFlightRecord();
			}
			stopFlightRecord();
			stopChronometer();

			if (device.supportsToss()) {
				tossHintFragment.cancelCountdown();
			}

			if (appPrefs.isWizardMode()) {
				int step = motionController.getStep();
				if (step < 14) {
					motionController.stop();
					motionController.start(wizardHintView);
				} else {
					appPrefs.setWizardMode(false);
					DeviceUtils.showToast(SingleHandRCActivity.this, R.string.hint_tutorial_completed);
				}
			}
		}
	}

	@Override
	protected void updateFlySmTakeoff(boolean flag) {
		super.updateFlySmTakeoff(flag);
		EventBar.EventItem takeoffEvent = new EventBar.EventItem(
				getString(R.string.rc_taking_off), 1);

		if (flag) {
			eventBar.addEvent(takeoffEvent);
		} else {
			eventBar.removeEvent(takeoffEvent);
		}
	}

	/**
	 * Raises the landing event. If motors are on and landing has not yet started, it marks landing
	 * started so that the slider offers to stop landing.
	 */
	@Override
	protected void updateFlySmHover(boolean flag) {
		super.updateFlySmHover(flag);
		EventBar.EventItem hoverEvent = new EventBar.EventItem(
				getString(R.string.rc_landing), 1);

		if (flag) {
			eventBar.addEvent(hoverEvent);
			if (motorStatus == motorStateOn && !landingStarted) {
				landingStarted = true;
				updateSliderHint(true);
			}
		} else {
			eventBar.removeEvent(hoverEvent);
		}
	}

	@Override
	protected SurfaceView getSurfaceView() {
		return (SurfaceView) findViewById(R.id.video_view);
	}

	/**
	 * Fragment commits run later, not at once, so the new motion fragment is kept directly as
	 * controlFragment instead of being looked up. The other fragments come from the layout and are
	 * found by id right away.
	 */
	@Override
	protected void initViews() {
		setContentView(R.layout.activity_single_hand_rc);

		switchModeButton = (ImageButton) findViewById(R.id.switch_mode);
		switchModeButton.setOnClickListener(this);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		SingleHandMotionRCFragment f1 = new SingleHandMotionRCFragment();
		ft.replace(R.id.control_fragment, f1, "MotionFragment");
		ft.commit();

		tossHintFragment = (TossHintFragment) fm.findFragmentById(R.id.toss_hint);
		sliderFragment = (SliderFragment) fm.findFragmentById(R.id.slider_fragment);
		camcorderFragment = (CamcorderFragment) fm.findFragmentById(R.id.camcorder_fragment);
		camcorderFragment.setListener(camcorderListener);
		controlFragment = f1;

		ImageButton homeButton = (ImageButton) findViewById(R.id.btn_home);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SingleHandRCActivity.this.onBackPressed();
			}
		});

		eventBar = (EventBar) findViewById(R.id.event_bar);
		eventBar.setOnClickListener(this);
		statusBarFragment = (StatusBarFragment) fm.findFragmentById(R.id.status_bar);

		sdSpaceText = (TextView) findViewById(R.id.sd_space);
		landingButton = (PreCheckToggleButton) findViewById(R.id.btn_landing);
		goHomeButton = (PreCheckToggleButton) findViewById(R.id.btn_go_home);
		cameraToneButton = (ImageButton) findViewById(R.id.btn_camera_tone);
		delayHintText = (TextView) findViewById(R.id.delay_hint);
		cameraToneFrame = (ViewGroup) findViewById(R.id.camera_tone_frame);
		eventListFrame = (ViewGroup) findViewById(R.id.event_list_frame);
		videoView = (SurfaceView) findViewById(R.id.video_view);

		landingButton.setPreCheckListener(this);
		goHomeButton.setPreCheckListener(this);
		cameraToneButton.setOnClickListener(this);
		videoView.setOnClickListener(this);

		emergencyStopButton = (Button) findViewById(R.id.btn_emergency_stop);
		emergencyStopButton.setOnClickListener(this);

		voiceControlButton = (Button) findViewById(R.id.voice_control);
		voiceControlButton.setOnClickListener(this);
		if (!getResources().getBoolean(R.bool.voice_control)) {
			voiceControlButton.setVisibility(View.GONE);
		}

		battDebugText = (TextView) findViewById(R.id.batt_debug_info);
		if (!appPrefs.isDevelopMode()) {
			battDebugText.setVisibility(View.GONE);
		}

		VideoOverlayView overlayView = (VideoOverlayView) findViewById(R.id.video_overlay);
		// setZOrderOnTop places this surface's window above the video surface, so the overlay
		// draws over the video.
		overlayView.setZOrderOnTop(true);
		setOverlayView(overlayView);

		faceButton = (PreCheckToggleButton) findViewById(R.id.btn_ft);
		// On platforms that fail the checks, face and object-detection buttons get no listeners
		// and turn INVISIBLE, which keeps their layout space.
		if (eFlyApplication.isLollipop()) {
			faceButton.setPreCheckListener(this);
			faceButton.setOnCheckedChangeListener(this);
		} else {
			faceButton.setVisibility(View.INVISIBLE);
		}

		odButton = (PreCheckToggleButton) findViewById(R.id.btn_od);
		if (eFlyApplication.isLollipopOrAbove()) {
			odButton.setPreCheckListener(this);
			odButton.setOnCheckedChangeListener(this);
		} else {
			odButton.setVisibility(View.INVISIBLE);
		}

		wizardHintView = (SurfaceView) findViewById(R.id.wizard_hint);
		wizardHintView.setZOrderOnTop(true);
	}

	/**
	 * The fullscreen helper is called only when the RC check preference is shown. The wizard mode
	 * depends on whether the device is an RcDeviceType. The orientation hint appears after 1500
	 * ms. Voice control is set up only under the resource flag.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (appPrefs.isRcCheckShown()) {
			FullscreenHelper.setFullscreen(this, false);
		}

		UserWizard.WizardMode mode;
		if (device instanceof RcDeviceType) {
			mode = UserWizard.WizardMode.S02;
		} else {
			mode = UserWizard.WizardMode.E07;
		}

		motionController = new UserWizard(mode, new ActivityMotionCallback(this));

		rotationSign = appPrefs.getDroneFace() == 0 ? 1 : -1;
		speedScale = appPrefs.getSensitivityRatio();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CameraOrientationHint.show(getApplicationContext());
			}
		}, 1500);

		if (getResources().getBoolean(R.bool.voice_control)) {
			voiceController = new VoiceRecognizer();
			voiceController.init(this);
			voiceController.setListener(voiceListener);
		}
	}

	/**
	 * Uses the same resource flag as onCreate, so voiceController is non-null whenever it is
	 * released here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (getResources().getBoolean(R.bool.voice_control)) {
			voiceController.release();
		}
	}

	/**
	 * The receiver registered in onResume is unregistered here; the two calls must stay paired,
	 * because unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		countdownTimer.cancel();
		unregisterReceiver(doubleTapReceiver);

		motionController.stop();
	}

	/**
	 * From Android 13, the receiver is registered as not exported, so only broadcasts from inside
	 * the app reach it. Wizard mode forces drone face 1 and 70 percent sensitivity before the
	 * wizard starts.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter doubleTapFilter = new IntentFilter("com.dalrorio.broadcast.double_tap");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(doubleTapReceiver, doubleTapFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(doubleTapReceiver, doubleTapFilter);
		}

		if (appPrefs.isWizardMode()) {
			appPrefs.setDroneFace(1);
			appPrefs.setSensitivityPercent(70);
			motionController.start(wizardHintView);
		}
	}

	/**
	 * The landing button is hidden when the device has no land button or does not support landing.
	 * It is enabled whenever landing is supported, so it can be enabled yet invisible. Develop
	 * mode makes height and distance visible after the hiding above.
	 */
	@Override
	protected void onResumeDevice() {
		super.onResumeDevice();

		if (!device.hasGps()) {
			statusBarFragment.setGpsVisible(false);
			statusBarFragment.setDistanceVisible(false);
		}

		if (!device.hasHeightSensor()) {
			statusBarFragment.setHeightVisible(false);
		}

		if (!device.hasLandButton()) {
			landingButton.setVisibility(View.INVISIBLE);
		}

		if (!device.supportsLanding()) {
			landingButton.setVisibility(View.INVISIBLE);
		} else {
			landingButton.setEnabled(true);
		}

		if (!device.supportsGoHome()) {
			goHomeButton.setVisibility(View.INVISIBLE);
		}

		if (appPrefs.isDevelopMode()) {
			statusBarFragment.setHeightVisible(true);
			statusBarFragment.setDistanceVisible(true);
		}

		if (!device.supportsFaceTracking()) {
			faceButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCameraReady() {
		super.onCameraReady();
		camcorderFragment.setRecordEnabled(true);
		camcorderFragment.setProgressEnabled(true);
		switchModeButton.setEnabled(true);
	}

	@Override
	protected void onTurnCompleted() {
		super.onTurnCompleted();

		if (!device.isOrientationFixed()) {
			// When orientation is not fixed, each completed turn flips the drone face pref and
			// reloads control settings so the new sign applies.
			appPrefs.setDroneFace(appPrefs.getDroneFace() == 0 ? 1 : 0);

			CameraOrientationHint.show(this);

			if (controlFragment != null) {
				controlFragment.loadSettings(this);
			}
		}
	}

	/**
	 * Puts the screen into the disconnected state. Camera controls and the slider are disabled,
	 * the gray disconnected hint is shown, storage and battery/signal read as N/A and zero, sound
	 * and vibration stop, and every event is cleared.
	 */
	@Override
	protected void stopTimer() {
		super.stopTimer();

		camcorderFragment.setProgressEnabled(false);
		camcorderFragment.setRecordEnabled(false);
		switchModeButton.setEnabled(false);

		sliderFragment.applySliderState(false);
		sliderFragment.setHint(getString(R.string.rc_disconnected),
				R.drawable.rc_slide_port_off, ColorPalette.grayPalette);
		sdSpaceText.setText("N/A");
		statusBarFragment.setBatteryLevel(0);
		statusBarFragment.setRcSignalLevel(0);

		stopVibratorAndSound();

		eventBar.clearEvents();
	}

	/**
	 * The dialog is indeterminate and cannot be cancelled by the user; only odTestCallback
	 * dismisses it.
	 */
	private void showEvaluateDialog() {
		odProgressDialog = ProgressDialog.show(this,
				null,
				getString(R.string.rc_od_evaluate),
				true, false);
	}

	/**
	 * Like the other condition handlers that call syncLandingSlider, a raised condition blocks the
	 * slider and sets takeOffPending. A cleared one may re-enable it.
	 */
	@Override
	protected void onElevationTooHighChanged(boolean flag) {
		super.onElevationTooHighChanged(flag);
		EventBar.EventItem elevateEvent = new EventBar.EventItem(
				getString(R.string.rc_elevation_too_high), 1);

		syncLandingSlider(flag);

		if (flag) {
			eventBar.addEvent(elevateEvent);
		} else {
			eventBar.removeEvent(elevateEvent);
		}
	}

	@Override
	protected void onNotReadyChanged(boolean flag) {
		super.onNotReadyChanged(flag);
		EventBar.EventItem notReady = new EventBar.EventItem(
				getString(R.string.rc_not_ready), 1);
		syncLandingSlider(flag);

		if (flag) {
			eventBar.addEvent(notReady);
		} else {
			eventBar.removeEvent(notReady);
		}
	}

	/**
	 * Sonar, optic-flow and SD-card errors only add or remove events; they leave the slider alone.
	 */
	@Override
	protected void onSonarErrorChanged(boolean flag) {
		super.onSonarErrorChanged(flag);
		EventBar.EventItem sonarEvent = new EventBar.EventItem(
				getString(R.string.rc_sonar_error), 4);

		if (flag) {
			eventBar.addEvent(sonarEvent);
		} else {
			eventBar.removeEvent(sonarEvent);
		}
	}

	@Override
	protected void onOpticFlowErrorChanged(boolean flag) {
		super.onOpticFlowErrorChanged(flag);
		EventBar.EventItem opticFlowEvent = new EventBar.EventItem(
				getString(R.string.rc_optic_flow_error), 2);

		if (flag) {
			eventBar.addEvent(opticFlowEvent);
		} else {
			eventBar.removeEvent(opticFlowEvent);
		}
	}

	@Override
	protected void onAccelErrorChanged(boolean flag) {
		super.onAccelErrorChanged(flag);
		EventBar.EventItem accelEvent = new EventBar.EventItem(
				getString(R.string.rc_accel_error), 4);
		syncLandingSlider(flag);

		if (flag) {
			eventBar.addEvent(accelEvent);
		} else {
			eventBar.removeEvent(accelEvent);
		}
	}

	@Override
	protected void onMagErrorChanged(boolean flag) {
		super.onMagErrorChanged(flag);
		EventBar.EventItem magEvent = new EventBar.EventItem(
				getString(R.string.rc_mag_error), 4);
		syncLandingSlider(flag);

		if (flag) {
			eventBar.addEvent(magEvent);
		} else {
			eventBar.removeEvent(magEvent);
		}
	}

	@Override
	protected void onInitializingChanged(boolean flag) {
		super.onInitializingChanged(flag);
		EventBar.EventItem initEvent = new EventBar.EventItem(
				getString(R.string.rc_drone_initializing), 1);
		syncLandingSlider(flag);

		if (flag) {
			eventBar.addEvent(initEvent);
		} else {
			eventBar.removeEvent(initEvent);
		}
	}

	/**
	 * Add and remove each build a new item with the same text and level 4.
	 */
	@Override
	protected void onUnauthorizedChanged(boolean flag) {
		super.onUnauthorizedChanged(flag);
		syncLandingSlider(flag);

		if (flag) {
			eventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_unauthorized), 4));
		} else {
			eventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_unauthorized), 4));
		}
	}

	@Override
	protected void onBaroErrorChanged(boolean flag) {
		super.onBaroErrorChanged(flag);
		EventBar.EventItem baroEvent = new EventBar.EventItem(
				getString(R.string.rc_baro_error), 4);
		syncLandingSlider(flag);

		if (flag) {
			eventBar.addEvent(baroEvent);
		} else {
			eventBar.removeEvent(baroEvent);
		}
	}

	@Override
	protected void onSdCardErrorChanged(boolean flag) {
		super.onSdCardErrorChanged(flag);
		EventBar.EventItem sdCardEvent = new EventBar.EventItem(
				getString(R.string.rc_sd_card_error), 4);

		if (flag) {
			eventBar.addEvent(sdCardEvent);
		} else {
			eventBar.removeEvent(sdCardEvent);
		}
	}

	@Override
	protected void onGyroCalibrationRequiredChanged(boolean flag) {
		super.onGyroCalibrationRequiredChanged(flag);
		EventBar.EventItem gyroEvent = new EventBar.EventItem(
				getString(R.string.rc_gyro_calibration_required), 2);
		syncLandingSlider(flag);

		if (flag) {
			eventBar.addEvent(gyroEvent);
		} else {
			eventBar.removeEvent(gyroEvent);
		}
	}

	/**
	 * A low take-off battery only blocks the slider; no event is shown.
	 */
	@Override
	protected void onTakeoffBatteryLowChanged(boolean flag) {
		super.onTakeoffBatteryLowChanged(flag);
		syncLandingSlider(flag);
	}

	/**
	 * Checks come in order: the wizard gate, then a confirm dialog when the device needs one and
	 * motors are off, whose listener finishes take-off. With motors on, a slide toggles
	 * landingStarted. With motors off, it takes off locally and starts the record, chronometer and
	 * toss countdown. Voice commands 1 and 2 also call this.
	 */
	@Override
	public void onSlideConfirmed() {
		if (!motionController.canAdvance()) {
			DeviceUtils.showToast(SingleHandRCActivity.this, R.string.hint_tutorial_exception, 2);
			return;
		}

		if (device.requiresTakeoffConfirm() && motorStatus == motorStateOff) {
			TakeoffConfirmDialog dialog = new TakeoffConfirmDialog(SingleHandRCActivity.this);
			dialog.setListener(takeOffConfirmListener);
			dialog.show();
			return;
		}

		if (motorStatus == motorStateOn) {
			if (landingStarted) {
				landingStarted = false;
			} else {
				landingStarted = true;
			}
			updateSliderHint(true);
			return;
		}

		if (motorStatus == motorStateOff) {
			motorStatus = motorStateOn;
			updateSliderHint(true);
			startFlightRecord();
			if (eventBar != null) {
				eventBar.setFlightRecord(getTelemetryLogger());
			}
			startChronometer();

			if (device.supportsToss()) {
				tossHintFragment.startCountdown();
			}
		}
	}

	/**
	 * Blocking capture disables photo and record controls and the video tap together; unblocking
	 * enables all three.
	 */
	@Override
	protected void onCaptureBlockedChanged(boolean flag) {
		super.onCaptureBlockedChanged(flag);

		if (camcorderFragment != null) {
			camcorderFragment.setProgressEnabled(!flag);
			camcorderFragment.setRecordEnabled(!flag);
		}

		videoView.setClickable(!flag);
	}

	@Override
	protected void onWeakSignalChanged(boolean isWeak) {
		super.onWeakSignalChanged(isWeak);

		// A weak link raises a level-2 event, vibrates and repeats the weak-signal sound every
		// 3000; clearing reverses each step.
		if (isWeak) {
			eventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_weak_signal), 2));
			vibratePattern(alertVibratePattern);
			playSound(rcWeakSoundId, 3000, true);
		} else {
			eventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_weak_signal), 2));
			vibrateRepeat(alertVibratePattern);
			playSoundCue(rcWeakSoundId);
		}
	}

	/**
	 * Landing in progress always allows the land kill. Otherwise the landing toggle decides, but
	 * only while it is visible: a hidden, checked button gives false.
	 */
	@Override
	protected boolean isLandKillEnabled() {
		if (landingStarted) {
			return true;
		}

		if (landingButton.getVisibility() != View.VISIBLE) {
			return false;
		}

		return landingButton.isChecked();
	}

	@Override
	protected boolean isHeadingLocked() {
		if (controlFragment != null) {
			return controlFragment.usesSensor();
		} else {
			return false;
		}
	}

	/**
	 * Toggles manualOverride only while motors are on and the state machine is past takeoff; any
	 * other state just logs a warning.
	 */
	private BroadcastReceiver doubleTapReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.dalrorio.broadcast.double_tap".equals(intent.getAction())) {
				if (motorStatus == motorStateOn
						&& flySmState == STATE_AFTER_TAKEOFF) {
					manualOverride = !manualOverride;
					Log.i(TAG, "turn 180 :" + manualOverride);
				} else {
					Log.w(TAG, "[turn180]can't do it now");
				}
			}
		}
	};

	/**
	 * Voice stick states 4 and 3 give +1 and -1, scaled by speedScale and rotationSign. For
	 * example, stickState 4, speedScale 0.5 and rotationSign -1 give -0.5. A non-zero yaw from the
	 * control fragment replaces that, and the wizard filter has the last word.
	 */
	@Override
	public float getYawInput() {
		float speed = stickState == 4 ? 1 : stickState == 3 ? -1 : 0;
		float defaultInput = speed * speedScale * rotationSign;

		if (controlFragment != null) {
			float r = controlFragment.getYaw();
			if (r != 0) {
				defaultInput = r;
			}
		}

		if (motionController != null) {
			return motionController.filterInput(201, defaultInput);
		}

		return defaultInput;
	}

	/**
	 * Stick states 1 and 2 give +1 and -1, and a non-zero roll from the control fragment overrides
	 * them.
	 */
	@Override
	public float getElevatorInput() {
		float speed = stickState == 1 ? 1 : (stickState == 2 ? -1 : (0));
		float defaultInput = speed * speedScale * rotationSign;

		if (controlFragment != null) {
			float r = controlFragment.getRoll();
			if (r != 0) {
				defaultInput = r;
			}
		}

		if (motionController != null) {
			return motionController.filterInput(202, defaultInput);
		}

		return defaultInput;
	}

	/**
	 * Priority is lowest to highest: voice stick states 6 and 5, then the face-tracking horizontal
	 * value when tracking is on, then a non-zero pitch from the control fragment.
	 */
	@Override
	public float getAileronInput() {
		float speed = stickState == 6 ? 1 : (stickState == 5 ? -1 : (0));
		float defaultInput = speed * speedScale * rotationSign;

		if (faceTrackingEnabled && rcAdjust.horizontalOn) {
			defaultInput = rcAdjust.horizontal;
		}

		if (controlFragment != null) {
			float r = controlFragment.getPitch();
			if (r != 0) {
				defaultInput = r;
			}
		}

		if (motionController != null) {
			return motionController.filterInput(203, defaultInput);
		}

		return defaultInput;
	}

	/**
	 * States 7 and 8 give +1 and -1 with no rotationSign; for example, state 8 with speedScale 0.7
	 * gives -0.7. Face-tracking vertical and the fragment's throttle override in that order.
	 */
	@Override
	public float getThrottleInput() {
		float speed = stickState == 7 ? 1 : (stickState == 8 ? -1 : (0));
		float defaultInput = speed * speedScale;

		if (faceTrackingEnabled && rcAdjust.verticalOn) {
			defaultInput = rcAdjust.vertical;
		}

		if (controlFragment != null) {
			float r = controlFragment.getThrottle();
			if (r != 0) {
				defaultInput = r;
			}
		}

		if (motionController != null) {
			return motionController.filterInput(200, defaultInput);
		}

		return defaultInput;
	}

	private void syncLandingSlider(boolean flag) {
		// When flag is true, takeOffPending is always set. When flag is false, it is cleared only
		// if setEnabledCounted(true) returns true.
		if (sliderFragment.setEnabledCounted(!flag) || flag) {
			setTakeOffPending(flag);
		}
	}

	/**
	 * Confirming finishes take-off like onSlideConfirmed but starts no toss countdown. Cancelling
	 * restores the hint for motors off.
	 */
	private SlideConfirmDialog.OnConfirmListener takeOffConfirmListener = new SlideConfirmDialog.OnConfirmListener() {
		@Override
		public void onConfirmResult(Dialog dialog, boolean result) {
			if (result) {
				motorStatus = motorStateOn;
				updateSliderHint(true);
				startFlightRecord();
				if (eventBar != null) {
					eventBar.setFlightRecord(getTelemetryLogger());
				}
				startChronometer();
			} else {
				updateSliderHint(false);
			}
		}
	};

	private SlideConfirmDialog.OnConfirmListener landConfirmListener = new SlideConfirmDialog.OnConfirmListener() {
		@Override
		public void onConfirmResult(Dialog dialog, boolean result) {
			if (result) {
				motorStatus = motorStateOff;
				updateSliderHint(false);
				flySmState = STATE_PRE_TAKEOFF;
			}
		}
	};

	/**
	 * false picks the take-off or unable-to-fly hint by takeOffPending. true picks landing or
	 * stop-landing by landingStarted, in the alert palette. The slider's enabled state is left
	 * unchanged.
	 */
	private void updateSliderHint(boolean status) {
		if (!status) {
			if (!takeOffPending) {
				sliderFragment.setHint(getString(R.string.rc_slide_to_take_off),
						R.drawable.rc_slide_port_on,
						ColorPalette.lightPalette);
			} else {
				sliderFragment.setHint(getString(R.string.rc_unable_to_flight),
						R.drawable.rc_slide_port_off,
						ColorPalette.grayPalette);
			}
		} else {
			sliderFragment.setHint(landingStarted ? getString(R.string.rc_slide_to_stop_landing)
							: getString(R.string.rc_slide_to_landing),
					R.drawable.rc_slide_port_off,
					ColorPalette.alertPalette);
		}
	}

	/**
	 * The voice button stays disabled from speech start until speech end or an error restores it.
	 */
	private VoiceRecognizer.VoiceListener voiceListener = new VoiceRecognizer.VoiceListener() {
		@Override
		public void onSpeechStart() {
			voiceControlButton.setEnabled(false);
			voiceControlButton.setText(R.string.rc_voice_control_speaking);
			playSoundEffect(startSoundId);
		}

		@Override
		public void onSpeechEnd() {
			voiceControlButton.setEnabled(true);
			voiceControlButton.setText(R.string.rc_voice_control);
		}

		@Override
		public void onError(SpeechError error) {
			DeviceUtils.showToast(SingleHandRCActivity.this, getString(R.string.voice_control_unrecognized));
			playSoundEffect(errorSoundId);

			voiceControlButton.setEnabled(true);
			voiceControlButton.setText(R.string.rc_voice_control);
		}

		@Override
		public void onCommand(VoiceRecognizer.VoiceCommand cmd) {
			Log.i(TAG, cmd.toString());

			int soundId;
			switch (cmd.commandType) {
				// Types 1 and 2 act only in the matching motor state. The success sound is chosen
				// even if onSlideConfirmed then refuses at the wizard gate.
				case 1: {
					if (motorStatus == motorStateOff) {
						onSlideConfirmed();
						soundId = successSoundId;
					} else {
						onVoiceUnavailable();
						return;
					}
				}
				break;

				case 2: {
					if (motorStatus == motorStateOn) {
						onSlideConfirmed();
						soundId = successSoundId;
					} else {
						onVoiceUnavailable();
						return;
					}
				}
				break;

				// Each camera command needs both the mode switch and the video view enabled. In
				// mode 0 this shoots directly; otherwise ModeSwitchTask switches to 0 and then
				// shoots.
				case 3: {
					if (!switchModeButton.isEnabled() || !videoView.isEnabled()) {
						onVoiceUnavailable();
						return;
					}

					if (cameraMode == 0) {
						videoView.performClick();
					} else {
						new ModeSwitchTask().execute(0);
					}
					return;
				}

				// In mode 1 it starts recording unless already recording. From mode 0 it switches
				// to 1, and ModeSwitchTask's final tap starts the recording.
				case 4: {
					if (!switchModeButton.isEnabled() || !videoView.isEnabled()) {
						onVoiceUnavailable();
						return;
					}

					if (cameraMode == 1) {
						if (!recording) {
							videoView.performClick();
						} else {
							onVoiceUnavailable();
						}
						return;
					}
					new ModeSwitchTask().execute(1);
					return;
				}

				// Stops a recording only in mode 1 while recording; every other case is reported
				// as unavailable.
				case 5: {
					if (!switchModeButton.isEnabled() || !videoView.isEnabled()) {
						onVoiceUnavailable();
						return;
					}

					if (cameraMode == 1) {
						if (recording) {
							videoView.performClick();
						} else {
							onVoiceUnavailable();
						}
						return;
					}
					// No video runs in photo mode.
					onVoiceUnavailable();
					return;
				}

				// Removing the pending reset before posting makes each repeated command extend the
				// hold. For example, commands at 0 ms and 600 ms reset stickState at 1600 ms, not
				// 1000 ms.
				case 6: {
					playSoundEffect(successSoundId);
					stickState = cmd.commandValue;
					handler.removeCallbacks(stickStateReset);
					handler.postDelayed(stickStateReset, 1000);

					return;
				}

				case 100: {
					soundId = jokerSoundId;
				}
				break;

				default: {
					DeviceUtils.showToast(SingleHandRCActivity.this, R.string.voice_control_unrecognized);
					soundId = errorSoundId;
				}
				break;
			}

			// Reached only through the break paths: types 1, 2 and 100 and the default case.
			playSoundEffect(soundId);
		}
	};

	private void onVoiceUnavailable() {
		DeviceUtils.showToast(SingleHandRCActivity.this, getString(R.string.voice_control_unavailable));
		playSoundEffect(errorSoundId);
	}

	/**
	 * A snapshot from the camcorder goes through the same startSnapshot checks. Start and stop
	 * disable the record button until onRecordStartResult or onRecordStopResult re-enables it.
	 */
	private CamcorderFragment.CamcorderListener camcorderListener = new CamcorderFragment.CamcorderListener() {
		@Override
		public void onSnapshot() {
			startSnapshot();
		}

		@Override
		public void onStartRecording() {
			Log.d(TAG, "onStartRecord");
			camcorderFragment.setRecordEnabled(false);
			startVideoRecording();
		}

		@Override
		public void onStopRecording() {
			Log.d(TAG, "onStopRecord");
			camcorderFragment.setRecordEnabled(false);
			stopVideoRecording();
		}
	};

	/**
	 * Posted by onObjectsDetected 3000 ms after a gesture acted, to allow the next one.
	 */
	private Runnable cooldownReset = new Runnable() {
		@Override
		public void run() {
			inferenceAllowed = true;
		}
	};

	/**
	 * Switches the camera to the mode given as the only parameter, waits for the change, then taps
	 * the video view to shoot or record in that mode.
	 */
	private class ModeSwitchTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread. The click goes through onClick, which flips the mode or
			// refuses while recording.
			switchModeButton.performClick();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			final int destMode = params[0];

			// This check runs on the background thread after the click; if the mode already
			// matches, it returns true at once.
			if (cameraMode == destMode) {
				return true;
			}

			// wait until the camera reports the mode change
			synchronized (modeLock) {
				try {
					// Waits at most 1000 ms for onCameraModeChanged. After a timeout or an
					// interrupt, the result depends on cameraMode at that moment.
					modeLock.wait(1000L);
				} catch (InterruptedException ignored) {
				} catch (IllegalMonitorStateException e) {
					return false;
				}
			}

			return cameraMode == destMode;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On the main thread, a successful switch taps the video view, which runs
			// handleRecordClick in the new mode.
			if (result) {
				videoView.performClick();
			}
		}
	}

	/**
	 * Holds the activity through a WeakReference, so the wizard does not keep it alive. Once it is
	 * gone, the state queries return true and the stick getters return 0.
	 */
	private static class ActivityMotionCallback implements UserWizard.FlightState {
		private WeakReference<SingleHandRCActivity> activityRef;

		ActivityMotionCallback(SingleHandRCActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		/**
		 * The step feedback, a hint sound and an 88 ms vibration, is posted to the activity's
		 * handler, and the reference is checked again when it runs.
		 */
		@Override
		public void onStep(int step) {
			final SingleHandRCActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.handler.post(new Runnable() {
				@Override
				public void run() {

					final SingleHandRCActivity activity = activityRef.get();
					if (activity == null) {
						return;
					}

					activity.playSoundEffect(activity.hintSoundId);
					activity.vibrateFor(88L);
				}
			});
		}

		/**
		 * Ready means the motion fragment is calibrated and all four sticks read exactly 0.
		 */
		@Override
		public boolean isReady() {
			final SingleHandRCActivity activity = activityRef.get();
			if (activity == null) {
				return true;
			}

			SingleHandMotionRCFragment fragment = (SingleHandMotionRCFragment) activity.controlFragment;
			return fragment.isCalibrated()
					&& fragment.getYaw() == 0
					&& fragment.getRoll() == 0
					&& fragment.getThrottle() == 0
					&& fragment.getPitch() == 0;
		}

		/**
		 * Hovering here means only that motors are on.
		 */
		@Override
		public boolean isHovering() {
			final SingleHandRCActivity activity = activityRef.get();
			if (activity == null) {
				return true;
			}

			return activity.motorStatus == activity.motorStateOn;
		}

		@Override
		public boolean isTakingOff() {
			final SingleHandRCActivity activity = activityRef.get();
			if (activity == null) {
				return true;
			}

			return activity.flySmState == STATE_AFTER_TAKEOFF;
		}

		/**
		 * Landing here means only that motors are off.
		 */
		@Override
		public boolean isLanding() {
			final SingleHandRCActivity activity = activityRef.get();
			if (activity == null) {
				return true;
			}

			return activity.motorStatus == activity.motorStateOff;
		}

		@Override
		public float getRoll() {
			final SingleHandRCActivity activity = activityRef.get();
			if (activity == null) {
				return 0;
			}

			if (activity.controlFragment != null) {
				return activity.controlFragment.getRoll();
			} else {
				return 0;
			}
		}

		@Override
		public float getPitch() {
			final SingleHandRCActivity activity = activityRef.get();
			if (activity == null) {
				return 0;
			}

			if (activity.controlFragment != null) {
				return activity.controlFragment.getPitch();
			} else {
				return 0;
			}
		}

		@Override
		public float getYaw() {
			final SingleHandRCActivity activity = activityRef.get();
			if (activity == null) {
				return 0;
			}

			if (activity.controlFragment != null) {
				return activity.controlFragment.getYaw();
			} else {
				return 0;
			}
		}

		@Override
		public float getThrottle() {
			final SingleHandRCActivity activity = activityRef.get();
			if (activity == null) {
				return 0;
			}

			if (activity.controlFragment != null) {
				return activity.controlFragment.getThrottle();
			} else {
				return 0;
			}
		}
	}

	/**
	 * Ends a voice stick hold; case 6 of onCommand schedules it 1000 ms after the latest command.
	 */
	private Runnable stickStateReset = new Runnable() {
		@Override
		public void run() {
			stickState = 0;
		}
	};
}
