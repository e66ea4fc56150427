/*
 * Base activity for a drone flight screen that ties the video stream, telemetry and RC link to
 * overridable UI callbacks. A control thread reads stick input from subclass getters about every
 * 60 ms, rotates it in headless mode and fills the RC sender. Telemetry events are moved to the UI
 * thread, where the stateFlags bitmask turns raw bits into edge-triggered callbacks and drives a
 * four-state fly state machine. Player frames go to a GL renderer for filters and local recording,
 * to face tracking, or to a background object detector. onCreate wires everything up, onResume and
 * onPause start and stop telemetry and preview, and onDestroy stops the control thread before
 * releasing the RC sender.
 */
package com.dalrorio.efly;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.arcsoft.facetracking.AFT_FSDKEngine;
import com.arcsoft.facetracking.AFT_FSDKError;
import com.arcsoft.facetracking.AFT_FSDKFace;
import com.dalrorio.drone.DroneEvents;
import com.dalrorio.drone.RecorderSet;
import com.dalrorio.drone.SdCardInfo;
import com.dalrorio.detection.Classifier;
import com.dalrorio.detection.ClassifierFactory;
import com.dalrorio.detection.ImageUtils;
import com.dalrorio.device.AppLog;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.device.FlightRecorder;
import com.dalrorio.device.OrientationSensor;
import com.dalrorio.device.SoundPlayer;
import com.dalrorio.device.VibrationController;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.drone.UnknownDevice;
import com.dalrorio.gl.GlRenderThread;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.player.Player;
import com.dalrorio.player.PlayerListenerAdapter;
import com.dalrorio.rc.RcData;
import com.dalrorio.rc.SendControlData;
import com.dalrorio.rc.StickState;
import com.dalrorio.render.DimPipeline;
import com.dalrorio.render.FrameRenderer;
import com.dalrorio.render.IntensePipeline;
import com.dalrorio.render.PinkPipeline;
import com.dalrorio.render.RenderPipeline;
import com.dalrorio.render.SloppyPipeline;
import com.dalrorio.render.StaticPipeline;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.storage.StoragePaths;
import com.dalrorio.widget.VideoOverlayView;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Several fields here, such as motorStatus, flySmState, compassHeading and tolerance, are written
 * on the UI or sensor thread and read on the control thread. Only those marked volatile carry a
 * visibility guarantee on their own, so a new cross-thread field needs the same care.
 */
