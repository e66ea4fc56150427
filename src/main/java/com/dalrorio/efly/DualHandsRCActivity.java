/*
 * Runs a landscape drone remote-control screen on top of BaseRCActivity. It turns the base class's
 * telemetry and status callbacks into slider hints, event bar items, status bar readings, sounds
 * and vibration, and returns stick values through getThrottleInput, getAileronInput,
 * getElevatorInput and getYawInput. Each stick value comes from the control fragment when that is
 * non-zero, otherwise from face-tracking adjustments or a voice stick command held in
 * stickCommand. Capture requests from the camcorder fragment, voice commands and detected hand
 * gestures all go through captureListener. When the camera is in the other mode, a ModeSwitchTask
 * clicks the mode button, waits on waitLock until onCameraModeChanged notifies, and then runs the
 * capture. The slider text follows motorStatus, landingRequested and takeOffBlocked, and most
 * callbacks use view fields that initViews assigns.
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
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.device.CountdownTimer;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.rc.ControlBaseFragment;
import com.dalrorio.rc.JoyStickControlFragment;
import com.dalrorio.rc.SensorControlFragment;
import com.dalrorio.rc.SliderFragment;
import com.dalrorio.settings.ColorPalette;
import com.dalrorio.voice.VoiceRecognizer;
import com.dalrorio.widget.CameraOrientationHint;
import com.dalrorio.widget.EventBar;
import com.dalrorio.widget.FlightInfoView;
import com.dalrorio.widget.FullscreenHelper;
import com.dalrorio.widget.PreCheckToggleButton;
import com.dalrorio.widget.StatusBarFragment;
import com.dalrorio.widget.StatusBarLandFragment;
import com.dalrorio.widget.TossHintFragment;
import com.dalrorio.widget.TouchEventListenerViewGroup;
import com.dalrorio.widget.VideoOverlayView;
import com.iflytek.cloud.SpeechError;

public class DualHandsRCActivity extends
    BaseRCActivity implements View.OnClickListener,
               CompoundButton.OnCheckedChangeListener,
               SliderFragment.SliderCallback,
               PreCheckToggleButton.PreCheckListener,
               TouchEventListenerViewGroup.OnInterceptListener {

  private static final String TAG = "DualHandsRCActivity";
  private static final String TAG_CAM_TONE = "CameraTone";
  private static final String TAG_EVENT_LIST = "EventList";
  /**
   * Multipliers for voice stick values on aileron, elevator and yaw; onCreate picks one from the
   * saved drone orientation.
   */
  private static final int SPEED_DIR_REVERSE = -1;
  private static final int SPEED_DIR_NORMAL = 1;
  /**
   * Tick step of the delayed-shot countdown; the total length is the delay preference in seconds
   * times 1000.
   */
  private static final int COUNTDOWN_INTERVAL = 1000; //ms
  private static final int PREVIEW_DELAY = 1500; //ms
  /**
   * After a gesture triggers a capture, further gesture captures stay off for this long, until
   * voiceReadyRunnable sets inferenceAllowed again.
   */
  private static final int VOICE_READY_DELAY = 3000; //ms
  /**
   * A voice stick command is held for this long before resetStickRunnable clears it. A new command
   * restarts the wait.
   */
  private static final int RESET_STICK_DELAY = 1000; //ms

  /**
   * Set by the low-storage callbacks. onShutterResult and onRecordStopResult check them so that
   * the shutter or record control stays disabled after they re-enable it.
   */
  private boolean storageFullRecord = false;
  private boolean storageFullSnapshot = false;
  private SurfaceView videoView;
  private SliderFragment sliderFragment;
  private ControlBaseFragment controlFragment;
  private StatusBarFragment statusBarFragment;
  private ImageButton switchRcButton, switchCamButton;
  private PreCheckToggleButton landingButton, goHomeButton, turn180Button;
  private TextView delayHintView;
  private CamcorderFragment camcorderFragment;
  private TextView sdSpaceText;
  private EventBar eventBar;
  private EventBar.EventItem currentEvent;
  private ImageButton cameraToneButton;
  private ViewGroup cameraToneFrame;
  private Button emergencyStopButton;
  private Button voiceControlButton;
  private VoiceRecognizer voiceController;
  private ViewGroup eventListFrame;
  private ImageButton flightInfoButton;
  private TextView battDebugInfoView;
  private FlightInfoView flightInfoView;
  private TossHintFragment tossHintFragment;
  private PreCheckToggleButton faceTrackButton, obstacleDetectButton;
  /**
   * Current voice stick command read by the four input getters, where 0 means no movement. The
   * getters list which codes from 1 to 8 drive which axis.
   */
  private int stickCommand;
  /**
   * Magnitude of voice stick input, read once from the sensitivity preference in onCreate.
   */
  private float speedScale;
  private int directionSign;
  private ProgressDialog evaluateDialog;
  /**
   * True while a landing is requested. It switches the in-air slider hint between landing and
   * stop-landing, and it makes isLandKillEnabled return true. Flight end, crash and reset clear
   * it.
   */
  private boolean landingRequested = false;
  /**
   * Written only by updateTakeOffBlocked. While it is true, the on-ground slider shows the gray
   * unable-to-fly hint instead of the take-off hint.
   */
  private boolean takeOffBlocked = false;
  private int startSoundId, successSoundId, errorSoundId, jokerSoundId;
  /**
   * Monitor shared by the background wait in ModeSwitchTask and the notifyAll in
   * onCameraModeChanged.
   */
  private final Object waitLock = new Object();

  //delay timer
  private CountdownTimer.TickListener countdownListener = new CountdownTimer.TickListener() {
    @Override
    public void onFinish() {
      // Runs when the delay countdown ends. It takes the photo in the continuous-shooting mode
      // from preferences, plays the focus sound and hides the countdown digits.
      int photoMode = appPrefs.getContinuousShooting();
      takePhoto(photoMode);

      playSoundEffect(focusSoundId);
      delayHintView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onTick(int second) {
      // Shows the seconds left in the overlay and plays a hint sound on each tick.
      delayHintView.setText(String.valueOf(second));
      playSoundEffect(delayHintSoundId);
    }
  };

  /**
   * Started by onSnapshot when a shooting delay is set, and cancelled in onPause.
   */
  private CountdownTimer countdownTimer = new CountdownTimer(countdownListener);

  /**
   * Single entry point for capture actions from the camcorder fragment, voice commands, gestures
   * and ModeSwitchTask. Each action runs only while cameraReady is true; otherwise a toast
   * explains the refusal.
   */
  private CamcorderFragment.CamcorderListener captureListener = new CamcorderFragment.CamcorderListener() {
    @Override
    public void onSnapshot() {
      if (cameraReady) {
        // Locks the shutter and the mode button and clears the progress bar. onShutterResult
        // unlocks them once the device answers.
        camcorderFragment.setProgressEnabled(false);
        switchCamButton.setEnabled(false);
        camcorderFragment.setProgress(0);
        int photoMode = appPrefs.getContinuousShooting();
        int photoDelay = appPrefs.getDelayShooting();
        if (photoDelay == 0) { // no delay
          takePhoto(photoMode);
          playSoundEffect(focusSoundId);
        } else { // delay
          delayHintView.setVisibility(View.VISIBLE);
          // Example: a delay preference of 3 starts a 3000 ms countdown that ticks every 1000 ms,
          // so onTick shows 3, 2, 1 before onFinish takes the photo.
          countdownTimer.start(COUNTDOWN_INTERVAL, photoDelay * 1000);
        }
      } else {
        Log.i(TAG, "snapshot operation too frequency");
        // recordToggle chooses between the no-SD-card hint and the too-frequent hint.
        int msgId
            = recordToggle ? R.string.hint_sdcard_not_detected :
                R.string.hint_snapshot_too_frequency;
        DeviceUtils.showToast(DualHandsRCActivity.this, msgId);
      }
    }

    @Override
    public void onStartRecording() {
      Log.d(TAG, "onStartRecord");
      if (cameraReady) {
        // The record button stays disabled until onRecordStartResult or onRecordStopResult
        // re-enables it.
        camcorderFragment.setRecordEnabled(false);
        startVideoRecording();
      } else {
        Log.i(TAG, "record operation too frequency");
        int msgId
            = recordToggle ? R.string.hint_sdcard_not_detected :
                R.string.hint_snapshot_too_frequency;
        DeviceUtils.showToast(DualHandsRCActivity.this, msgId);
      }
    }

    @Override
    public void onStopRecording() {
      Log.d(TAG, "onStopRecord");
      if (cameraReady) {
        // Same lock as for starting; onRecordStopResult enables the record button again.
        camcorderFragment.setRecordEnabled(false);
        stopVideoRecording();
      } else {
        Log.i(TAG, "record operation too frequency");
        int msgId
            = recordToggle ? R.string.hint_sdcard_not_detected :
                R.string.hint_snapshot_too_frequency;
        DeviceUtils.showToast(DualHandsRCActivity.this, msgId);
      }
    }
  };

  /**
   * Handles the take-off confirmation dialog that onSlideConfirmed opens. On confirm it marks the
   * motors on and starts the flight record and chronometer. On cancel it only restores the
   * on-ground hint.
   */
  private SlideConfirmDialog.OnConfirmListener confirmTakeOffListener
      = new SlideConfirmDialog.OnConfirmListener() {
    @Override
    public void onConfirmResult(Dialog dialog, boolean isConfirm) {
      if (isConfirm) {
        motorStatus = motorStateOn;
        updateSliderText(true);

        startFlightRecord();
        if (eventBar != null) {
          // Hands the event bar the telemetry logger of the record that was just started.
          eventBar.setFlightRecord(getTelemetryLogger());
        }
        startChronometer();
      } else {
        updateSliderText(false);
      }
    }
  };

  /**
   * On confirm, marks the motors off, shows the on-ground hint and returns the flight state
   * machine to pre-takeoff. On cancel nothing changes.
   */
  private SlideConfirmDialog.OnConfirmListener confirmReturnListener
      = new SlideConfirmDialog.OnConfirmListener() {
    @Override
    public void onConfirmResult(Dialog dialog, boolean isConfirm) {
      if (isConfirm) {
        motorStatus = motorStateOff;
        updateSliderText(false);

        flySmState = STATE_PRE_TAKEOFF;
      }
    }
  };

  /**
   * Re-arms gesture-triggered capture; onObjectsDetected posts it VOICE_READY_DELAY ms after a
   * capture.
   */
  private Runnable voiceReadyRunnable = new Runnable() {
    @Override
    public void run() {
      inferenceAllowed = true;
    }
  };

  private VoiceRecognizer.VoiceListener voiceCallback = new VoiceRecognizer.VoiceListener() {
        @Override
        public void onSpeechStart() {
          // The button stays disabled while the user speaks; onSpeechEnd or onError enables it
          // again.
          voiceControlButton.setEnabled(false);
          voiceControlButton.setText(R.string.rc_voice_control_speaking);
          playSoundEffect(startSoundId);
        }

        @Override
        public void onCommand(VoiceRecognizer.VoiceCommand command) {
          Log.i(TAG, command.toString());
          int sId;
          // Media commands return early and play no success sound here. onVoiceUnavailable shows the
          // unavailable warning and plays errorSoundId itself. Take-off, landing, stick, joker
          // and unknown commands fall through to the single sound at the end.
          switch (command.commandType) {
            case 3: // take photo
                // While the camera is busy the warning ends the command.
                if (!switchCamButton.isEnabled()
                    || !videoView.isEnabled()) {
                  onVoiceUnavailable();
                  return;
                }

                // In photo mode the snapshot runs at once. Otherwise ModeSwitchTask asks for mode
                // 0, and once the mode is resolved it triggers the snapshot.
                if (cameraMode == 0) {
                  captureListener.onSnapshot();
                } else {
                  new ModeSwitchTask().execute(0);
                }
                return;

            case 4: // start video
                if (!switchCamButton.isEnabled()
                    || !videoView.isEnabled()) {
                  onVoiceUnavailable();
                  return;
                }

                // Recording starts only in video mode and only when no recording is running. From
                // photo mode, ModeSwitchTask switches modes, and resolveMode then picks start or
                // stop based on recording.
                if (cameraMode == 1) {
                  if (!recording) {
                    captureListener.onStartRecording();
                  } else {
                    onVoiceUnavailable();
                  }
                } else {
                  new ModeSwitchTask().execute(1);
                }
              return;

            case 5: // stop video
                if (!switchCamButton.isEnabled()
                    || !videoView.isEnabled()) {
                  onVoiceUnavailable();
                  return;
                }

                if (cameraMode == 1) {
                  if (recording) {
                    captureListener.onStopRecording();
                  } else {
                    onVoiceUnavailable();
                  }
                } else {
                  // No video runs in photo mode.
                  onVoiceUnavailable();
                }
              return;

            // Take-off and landing reuse the slider path, so the device's confirmation dialog and
            // the landingRequested toggle apply exactly as for a slide.
            case 1: // take off
              if (motorStatus == motorStateOff) {
                sId = successSoundId;
                onSlideConfirmed();
              } else {
                onVoiceUnavailable();
                return;
              }
              break;

            case 2: // land
              // With the motors on, onSlideConfirmed toggles landingRequested, so a second land
              // command cancels a requested landing.
              if (motorStatus == motorStateOn) {
                sId = successSoundId;
                onSlideConfirmed();
              } else {
                onVoiceUnavailable();
                return;
              }
              break;

            case 6: // stick movement
                sId = successSoundId;
                // A stick command replaces the previous one and restarts the reset timer. Example:
                // "up" (7) at t=0 and again at t=600 ms keeps the throttle at +speedScale until
                // t=1600 ms, when resetStickRunnable sets 0.
                stickCommand = command.commandValue;

                handler.removeCallbacks(resetStickRunnable);
                handler.postDelayed(resetStickRunnable, RESET_STICK_DELAY);
                break;

            // Code 100 changes no state and only plays the joker sound.
            case 100:
                sId = jokerSoundId;
                break;

            default:
              DeviceUtils.showToast(DualHandsRCActivity.this,
                  R.string.voice_control_unrecognized);
              sId = errorSoundId;
              break;
          }

          // Reached only by the take-off, land, stick, joker and unrecognized branches; every
          // other branch returns earlier.
          playSoundEffect(sId);
        }

        @Override
        public void onError(SpeechError error) {
          DeviceUtils.showToast(DualHandsRCActivity.this,
              getString(R.string.voice_control_unrecognized));
          playSoundEffect(errorSoundId);
          // Restores the button the same way onSpeechEnd does, because a failed session may not
          // end with onSpeechEnd.
          voiceControlButton.setEnabled(true);
          voiceControlButton.setText(R.string.rc_voice_control);
        }

        @Override
        public void onSpeechEnd() {
          voiceControlButton.setEnabled(true);
          voiceControlButton.setText(R.string.rc_voice_control);
        }
      };

  private Runnable resetStickRunnable = new Runnable() {
    @Override
    public void run() {
      stickCommand = 0;
    }
  };

  /**
   * Receives the result of the obstacle-detection capability test that onPreCheck starts. On
   * success it sets highApi, waits for any initThread to finish and then checks
   * obstacleDetectButton. On failure it only shows a toast, and the button stays unchecked.
   */
  private DeviceUtils.OdTestCallback odTestCallback = new DeviceUtils.OdTestCallback() {
    @Override
    public void onOdTestResult(boolean isEnable) {
      Log.i(TAG,"od test :" + ((isEnable) ? "ok" : "failed"));
      if (evaluateDialog != null && evaluateDialog.isShowing()) {
        evaluateDialog.dismiss();
      }

      if (isEnable) {
        highApi = true;
        if (initThread != null) {
          try {
            // An interrupt during the join is ignored, and the button is checked anyway.
            initThread.join();
          } catch (InterruptedException e) {}
        }
        obstacleDetectButton.setChecked(true);
      } else {
        DeviceUtils.showToast(getApplicationContext(), R.string.rc_od_not_supported);
      }
    }
  };

  /**
   * Reports one blocking condition to the slider. Blocking always sets takeOffBlocked. Unblocking
   * clears it only when setEnabledCounted reports that the slider's enabled state actually
   * changed, so the flag stays set when the slider stays disabled.
   */
  private void refreshSliderState(boolean blocked) {
    boolean changed = sliderFragment.setEnabledCounted(!blocked);
    if (blocked) {
      updateTakeOffBlocked(true);
    } else if (changed) {
      updateTakeOffBlocked(false);
    }
  }

  /**
   * Creates a new control fragment for the saved operation mode (0 and 1 give the joystick, 2 the
   * sensor) and replaces the content of R.id.control_fragment. For any other mode no new fragment
   * is created, and the current one, if any, is committed again.
   */
  private void showControlFragment() {
    FragmentManager fm = getFragmentManager();
    FragmentTransaction trans = fm.beginTransaction();
    String name = null;
    switch (appPrefs.getOperationMode()) {
    case 0:
    case 1: // joystick
      controlFragment = new JoyStickControlFragment();
      name = JoyStickControlFragment.class.getSimpleName();
      break;

    case 2: // sensor
      controlFragment = new SensorControlFragment();
      name = SensorControlFragment.class.getSimpleName();
    break;
    }

    if (controlFragment != null) {
      trans.replace(R.id.control_fragment, controlFragment, name);
      trans.commit();
    }
  }

  /**
   * Shows the current mode's icon on switchRcButton; an unknown mode leaves the icon unchanged.
   */
  private void updateSwitchRcButton() {
    ImageButton imageButton;
    int imageRes;
    switch (appPrefs.getOperationMode()) {
    case 0:
    case 1:
      imageButton = switchRcButton;
      imageRes = R.drawable.rc_sm_joystick_land;
      break;

    case 2:
      imageButton = switchRcButton;
      imageRes = R.drawable.rc_sm_sensor_land;
      break;

    default:
      return;
    }

    imageButton.setImageResource(imageRes);
  }

  /**
   * Toggles the control mode: 0 or 1 becomes 2, and 2 becomes 1. The preference must be saved
   * before showControlFragment and updateSwitchRcButton, because both read it.
   */
  private void toggleOperationMode() {
    int newMode = 0;
    boolean updated = true;
    switch (appPrefs.getOperationMode()) {
    case 0:
    case 1: // joystick -> sensor
      newMode = 2;
      break;

    case 2: // sensor -> joystick
      newMode = 1;
      break;

    default:
      updated = false;
      break;
    }

    if (updated) {
      appPrefs.setOperationMode(newMode);
      showControlFragment();
      updateSwitchRcButton();
    }
  }

  /**
   * Frame visibility is the only flag for an open list. hideEventList sets GONE only when its
   * animation ends, so the list still counts as shown while it slides out.
   */
  private boolean isEventListShown() {
    if (eventListFrame.getVisibility() == View.VISIBLE) {
      return true;
    }

    return false;
  }

  private void showEventList() {
    // The list opens only when there are at least two events.
    if (eventBar.getEvents().size() <= 1) {
      return;
    }

    final Animator anim
        = AnimatorInflater.loadAnimator(this, R.animator.animator_top_in);
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        anim.removeAllListeners();
      }
    });
    anim.setTarget(eventListFrame);
    anim.start();
    eventListFrame.setVisibility(View.VISIBLE);

    // The event bar supplies the list fragment and releases it again in hideEventList.
    EventBar.ListFragment listFragment = eventBar.createListFragment();

    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.event_list_frame, listFragment, TAG_EVENT_LIST);
    ft.commit();
  }

  private void hideEventList() {
    final Animator anim
        = AnimatorInflater.loadAnimator(this, R.animator.animator_top_out);
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        anim.removeAllListeners();

        // Teardown waits for the slide-out to finish, so the fragment stays on screen during the
        // animation. A missing fragment only skips the removal.
        Fragment f = getFragmentManager().findFragmentByTag(TAG_EVENT_LIST);
        eventBar.releaseListFragment();

        if (f != null) {
          FragmentManager fm = getFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          ft.remove(f);
          ft.commit();
        }

        eventListFrame.setVisibility(View.GONE);
      }
    });
    anim.setTarget(eventListFrame);
    anim.start();
  }

  private boolean isCameraToneShown() {
    if (cameraToneFrame.getVisibility() == View.VISIBLE) {
      return true;
    }

    return false;
  }

  /**
   * Opens the camera tone panel and passes the current filter as the "effect" argument.
   */
  private void showCameraTone() {
    final Animator anim
        = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        anim.removeAllListeners();
      }
    });
    anim.setTarget(cameraToneFrame);
    anim.start();

    cameraToneFrame.setVisibility(View.VISIBLE);

    int effect = getFilter();
    CameraToneFragment stdFragment = new CameraToneFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("effect", effect);
    stdFragment.setArguments(bundle);
    stdFragment.setFilterListener(toneListener);

    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.camera_tone_frame, stdFragment, TAG_CAM_TONE);
    ft.commit();
  }

  private void hideCameraTone() {
    final Animator anim
        = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        anim.removeAllListeners();
        // If the panel fragment is already gone, only the frame is hidden.
        Fragment f = getFragmentManager().findFragmentByTag(TAG_CAM_TONE);

        if (f != null) {
          FragmentManager fm = getFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          ft.remove(f);
          ft.commit();
        }

        cameraToneFrame.setVisibility(View.GONE);
      }
    });
    anim.setTarget(cameraToneFrame);
    anim.start();
  }

  /**
   * Shared feedback for voice commands that cannot run in the current state: a toast plus the
   * error sound.
   */
  private void onVoiceUnavailable() {
    DeviceUtils.showToast(this,
        getString(R.string.voice_control_unavailable));
    playSoundEffect(errorSoundId);
  }

  /**
   * Shows an indeterminate, non-cancelable progress dialog during the obstacle-detection test;
   * odTestCallback dismisses it.
   */
  private void showEvaluateDialog() {
    evaluateDialog = ProgressDialog.show(this, null,
        getString(R.string.rc_od_evaluate), true, false);
  }

  /**
   * Picks the slider hint. In the air it offers landing, or stopping a requested landing, in the
   * alert palette. On the ground it offers take-off, or the gray unable-to-fly hint when
   * takeOffBlocked is set.
   */
  private void updateSliderText(boolean isAir) {
    if (isAir) {
      int sliderTextRes;
      if (landingRequested) {
        sliderTextRes = R.string.rc_slide_to_stop_landing;
      } else {
        sliderTextRes = R.string.rc_slide_to_landing;
      }

      sliderFragment.setHint(
          getString(sliderTextRes),
          R.drawable.rc_slide_land_off,
          ColorPalette.alertPalette);
    } else {
      int sliderTextRes;
      int sliderIconRes;
      int[] sliderColor;
      if (takeOffBlocked) {
        sliderTextRes = R.string.rc_unable_to_flight;
        sliderIconRes = R.drawable.rc_slide_port_off;
        sliderColor = ColorPalette.grayPalette;
      } else {
        sliderTextRes = R.string.rc_slide_to_take_off;
        sliderIconRes = R.drawable.rc_slide_land_on;
        sliderColor = ColorPalette.lightPalette;
      }

      sliderFragment.setHint(
          getString(sliderTextRes),
          sliderIconRes,
          sliderColor);
    }
  }

  /**
   * Stores the flag, but redraws the slider only when motorStatus is exactly on or off. Any other
   * motor state keeps the old text until the next update.
   */
  private void updateTakeOffBlocked(boolean isBlocked) {
    takeOffBlocked = isBlocked;
    boolean isOn;
    if (this.motorStatus == this.motorStateOn) {
      isOn = true;
    } else if (this.motorStatus == this.motorStateOff) {
      isOn = false;
    } else {
      return;
    }
    updateSliderText(isOn);
  }

  @Override
  protected void onAttitudeUpdate(
      float height, float stereoDistance, float calculatedDistance,
      float vForward, float vLeft) {
    super.onAttitudeUpdate(
        height, stereoDistance, calculatedDistance, vForward, vLeft);

    statusBarFragment.setHeight(height);
    // A distance of zero or less counts as no reading and leaves the shown distance unchanged.
    if (stereoDistance > 0) {
      statusBarFragment.setDistance(stereoDistance);
    }

    // In develop mode, devices without GPS show the calculated distance, which overrides the
    // stereo value just set.
    if (appPrefs.isDevelopMode()) {
      if (!device.hasGps()) {
        statusBarFragment.setDistance(calculatedDistance);
      }
    }
  }

  @Override
  protected void onPhotoProgress(int taken, int total) {
    Log.e(TAG, "onCaptureStateUpdate :" + taken + " , " + total);
    super.onPhotoProgress(taken, total);
    // Integer percentage. Example: 3 of 4 gives 75. total must be non-zero, or the integer
    // division throws ArithmeticException.
    int p = taken * 100 / total;

    camcorderFragment.setProgress(p);
    // Each intermediate frame plays the shutter sound; for the last frame, onShutterResult plays
    // it.
    if (taken != total) {
      playSoundEffect(shutterSoundId);
    }
  }

  @Override
  protected void onHeadingUpdate(int cpuTime, int flightTime, float phi, float theta, float psi) {
    super.onHeadingUpdate(cpuTime, flightTime, phi, theta, psi);

    // The instrument view takes theta as pitch, phi as roll and psi as heading.
    flightInfoView.setPitch(theta);
    flightInfoView.setRoll(phi);
    flightInfoView.setHeader(psi);
  }

  @Override
  protected void loadSounds(SoundPool soundPool) {
    super.loadSounds(soundPool);

    // SoundPool.load returns the ids that playSoundEffect later uses. Loading runs asynchronously,
    // so a sound requested before its load completes may not play.
    startSoundId = soundPool.load(this, R.raw.voice_start, 1);
    successSoundId = soundPool.load(this, R.raw.voice_success, 1);
    errorSoundId = soundPool.load(this, R.raw.voice_error, 1);
    jokerSoundId = soundPool.load(this, R.raw.voice_joker, 1);
  }

  @Override
  protected void onObjectsDetected(LabeledRectList rectList) {
    super.onObjectsDetected(rectList);
    boolean isMatched = false;
    // Any one of the four gesture labels is enough; the loop stops at the first match.
    for (LabeledRectList.LabeledRect labeled : rectList.items) {
      if ("hi".equals(labeled.label)
          || "victory".equals(labeled.label)
          || "ok".equals(labeled.label)
              || "good".equals(labeled.label)) {
        isMatched = true;
        break;
      }
    }

    if (isMatched && inferenceAllowed) {
      // The capture is posted to the UI thread, where inferenceAllowed is cleared for
      // VOICE_READY_DELAY ms so that a held gesture does not keep triggering captures.
      runOnUiThread(new Runnable() {
        @Override public void run() {
            // When the camera is not ready, the gesture is dropped and inferenceAllowed stays
            // true.
            if (cameraReady) {
            inferenceAllowed = false;
            handler.postDelayed(voiceReadyRunnable, VOICE_READY_DELAY);
            if (cameraMode == 0) {
              captureListener.onSnapshot();
            } else {
              new ModeSwitchTask().execute(0);
            }
            }
        }
      });
    }
  }

  @Override
  protected void onShutterResult(boolean isOk) {
    super.onShutterResult(isOk);
    // Unlocks the shutter and mode button that onSnapshot locked; low photo storage keeps the
    // shutter disabled.
    camcorderFragment.setProgressEnabled(true);
    switchCamButton.setEnabled(true);
    if (storageFullSnapshot) {
      camcorderFragment.setProgressEnabled(false);
    }
    camcorderFragment.setProgress(0);
    playSoundEffect(shutterSoundId);
    if (!isOk) {
      DeviceUtils.showToast(this, R.string.rc_capture_failed, 2);
    }
  }

  @Override
  protected void onRssiChanged(boolean isUpdate, int rssi) {
    super.onRssiChanged(isUpdate, rssi);
    // The device maps RSSI to a signal level; the raw value is shown only in develop mode.
    if (isUpdate) {
      int level = device.getRcSignalLevel(rssi);
      statusBarFragment.setRcSignalLevel(level);
      if (appPrefs.isDevelopMode()) {
        statusBarFragment.setRcValue(rssi);
      }
    }
  }

  @Override
  protected void onBatteryChanged(boolean isUpdate, int voltage, int percentage) {
    super.onBatteryChanged(isUpdate, voltage, percentage);
    if (isUpdate) {
      // The device maps voltage to a battery level and also takes into account whether the motors
      // are on.
      boolean inFlight = (motorStatus == motorStateOn);
      int level = device.getBatteryLevel(voltage, inFlight, percentage);
      statusBarFragment.setBatteryLevel(level);
      if (appPrefs.isDevelopMode()) {
        statusBarFragment.setBatteryPercent(percentage);
      }
      // The raw voltage is written even when the debug view is hidden outside develop mode.
      battDebugInfoView.setText(String.valueOf(voltage));
    }
  }

  @Override
  protected void onSdFreeSpace(boolean isUpdate, long freeSpace) {
    super.onSdFreeSpace(isUpdate, freeSpace);
    // Shows N/A when no reading is available; stopTimer writes the same text on disconnect.
    sdSpaceText.setText(isUpdate ? DeviceUtils.formatFileSize(freeSpace) : "N/A");
  }

  @Override
  protected void onStatusUpdate(boolean isUpdate, FlightStatus status) {
    super.onStatusUpdate(isUpdate, status);
    //record flight status
    if (previousFlight != status.flight) {
      if (currentEvent != null) {
        eventBar.removeEvent(currentEvent);
      }

      String ev = getFlightModeText(status.flight);
      if (ev != null) {
        currentEvent = new EventBar.EventItem(ev, 0);
        eventBar.addEvent(currentEvent);
      }

      if (previousFlight == 0) {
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
        landingRequested = false;
      }
    }
  }

  @Override
  protected void onMotorChanged(boolean isUpdate, boolean isOn) {
    super.onMotorChanged(isUpdate, isOn);
    Log.i(TAG, "onMotorLockUpdate :" + isUpdate + " motor on:" + isOn);
    // The motor state below comes from isOn even when isUpdate is false.
    sliderFragment.applySliderState(isUpdate);

    motorStatus = isOn ? motorStateOn : motorStateOff;
    updateSliderText(isOn);

    // With no update and no connection, the disconnected hint replaces the hint just set.
    if (!isUpdate && !connected) {
      sliderFragment.setHint(
        getString(R.string.rc_disconnected), 0, null);
    }
  }

  @Override
  public boolean onIntercept(MotionEvent ev) {
    if (isEventListShown()) {
      hideEventList();
    }
    if (isCameraToneShown()) {
      hideCameraTone();
    }
    return false;
  }

  /**
   * Decides whether a toggle may change; false refuses it. Landing needs the motors on. The
   * 180-degree turn can always be switched off, but switched on only with the motors on and the
   * state machine after takeoff. Face tracking needs the face engine. Obstacle detection can
   * always be switched off; switching it on needs highApi, otherwise the capability test starts
   * and odTestCallback decides. Other buttons, such as go-home, pass.
   */
  @Override
  public boolean onPreCheck(View view) {
    if (view.equals(landingButton)) {
      boolean isMotorOff = (motorStatus == motorStateOff);
      if (isMotorOff) {
        DeviceUtils.showToast(this, R.string.rc_landing_disable_hint);
        return false;
      }
    } else if (view.equals(turn180Button)) {
      if (turn180Button.isChecked()) {
          return true;
      } else { // to switch on
        if (motorStatus == motorStateOn && flySmState == STATE_AFTER_TAKEOFF) {
          return true;
        }
      }
      DeviceUtils.showToast(this, R.string.voice_control_unavailable);
      return false;
    } else if (view.equals(faceTrackButton)) {
      if (!faceEngineReady) {
        DeviceUtils.showToast(this, R.string.rc_face_not_supported);
        return false;
      }
    } else if (view.equals(obstacleDetectButton)) {
      if (obstacleDetectButton.isChecked()) {
        return true;
      } else {
        if (highApi) {
            // Waits for any running initThread before allowing the switch; an interrupt is
            // ignored.
            if (initThread != null) {
                try {
                    initThread.join();
                } catch (InterruptedException e) {
                }
            }
          return true;
        }

        showEvaluateDialog();
        DeviceUtils.runOdTest(odTestCallback);
        return false;
      }
    }

    return true;
  }

  @Override
  protected void onRecordStartResult(boolean isUpdate) {
    super.onRecordStartResult(isUpdate);
    // Unlocks the record button that onStartRecording locked, whatever the result. On failure the
    // recording indicator is cleared.
    camcorderFragment.setRecordEnabled(true);
    if (isUpdate) {
      camcorderFragment.setRecording(true);
      camcorderFragment.resetTime();
      playSoundEffect(videoStartSoundId);
    } else {
      camcorderFragment.setRecording(false);
      DeviceUtils.showToast(this, R.string.rc_record_failed, 2);
    }
  }

  @Override
  protected void onRecordingProgress(boolean isRecording, int second) {
    super.onRecordingProgress(isRecording, second);
    // The recording state reported by the device overrides the local indicator on every progress
    // report.
    if (isRecording) {
      camcorderFragment.setRecording(true);
      camcorderFragment.setElapsedTime(second);
    } else {
      camcorderFragment.setRecording(false);
      camcorderFragment.resetTime();
    }
  }

  @Override
  protected void onRecordStopResult(boolean isUpdate) {
    super.onRecordStopResult(isUpdate);
    // After a successful stop, low video storage keeps the record button disabled. After a failed
    // stop, the indicator returns to recording.
    camcorderFragment.setRecordEnabled(true);
    if (isUpdate) {
      camcorderFragment.setRecording(false);
      camcorderFragment.resetTime();

      if (storageFullRecord) {
        camcorderFragment.setRecordEnabled(false);
      }
          playSoundEffect(videoStartSoundId);
        } else {
          camcorderFragment.setRecording(true);
          DeviceUtils.showToast(this, R.string.rc_record_failed, 2);
        }
  }

  @Override
  protected void onCameraModeChanged(boolean isUpdate, int mstate) {
    super.onCameraModeChanged(isUpdate, mstate);
    // Released whether or not the change succeeded; this ends the lock that onClick set on the
    // mode button.
    switchCamButton.setEnabled(true);
    if (isUpdate) {
      if (mstate == 1) { // record mode
          switchCamButton.setImageResource(R.drawable.rc_sm_record_land);
          camcorderFragment.showRecordButton();
        } else if (mstate == 0) { // snapshot mode
          switchCamButton.setImageResource(R.drawable.rc_sm_capture_land);
          camcorderFragment.showProgress();
        }
      }

    // Wakes a ModeSwitchTask waiting for this change; with no waiter, the notify has no effect.
    synchronized (waitLock) {
      waitLock.notifyAll();
    }
  }

  @Override
  protected void onPhotoStorageLowChanged(boolean isLow) {
    super.onPhotoStorageLowChanged(isLow);
    // Adds and removes the low-storage event through separate items with the same text and second
    // argument, as do the other event callbacks here.
    if (isLow) {
      eventBar.addEvent(new EventBar.EventItem(
          getString(R.string.rc_sd_card_low_storage), 2));
      camcorderFragment.setProgressEnabled(false);
      storageFullSnapshot = true;
    } else {
      eventBar.removeEvent(new EventBar.EventItem(
          getString(R.string.rc_sd_card_low_storage), 2));
      storageFullSnapshot = false;
      camcorderFragment.setProgressEnabled(true);
    }
  }

  @Override
  protected void onLowBatteryChanged(boolean isLow, int level) {
    super.onLowBatteryChanged(isLow, level);

    EventBar.EventItem low = new EventBar.EventItem(
        getString(R.string.rc_low_battery),
        2);
    EventBar.EventItem critical = new EventBar.EventItem(
        getString(R.string.rc_criticial_low_battery),
        3);

    // Levels 1 and 2 choose which battery event to show and which to remove, the sound to repeat
    // (10000 ms gap for level 1, 5000 ms for level 2) and the cue id passed to playSoundCue. Any
    // other level returns after the vibration. When the battery is no longer low, both events are
    // removed.
    if (isLow) {
      vibratePattern(this.warningVibratePattern);

      EventBar.EventItem target;
      EventBar.EventItem hint;
      int soundId;
      int cueId;
      int gapMs = 0;
      if (level == 1) {
        target = low;
        hint = critical;
        cueId = criticalBatSoundId;
        soundId = lowBatSoundId;
        gapMs = 10000;
      } else if (level == 2) {
        target = critical;
        hint = low;
        cueId = lowBatSoundId;
        soundId = criticalBatSoundId;
        gapMs = 5000;
      } else {
        return;
      }

      this.eventBar.removeEvent(hint);
      this.eventBar.addEvent(target);

      playSoundCue(cueId);
      playSound(soundId, gapMs, true);
    } else {
      vibrateRepeat(this.warningVibratePattern);

      playSoundCue(criticalBatSoundId);
      playSoundCue(lowBatSoundId);

      eventBar.removeEvent(low);
      eventBar.removeEvent(critical);
    }
  }

  @Override
  protected void onVideoStorageLowChanged(boolean isLow) {
    super.onVideoStorageLowChanged(isLow);
    // Mirrors the photo-storage case for video: the record button is disabled, and
    // storageFullRecord keeps it so after a stop.
    if (isLow) {
      eventBar.addEvent(new EventBar.EventItem(
          getString(R.string.rc_sd_card_low_storage), 2));
      camcorderFragment.setRecordEnabled(false);
      storageFullRecord = true;
    } else {
      eventBar.removeEvent(new EventBar.EventItem(
          getString(R.string.rc_sd_card_low_storage), 2));
      storageFullRecord = false;
      camcorderFragment.setRecordEnabled(true);
    }
  }

  @Override
  protected void onCrashChanged(boolean isUpdate) {
    super.onCrashChanged(isUpdate);

    EventBar.EventItem crash = new EventBar.EventItem(
        getString(R.string.rc_drone_crashed),
        4);

    // A crash blocks take-off. On a crash it also ends the flight record and chronometer and
    // clears a pending landing. When the crash state clears, only the event is removed.
    refreshSliderState(isUpdate);

    if (isUpdate) {
      if (eventBar != null) {
          eventBar.addEvent(crash);
          eventBar.endFlightRecord();
        }
      stopFlightRecord();
      stopChronometer();
      landingRequested = false;
    } else {
      eventBar.removeEvent(crash);
    }
  }

  @Override
  protected void onMagInterferenceChanged(boolean isActive) {
    super.onMagInterferenceChanged(isActive);

    EventBar.EventItem errorEvent = new EventBar.EventItem(
        getString(R.string.rc_drone_crashed),
        3);

    if (isActive) {
      eventBar.addEvent(errorEvent);
    } else {
      eventBar.removeEvent(errorEvent);
    }
  }

  @Override
  protected void resetFlySm(boolean isUpdate) {
    // On reset the UI returns to the ground: motors off, on-ground hint, no pending landing,
    // flight record and chronometer ended, and the toss countdown cancelled when the device
    // supports tossing.
    super.resetFlySm(isUpdate);
    if (isUpdate) {
      motorStatus = motorStateOff;
      updateSliderText(false);

      landingRequested = false;
      if (eventBar != null) {
          eventBar.endFlightRecord();
        }
      stopFlightRecord();
      stopChronometer();

      if (device.supportsToss()) {
        tossHintFragment.cancelCountdown();
        }
    }
  }

  @Override
  protected void updateFlySmTakeoff(boolean isUpdate) {
    super.updateFlySmTakeoff(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_taking_off),
        1);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  @Override
  protected void updateFlySmHover(boolean isUpdate) {
    super.updateFlySmHover(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_landing),
        1);

    // Besides the event, it marks a landing as requested once while the motors are on, which
    // switches the slider to the stop-landing hint.
    if (isUpdate) {
      eventBar.addEvent(action);
      if (motorStatus == motorStateOn) {
        if (!landingRequested) {
          landingRequested = true;
          updateSliderText(true);
        }
      }
    } else {
      eventBar.removeEvent(action);
    }
  }

  @Override
  protected SurfaceView getSurfaceView() {
    return (SurfaceView) findViewById(R.id.video_view);
  }

  @Override
  protected void onInitializingChanged(boolean isUpdate) {
    super.onInitializingChanged(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_drone_initializing),
        1);

    // Like the sensor error callbacks, initializing blocks take-off through refreshSliderState
    // while it lasts.
    refreshSliderState(isUpdate);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  @Override
  protected void initViews() {
    // setContentView must run first, because every findViewById and findFragmentById below depends
    // on the inflated layout.
    setContentView(R.layout.activity_dual_hands_rc);

    showControlFragment();

    videoView = ((SurfaceView) findViewById(R.id.video_view));

    // The event bar is created in code and hosted inside the status bar fragment; clicks on it
    // reach onClick, which opens or closes the event list.
    eventBar = new EventBar(this);
    ViewGroup.LayoutParams eventLp = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    eventBar.setLayoutParams(eventLp);
    eventBar.setTextSize(16);
    eventBar.setExLetterSpacing(5);
        eventBar.setOnClickListener(this);

    tossHintFragment = (TossHintFragment) getFragmentManager()
        .findFragmentById(R.id.toss_hint);
    // The lookup must return a StatusBarLandFragment, as the cast that follows expects.
    statusBarFragment = (StatusBarFragment) getFragmentManager()
        .findFragmentById(R.id.status_bar);
    ((StatusBarLandFragment) statusBarFragment).addCustomView(eventBar);

    goHomeButton = (PreCheckToggleButton) findViewById(R.id.btn_go_home);
    goHomeButton.setPreCheckListener(this);

    landingButton = (PreCheckToggleButton) findViewById(R.id.btn_landing);
    landingButton.setPreCheckListener(this);

    turn180Button = (PreCheckToggleButton) findViewById(R.id.btn_turn180);
    turn180Button.setPreCheckListener(this);
    turn180Button.setOnCheckedChangeListener(this);

    switchRcButton = (ImageButton) findViewById(R.id.switch_mode_rc);
    switchRcButton.setOnClickListener(this);

    // Needs switchRcButton, which is assigned just above.
    updateSwitchRcButton();

    switchCamButton = (ImageButton) findViewById(R.id.switch_mode_cam);
    switchCamButton.setOnClickListener(this);

    // Connects the shutter and record controls of the camcorder fragment to captureListener.
    camcorderFragment = (CamcorderFragment) getFragmentManager()
      .findFragmentById(R.id.camcorder_fragment);
    camcorderFragment.setListener(captureListener);

    delayHintView = (TextView) findViewById(R.id.delay_hint);

    flightInfoButton = (ImageButton) findViewById(R.id.btn_flight_info);
    flightInfoButton.setOnClickListener(this);
    flightInfoView = (FlightInfoView) findViewById(R.id.flight_info);
    flightInfoView.setOnClickListener(this);

    sliderFragment = (SliderFragment) getFragmentManager()
      .findFragmentById(R.id.slider_fragment);

    sdSpaceText = (TextView) findViewById(R.id.sd_space);

    cameraToneButton = (ImageButton) findViewById(R.id.btn_camera_tone);
    cameraToneButton.setOnClickListener(this);

    cameraToneFrame = (ViewGroup) findViewById(R.id.camera_tone_frame);

    eventListFrame = (ViewGroup) findViewById(R.id.event_list_frame);

    emergencyStopButton = (Button) findViewById(R.id.btn_emergency_stop);
    emergencyStopButton.setOnClickListener(this);

    voiceControlButton = (Button) findViewById(R.id.voice_control);
    voiceControlButton.setOnClickListener(this);

    // The same resource flag hides the button here and decides in onCreate whether a
    // VoiceRecognizer is created.
    if (!getResources().getBoolean(R.bool.voice_control)) {
      voiceControlButton.setVisibility(View.GONE);
    }

    battDebugInfoView = (TextView) findViewById(R.id.batt_debug_info);
    if (!appPrefs.isDevelopMode()) {
      battDebugInfoView.setVisibility(View.GONE);
    }

    // setZOrderOnTop places the overlay surface above the video surface so that detection drawings
    // stay visible.
    final VideoOverlayView overlayView = (VideoOverlayView) findViewById(R.id.video_overlay);
    overlayView.setZOrderOnTop(true);
    setOverlayView(overlayView);

    // Face tracking is wired only when isLollipop holds, and obstacle detection only when
    // isLollipopOrAbove holds. Otherwise the buttons become invisible but keep their layout space.
    faceTrackButton = (PreCheckToggleButton) findViewById(R.id.btn_ft);
    if (eFlyApplication.isLollipop()) {
      faceTrackButton.setPreCheckListener(this);
      faceTrackButton.setOnCheckedChangeListener(this);
    } else {
      faceTrackButton.setVisibility(View.INVISIBLE);
    }
    obstacleDetectButton = (PreCheckToggleButton) findViewById(R.id.btn_od);
    if (eFlyApplication.isLollipopOrAbove()) {
      obstacleDetectButton.setPreCheckListener(this);
      obstacleDetectButton.setOnCheckedChangeListener(this);
    } else {
      obstacleDetectButton.setVisibility(View.INVISIBLE);
    }

    // previewImage, not declared in this class, gets the od_frame view only in develop mode.
    if (appPrefs.isDevelopMode()) {
      previewImage = (ImageView) findViewById(R.id.od_frame);
    }

    // The control container reports touches to onIntercept before its children handle them.
    TouchEventListenerViewGroup gp = (TouchEventListenerViewGroup)
        findViewById(R.id.control_fragment);
    gp.setOnInterceptListener(this);
  }

  @Override
  protected void onElevationTooHighChanged(boolean isUpdate) {
    super.onElevationTooHighChanged(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_elevation_too_high),
        1);

    refreshSliderState(isUpdate);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  /**
   * Priority is a non-zero control fragment throttle, then face tracking's vertical adjustment
   * when enabled, then the voice command; throttle ignores directionSign. Example: speedScale 0.5,
   * stickCommand 7, fragment value 0 and tracking off give 0.5.
   */
  @Override
  public float getThrottleInput() {
    // voice stick command 7 = up, 8 = down
    float baseValue =
        ((stickCommand == 7) ? 1 :
            (stickCommand == 8) ? -1 : 0)
        * speedScale;
    float joystickValue = baseValue;
    if (faceTrackingEnabled) {
      if (rcAdjust.verticalOn) {
        joystickValue = rcAdjust.vertical;
      }
    }

    if (controlFragment != null) {
      float value = controlFragment.getThrottle();
      if (value != 0) {
        return value;
      }
    }

    return joystickValue;
  }

  /**
   * Unlike the sensor and state errors, SD card, sonar and optic-flow errors only show an event
   * and leave the take-off slider unchanged.
   */
  @Override
  protected void onSdCardErrorChanged(boolean isUpdate) {
    super.onSdCardErrorChanged(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_sd_card_error),
        4);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  /**
   * Example: stickCommand 5, speedScale 0.5 and directionSign -1 give (-1)(0.5)(-1) = 0.5. Face
   * tracking's horizontal adjustment, or a non-zero value from controlFragment.getPitch, replaces
   * it in that order.
   */
  @Override
  public float getAileronInput() {
    // voice stick command 6 = right, 5 = left
    float baseValue =
        ((stickCommand == 6) ? 1 :
          (stickCommand == 5) ? -1 : 0
          ) * speedScale * directionSign;
    float orgAileron = baseValue;
    if (faceTrackingEnabled) {
      if (rcAdjust.horizontalOn) {
        orgAileron = rcAdjust.horizontal;
      }
    }

    if (controlFragment != null) {
      float roll = controlFragment.getPitch();
      if (roll != 0) {
        orgAileron = roll;
      }
    }

    return orgAileron;
  }

  @Override
  protected void onSonarErrorChanged(boolean isUpdate) {
    super.onSonarErrorChanged(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_sonar_error),
        4);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  /**
   * No face-tracking term here; a non-zero value from controlFragment.getRoll replaces the voice
   * value.
   */
  @Override
  public float getElevatorInput() {
    // voice stick command 1 = forward, 2 = backward
    float baseValue =
        ((stickCommand == 1) ? 1 :
          (stickCommand == 2) ? -1 : 0)
          * speedScale * directionSign;
    float orgElevator = baseValue;

    if (controlFragment != null) {
      float pitch = controlFragment.getRoll();
      if (pitch != 0) {
        orgElevator = pitch;
      }
    }

    return orgElevator;
  }

  @Override
  protected void onOpticFlowErrorChanged(boolean isUpdate) {
    super.onOpticFlowErrorChanged(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_optic_flow_error),
        2);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  /**
   * Back first closes the tone panel; an open event list does not stop the default back action.
   */
  @Override
  public void onBackPressed() {
    if (isCameraToneShown()) {
      hideCameraTone();
      return;
    }

    super.onBackPressed();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Switching the 180-degree turn on disables its button. It is enabled again by the emergency
    // stop and by onTurnCompleted.
    if (buttonView.equals(turn180Button)) {
      if (isChecked) {
      // manualOverride, not declared here, follows the 180-degree toggle in both directions.
      manualOverride = true;
          turn180Button.setEnabled(false);
      } else {
      manualOverride = false;
      }
    } else if (buttonView.equals(faceTrackButton)) {
      faceTrackingEnabled = isChecked;
      int msgId = isChecked ?
          R.string.rc_face_tracking_start :
            R.string.rc_face_tracking_stop;
      DeviceUtils.showToast(this, msgId);
    } else if (buttonView.equals(obstacleDetectButton)) {
      // The obstacle-detection toggle drives faceDetectActive.
      faceDetectActive = isChecked;
    }
  }

  @Override
  public void onClick(View v) {
    // Mode switching is refused while recording. Otherwise the button stays disabled until
    // onCameraModeChanged re-enables it.
    if (v.equals(switchCamButton)) {
      if (this.recording) {
        DeviceUtils.showToast(DualHandsRCActivity.this, R.string.rc_exit_recording);
        return;
      }

    if (cameraMode == 1) {
      setCameraMode(0);
    } else if (cameraMode == 0) {
      setCameraMode(1);
      } else {
      // cameraMode must be 0 or 1 at this point; any other value throws.
      throw new IllegalStateException("unexpected mCurrentMode:" + cameraMode);
      }

      switchCamButton.setEnabled(false);
    } else if (v.equals(cameraToneButton)) {
      if (isEventListShown()) {
        hideEventList();
      }
        // The tone button first closes the event list, then opens or closes the panel.
        if (isCameraToneShown()) {
          hideCameraTone();
        } else {
          showCameraTone();
          return;
        }
    } else if (v.equals(videoView)) {
      if (isCameraToneShown()) {
        hideCameraTone();
      }
    } else if (v.equals(switchRcButton)) {
      toggleOperationMode();
    } else if (v.equals(flightInfoButton)) {
      flightInfoButton.setVisibility(View.INVISIBLE);
      flightInfoView.setVisibility(View.VISIBLE);
    } else if (v.equals(flightInfoView)) {
      flightInfoButton.setVisibility(View.VISIBLE);
      flightInfoView.setVisibility(View.INVISIBLE);
    } else if (v.equals(eventBar)) {
      if (isCameraToneShown()) {
        hideCameraTone();
      }
      if (isEventListShown()) {
        hideEventList();
      } else {
        showEventList();
      }
    } else if (v.equals(emergencyStopButton)) {
      // Emergency stop resets only local state: motors off, on-ground hint, 180-degree toggle
      // enabled and unchecked, state machine back to pre-takeoff, and the toss countdown
      // cancelled.
      motorStatus = motorStateOff;
      updateSliderText(false);

      turn180Button.setEnabled(true);
      turn180Button.setChecked(false);

      flySmState = STATE_PRE_TAKEOFF;

      if (device.supportsToss()) {
        tossHintFragment.cancelCountdown();
      }
    } else if (v.equals(voiceControlButton)) {
      // Starts a listening session; voiceCallback receives its events.
      voiceController.startListening(this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Full screen applies only when the RC check preference is set.
    if (appPrefs.isRcCheckShown()) {
      FullscreenHelper.setFullscreen(this, true);
    }

    // Shows the camera orientation hint 1500 ms after creation.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        CameraOrientationHint.show(getApplicationContext());
      }
    }, PREVIEW_DELAY);
    // Orientation 0 gives +1 and any other value gives -1. The sign applies to aileron, elevator
    // and yaw, not throttle. It is read only here, so an orientation change made later in
    // onTurnCompleted does not reach it.
    directionSign = (appPrefs.getDroneFace() == 0) ?
        SPEED_DIR_NORMAL : SPEED_DIR_REVERSE;
    // Read only here; the voice getters use the same value for the life of the activity.
    speedScale = appPrefs.getSensitivityRatio();

    if (getResources().getBoolean(R.bool.voice_control)) {
      voiceController = new VoiceRecognizer();
      voiceController.init(this);
      voiceController.setListener(voiceCallback);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The same resource flag as in onCreate decides whether there is a recognizer to release.
    if (getResources().getBoolean(R.bool.voice_control)) {
      voiceController.release();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops a pending delayed shot so that it does not fire while the activity is paused.
    countdownTimer.cancel();
  }

  /**
   * Example: stickCommand 4, speedScale 1 and directionSign 1 give 1; a non-zero yaw from the
   * control fragment replaces it.
   */
  @Override
  public float getYawInput() {
    // voice stick command 4 = rotate right, 3 = rotate left
    float baseValue =
        ((stickCommand == 4) ?
            1 : (stickCommand == 3) ? -1 : 0)
        * speedScale * directionSign;
    float orgYaw = baseValue;
    if (controlFragment != null) {
      float turn = controlFragment.getYaw();
      if (turn != 0) {
        orgYaw = turn;
    }
    }

    return orgYaw;
  }

  @Override
  protected void onAccelErrorChanged(boolean isUpdate) {
    super.onAccelErrorChanged(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_accel_error),
        4);

    refreshSliderState(isUpdate);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  @Override
  protected void onMagErrorChanged(boolean isUpdate) {
    super.onMagErrorChanged(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_mag_error),
        4);

    refreshSliderState(isUpdate);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  /**
   * True while a landing is requested. Otherwise it follows the landing toggle, but only while
   * that button is visible.
   */
  @Override
  protected boolean isLandKillEnabled() {
    if (landingRequested) {
      return true;
    }

    if (landingButton.getVisibility() != View.VISIBLE) {
      return false;
    }

    return landingButton.isChecked();
  }

  /**
   * With the motors off, devices that need confirmation open a dialog, and confirmTakeOffListener
   * finishes the take-off. Otherwise, motors on toggles the landing request, and motors off takes
   * off at once and starts the toss countdown when supported. Only the direct path starts that
   * countdown.
   */
  @Override
  public void onSlideConfirmed() {
    if (device.requiresTakeoffConfirm() && motorStatus == motorStateOff) {
      TakeoffConfirmDialog dialog = new TakeoffConfirmDialog(this);
      dialog.setListener(confirmTakeOffListener);
      dialog.show();
    } else {
      if (motorStatus == motorStateOn) {
        if (landingRequested) {
          landingRequested = false;
        } else {
          landingRequested = true;
        }
        updateSliderText(true);
      } else if (motorStatus == motorStateOff) {
        motorStatus = motorStateOn;
        updateSliderText(true);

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
  }

  @Override
  protected void onBaroErrorChanged(boolean isUpdate) {
    super.onBaroErrorChanged(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_baro_error),
        4);

    refreshSliderState(isUpdate);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  @Override
  protected void onCameraReady() {
    super.onCameraReady();
    // Camera readiness re-enables record, shutter and the mode switch; stopTimer disables all
    // three.
    camcorderFragment.setRecordEnabled(true);
    camcorderFragment.setProgressEnabled(true);
    switchCamButton.setEnabled(true);
  }

  @Override
  protected void onUnauthorizedChanged(boolean isUpdate) {
    super.onUnauthorizedChanged(isUpdate);
    // Unauthorized blocks take-off while it lasts, like the sensor errors.
    refreshSliderState(isUpdate);
    if (isUpdate) {
      EventBar.EventItem eventItem = new EventBar.EventItem(
          getString(R.string.rc_unauthorized),
          4);

        eventBar.addEvent(eventItem);
      } else {
      EventBar.EventItem eventItem = new EventBar.EventItem(
          getString(R.string.rc_unauthorized),
          4);

      eventBar.removeEvent(eventItem);
      }
  }

  @Override
  protected void onResumeDevice() {
    super.onResumeDevice();

    // Hides widgets the device does not support. The landing button is hidden if the device lacks
    // either the land button or landing support.
    if (!device.hasGps()) {
      statusBarFragment.setGpsVisible(false);
      statusBarFragment.setDistanceVisible(false);
    }

    if (!device.hasHeightSensor()) {
      statusBarFragment.setHeightVisible(false);
    }

    if (!device.hasLandButton()) {
      landingButton.setVisibility(View.GONE);
    }

    if (!device.supportsLanding()) {
      landingButton.setVisibility(View.GONE);
    } else {
      landingButton.setEnabled(true);
    }

    if (!device.supportsGoHome()) {
      goHomeButton.setVisibility(View.GONE);
    }

    if (!device.hasFlightInfo()) {
      flightInfoView.setVisibility(View.GONE);
    }

    // Develop mode runs after the device checks, so it shows height, distance and flight info
    // again even when they were hidden above.
    if (appPrefs.isDevelopMode()) {
      statusBarFragment.setHeightVisible(true);
      statusBarFragment.setDistanceVisible(true);
      flightInfoView.setVisibility(View.VISIBLE);
    }

    if (!device.supportsFaceTracking()) {
      faceTrackButton.setVisibility(View.GONE);
    }

    // Re-enabled here after stopTimer disabled it on disconnect.
    flightInfoButton.setEnabled(true);
  }

  @Override
  protected void onGyroCalibrationRequiredChanged(boolean isUpdate) {
    super.onGyroCalibrationRequiredChanged(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_gyro_calibration_required),
        2);

    refreshSliderState(isUpdate);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  /**
   * Puts the screen into its disconnected state. Capture and mode controls are disabled, the
   * slider shows the gray disconnected hint, storage, battery and signal readouts are cleared,
   * alerts stop and all events are removed.
   */
  @Override
  protected void stopTimer() {
    super.stopTimer();

    camcorderFragment.setProgressEnabled(false);
    camcorderFragment.setRecordEnabled(false);

    switchCamButton.setEnabled(false);

    this.sliderFragment.applySliderState(false);
    sliderFragment.setHint(
        getString(R.string.rc_disconnected),
        R.drawable.rc_slide_land_off,
        ColorPalette.grayPalette);

    this.sdSpaceText.setText("N/A");
    this.statusBarFragment.setBatteryLevel(0);
    this.statusBarFragment.setRcSignalLevel(0);

    this.flightInfoButton.setEnabled(false);

    stopVibratorAndSound();

    eventBar.clearEvents();
  }

  @Override
  protected void onNotReadyChanged(boolean isUpdate) {
    super.onNotReadyChanged(isUpdate);

    EventBar.EventItem action = new EventBar.EventItem(
        getString(R.string.rc_not_ready),
        1);

    refreshSliderState(isUpdate);

    if (isUpdate) {
      eventBar.addEvent(action);
    } else {
      eventBar.removeEvent(action);
    }
  }

  @Override
  protected void onTurnCompleted() {
    super.onTurnCompleted();
    // When the orientation is not fixed, each completed turn flips the saved orientation and reloads
    // the control settings.
    if (!device.isOrientationFixed()) {
    if (appPrefs.getDroneFace() == 0) {
          appPrefs.setDroneFace(1);
        } else {
          appPrefs.setDroneFace(0);
        }

        CameraOrientationHint.show(this);

    if (controlFragment != null) {
      controlFragment.loadSettings(this);
      }
    }

    // Re-enables the button that onCheckedChanged disabled when the turn was switched on.
    turn180Button.setEnabled(true);
  }

  @Override
  protected void onTakeoffBatteryLowChanged(boolean isUpdate) {
    super.onTakeoffBatteryLowChanged(isUpdate);
    refreshSliderState(isUpdate);
  }

  /**
   * Blocked capture disables both shutter and record; the end of the block enables both.
   */
  @Override
  protected void onCaptureBlockedChanged(boolean isUpdate) {
    super.onCaptureBlockedChanged(isUpdate);
    if (camcorderFragment != null) {
      camcorderFragment.setProgressEnabled(!isUpdate);
      camcorderFragment.setRecordEnabled(!isUpdate);
    }
  }

  @Override
  protected void onWeakSignalChanged(boolean isWeak) {
    // A weak signal adds an event, vibrates and repeats the weak-signal sound with a 3000 ms gap.
    // Recovery removes the event and calls vibrateRepeat and playSoundCue with the same pattern
    // and sound.
    super.onWeakSignalChanged(isWeak);
    if (isWeak) {
      eventBar.addEvent(new EventBar.EventItem(
          this.getString(R.string.rc_weak_signal),
          2));
      vibratePattern(this.alertVibratePattern);
      playSound(rcWeakSoundId, 3000, true);
    } else {
      eventBar.removeEvent(new EventBar.EventItem(
          this.getString(R.string.rc_weak_signal),
          2));
      vibrateRepeat(this.alertVibratePattern);
      playSoundCue(rcWeakSoundId);
    }
  }

  /**
   * Switches the camera mode and then runs a capture. onPreExecute clicks switchCamButton on the
   * UI thread, and the background wait gives onCameraModeChanged time to arrive. onPostExecute
   * then maps the resulting mode to a snapshot, a recording start or a recording stop.
   */
  private class ModeSwitchTask extends AsyncTask<Integer, Void, Integer> {
    /**
     * Maps the camera mode to the capture action to run.
     * @param desc camera mode
     * @return target action, -1 for invalid target
     */
    private int resolveMode(int desc) {
      // Example: mode 0 gives 1 (snapshot), mode 1 while idle gives 2 (start recording), mode 1
      // while recording gives 3 (stop), and any other mode gives -1.
      int status = -1;
      if (desc == 0) {
        status = 1;
      } else if (desc == 1) {
        status = recording ? 3 : 2;
      }

      return status;
    }

    /**
     * Runs on the background thread. If the camera is not yet in the requested mode, it waits up
     * to 1000 ms on waitLock, which onCameraModeChanged notifies. It then proceeds whether or not
     * the mode changed.
     */
    protected Integer waitForModeChange(Integer... params) {
      int desc = params[0];
      // If the mode already matches, no wait happens. resolveMode reads cameraMode after the wait,
      // not the requested value.
      if (cameraMode != desc) {
        synchronized (waitLock) {
          try {
            waitLock.wait(1000);
          } catch (InterruptedException e) {
          } catch (IllegalMonitorStateException e) {
            return -1;
          }
        }
      }

      return resolveMode(cameraMode);
    }

    protected void dispatchResult(Integer result) {
      // Calls the AsyncTask base onPostExecute, then dispatches 1, 2 or 3 to captureListener; -1
      // and other values run nothing.
      super.onPostExecute(result);
      switch (result) {
      case 1:
        captureListener.onSnapshot();
        break;

      case 2:
        captureListener.onStartRecording();
        break;

      case 3:
        captureListener.onStopRecording();
        break;
      }
    }

    @Override
    protected Integer doInBackground(Integer... params) {
      return waitForModeChange(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
      dispatchResult(result);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // performClick runs the same onClick branch as a tap: it is refused while recording, and
      // otherwise it disables the button until onCameraModeChanged.
      switchCamButton.performClick();
    }
  }
}