public abstract class FlyBaseActivity extends ConnectionBaseActivity
        implements android.view.SurfaceHolder.Callback, DroneEvents.Listener,
        Telemetry.TelemetryListener {

    /*
        Flying state machine state
     */
    protected static final int STATE_PRE_TAKEOFF = 100;
    /**
     * Fly state values. updateFlySmTakeoff and updateFlySmHover move between them on telemetry
     * edges, resetFlySm returns to STATE_PRE_TAKEOFF, and the control thread reads the current
     * value to decide tolerance and land-kill.
     */
    protected static final int STATE_TAKEOFF = 101;
    protected static final int STATE_AFTER_TAKEOFF = 102;
    protected static final int STATE_HOVER = 103;

    /**
     * Helper class for rc input control.
     */
    private class ControlThread extends Thread {

        /**
         * Volatile so that the false written by stopControlThread on the UI thread is seen by the
         * loop, which then exits after its current pass and sleep.
         */
        volatile boolean running = true;
        private RcData rcData;
        /**
         * Per-pass stick values, first in view coordinates from the subclass getters, then rotated
         * in place when headless mode is active.
         */
        private float throttle, aileron, elevator, yaw;

        ControlThread() {
            rcData = new RcData();
            this.setName("Control Thread");
        }

        @Override
        public void run() {

            // Each pass reads input, optionally rotates it and sends it, then sleeps 60 ms, so the
            // rate is a little under 17 sends per second once processing time is added.
            while (running) {

                //get user intent in view coordinate
                if (paused) {
                    // While the activity is paused the loop keeps running and, if connected and
                    // telemetry is ready, still sends packets, but with all four sticks at zero.
                    throttle = 0;
                    elevator = 0;
                    aileron = 0;
                    yaw = 0;
                } else {
                    throttle = getThrottleInput();
                    aileron = getAileronInput();
                    elevator = getElevatorInput();
                    yaw = getYawInput();
                }

                // Headless mode rotates the stick vector by the angle between the heading captured
                // at lock and the current heading. With a diff of 90°, sin = 1 and cos = 0, so the
                // new elevator is -aileron and the new aileron is the old elevator. The ±0.2 dead
                // zone is applied after rotation, so small cross-axis leftovers are zeroed.
                if (device.isHeadlessModeSupported() && headingLocked) {
                    // gyroYaw plus the offset captured at lock gives a gyro-based heading that
                    // matched compassHeading at the lock moment.
                    float heading = DeviceUtils.normalizeAngle(gyroYaw + yawOffset);
                    // The signed difference drives the rotation: a diff of 0 leaves the sticks
                    // unchanged, while a diff of 180 makes v1 equal to minus elevator and v2 equal
                    // to minus aileron.
                    float diff = DeviceUtils.angleDiff(compassHeading, heading);
                    double rad = Math.toRadians(diff);
                    double sin = Math.sin(rad);
                    double cos = Math.cos(rad);

                    // rotate intent to quadcopter coordinate
                    double v1 = elevator * cos - aileron * sin;
                    double v2 = elevator * sin + aileron * cos;

                    // The rotated values overwrite the raw input before the dead zone, so a pure
                    // forward push at 45 degrees becomes about 0.71 on each axis and both survive
                    // the ±0.2 cut.
                    elevator = (float) v1;
                    aileron = (float) v2;
                    //dead zone
                    if (elevator > -0.2f && elevator < 0.2f) {
                        elevator = 0.0f;
                    }
                    if (aileron > -0.2f && aileron < 0.2f) {
                        aileron = 0.0f;
                    }
                }

                // Packets are sent only after the connection is up and the first flight status has
                // set telemetryReady, so no stick data reaches the sender before the motor state
                // is known.
                if (connected && telemetryReady) {

                    if (device.isHeadlessModeSupported()) {
                        //start compass offset
                        if (!headingLocked) {
                            // Locking needs motors on and non-zero readings from both sources, so
                            // a heading of exactly 0 delays locking until either value changes.
                            if (motorStatus == motorStateOn
                                    && compassHeading != 0
                                    && gyroYaw != 0) {
                                // Example: compass 90 and gyro 30 give an offset of 60, so the
                                // gyro heading equals the compass heading at lock and the first
                                // diff is 0.
                                yawOffset = DeviceUtils.normalizeAngle(compassHeading - gyroYaw);
                                headingLocked = true;
                            }
                        }
                        // Clearing the lock when motors stop means the next motor start captures a
                        // fresh offset instead of reusing the old one.
                        if (motorStatus == motorStateOff) {
                            headingLocked = false;
                        }
                    }

                    // Elevator is negated when packed, so a positive elevator from the getters is
                    // sent as negative pitch.
                    rcData.set(throttle, aileron, -elevator, yaw);

                    //only enable tol when not takeoff yet
                    if (device.isTolEnabled()
                            && (flySmState == STATE_PRE_TAKEOFF || flySmState == STATE_TAKEOFF)) {
                        // Tolerance turns on only when the device enables it and the state is
                        // before or during takeoff. If the device does not enable it in those
                        // states, tolerance keeps whatever value it had.
                        tolerance = true;
                    }
                    //set tol to normal
                    if (flySmState == STATE_AFTER_TAKEOFF || flySmState == STATE_HOVER) {
                        // Once airborne or hovering, tolerance is forced off on every pass
                        // regardless of the device setting.
                        tolerance = false;
                    }

                    // Land-kill comes from the subclass but is forced off in STATE_PRE_TAKEOFF so
                    // it cannot apply before takeoff starts.
                    boolean finalLandKill = isLandKillEnabled();
                    if (flySmState == STATE_PRE_TAKEOFF) {
                        finalLandKill = false;
                    }
                    // The two zero values and the first two false flags are fixed here; only mode,
                    // motorStatus, tolerance, land-kill and manualOverride vary per pass.
                    rcSender.fillControlData(rcData, mode, motorStatus, 0,
                            0, tolerance, false, false,
                            finalLandKill, manualOverride);
                    logRcStatus(rcData);
                }
                // An interrupt only cuts the sleep short; the loop ends solely through the running
                // flag.
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Millisecond timings handed to vibratePattern; the alert pattern spans 3900 ms in total.
     */
    protected final static long[] alertVibratePattern = new long[]{
            0, 300, 1000, 300, 1000, 300, 1000};
    /**
     * The warning pattern spans 6000 ms in total, with the later pauses longer than the early
     * ones.
     */
    protected final static long[] warningVibratePattern = new long[]{0, 200, 200, 200, 200,
            200, 600, 800, 500, 800, 500, 800, 1000};
    /**
     * The pattern has one-second resolution, so two outputs created in the same second share a
     * base name and createOutputFile adds a numeric suffix.
     */
    private final static SimpleDateFormat fileNameFormat = new SimpleDateFormat(
            "yyyyMMdd_HHmmss");
    /**
     * Static, so every GlRenderThread built in surfaceCreated shares the same render settings
     * object across surface recreations.
     */
    private static GlRenderThread.RenderState renderSettings = new GlRenderThread.RenderState();
    protected boolean tolerance;
    protected int cameraMode;
    protected int flightState;
    protected boolean faceTrackingEnabled;
    protected boolean faceDetectActive;
    protected Thread initThread;
    private FlightRecorder telemetryLogger;
    private boolean chronometerRunning;
    private SendControlData rcSender;
    private VibrationController vibratorHelper;
    private SoundPool soundPool;
    private SoundPlayer soundPlayer;
    /**
     * Seconds of the current recording, advanced by timerTask and resynced from the camera by the
     * recording-time reply.
     */
    private int recordSeconds;
    private ControlThread controlThread;
    /**
     * Mode requested by setCameraMode; it becomes cameraMode only when the mode-switch reply
     * reports success.
     */
    private int pendingMode;
    private FrameRenderer frameProcessor;
    private GlRenderThread glRenderThread;
    private Player videoPlayer;
    private VideoOverlayView overlayView;
    private Classifier objectDetector;
    /**
     * Side length of the square detector input, set by the background init thread and used for the
     * crop window and result scaling.
     */
    private int detectorInputSize;
    private int previewWidth;
    private int previewHeight;
    /**
     * Maps the full preview into the detector square; rebuilt whenever the preview size changes.
     */
    private Matrix previewMatrix;
    /**
     * Set before a frame is posted to the inference thread and cleared when that run ends, so
     * frames arriving in between are dropped rather than queued.
     */
    private volatile boolean inferenceBusy;
    private Handler inferenceHandler;
    private HandlerThread inferenceThread;
    protected ImageView previewImage;
    protected int shutterSoundId;
    protected int videoStartSoundId;
    protected int lowBatSoundId;
    protected int criticalBatSoundId;
    protected int rcWeakSoundId;
    protected int focusSoundId;
    protected int delayHintSoundId;
    protected Chronometer flightTimer;
    protected boolean manualOverride;
    protected AppSettings appPrefs;
    protected DeviceInfo device;
    protected RecorderSet.UrlResolver videoRecorder;
    protected boolean paused;
    protected boolean recording;
    protected int motorStatus;
    private final int maxFps = 60;
    /**
     * Milliseconds after a shutter reply before cameraReady is set again.
     */
    private final int cameraReadyDelay = 688;
    /*
        Flying state machine
     */
    protected volatile int flySmState = STATE_PRE_TAKEOFF;
    /**
     * 200 is the idle value; onFlightStatus moves it to 201 while mode 2 is reported and to 202
     * after the turn callback.
     */
    protected int turnState = 200;
    /**
     * elapsedRealtime at the last chronometer stop; 0 means the timer has not been stopped yet, so
     * the next start uses a fresh base.
     */
    private long pauseElapsed = 0;

    /**
     * One latched bit per warning so each callback fires only when its condition changes. The bit
     * positions are local to this class and do not match the telemetry bits; sensor bit 0, for
     * example, is stored in BIT_MAG_ERROR at bit 7.
     */
    private int stateFlags = 0;
    private final static int BIT_CRASH = 1;
    private final static int BIT_MAG_INTERFERENCE = 1 << 1;
    private final static int BIT_FLY_SM_RESET = 1 << 2;
    private final static int BIT_ELEVATION_TOO_HIGH = 1 << 5;
    private final static int BIT_INITIALIZING = 1 << 3;
    private final static int BIT_MAG_ERROR = 1 << 7;
    private final static int BIT_ACCEL_ERROR = 1 << 6;
    private final static int BIT_BARO_ERROR = 1 << 8;
    private final static int BIT_NOT_READY = 1 << 21;
    private final static int BIT_GYRO_CALIBRATION_REQUIRED = 1 << 19;
    private final static int BIT_RSSI_WEAK = 1 << 16;
    private final static int BIT_BAT_LOW = 1 << 14;
    private final static int BIT_BAT_CRITICAL = 1 << 15;
    private final static int BIT_TAKEOFF_BATTERY_LOW = 1 << 20;
    private final static int BIT_VIDEO_STORAGE_LOW = 1 << 13;
    private final static int BIT_PHOTO_STORAGE_LOW = 1 << 12;
    private final static int BIT_SD_CARD_ERROR = 1 << 9;
    private final static int BIT_SONAR_ERROR = 1 << 10;
    private final static int BIT_OPTIC_FLOW_ERROR = 1 << 11;
    private final static int BIT_TAKEOFF_CHANGE = 1 << 17;
    private final static int BIT_HOVER_CHANGE = 1 << 18;
    /**
     * Sent as the mode field of each RC packet by the control thread.
     */
    protected int mode = 0;
    protected boolean started = false;
    protected boolean cameraReady = false;
    protected int motorStateOff = 0;
    protected int motorStateOn = 1;
    /**
     * Volatile because it is set from onEvent and read by the control thread; it is reset on
     * connection loss so the first-status logic runs again.
     */
    protected volatile boolean telemetryReady = false;
    /**
     * Lets the first successful free-space reply mark the camera ready without waiting for a
     * shutter reply.
     */
    private boolean firstRun = true;
    private Telemetry telemetry = Telemetry.createInstance();
    protected Handler handler = new Handler();
    /**
     * Flight value before the most recent change; stays -1 until the reported flight value changes
     * for the first time.
     */
    protected int previousFlight = -1;
    /**
     * -1 until the first free-space reply. Because -1 is below both the 20 and 10 thresholds,
     * takePhoto and startVideoRecording refuse until a reply arrives.
     */
    protected long sdFreeSpace = -1;
    protected boolean recordToggle = false;
    private AFT_FSDKEngine faceEngine = new AFT_FSDKEngine();
    protected boolean faceEngineReady = false;
    protected boolean highApi = false;
    /**
     * Tracking corrections written by updateFaceTarget; the on flags are cleared by faceClearTask
     * or when tracking is inactive.
     */
    protected StickState rcAdjust = new StickState();
    private List<AFT_FSDKFace> faces = new ArrayList<AFT_FSDKFace>();
    /**
     * Face rectangles normalized to 0..1 of the frame, with index selecting the target used by
     * updateFaceTarget.
     */
    private RectHolder faceRects = new RectHolder();
    private volatile boolean modelLoaded = false;
    private Bitmap previewBitmap = null;
    private Bitmap overlayBitmap = null;
    private LabeledRectList objectRects = new LabeledRectList();
    protected volatile boolean inferenceAllowed = true;
    /**
     * Volatile because the orientation listener writes it and the control thread reads it.
     */
    private volatile float compassHeading = 0;
    /**
     * Set on the UI thread by onHeadingUpdate; yawOffset and headingLocked below are written only
     * by the control thread.
     */
    private float gyroYaw = 0;
    private float yawOffset = 0;
    private boolean headingLocked = false;
    private OrientationSensor headingSensor = new OrientationSensor();
    /**
     * Runs once a second and reposts itself whether or not recording is active, so the chain
     * continues until stopTimer or another removeCallbacks stops it.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                recordSeconds += 1;
                onRecordingProgress(true, recordSeconds);
                // Recording is stopped at 895 seconds, that is 14 minutes 55 seconds of counted
                // time.
                if (recordSeconds >= 895) {
                    stopVideoRecording();
                }
            }
            // Removing first keeps at most one pending instance even if the task was also posted
            // elsewhere.
            handler.removeCallbacks(timerTask);
            handler.postDelayed(timerTask, 1000);
        }
    };
    /**
     * Polls free space every 5 seconds while recording and connected; once either is false it
     * stops reposting, so recording start must post it again.
     */
    private Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            // The free-space reply lands in onCommandResult case 9, which can stop recording
            // through onSdFreeSpace when space runs low.
            if (recording && connected) {
                /*
                    poll status while recording
                 */
                videoRecorder.queryFreeSpace(FlyBaseActivity.this);
                handler.postDelayed(statusTask, 5000);
            }
        }
    };
    /**
     * Posted with a device-specific delay when a frame has no face, and cancelled when a face
     * reappears, so a brief miss does not drop the tracking corrections at once.
     */
    private Runnable faceClearTask = new Runnable() {
        @Override
        public void run() {
            rcAdjust.horizontalOn = false;
            rcAdjust.verticalOn = false;
        }
    };
    private PlayerListenerAdapter frameListener = new PlayerListenerAdapter() {

        @Override
        public void onPlaybackCompleted() {
            if (connected) {
                videoPlayer
                        .play(cameraMode == 0 ? videoRecorder.getVideoStreamUrl()
                                : videoRecorder.getPhotoStreamUrl());
            }
        }

        @Override
        public void onFrameAvailable(int width, int height, byte[] data) {

            // RGBA frames carry 4 bytes per pixel, e.g. 640x480 gives 1,228,800 bytes. Any buffer
            // of another size is treated as NV21 and handed to detectFaces instead.
            if (data.length == width * height * 4) {

                //dispatch( without copy ) frame to renderer
                frameProcessor.updateFrame(data, width, height);

                if (glRenderThread != null) {
                    // Each RGBA frame asks the GL thread to draw one frame, stamped with the
                    // current monotonic time.
                    glRenderThread.getHandler().sendDoFrame(System.nanoTime());
                }

                // The return means an RGBA frame goes to rendering and object detection only, not
                // to face detection.
                onPreviewFrame(width, height, data);
                return;
            }
            detectFaces(width, height, data);
        }
    };
    private Runnable cameraReadyTask = new Runnable() {
        @Override
        public void run() {
            Log.i("FlyBaseActivity", "camera operation allowed");
            cameraReady = true;
        }
    };
    /**
     * Maps filter codes 1 to 5 to pipelines, and getFilter maps them back; an unlisted code leaves
     * the current pipeline in place.
     */
    protected CameraToneFragment.FilterListener toneListener = new CameraToneFragment.FilterListener() {
        @Override
        public void onFilterChanged(int filter) {
            // Code 0 installs a plain pipeline without calling init, unlike the filtered pipelines
            // below.
            if (filter == 0) {
                frameProcessor.setPipeline(new RenderPipeline());
                return;
            }

            RenderPipeline pipe = null;
            switch (filter) {
                case 1:
                    pipe = new DimPipeline();
                    break;
                case 2:
                    pipe = new IntensePipeline();
                    break;
                case 3:
                    pipe = new StaticPipeline();
                    break;
                case 4:
                    pipe = new PinkPipeline();
                    break;
                case 5:
                    pipe = new SloppyPipeline();
                    break;
            }
            if (pipe != null) {
                pipe.init(getApplicationContext());
                frameProcessor.setPipeline(pipe);
            }
        }
    };
    /**
     * Updates compassHeading from the orientation sensor unless isHeadingLocked reports true; in
     * this class it reports false, so updates continue while flying.
     */
    private OrientationSensor.OrientationListener headingListener = new OrientationSensor.OrientationListener() {
        @Override
        public void onAzimuthChanged(float azimuth) {
            if (!isHeadingLocked()) {
                compassHeading = azimuth;
            }
        }

        @Override
        public void onAccuracyChanged(int accuracy) {

        }
    };

    /**
     * Clears the flag and joins, so once it returns no more fillControlData calls come from the
     * thread. An interrupted join is logged and the reference is dropped anyway.
     */
    private void stopControlThread() {
        if (controlThread != null) {
            controlThread.running = false;
            try {
                controlThread.join();
            } catch (InterruptedException e) {
                Log.e("FlyBaseActivity", "mControlThread:" + e.getMessage());
            }
            controlThread = null;
        }
    }

    /**
     * Takes the sender that matches the current device; called again from checkDeviceChanged when
     * the connected device differs.
     */
    private void initRcSender() {
        rcSender = device.getRcSender();
        rcSender.init("app=efly");
        AppLog.log("rc-sender :" + rcSender.toString());
    }

    private void initRecorder() {
        videoRecorder = device.getUrlResolver();
        videoRecorder.init(this, "rssi");
        AppLog.log("rc-sender :" + videoRecorder.toString());
    }

    /**
     * The player object is reused across device changes but reinitialized, and a fresh
     * FrameRenderer with the plain pipeline is created each time, so a chosen filter resets.
     */
    private void initPlayer() {
        if (videoPlayer == null) {
            videoPlayer = Player.create(Player.TYPE_MJPEG);
        }
        videoPlayer.initialize(this, 1, false);

        final SurfaceView playerSurface = getSurfaceView();
        playerSurface.getHolder().addCallback(this);
        videoPlayer.setSurfaceView(playerSurface);
        videoPlayer.setListener(frameListener);

        // frameProcessor must exist before frames arrive, because onFrameAvailable and the GL
        // thread both use it.
        frameProcessor = new FrameRenderer(new RenderPipeline());
        videoPlayer.enableNv21Notify(true);
        videoPlayer.enableRgba(true);
        AppLog.log("rtvplayer :" + videoPlayer.toString());
    }

    /**
     * Stops any playing stream, then starts the stream for the current camera mode 200 ms later;
     * the delayed task checks only that the player still exists.
     */
    private void showPreview() {
        AppLog.log("showPreview");
        if (connected) {
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                videoPlayer.stop();
            }

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    AppLog.log("showPreview play");
                    if (videoPlayer != null) {
                        videoPlayer.play(cameraMode == 0 ? videoRecorder.getVideoStreamUrl()
                                : videoRecorder.getPhotoStreamUrl());
                    }
                }
            }, 200);
        }
    }

    private void stopPlayer() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.stop();
        }
    }

    /**
     * Started in onResume and destroyed in onPause, so telemetry events stop while the screen is
     * hidden.
     */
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

    /**
     * The pool allows up to three sounds at once on the music stream; loadSounds fills the sound
     * id fields before the player wraps the pool.
     */
    private void initSound() {
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        loadSounds(soundPool);
        soundPlayer = new SoundPlayer(soundPool);
    }

    private void releaseSound() {
        soundPool.release();
        soundPool = null;
        soundPlayer.release();
        soundPlayer = null;
    }

    /**
     * The engine is initialized only when isLollipop is true, and only a result code of 0 marks it
     * ready; otherwise detectFaces skips detection.
     */
    private void initFaceEngine() {
        boolean result = false;
        if (eFlyApplication.isLollipop()) {
            AFT_FSDKError err = faceEngine.AFT_FSDK_InitialFaceEngine(
                    "YOUR_ARCSOFT_APP_ID", "YOUR_ARCSOFT_FT_KEY", 5, 16, 2);
            Log.i("FlyBaseActivity", "face tracking initial =" + err.getCode());
            if (err.getCode() == 0) {
                result = true;
            }
        }

        faceEngineReady = result;
    }

    private void uninitFaceEngine() {
        if (!eFlyApplication.isLollipop())
            return;

        AFT_FSDKError err = faceEngine.AFT_FSDK_UninitialFaceEngine();
        Log.i("FlyBaseActivity", "face tracking uninitial =" + err.getCode());
    }

    /**
     * Loads the object detector on a separate thread so onCreate is not blocked; highApi is true
     * on API 26 and above.
     */
    private void initDetector() {
        if (!eFlyApplication.isLollipopOrAbove()) {
            highApi = false;
            return;
        }

        // Below the isLollipopOrAbove check nothing is loaded, and onPreviewFrame returns early
        // for the same condition.
        highApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

        if (initThread == null) {
            initThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Guards against a second load when the detector is already in place.
                    if (modelLoaded) return;

                    objectDetector = ClassifierFactory.create(FlyBaseActivity.this,
                            ClassifierFactory.ModelType.TF_OD_API);
                    detectorInputSize = ClassifierFactory.getInputSize();

                    //bitmap used for inference
                    overlayBitmap = Bitmap.createBitmap(detectorInputSize, detectorInputSize,
                            Bitmap.Config.ARGB_8888);

                    // Inference runs on its own looper so recognizeImage does not block the player
                    // callback thread.
                    inferenceThread = new HandlerThread("inference");
                    inferenceThread.start();
                    inferenceHandler = new Handler(inferenceThread.getLooper());
                    // Set last, after the detector, bitmap and handler exist; onPreviewFrame reads
                    // this volatile flag first, so it never sees a half-built set.
                    modelLoaded = true;
                }
            });
        }

        initThread.start();
    }

    /**
     * Joins the init thread first so release cannot run while the model is still loading.
     */
    private void releaseDetector() {
        if (!eFlyApplication.isLollipopOrAbove()) return;

        if (initThread != null) {
            try {
                initThread.join();
            } catch (InterruptedException e) {
            }
        }

        if (inferenceThread != null) {
            // quitSafely lets the inference task already queued finish before the join returns.
            inferenceThread.quitSafely();
            try {
                inferenceThread.join();
                inferenceThread = null;
                inferenceHandler = null;
            } catch (InterruptedException e) {
                Log.e("FlyBaseActivity", "error :" + e.getMessage());
            }
        }

        if (objectDetector != null) {
            objectDetector.close(this);
        }

        if (previewBitmap != null) {
            previewBitmap.recycle();
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
        }

        modelLoaded = false;
    }

    /**
     * Each query's reply comes back through onCommandResult, which updates camera mode, recording
     * state and free space.
     */
    private void registerRecorderListeners() {
        if (connected && !paused) {
            videoRecorder.queryDeviceStatus(this);
            videoRecorder.queryRecordTime(this);
            videoRecorder.queryCameraMode(this);
            videoRecorder.queryRecordToggle(this);
            videoRecorder.queryCameraSettings(this);
            videoRecorder.queryFreeSpace(this);
        }
    }

    /**
     * Compares the device derived from the current WiFi SSID with the stored one and rebuilds
     * player, RC sender and recorder only when they differ.
     */
    private void checkDeviceChanged() {
        DeviceInfo info = DeviceInfo.fromSsid(DeviceUtils.getWifiInfo(this).getSSID());
        if (!info.equals(device)) {
            AppLog.log("device changed :" + info.toString());
            device = info;
            initPlayer();
            initRcSender();
            initRecorder();
        }
    }

    /**
     * Edge-triggered: onPhotoStorageLowChanged fires only when the BIT_PHOTO_STORAGE_LOW slot
     * actually changes.
     */
    private void raisePhotoStorageLow() {
        if ((stateFlags & BIT_PHOTO_STORAGE_LOW) != BIT_PHOTO_STORAGE_LOW) {
            onPhotoStorageLowChanged(true);
            stateFlags |= BIT_PHOTO_STORAGE_LOW;
        }
    }

    private void clearPhotoStorageLow() {
        if ((stateFlags & BIT_PHOTO_STORAGE_LOW) == BIT_PHOTO_STORAGE_LOW) {
            onPhotoStorageLowChanged(false);
            stateFlags &= ~BIT_PHOTO_STORAGE_LOW;
        }
    }

    /**
     * Edge-triggered: onVideoStorageLowChanged fires only when the BIT_VIDEO_STORAGE_LOW slot
     * actually changes.
     */
    private void raiseVideoStorageLow() {
        if ((stateFlags & BIT_VIDEO_STORAGE_LOW) != BIT_VIDEO_STORAGE_LOW) {
            onVideoStorageLowChanged(true);
            stateFlags |= BIT_VIDEO_STORAGE_LOW;
        }
    }

    private void clearVideoStorageLow() {
        if ((stateFlags & BIT_VIDEO_STORAGE_LOW) == BIT_VIDEO_STORAGE_LOW) {
            onVideoStorageLowChanged(false);
            stateFlags &= ~BIT_VIDEO_STORAGE_LOW;
        }
    }

    /**
     * Runs on NV21 frames from the player. Detected faces become normalized rectangles that feed
     * the overlay and, when tracking, updateFaceTarget.
     */
    private void detectFaces(int width, int height, byte[] data) {
        if (!eFlyApplication.isLollipop()) return;

        // Reads as (tracking enabled and engine ready) or (detection active and engine ready and
        // gesture mode 0).
        if (faceTrackingEnabled && faceEngineReady
                || faceDetectActive
                && faceEngineReady
                && /* follow */appPrefs.getGestureMode() == 0) {

            // 2050: NV21 frame format
            AFT_FSDKError err = faceEngine.AFT_FSDK_FaceFeatureDetect(data, width, height,
                    2050, faces);

            // Only a successful call with at least one face rebuilds the rectangles; any other
            // result clears them and schedules the delayed clear.
            if (faces.size() >= 1 && err.getCode() == 0) {
                handler.removeCallbacks(faceClearTask);
                faceRects.rects.clear();
                // Index 0 makes the first detected face the tracking target.
                faceRects.index = 0;
                for (int i = 0; i < faces.size(); i++) {
                    Rect r = faces.get(i).getRect();
                    // Pixel bounds become frame fractions, e.g. a left edge of 160 in a 640-wide
                    // frame gives 0.25.
                    RectF faceRect = new RectF(
                            /** width **/
                            r.left * 1f / width,
                            /** height **/
                            r.top * 1f / height,
                            /** width **/
                            r.right * 1f / width,
                            /** height **/
                            r.bottom * 1f / height
                    );
                    faceRects.rects.add(faceRect);
                }

                if (faceTrackingEnabled) {
                    updateFaceTarget(faceRects);
                }

                if (overlayView != null) {
                    overlayView.setRect(faceRects);
                }

            } else {
                // Each empty frame posts another delayed clear without removing earlier ones; all
                // pending copies are cancelled once a face is found.
                faceRects.rects.clear();
                if (device != null) {
                    handler.postDelayed(faceClearTask, device.getFaceClearDelay());
                }
            }

            // The engine fills this reused list on each call, so it is emptied afterwards.
            faces.clear();
        } else {
            // With neither mode active, corrections stop at once instead of after the delay.
            handler.removeCallbacks(faceClearTask);
            rcAdjust.horizontalOn = false;
            rcAdjust.verticalOn = false;
            faceRects.rects.clear();
        }
    }

    /**
     * Masks two ints; with a right operand of 1 it extracts the lowest bit.
     */
    private int bitAnd(int left, int right) {
        return (left) & (right);
    }

    /**
     * Runs on RGBA frames. It builds the detector input from the frame, either a crop or the whole
     * frame scaled, and posts inference to the background thread, dropping frames while one is in
     * flight.
     */
    private void onPreviewFrame(final int width, final int height, byte[] data) {
        if (!eFlyApplication.isLollipopOrAbove()) return;

        // With detection off, the old results are emptied so the overlay shows no boxes.
        if (!faceDetectActive) {
            objectRects.items.clear();
            return;
        }
        // The detector, its bitmap and its thread come from the background load.
        if (!modelLoaded) {
            return;
        }

        // initial everything
        if (previewHeight != height || previewWidth != width) {
            // Also runs on the first frame, since the stored size starts at 0; the bitmap must
            // match the buffer size for copyPixelsFromBuffer.
            Log.i("FlyBaseActivity", "preview size changed");
            //big bitmap
            previewBitmap =
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            previewWidth = width;
            previewHeight = height;
            // No rotation and the false flag are passed, so the whole frame is scaled into the
            // square.
            previewMatrix = ImageUtils.getTransformationMatrix(
                    previewWidth, previewHeight, detectorInputSize, detectorInputSize,
                    0, false);
        }

        // Only one inference runs at a time; this frame is discarded.
        if (inferenceBusy) {
            return;
        }

        // Set before drawing into overlayBitmap, because the inference thread reads that same
        // bitmap and has finished with it once the flag was false.
        inferenceBusy = true;
        // The buffer is wrapped without copying and must hold at least width times height times 4
        // bytes.
        previewBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));

        // overlayBitmap is the detector input; drawing into it replaces the previous frame's
        // content.
        Canvas canvas = new Canvas(overlayBitmap);

        // tracked and the offsets tell the inference task whether results must be shifted back
        // from crop coordinates.
        boolean tracked = false;
        int xOffset = 0;
        int yOffset = 0;
        //center tracking
        if (/* follow */appPrefs.getGestureMode() == 1) {

            //center of screen
            int centerX = width / 2;
            // Centers a square the size of the detector input. Example: 1280x720 with input 300
            // gives left 490, right 790, top 210, bottom 510.
            int leftOff =
                    centerX - detectorInputSize / 2;
            int rightOff =
                    centerX + detectorInputSize / 2;
            int centerY = height / 2;
            int topOff =
                    centerY - detectorInputSize / 2;
            int bottomOff =
                    centerY + detectorInputSize / 2;
            // The crop is exactly input-sized, so it is copied 1:1 into the detector square and
            // results need only the offset added.
            Rect crop = new Rect(leftOff, topOff,
                    rightOff, bottomOff);

            //crop window relative to the image
            RectF winRect = new RectF();
            // The same window as frame fractions for the overlay indicator, e.g. 490/1280 gives
            // left 0.383.
            float winWidth = width * 1f;
            winRect.left = leftOff / winWidth;
            winRect.right = rightOff / winWidth;
            float winHeight = height * 1f;
            winRect.top = topOff / winHeight;
            winRect.bottom = bottomOff / winHeight;

            canvas.drawBitmap(previewBitmap,
                    crop, new Rect(0, 0, detectorInputSize, detectorInputSize),
                    null);
            // overlayView is dereferenced here without a null check, so setOverlayView must run
            // before detection in this gesture mode.
            overlayView.setIndicatorRect(winRect);
            tracked = true;
            xOffset = leftOff;
            yOffset = topOff;
        } else {
            overlayView.setIndicatorRect(null);
            // With a face present, small faces get an input-sized crop centered on them; large
            // faces or no face use the full frame.
            if (faceRects.rects.size() != 0) {
                RectF f = faceRects.rects.get(0);
                Log.i("FlyBaseActivity", "face rect width :"
                        + (int) (f.width() * width)
                        + ",height :"
                        + (int) (f.height() * height));
                //crop around small objects only
                final int cropThreshold = 120;
                // Example: a face 0.08 wide on a 1280 frame is 102 px, at or under 120, so it is
                // cropped; 0.1 wide is 128 px and uses the full frame.
                int wi = (int) (f.width() * width);
                if (wi <= cropThreshold) {
                    int xOff = (int) (f.centerX() * width);
                    int yOff = (int) (f.centerY() * height);
                    //middle from small picture to orig picture
                    int leftOff = xOff - detectorInputSize / 2;
                    int rightOff = xOff + detectorInputSize / 2;
                    int topOff = yOff - detectorInputSize / 2;
                    int bottomOff = yOff + detectorInputSize / 2;
                    // Left and top overflow shift the window right or down and keep its size, e.g.
                    // center 100 with input 300 gives left -50, right 250, then 0 and 300. Right
                    // and bottom overflow only clamp, which can shrink the window.
                    if (leftOff < 0) {
                        rightOff +=
                                Math.abs(0
                                        - leftOff);
                        leftOff = 0;
                    }
                    if (topOff < 0) {
                        bottomOff +=
                                Math.abs(0
                                        - topOff);
                        topOff = 0;
                    }
                    if (rightOff > width) {
                        rightOff = width;
                    }
                    if (bottomOff > height) {
                        bottomOff = height;
                    }
                    // A shrunken window is stretched to the full detector square, so box offsets
                    // are then only approximately mapped back.
                    Rect crop =
                            new Rect(leftOff, topOff, rightOff,
                                    bottomOff);

                    canvas.drawBitmap(
                            previewBitmap,
                            crop,
                            new Rect(0, 0, detectorInputSize,
                                    detectorInputSize), null);
                    tracked = true;
                    xOffset = leftOff;
                    yOffset = topOff;
                } else {
                    // Large face: the whole frame is scaled into the square through previewMatrix.
                    canvas.drawBitmap(previewBitmap, previewMatrix, null);
                }
            } else {
                canvas.drawBitmap(previewBitmap, previewMatrix, null);
            }
        }

        // Shows the exact image handed to the detector.
        if (previewImage != null) {
            previewImage.setImageBitmap(overlayBitmap);
        }

        // Final copies so the posted task sees this frame's crop choice even if later frames
        // change the locals.
        final boolean croppedCopy = tracked;
        final int cropLeft = xOffset;
        final int cropTop = yOffset;
        // All further work happens on the inference thread; inferenceBusy is the only handshake
        // with the next frame.
        inferenceHandler.post(new Runnable() {
            // Greedy suppression: each pair with IoU above 0.2 loses one box. Example: two 10x10
            // boxes offset by 5 overlap 50 over a union of 150, IoU 0.33, so one is removed.
            private void suppressOverlaps(ArrayList<Classifier.Recognition> list) {
                ArrayList<Integer> delList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    if (delList.contains(i)) {
                        continue;
                    }

                    // The outer box is skipped once marked, and marking it breaks the inner loop,
                    // so no index is marked twice.
                    Classifier.Recognition recS = list.get(i);
                    for (int j = i + 1; j < list.size(); j++) {
                        if (delList.contains(j)) {
                            continue;
                        }
                        Classifier.Recognition r = list.get(j);
                        RectF s = recS.getLocation();
                        RectF r1 = r.getLocation();

                        // setIntersect leaves overlap empty when boxes do not meet, so overlapSize
                        // is 0 and hasOverlap is false.
                        RectF overlap = new RectF();
                        boolean hasOverlap = overlap.setIntersect(s, r1);
                        float overlapSize = overlap.width() * overlap.height();
                        float unionSize = s.width() * s.height() + r1.width() * r1.height()
                                - overlapSize;
                        float iou = overlapSize / unionSize;
                        // When the outer box is more confident, the inner one is dropped unless
                        // the inner one is titled phonehandw, in which case the outer is dropped.
                        // With equal or lower confidence the outer box is dropped.
                        if (hasOverlap && iou > 0.2f) {
                            if (recS.getConfidence() > r.getConfidence()) {
                                if (r.getTitle().equals("phonehandw")) {
                                    delList.add(i);
                                    break;
                                }
                                delList.add(j);
                            } else {
                                delList.add(i);
                                break;
                            }
                        }
                    }
                }

                // remove from the highest index so earlier removals do not shift later ones
                Collections.sort(delList, Collections.reverseOrder());
                // intValue forces removal by index rather than by object value.
                for (Integer i : delList) {
                    list.remove(i.intValue());
                }
            }

            @Override
            public void run() {

                final long startTime = SystemClock.uptimeMillis();
                final List<Classifier.Recognition> results = objectDetector.recognizeImage(overlayBitmap);
                final long endTime = SystemClock.uptimeMillis();

                // Results are rebuilt from scratch on each run, so boxes from the previous frame
                // disappear.
                objectRects.items.clear();
                ArrayList<Classifier.Recognition> filtered = new ArrayList<Classifier.Recognition>();
                for (Classifier.Recognition recognition : results) {
                    // Kept when the box has a location and confidence at least 0.508, or when the
                    // title is phonehandw with confidence above 0.288; anything titled head is
                    // discarded.
                    if ((recognition.getLocation() != null
                            && recognition.getConfidence() >= 0.508f)
                            || (recognition.getConfidence() > 0.288f
                            && recognition.getTitle().equals("phonehandw"))) {
                        if (!recognition.getTitle().equals("head"))
                            filtered.add(recognition);
                    }
                }


                suppressOverlaps(filtered);

                for (final Classifier.Recognition recognition :
                        filtered) {
                    // phonehandw boxes take part in suppression but are shown only in develop
                    // mode.
                    if (appPrefs.isDevelopMode() || !"phonehandw".equals(recognition.getTitle())) {
                        RectF s = recognition.getLocation();

                        LabeledRectList.LabeledRect lr = new LabeledRectList.LabeledRect();
                        lr.label = recognition.getTitle();
                        lr.confidence = recognition.getConfidence();
                        lr.rect = new RectF();
                        // Cropped input: detector pixels are crop pixels, so the crop offset is
                        // added and the sum divided by frame size, e.g. left 50 with crop left 490
                        // on 1280 gives 0.422.
                        if (croppedCopy) {
                            lr.rect.left = (s.left + cropLeft) / (width * 1f);
                            lr.rect.right = (s.right + cropLeft) / (width * 1f);
                            lr.rect.top = (s.top + cropTop) / (height * 1f);
                            lr.rect.bottom = (s.bottom + cropTop) / (height * 1f);
                        } else {
                            // Full-frame input: the frame was scaled into the square, so dividing
                            // by the input size gives frame fractions directly.
                            lr.rect.left = s.left / (detectorInputSize * 1f);
                            lr.rect.right = s.right / (detectorInputSize * 1f);
                            lr.rect.top = s.top / (detectorInputSize * 1f);
                            lr.rect.bottom = s.bottom / (detectorInputSize * 1f);
                        }
                        objectRects.items.add(lr);
                    }
                }

                // Subclasses are notified only when at least one box survived filtering; the
                // overlay is updated either way.
                if (objectRects.items.size() >= 1) {
                    onObjectsDetected(objectRects);
                }

                if (overlayView != null) {
                    overlayView.setObjectRect(objectRects);
                }

                // Cleared last so the next frame cannot overwrite overlayBitmap while recognition
                // still reads it.
                inferenceBusy = false;
            }
        });
    }

    /**
     * When flight mode 2 is reported, turnState becomes 201. onTurnCompleted then fires once, on
     * the first status after leaving mode 2, and 202 prevents it repeating until mode 2 is seen
     * again.
     */
    private void onFlightStatus(FlightStatus flightStatus) {

        // previousFlight is updated by the status task before this call. Example: statuses 2 then
        // 0 leave previousFlight at 2 and turnState at 201, so the turn callback fires on the 0
        // status.
        if (flightStatus.flight == 2) {
            turnState = 201;
        }

        if (previousFlight == 2
                && turnState == 201) {
            onTurnCompleted();
            turnState = 202;
        }
    }

    private void applyErrorBits(int errorBitSet) {
        // Bits 0, 1 and 2 of the error status are SD card, sonar and optic flow; e.g. 5 (binary
        // 101) sets SD card and optic flow but not sonar.
        boolean sdCardError = bitAnd(errorBitSet, 1) == 1;

        // Shifting right moves the next error bit into bit 0 so the same mask applies.
        errorBitSet = errorBitSet >> 1;
        boolean sonarError = bitAnd(errorBitSet, 1) == 1;

        errorBitSet = errorBitSet >> 1;
        boolean opticFlowError = bitAnd(errorBitSet, 1) == 1;

        /*
            bit0
         */
        if (sdCardError) {
            if ((stateFlags & BIT_SD_CARD_ERROR) != BIT_SD_CARD_ERROR) {
                onSdCardErrorChanged(true);
                stateFlags |= BIT_SD_CARD_ERROR;
            }
        } else if ((stateFlags & BIT_SD_CARD_ERROR) == BIT_SD_CARD_ERROR) {
            onSdCardErrorChanged(false);
            stateFlags &= ~BIT_SD_CARD_ERROR;
        }

        /*
            bit1
         */
        if (sonarError) {
            if ((stateFlags & BIT_SONAR_ERROR) != BIT_SONAR_ERROR) {
                onSonarErrorChanged(true);
                stateFlags |= BIT_SONAR_ERROR;
            }
        } else if ((stateFlags & BIT_SONAR_ERROR) == BIT_SONAR_ERROR) {
            onSonarErrorChanged(false);
            stateFlags &= ~BIT_SONAR_ERROR;
        }

        /*
            bit2
         */
        if (opticFlowError) {
            if ((stateFlags & BIT_OPTIC_FLOW_ERROR) != BIT_OPTIC_FLOW_ERROR) {
                onOpticFlowErrorChanged(true);
                stateFlags |= BIT_OPTIC_FLOW_ERROR;
            }
        } else if ((stateFlags & BIT_OPTIC_FLOW_ERROR) == BIT_OPTIC_FLOW_ERROR) {
            onOpticFlowErrorChanged(false);
            stateFlags &= ~BIT_OPTIC_FLOW_ERROR;
        }
    }

    /**
     * Each sensor bit is paired with one stateFlags slot and one callback, and the callback fires
     * only when the bit changes.
     */
    private void applySensorBits(int sensorBitSet) {

        // sensor bitset change, broadcast message

        /*
            bit0
         */
        int bit = bitAnd(sensorBitSet, 1);
        // Telemetry bits 0, 1 and 2 are magnetometer, accelerometer and barometer errors, each
        // latched in its own stateFlags slot.
        if (bit == 1) {
            if ((stateFlags & BIT_MAG_ERROR) != BIT_MAG_ERROR) {
                onMagErrorChanged(true);
                stateFlags |= BIT_MAG_ERROR;
            }
        } else if ((stateFlags & BIT_MAG_ERROR) == BIT_MAG_ERROR) {
            onMagErrorChanged(false);
            stateFlags &= ~BIT_MAG_ERROR;
        }

        /*
            bit1
         */
        bit = bitAnd(sensorBitSet >> 1, 1);
        if (bit == 1) {
            if ((stateFlags & BIT_ACCEL_ERROR) != BIT_ACCEL_ERROR) {
                onAccelErrorChanged(true);
                stateFlags |= BIT_ACCEL_ERROR;
            }
        } else if ((stateFlags & BIT_ACCEL_ERROR) == BIT_ACCEL_ERROR) {
            onAccelErrorChanged(false);
            stateFlags &= ~BIT_ACCEL_ERROR;
        }

        /*
            bit2
         */
        bit = bitAnd(sensorBitSet >> 2, 1);
        if (bit == 1) {
            if ((stateFlags & BIT_BARO_ERROR) != BIT_BARO_ERROR) {
                onBaroErrorChanged(true);
                stateFlags |= BIT_BARO_ERROR;
            }
        } else if ((stateFlags & BIT_BARO_ERROR) == BIT_BARO_ERROR) {
            onBaroErrorChanged(false);
            stateFlags &= ~BIT_BARO_ERROR;
        }

        /*
            bit18
         */
        if ((sensorBitSet & 0x40000) == 0x40000) {
            // 0x40000 equals 1 << 18, the crash bit.
            if ((stateFlags & BIT_CRASH) != BIT_CRASH) {
                onCrashChanged(true);
                stateFlags |= BIT_CRASH;
            }
        } else if ((stateFlags & BIT_CRASH) == BIT_CRASH) {
            onCrashChanged(false);
            stateFlags &= ~BIT_CRASH;
        }

        /*
            bit16
         */
        bit = bitAnd(sensorBitSet >> 16, 1);
        if (bit == 1) {
            if ((stateFlags & BIT_MAG_INTERFERENCE) != BIT_MAG_INTERFERENCE) {
                onMagInterferenceChanged(true);
                stateFlags |= BIT_MAG_INTERFERENCE;
            }
        } else if ((stateFlags & BIT_MAG_INTERFERENCE) == BIT_MAG_INTERFERENCE) {
            onMagInterferenceChanged(false);
            stateFlags &= ~BIT_MAG_INTERFERENCE;
        }

        /*
            bit21
         */
        bit = bitAnd(sensorBitSet >> 21, 1);
        if (bit == 1) {
            if ((stateFlags & BIT_FLY_SM_RESET) != BIT_FLY_SM_RESET) {
                // resetFlySm ignores its argument, so both edges of bit 21 return the fly state to
                // STATE_PRE_TAKEOFF and clear manual override.
                resetFlySm(true);
                stateFlags |= BIT_FLY_SM_RESET;
            }
        } else if ((stateFlags & BIT_FLY_SM_RESET) == BIT_FLY_SM_RESET) {
            resetFlySm(false);
            stateFlags &= ~BIT_FLY_SM_RESET;
        }

        /*
            bit22
         */
        bit = bitAnd(sensorBitSet >> 22, 1);
        if (bit == 1) {
            if ((stateFlags & BIT_ELEVATION_TOO_HIGH) != BIT_ELEVATION_TOO_HIGH) {
                onElevationTooHighChanged(true);
                stateFlags |= BIT_ELEVATION_TOO_HIGH;
            }
        } else if ((stateFlags & BIT_ELEVATION_TOO_HIGH) == BIT_ELEVATION_TOO_HIGH) {
            onElevationTooHighChanged(false);
            stateFlags &= ~BIT_ELEVATION_TOO_HIGH;
        }

        /*
            bit23
         */
        bit = bitAnd(sensorBitSet >> 23, 1);
        if (bit == 1) {
            if ((stateFlags & BIT_INITIALIZING) != BIT_INITIALIZING) {
                onInitializingChanged(true);
                stateFlags |= BIT_INITIALIZING;
            }
        } else if ((stateFlags & BIT_INITIALIZING) == BIT_INITIALIZING) {
            onInitializingChanged(false);
            stateFlags &= ~BIT_INITIALIZING;
        }

        /*
            bit24 , takeoff state
         */
        bit = bitAnd(sensorBitSet >> 24, 1);
        // The takeoff edge moves PRE_TAKEOFF to TAKEOFF on rising and TAKEOFF to AFTER_TAKEOFF on
        // falling.
        if (bit == 1) {
            if ((stateFlags & BIT_TAKEOFF_CHANGE) != BIT_TAKEOFF_CHANGE) {
                updateFlySmTakeoff(true);
                stateFlags |= BIT_TAKEOFF_CHANGE;
            }
        } else if ((stateFlags & BIT_TAKEOFF_CHANGE) == BIT_TAKEOFF_CHANGE) {
            updateFlySmTakeoff(false);
            stateFlags &= ~BIT_TAKEOFF_CHANGE;
        }

        /*
            bit25 , hover state
         */
        bit = bitAnd(sensorBitSet >> 25, 1);
        // The hover edge is applied after the takeoff edge, so a status carrying both rising can
        // move from PRE_TAKEOFF through TAKEOFF to HOVER in one update.
        if (bit == 1) {
            if ((stateFlags & BIT_HOVER_CHANGE) != BIT_HOVER_CHANGE) {
                updateFlySmHover(true);
                stateFlags |= BIT_HOVER_CHANGE;
            }
        } else if ((stateFlags & BIT_HOVER_CHANGE) == BIT_HOVER_CHANGE) {
            updateFlySmHover(false);
            stateFlags &= ~BIT_HOVER_CHANGE;
        }

        /*
            bit26
         */
        bit = bitAnd(sensorBitSet >> 26, 1);
        // Bit 26 is not latched in stateFlags, so onUnauthorizedChanged(true) fires on every status
        // while the bit is set and is never called with false.
        if (bit == 1) {
            onUnauthorizedChanged(true);
        }

        /*
            bit27
         */
        bit = bitAnd(sensorBitSet >> 27, 1);
        if (bit == 1) {
            if ((stateFlags & BIT_NOT_READY) != BIT_NOT_READY) {
                onNotReadyChanged(true);
                stateFlags |= BIT_NOT_READY;
            }
        } else if ((stateFlags & BIT_NOT_READY) == BIT_NOT_READY) {
            onNotReadyChanged(false);
            stateFlags &= ~BIT_NOT_READY;
        }

        /*
            bit28
         */
        bit = bitAnd(sensorBitSet >> 28, 1);
        if (bit == 1) {
            if ((stateFlags & BIT_GYRO_CALIBRATION_REQUIRED) != BIT_GYRO_CALIBRATION_REQUIRED) {
                onGyroCalibrationRequiredChanged(true);
                stateFlags |= BIT_GYRO_CALIBRATION_REQUIRED;
            }
        } else if ((stateFlags & BIT_GYRO_CALIBRATION_REQUIRED) == BIT_GYRO_CALIBRATION_REQUIRED) {
            onGyroCalibrationRequiredChanged(false);
            stateFlags &= ~BIT_GYRO_CALIBRATION_REQUIRED;
        }
    }

    /**
     * Starts the control thread once; a second call while the thread exists does nothing.
     */
    private void onSlideConfirmed() {
        if (controlThread == null) {
            controlThread = new ControlThread();
            controlThread.running = true;
            controlThread.start();
        }
    }

    /**
     * Creates and starts the flight recorder once; logging helpers write only while
     * isLoggerEnabled is true.
     */
    public void startFlightRecord() {
        if (telemetryLogger == null) {
            telemetryLogger = new FlightRecorder(this.getApplicationContext());
            telemetryLogger.start();
        }
    }

    /**
     * Stops the recorder and drops it, so a later startFlightRecord creates a new one.
     */
    public void stopFlightRecord() {
        if (telemetryLogger != null) {
            telemetryLogger.stop();
            telemetryLogger = null;
        }
    }

    public FlightRecorder getTelemetryLogger() {
        return telemetryLogger;
    }

    /**
     * True only when a recorder exists and reports it is recording; the log helpers check this
     * before writing.
     */
    public boolean isLoggerEnabled() {
        return telemetryLogger != null && telemetryLogger.isRecording();
    }

    /**
     * Resuming shifts the base forward by the stopped time so the display excludes it. Example:
     * stopped at 100 s and restarted at 130 s moves the base 30 s later.
     */
    protected void startChronometer() {
        if (flightTimer != null && !chronometerRunning) {
            if (pauseElapsed != 0) {
                flightTimer
                        .setBase(flightTimer.getBase() + (SystemClock.elapsedRealtime() - pauseElapsed));
            } else {
                flightTimer.setBase(SystemClock.elapsedRealtime());
            }
            flightTimer.start();
            chronometerRunning = true;
        }
    }

    protected void stopChronometer() {
        if (flightTimer != null && chronometerRunning) {
            flightTimer.stop();
            // Records the stop moment; pauseElapsed is not reset, so each restart adds the gap
            // since the latest stop.
            pauseElapsed = SystemClock.elapsedRealtime();
            chronometerRunning = false;
        }
    }

    /**
     * Reverses the filter listener mapping by pipeline type; a plain pipeline gives 0, which
     * startVideoRecording and takePhoto treat as no local copy.
     */
    protected int getFilter() {
        RenderPipeline pipe = frameProcessor.getPipeline();
        if (pipe instanceof DimPipeline) {
            return 1;
        } else if (pipe instanceof IntensePipeline) {
            return 2;
        } else if (pipe instanceof StaticPipeline) {
            return 3;
        } else if (pipe instanceof PinkPipeline) {
            return 4;
        } else if (pipe instanceof SloppyPipeline) {
            return 5;
        }
        return 0;
    }

    /**
     * Any type containing video gives an mp4 in the video directory; all other types give a jpg in
     * the image directory. The base path is joined with no separator added.
     */
    protected File createOutputFile(String type) {
        String suffix;
        String fullName = null;
        String pref;
        String basePath;

        if (type.contains("video")) {
            suffix = ".mp4";
            pref = "VID_";
            basePath = StoragePaths.getVideoDir();
        } else {
            suffix = ".jpg";
            basePath = StoragePaths.getImageDir();
            pref = "IMG_";
        }

        String fileName = fileNameFormat.format(new Date(System
                .currentTimeMillis()));
        fullName = basePath + pref + fileName + suffix;
        Log.i("FlyBaseActivity", "full name :" + fullName);

        // On a clash the name gets _1, _2 and so on until an unused name is found; the file itself
        // is not created here.
        File file = new File(fullName);
        if (file.exists()) {
            int index = 1;
            do {
                fullName = basePath + pref + fileName + "_" + index + suffix;
                Log.i("FlyBaseActivity", "full name :" + fullName);
                file = new File(fullName);
                index++;
            } while (file.exists());
        }
        return file;
    }

    /**
     * Called in onCreate before the flight timer lookup, so the layout must be set here.
     */
    abstract protected void initViews();

    protected void onObjectsDetected(LabeledRectList objectRects) {
    }

    /**
     * The four stick getters are called from the control thread, not the UI thread, about every 60
     * ms.
     */
    abstract protected float getThrottleInput();

    abstract protected float getAileronInput();

    abstract protected float getElevatorInput();

    abstract protected float getYawInput();

    /**
     * Used by initPlayer as the player surface; this activity also registers itself as the surface
     * callback on it.
     */
    abstract protected SurfaceView getSurfaceView();

    protected void onUnauthorizedChanged(boolean on) {

    }

    /**
     * Called from the control thread for each packet and from logRcStatus.
     */
    abstract protected boolean isLandKillEnabled();

    /**
     * Writes gps, horizontal and vertical accuracy only while the flight recorder is active.
     */
    protected void logGpsStatus(FlightStatus status) {
        if (!isLoggerEnabled()) {
            return;
        }
        if (status != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("gps: " + status.gps);
            sb.append(", hacc: " + status.hacc);
            sb.append(", vacc: " + status.vacc);
            telemetryLogger.log("gps", sb.toString());
        }
    }

    /**
     * Logs the packed RcData, which already holds the negated elevator, plus the shared flags the
     * control thread used.
     */
    protected void logRcStatus(RcData data) {
        if (!isLoggerEnabled()) {
            return;
        }
        if (data != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("[thr: " + data.throttle);
            sb.append(", ali: " + data.roll);
            sb.append(", ele: " + data.pitch);
            sb.append(", yaw: " + data.yaw);
            sb.append("]");
            sb.append(", mode: " + mode);
            sb.append(", kill: " + motorStatus);
            sb.append(", tol: " + tolerance);
            // carefree and followme are written as literal false values.
            sb.append(", carefree: " + false);
            sb.append(", followme: " + false);
            sb.append(", landkill: " + isLandKillEnabled());
            sb.append(", ap mode:" + flightState);
            sb.append(", flySM:" + flySmState);
            telemetryLogger.log("rc_data", sb.toString());
        }
    }

    /**
     * Labels stay visible only in develop mode.
     */
    protected void setOverlayView(VideoOverlayView overlay) {
        overlayView = overlay;
        if (!appPrefs.isDevelopMode()) {
            overlayView.setLabelsVisible(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEvent(int eventType) {
        // Nothing is dispatched while disconnected. The error, flight status and RSSI cases read
        // their values now and hand copies to the UI thread, while the FLT and NAV cases read
        // telemetry only when the UI task runs.
        if (!connected) {
            return;
        }

        // Events without a case leave task null and are ignored; the capture case posts its own
        // task instead.
        Runnable task = null;

        switch (eventType) {
            case Telemetry.MSG_WECAM_FLT:
                task = new Runnable() {
                    @Override
                    public void run() {
                        onHeadingUpdate(telemetry.getCpuTime(),
                                telemetry.getFlightTime(), telemetry.getPhi(), telemetry.getTheta(),
                                telemetry.getPsi());
                    }
                };
                break;

            case Telemetry.MSG_WECAM_NAV:
                task = new Runnable() {

                    @Override
                    public void run() {
                        onAttitudeUpdate(telemetry.getFlightAltitude(),
                                telemetry.getFlightDist2Home(), telemetry.getFlightSpeed(),
                                telemetry.getLatitude(), telemetry.getLongitude());
                    }
                };
                break;

            case Telemetry.MSG_WIFI_RSSI:
                // RSSI is read now, so the UI task reports the value at event time.
                final int rssi = telemetry.getRSSI();
                task = new Runnable() {
                    @Override
                    public void run() {
                        onRssiChanged(true, rssi);
                    }
                };
                break;

            case Telemetry.MSG_CHECK_ERROR: {
                // The error status is copied before posting so the UI thread decodes the value
                // seen at event time.
                final int errStatus = telemetry.getDroneErrStatus();
                task = new Runnable() {

                    @Override
                    public void run() {
                        applyErrorBits(errStatus);
                    }
                };
            }
            break;

            case Telemetry.MSG_FLIGHT_STATUS: {
                // The status snapshot is captured now and shared by the first-status block and the
                // UI task.
                final FlightStatus status = telemetry.getFlightStatus();
                // Only the first status after connecting sets motor state: flight 0 means motors
                // off, any other value means motors on and airborne.
                if (!telemetryReady) {
                    if (status.flight == 0) {
                        motorStatus = motorStateOff;
                    } else {
                        motorStatus = motorStateOn;
                        flySmState = STATE_AFTER_TAKEOFF;
                    }

                    final boolean motorOn = motorStatus == motorStateOn;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onMotorChanged(true, motorOn);
                        }
                    });
                    // Written after motorStatus; as a volatile write it makes that motor state
                    // visible to the control thread, which checks telemetryReady first.
                    telemetryReady = true;
                }

                task = new Runnable() {
                    @Override
                    public void run() {
                        onStatusUpdate(true, status);
                        // previousFlight changes only when the flight value changes, so repeated
                        // statuses keep it stable for onFlightStatus.
                        if (flightState != status.flight) {
                            previousFlight = flightState;
                        }

                        flightState = status.flight;
                        // Flight 21 with motors on forces AFTER_TAKEOFF from any state, including
                        // HOVER.
                        if (flightState == 21 && motorStatus == motorStateOn) {
                            // motor on , AP hold
                            flySmState = STATE_AFTER_TAKEOFF;
                        }

                        onFlightStatus(status);
                        onBatteryChanged(true, status.battery,
                                status.batt_cap);
                        // Sensor bits are applied last, so their takeoff and hover edges act on
                        // the state set just above.
                        applySensorBits(status.sensor);
                    }
                };
            }
            break;

            case Telemetry.MSG_CAPTURE_STAT: {
                final int picTaken = telemetry.getPicTaken();
                final int picTotal = telemetry.getPicTotal();
                // Progress is reported only when a positive total is known.
                if (picTotal > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPhotoProgress(picTaken, picTotal);
                        }
                    });
                }
            }
            break;
        }

        if (task != null) {
            runOnUiThread(task);
        }
    }

    protected void onPhotoProgress(int taken, int total) {

    }

    /**
     * Subclasses that override this must keep setting gyroYaw, or the headless rotation and
     * heading lock see a stale yaw.
     */
    protected void onHeadingUpdate(int cpuTime, int flightTime, float phi, float theta,
                                    float psi) {
        gyroYaw = psi;
    }

    protected void onAttitudeUpdate(float altitude, float distance, float speed, float latitude,
                                    float longitude) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCommandResult(int eventType, int result, Object extra) {
        // Replies to requests sent through videoRecorder, keyed by command code; unlisted codes
        // are ignored.
        switch (eventType) {
            // take picture
            case 1: {
                // Whatever the result, cameraReady goes false and returns to true 688 ms later.
                if (result == DroneEvents.RESULT_OK) {
                    onShutterResult(true);
                } else {
                    onShutterResult(false);
                }
                cameraReady = false;
                handler.postDelayed(cameraReadyTask, cameraReadyDelay);
                break;
            }

            // start video
            case 3: {
                // Success starts the second counter and the free-space polling; a failure asks for
                // the record time so state can resync.
                if (result == DroneEvents.RESULT_OK) {
                    recording = true;
                    onRecordStartResult(true);
                    handler.removeCallbacks(timerTask);
                    handler.postDelayed(timerTask, 1000);
                    handler.post(statusTask);
                } else {
                    onRecordStartResult(false);
                    videoRecorder.queryRecordTime(this);
                }
                break;
            }

            // stop video
            case 4: {
                // A successful stop ends both timers and resets the counter for the next
                // recording.
                if (result == DroneEvents.RESULT_OK) {
                    recording = false;
                    onRecordStopResult(true);
                    handler.removeCallbacks(timerTask);
                    handler.removeCallbacks(statusTask);
                    recordSeconds = 0;
                } else {
                    onRecordStopResult(false);
                    videoRecorder.queryRecordTime(this);
                }
                break;
            }

            // recording time
            case 5: {
                // The camera's elapsed recording time resyncs local state, e.g. 120 restarts the
                // counter so the next tick reports 121.
                if (result == DroneEvents.RESULT_OK) {
                    if (extra instanceof Integer) {
                        int recordTime = (Integer) extra;
                        if (recordTime > 0) {
                            recording = true;
                            onRecordingProgress(true, recordTime);

                            recordSeconds = recordTime;
                            handler.removeCallbacks(timerTask);
                            handler.postDelayed(timerTask, 1000);
                            handler.post(statusTask);
                        } else {
                            // Zero means not recording; statusTask is not removed here but stops
                            // reposting once recording is false.
                            recording = false;
                            handler.removeCallbacks(timerTask);
                            onRecordingProgress(false, 0);
                        }
                    } else {
                        Log.e("FlyBaseActivity", "extra_info is not Integer");
                    }
                }
                break;
            }

            // mode switched
            case 6: {
                // First success marks the camera started and opens preview; a device that drops
                // its stream on switch also restarts preview below, so showPreview can run twice.
                if (result == DroneEvents.RESULT_OK) {
                    cameraMode = pendingMode;
                    onCameraModeChanged(true, pendingMode);
                    if (!started) {
                        started = true;
                        onCameraReady();
                        showPreview();
                    }
                } else {
                    onCameraModeChanged(false, cameraMode);
                }

                // Pairs with setCameraMode, which stopped the player for these devices.
                if (!device.keepsStreamOnModeSwitch()) {
                    showPreview();
                }
                break;
            }

            // remaining free space
            case 9: {
                if (result == DroneEvents.RESULT_OK) {
                    // This return leaves the method before the fallback, so a null extra reports
                    // nothing.
                    if (extra == null) {
                        return;
                    }
                    try {
                        if (extra instanceof SdCardInfo) {
                            SdCardInfo info = (SdCardInfo) extra;
                            // The field is set before onSdFreeSpace, which compares the field
                            // rather than its argument.
                            sdFreeSpace = info.freeSpace;
                            onSdFreeSpace(true, sdFreeSpace);
                            // Only the first valid reply marks the camera ready this way.
                            if (firstRun) {
                                cameraReady = true;
                                firstRun = false;
                            }
                        } else {
                            Log.e("FlyBaseActivity", " extra_info is not WJJ");
                            onSdFreeSpace(false, -1);
                        }
                        break;
                    } catch (NumberFormatException e2) {
                        Log.e("FlyBaseActivity", " get sd free space error. -->"
                                + e2.getMessage());
                    }
                }
                // Reached on a failed reply or a number format error; a wrong extra type already
                // reported and broke out.
                onSdFreeSpace(false, -1);
                break;
            }

            case 19: {
                if (result == DroneEvents.RESULT_OK) {
                    if (extra != null && extra instanceof Boolean) {
                        recordToggle = (Boolean) extra;
                    }
                }
                break;
            }

            // toggle recording
            case 27: {
                if (result == DroneEvents.RESULT_OK) {
                    if (extra instanceof Boolean) {
                        boolean value = (Boolean) extra;
                        onRecordingProgress(value, 0);
                    } else {
                        Log.e("FlyBaseActivity",
                                "toggle record exception" + extra.toString());
                    }
                }
                break;
            }

            // current mode
            case 34: {
                AppLog.log("get current:" + result);
                // Only modes 0 and 1 are accepted; any other value asks the device for its default
                // mode, and that reply arrives as code 6.
                if (result == DroneEvents.RESULT_OK && extra instanceof Integer) {
                    cameraMode = (Integer) extra;
                    // Unlike code 6, this path always restarts preview, even when already started.
                    if (cameraMode == 0
                            || cameraMode == 1) {
                        onCameraModeChanged(true, cameraMode);

                        if (!started) {
                            started = true;
                            onCameraReady();
                        }
                        showPreview();
                    } else {
                        if (!(device instanceof UnknownDevice)) {
                            int defMode = device.getDefaultCameraMode();
                            setCameraMode(defMode);
                        } else {
                            Log.e("FlyBaseActivity", "should not happen");
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    protected void onShutterResult(boolean b) {

    }

    /**
     * Weak signal is edge-triggered through its stateFlags slot, while each reading is logged.
     */
    protected void onRssiChanged(boolean b, int rssi) {
        if (b) {
            if (device.isRssiWeak(rssi)) {
                if ((stateFlags & BIT_RSSI_WEAK) != BIT_RSSI_WEAK) {
                    onWeakSignalChanged(true);
                    stateFlags |= BIT_RSSI_WEAK;
                }
            } else if ((stateFlags & BIT_RSSI_WEAK) == BIT_RSSI_WEAK) {
                onWeakSignalChanged(false);
                stateFlags &= ~BIT_RSSI_WEAK;
            }

            logRssi(rssi);
        }
    }

    /**
     * Warning level 0 clears everything, 1 is low and 2 is critical. Critical and low never stay
     * set together. The takeoff warning is raised only with motors off and is cleared only at
     * level 0.
     */
    protected void onBatteryChanged(boolean b, int batt, int status) {
        if (b) {

            boolean motorOn = motorStatus == motorStateOn;
            // The device maps battery value, motor state and status to a level; values other than
            // 0, 1 and 2 change nothing.
            int lowbatflag = device.getBatteryWarningLevel(batt,
                    motorOn, status);

            // handle status node value
            switch (lowbatflag) {

                // Example: levels 1 then 2 first raise low, then raise critical and clear low;
                // dropping back to 1 raises low again and clears critical.
                case 0:
                    // stop
                    if ((stateFlags & BIT_BAT_CRITICAL) == BIT_BAT_CRITICAL
                            || (stateFlags & BIT_BAT_LOW) == BIT_BAT_LOW) {
                        onLowBatteryChanged(false, 0);
                        stateFlags &= ~BIT_BAT_LOW;
                        stateFlags &= ~BIT_BAT_CRITICAL;
                    }

                    if ((stateFlags & BIT_TAKEOFF_BATTERY_LOW) == BIT_TAKEOFF_BATTERY_LOW) {
                        onTakeoffBatteryLowChanged(false);
                        stateFlags &= ~BIT_TAKEOFF_BATTERY_LOW;
                    }
                    break;

                case 1:
                    if ((stateFlags & BIT_BAT_LOW) != BIT_BAT_LOW) {
                        onLowBatteryChanged(true, 1);
                        stateFlags |= BIT_BAT_LOW;
                        stateFlags &= ~BIT_BAT_CRITICAL;
                    }

                    // The takeoff warning is raised only with motors off, and a level change alone
                    // does not raise it again while its bit is set.
                    if (motorStatus == motorStateOff
                            && (stateFlags & BIT_TAKEOFF_BATTERY_LOW) != BIT_TAKEOFF_BATTERY_LOW) {
                        onTakeoffBatteryLowChanged(true);
                        stateFlags |= BIT_TAKEOFF_BATTERY_LOW;
                    }
                    break;

                case 2:
                    if ((stateFlags & BIT_BAT_CRITICAL) != BIT_BAT_CRITICAL) {
                        onLowBatteryChanged(true, 2);
                        stateFlags |= BIT_BAT_CRITICAL;
                        stateFlags &= ~BIT_BAT_LOW;
                    }

                    if (motorStatus == motorStateOff
                            && (stateFlags & BIT_TAKEOFF_BATTERY_LOW) != BIT_TAKEOFF_BATTERY_LOW) {
                        onTakeoffBatteryLowChanged(true);
                        stateFlags |= BIT_TAKEOFF_BATTERY_LOW;
                    }
                    break;
            }

            logBattery(batt);
        }
    }

    /**
     * A non-positive free space raises only the SD card error flag and returns before the
     * thresholds below are checked. The thresholds compare the sdFreeSpace field rather than the
     * freeSpace parameter.
     */
    protected void onSdFreeSpace(boolean b, long freeSpace) {
        if (b) {
            if (freeSpace <= 0) {
                if ((stateFlags & BIT_SD_CARD_ERROR) != BIT_SD_CARD_ERROR) {
                    onSdCardErrorChanged(true);
                    stateFlags |= BIT_SD_CARD_ERROR;
                }
                return;
            } else if ((stateFlags & BIT_SD_CARD_ERROR) == BIT_SD_CARD_ERROR) {
                onSdCardErrorChanged(false);
                stateFlags &= ~BIT_SD_CARD_ERROR;
            }

            // Example: free space 15 raises video-low and stops an active recording, while 15 is
            // not below 10, so photo-low is cleared.
            if (sdFreeSpace < 20) {
                if (recording) {
                    stopVideoRecording();
                }
                raiseVideoStorageLow();
            } else {
                clearVideoStorageLow();
            }

            // Below 10 the photo warning is raised only when not recording; while recording it
            // keeps its previous state.
            if (sdFreeSpace < 10) {
                if (!recording) {
                    raisePhotoStorageLow();
                }
            } else {
                clearPhotoStorageLow();
            }
        }
    }

    protected void resetFlySm(boolean on) {
        // Also called on both edges of sensor bit 21.
        flySmState = STATE_PRE_TAKEOFF;
        manualOverride = false;
    }

    protected void onStatusUpdate(boolean b, FlightStatus status) {
        if (b) {
            logGpsStatus(status);
        }
    }

    protected void onMotorChanged(boolean b, boolean initialMotorOn) {

    }

    protected void onElevationTooHighChanged(boolean flag) {

    }

    protected void onInitializingChanged(boolean flag) {

    }

    protected void onBaroErrorChanged(boolean on) {

    }

    protected void onOpticFlowErrorChanged(boolean flag) {

    }

    protected void onSonarErrorChanged(boolean flag) {

    }

    protected void onWeakSignalChanged(boolean detect) {

    }

    protected void onMagInterferenceChanged(boolean tracking) {

    }

    protected void onMagErrorChanged(boolean carefree) {

    }

    /**
     * SD card errors are forwarded as capture-blocked events.
     */
    protected void onSdCardErrorChanged(boolean locked) {
        onCaptureBlockedChanged(locked);
    }

    protected void onCaptureBlockedChanged(boolean locked) {

    }

    /**
     * Returning false keeps the compass listener updating compassHeading.
     */
    protected boolean isHeadingLocked() {
        return false;
    }

    protected void onRecordStopResult(boolean idle) {

    }

    protected void onTakeoffBatteryLowChanged(boolean taken) {

    }

    protected void onAccelErrorChanged(boolean on) {

    }

    protected void onGyroCalibrationRequiredChanged(boolean flag) {

    }

    protected void onNotReadyChanged(boolean flag) {

    }

    protected void onLowBatteryChanged(boolean possible, int reason) {

    }

    protected void onCrashChanged(boolean low) {

    }

    protected void logBattery(int batt) {
        if (!isLoggerEnabled()) {
            return;
        }
        telemetryLogger.log("battery", String.valueOf(batt));
    }

    protected void logRssi(int rssi) {
        if (!isLoggerEnabled()) {
            return;
        }
        telemetryLogger.log("rssi", String.valueOf(rssi));
    }

    public void startVideoRecording() {
        // Refused while free space is unknown (-1) or below 20, reporting failure through
        // onRecordStartResult.
        if (sdFreeSpace < 20) {
            raiseVideoStorageLow();
            onRecordStartResult(false);
            return;
        }

        clearVideoStorageLow();

        // The drone records through videoRecorder; the result arrives as command code 3.
        videoRecorder.startRecording(this);

        // With a filter active, the GL thread also records the filtered frames to a local mp4.
        if (getFilter() != 0) {
            File file = createOutputFile("video");
            glRenderThread.setOutputFile(file);
            glRenderThread.getHandler().setRecordingEnabled(true);
        }
    }

    /**
     * The local filtered recording is turned off only when a filter is active.
     */
    public void stopVideoRecording() {
        videoRecorder.stopRecording(this);
        if (getFilter() != 0) {
            glRenderThread.getHandler().setRecordingEnabled(false);
        }
    }

    protected void onVideoStorageLowChanged(boolean changed) {

    }

    protected void onRecordStartResult(boolean on) {

    }

    protected void onResumeDevice() {

    }

    protected void onCameraModeChanged(boolean supported, int cur) {

    }

    protected void onPhotoStorageLowChanged(boolean effective) {

    }

    protected void setCameraMode(int mode) {
        // Stored until the code 6 reply confirms the switch.
        pendingMode = mode;

        if (!device.keepsStreamOnModeSwitch()) {
            stopPlayer();
        }

        videoRecorder.switchMode(this, mode);
    }

    protected void onCameraReady() {

    }

    protected void onTurnCompleted() {

    }

    protected void onRecordingProgress(boolean recording, int time) {

    }

    protected void stopTimer() {
        handler.removeCallbacks(timerTask);
    }

    /**
     * Refused while free space is unknown or below 10, reporting failure through onShutterResult.
     */
    public void takePhoto(int cnt) {
        if (sdFreeSpace < 10) {
            raisePhotoStorageLow();
            onShutterResult(false);
            return;
        }

        clearPhotoStorageLow();

        videoRecorder.takePhoto(this, cnt);

        // Free space is queried right after the shot so the storage warnings follow each photo.
        videoRecorder.queryFreeSpace(this);

        // With a filter active, the renderer also saves a filtered snapshot to a local jpg.
        if (getFilter() != 0) {
            File file = createOutputFile("picture");
            frameProcessor.setSnapshotPath(file.getAbsolutePath());
        }
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        // The device check runs before the queries so they go to the current recorder.
        checkDeviceChanged();
        registerRecorderListeners();
        onResumeDevice();
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        // Clearing these makes the next connection rerun the first-status motor logic and the
        // camera-started path.
        started = false;
        telemetryReady = false;

        stopPlayer();
        stopTimer();

        checkDeviceChanged();
    }

    /**
     * A device change in this screen is handled exactly like a lost connection.
     */
    @Override
    protected void onConnectionChanged() {
        Log.w("FlyBaseActivity", "device changed in flying UI");
        onConnectionLost();
    }

    protected void updateFlySmTakeoff(boolean tookoff) {
        // Rising takeoff moves only PRE_TAKEOFF to TAKEOFF; falling moves only TAKEOFF to
        // AFTER_TAKEOFF; other states are kept.
        if (tookoff) {
            flySmState = flySmState == STATE_PRE_TAKEOFF ? STATE_TAKEOFF
                    : flySmState;
        } else {
            flySmState = flySmState == STATE_TAKEOFF ? STATE_AFTER_TAKEOFF
                    : flySmState;
        }
    }

    protected void updateFlySmHover(boolean hovered) {
        if (hovered) {
            flySmState = flySmState == STATE_AFTER_TAKEOFF
                    || flySmState == STATE_TAKEOFF ? STATE_HOVER
                    : flySmState;
        } else {
            // Leaving hover goes to AFTER_TAKEOFF when the last flight value is non-zero and to
            // PRE_TAKEOFF when it is 0; other states are kept.
            flySmState = flightState != 0 && flySmState == STATE_HOVER ? STATE_AFTER_TAKEOFF
                    : flySmState == STATE_HOVER ? STATE_PRE_TAKEOFF
                    : flySmState;
        }
    }

    protected String getFlightModeText(int flight) {

        String mode = null;
        // Unlisted flight codes return null.
        switch (flight) {

            case 0:
                mode = getString(R.string.rc_flight_mode_ready);
                break;

            case 21:
                mode = getString(R.string.rc_flight_mode_opt);
                break;

            case 1:
                mode = getString(R.string.rc_flight_mode_failsafe);
                break;

            case 2:
                mode = getString(R.string.rc_turn_180);
                break;

            case 13:
                mode = getString(R.string.rc_flight_mode_nav);
                break;

            case 6:
                mode = getString(R.string.rc_flight_mode_att);
                break;
        }
        return mode;
    }

    @Override
    public void onBackPressed() {
        // When connected, exit is blocked while recording or while motors are on, with a toast;
        // otherwise the activity finishes.
        int warning = -1;
        if (recording && connected) {
            warning = R.string.rc_exit_recording;
        } else if (motorStatus == motorStateOn && connected) {
            warning = R.string.rc_exit_motor_on;
        } else {
            finish();
            return;
        }

        DeviceUtils.showToast(this, warning, 2);
    }

    @Override
    protected void onCreate(Bundle data) {
        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //fullscreen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Window flags are set before super.onCreate.
        super.onCreate(data);

        appPrefs = AppSettings.getInstance(this);

        // Face engine and detector start before the views exist; the detector loads on its own
        // thread.
        initFaceEngine();
        initDetector();
        initViews();

        flightTimer = (Chronometer) findViewById(R.id.debug_flight_time);

        if (!appPrefs.isDevelopMode() && flightTimer != null) {
            flightTimer.setVisibility(View.GONE);
        }

        DeviceInfo dev = DeviceInfo.fromSsid(DeviceUtils.getWifiInfo(this).getSSID());
        // unknown device ?
        if (dev instanceof UnknownDevice) {
            // finish only schedules the close, so the rest of onCreate still runs with the unknown
            // device.
            DeviceUtils.showToast(this, R.string.device_not_connected, 2);
            finish();
        }

        device = dev;

        vibratorHelper = new VibrationController(this);
        initRcSender();
        initSound();
        initPlayer();
        initRecorder();

        // Starts the control thread here, so stick polling begins as soon as the activity is
        // created.
        onSlideConfirmed();

        // The screen rotation is passed so azimuth matches how the device is held; 5f is passed as
        // given.
        headingSensor.start(this, headingListener, 5f, DeviceUtils.getScreenRotation(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
        // statusTask is removed separately because stopTimer removes only timerTask.
        handler.removeCallbacks(statusTask);

        releaseSound();

        if (videoRecorder != null) {
            videoRecorder.detach();
            videoRecorder = null;
        }

        videoPlayer.release();
        videoPlayer = null;

        vibratorHelper.reset();

        if (isLoggerEnabled()) {
            stopFlightRecord();
        }

        // The control thread fills the sender until it is stopped.
        stopControlThread();
        // Released after stopControlThread has joined, so no packet is filled during release.
        rcSender.release();
        uninitFaceEngine();
        releaseDetector();

        headingSensor.stop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Makes the control thread send zero sticks while hidden.
        paused = true;
        vibratorHelper.cancel();
        soundPlayer.pause();
        stopTelemetry();
        stopPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        startTelemetry();
        vibratorHelper.resume();
        soundPlayer.resume();
        // Preview restarts only if a camera mode reply already marked the camera started.
        if (started) {
            showPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Math.round on the float literal yields 33333334, passed as the render thread interval.
        long interval = Math.round(3.3333334E07F);
        glRenderThread =
                new GlRenderThread(holder, renderSettings, frameProcessor, interval);
        glRenderThread.setName("GL render");

        glRenderThread.start();
        // Waiting ensures the render thread's handler exists before the next line uses it.
        glRenderThread.waitUntilReady();

        glRenderThread.getHandler().sendSurfaceCreated();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        glRenderThread.getHandler().sendSurfaceChanged(format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Local recording is disabled before shutdown, and the join keeps the surface alive until
        // the thread has stopped.
        GlRenderThread.RenderControl control = glRenderThread.getHandler();
        if (control != null) {
            control.setRecordingEnabled(false);
            control.sendShutdown();
            try {
                glRenderThread.join();
            } catch (InterruptedException re) {
                throw new RuntimeException("join was interrupted", re);
            }
        }
        glRenderThread = null;
    }

    /**
     * Each id is what playSound expects; all sounds load with priority 1.
     */
    protected void loadSounds(SoundPool soundPool) {
        shutterSoundId = soundPool.load(this, R.raw.camera_click, 1);
        videoStartSoundId = soundPool.load(this, R.raw.video_record, 1);
        lowBatSoundId = soundPool.load(this, R.raw.lowbat, 1);
        criticalBatSoundId = soundPool.load(this, R.raw.cribat, 1);
        rcWeakSoundId = soundPool.load(this, R.raw.rcweak, 1);
        focusSoundId = soundPool.load(this, R.raw.camera_focus, 1);
        delayHintSoundId = soundPool.load(this, R.raw.delay_hint, 1);
    }

    /**
     * Guarded because releaseSound nulls soundPlayer in onDestroy.
     */
    public void playSound(int resId, int repeat, boolean stopPrevious) {
        if (soundPlayer != null) {
            soundPlayer.play(resId, repeat, stopPrevious);
        }
    }

    public void vibrateFor(long milliseconds) {
        vibratorHelper.vibrate(milliseconds);
    }

    public void vibratePattern(long[] pattern) {
        vibratorHelper.playPattern(pattern);
    }

    public void playSoundEffect(int effect) {
        playSound(effect, 0, false);
    }

    /**
     * Passes the pattern to cancelPattern on the vibration helper.
     */
    public void vibrateRepeat(long[] pattern) {
        vibratorHelper.cancelPattern(pattern);
    }

    /**
     * Passes the repeat value to cancelSound on the sound player.
     */
    public void playSoundCue(int repeat) {
        soundPlayer.cancelSound(repeat);
    }

    /**
     * Resets vibration and releases the sound player without nulling it.
     */
    public void stopVibratorAndSound() {
        vibratorHelper.reset();
        soundPlayer.release();
    }

    protected void updateFaceTarget(RectHolder faceRects2) {
        if (!faceTrackingEnabled)
            return;

        if (device == null) {
            return;
        }

        // Guards against a stale index after the rectangle list was rebuilt.
        if (faceRects2.index >= faceRects2.rects.size()) {
            Log.e("FlyBaseActivity", "wrong target index of face detection");
            return;
        }

        RectF rect = faceRects2.rects.get(faceRects2.index);
        // The target point is frame center horizontally and 40 percent from the top.
        float xOffset = 0.5f;
        float yOffset = 0.4f;

        float targetX = (rect.right + rect.left) / 2;
        float centerOffsetX = targetX - xOffset;
        // Example: face center x 0.7 gives offset 0.2, beyond 0.05, so horizontal becomes 0.2
        // times the device gain; within ±0.05 the correction is switched off.
        if (Math.abs(centerOffsetX) > 0.05f) {
            rcAdjust.horizontal = centerOffsetX * device.getHorizontalTrackingGain();
            rcAdjust.horizontalOn = true;
        } else {
            rcAdjust.horizontalOn = false;
        }

        // Example: face center y 0.6 gives offset 0.2, so vertical becomes minus 0.2 times the
        // device gain.
        float targetY = (rect.bottom + rect.top) / 2;
        float centerOffsetY = targetY - yOffset;
        if (Math.abs(centerOffsetY) > 0.05f) {
            // 上下运动方向与offset相反
            rcAdjust.vertical = -centerOffsetY * device.getVerticalTrackingGain();
            rcAdjust.verticalOn = true;
        } else {
            rcAdjust.verticalOn = false;
        }
    }

}
