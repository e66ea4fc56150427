/*
 * Drives the flight screens end to end under Robolectric against the DroneStandIn that
 * TestEnv.startDrone launches with the phone on a drone Wi-Fi. Each test opens a FlyBaseActivity
 * subclass with open, acts through touches, clicks and slides, and polls with waitFor for effects
 * on the drone (motors, throttle, heading, height, photos, videos) or on screen fields. setUp
 * fixes AppSettings before the drone starts; tearDown destroys the last opened screen, clears the
 * drone.frames and voice.utterance properties and stops the drone, so nothing carries into the
 * next test.
 */
package com.dalrorio.efly;

import static com.dalrorio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrorio.TestEnv;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.storage.StoragePaths;
import com.dalrorio.widget.EventBar;
import com.dalrorio.widget.JoyStickView;
import com.dalrorio.widget.SlideView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import standin.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class FlightTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DroneStandIn drone;
    /**
     * The last opened screen, for tearDown to destroy; a test that destroys it itself sets this to
     * null afterwards.
     */
    private ActivityController<? extends FlyBaseActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Written before the drone starts and before any screen is built, so every screen opens
        // with these values; one test turns wizard mode back on itself.
        settings.setOperationMode(1);
        settings.setWizardMode(false);
        settings.setDelayShooting(0);
        drone = TestEnv.startDrone(folder.newFolder("drone"));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("drone.frames");
        System.clearProperty("voice.utterance");
        drone.stop();
    }

    /** The drone's camera sees this picture: sky with a coloured rectangle. */
    private void cameraSees(int color, Rect where) throws Exception {
        // 640x360, the size open gives the surface; the sky colour fills everything outside the
        // rectangle.
        Bitmap picture = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0x64, 0xB5, 0xF6));
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(picture).drawRect(where, paint);
        // A fresh folder holds the single frame.jpg, written at JPEG quality 95, and its path goes
        // into drone.frames; tests call this before open.
        File frames = folder.newFolder();
        try (FileOutputStream out = new FileOutputStream(new File(frames, "frame.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        System.setProperty("drone.frames", frames.getPath());
    }

    /** Opens the screen and plays the system's part for its video surface. */
    private <T extends FlyBaseActivity> T open(Class<T> type) throws Exception {
        ActivityController<T> opened = Robolectric.buildActivity(type).setup();
        controller = opened;
        final T screen = opened.get();
        // A SurfaceTexture with texture name 1 gives a Surface without any display.
        final Surface surface = new Surface(new SurfaceTexture(1));
        // The proxy answers getSurface with that surface and returns null from every other method.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("getSurface") ? surface : null);
        // Plays the holder callbacks in the system's order: created, then changed to 640x360.
        screen.surfaceCreated(holder);
        screen.surfaceChanged(holder, 0, 640, 360);
        // Returns only once both started and telemetryReady hold, so every test begins with these
        // set; waitFor fails after 10 s.
        waitFor(() -> screen.started && screen.telemetryReady);
        return screen;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state 0, dispatched straight to the view
        // without hit testing by a parent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void slide(SlideView slider) {
        // Down at x 10, then move and up one full width further right, past the slider's end
        // whatever its width.
        touch(slider, MotionEvent.ACTION_DOWN, 10, 10);
        touch(slider, MotionEvent.ACTION_MOVE, 10 + slider.getWidth(), 10);
        touch(slider, MotionEvent.ACTION_UP, 10 + slider.getWidth(), 10);
    }

    /** Slides to take off and confirms it in the model's dialog. */
    private void takeOff(FlyBaseActivity screen) throws Exception {
        final SlideView slider = screen.findViewById(R.id.switch_slider);
        waitFor(slider::isEnabled);
        slide(slider);
        // This model asks once more: the confirm dialog's own slider.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TakeoffConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing());
        slide(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_slider));
        // Take-off is judged done by the drone's motors, not by the screen's state.
        waitFor(drone::isMotorsOn);
    }

    private int dronePhotos() {
        String[] names = drone.getPhotoDir().list();
        // list is null while the drone's photo directory does not exist; that counts as 0.
        return names == null ? 0 : names.length;
    }

    @Test
    public void aSlideTakesOffAndTheSticksReachTheDrone() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class);
        takeOff(screen);

        JoyStickView stick = screen.findViewById(R.id.joyStickView1);
        // The stick is given a 400x400 surface so the touches have a known frame: 200,200 is its
        // centre and 200,20 is 180 px above.
        stick.surfaceChanged(stick.getHolder(), 0, 400, 400);
        touch(stick, MotionEvent.ACTION_DOWN, 200, 200);
        touch(stick, MotionEvent.ACTION_MOVE, 200, 20);
        // Pushed up, throttle must pass 0.5 without going over 1; released, it must return to
        // exactly 0.
        waitFor(() -> drone.getThrottle() > 0.5f);
        assertTrue(drone.getThrottle() <= 1f);
        touch(stick, MotionEvent.ACTION_UP, 200, 20);
        waitFor(() -> drone.getThrottle() == 0f);
        // Back does not leave while the motors run.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void inFlightTheDroneTurnsLandsAndTakesOffAgain() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class);
        takeOff(screen);
        // Waits for STATE_AFTER_TAKEOFF so the turn is asked in the air; manualOverride is already
        // true right after the click.
        waitFor(() -> screen.flySmState == FlyBaseActivity.STATE_AFTER_TAKEOFF);
        screen.findViewById(R.id.btn_turn180).performClick();
        assertTrue(screen.manualOverride);
        waitFor(() -> Math.abs(drone.getHeading() - 180) < 20);

        slide(screen.findViewById(R.id.switch_slider));
        waitFor(() -> !drone.isMotorsOn());
        waitFor(() -> screen.flySmState == FlyBaseActivity.STATE_PRE_TAKEOFF);
        takeOff(screen);

        // Climbed and stopped in the air, the drone falls; the next flight lands again.
        JoyStickView stick = screen.findViewById(R.id.joyStickView1);
        stick.surfaceChanged(stick.getHolder(), 0, 400, 400);
        touch(stick, MotionEvent.ACTION_DOWN, 200, 200);
        touch(stick, MotionEvent.ACTION_MOVE, 200, 20);
        // Climbs to at least 1.5 before releasing and cutting the motors, so the fall is from a
        // known height.
        waitFor(() -> drone.getHeight() >= 1.5);
        touch(stick, MotionEvent.ACTION_UP, 200, 20);
        screen.findViewById(R.id.btn_emergency_stop).performClick();
        waitFor(() -> !drone.isMotorsOn());
        takeOff(screen);
        waitFor(() -> screen.flySmState == FlyBaseActivity.STATE_AFTER_TAKEOFF);
        slide(screen.findViewById(R.id.switch_slider));
        waitFor(() -> !drone.isMotorsOn());
        // Delta 0 demands a height of exactly 0 after landing.
        assertEquals(0, drone.getHeight(), 0);
        waitFor(() -> screen.flySmState == FlyBaseActivity.STATE_PRE_TAKEOFF);
    }

    @Test
    public void theVoiceLandsTheDrone() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class);
        takeOff(screen);
        // A height of at least 1 first, so landing by voice shows as a descent to exactly 0.
        waitFor(() -> drone.getHeight() >= 1);
        System.setProperty("voice.utterance", "land");
        screen.findViewById(R.id.voice_control).performClick();
        waitFor(() -> !drone.isMotorsOn());
        assertEquals(0, drone.getHeight(), 0);
    }

    @Test
    public void theBatteryWarningsFollowTheCharge() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class);
        ViewGroup custom = screen.findViewById(R.id.group_custom);
        final EventBar events = (EventBar) custom.getChildAt(0);
        // At 30 the first child of group_custom must show rc_low_battery and lowbat must play; at
        // 8 it must show rc_criticial_low_battery.
        drone.setBattery(30);
        final String low = screen.getString(R.string.rc_low_battery);
        waitFor(() -> low.equals(events.getText().toString()));
        // Each level sounds its own warning.
        java.lang.reflect.Field field = FlyBaseActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        final ShadowSoundPool sounds = shadowOf((SoundPool) field.get(screen));
        waitFor(() -> sounds.wasResourcePlayed(R.raw.lowbat));
        assertFalse(sounds.wasResourcePlayed(R.raw.cribat));
        drone.setBattery(8);
        final String critical = screen.getString(R.string.rc_criticial_low_battery);
        waitFor(() -> critical.equals(events.getText().toString()));
    }

    @Test
    public void theRecordButtonStartsAndStopsAVideo() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class);
        waitFor(() -> screen.cameraReady);
        screen.findViewById(R.id.switch_mode_cam).performClick();
        final View record = screen.findViewById(R.id.record_btn);
        // switch_mode_cam must bring the drone to camera mode 1, and the button is pressed only
        // when shown and enabled.
        waitFor(() -> drone.getCameraMode() == 1 && record.isShown() && record.isEnabled());
        // A tap is sent as raw down and up events at 5,5 inside the button.
        touch(record, MotionEvent.ACTION_DOWN, 5, 5);
        touch(record, MotionEvent.ACTION_UP, 5, 5);
        waitFor(drone::isRecording);
        final TextView time = screen.findViewById(R.id.rec_time);
        // rec_time leaving 00:00 shows the recording clock runs.
        waitFor(() -> !time.getText().toString().equals("00:00"));
        // Waits for the button to be enabled again before the stopping tap.
        waitFor(record::isEnabled);
        touch(record, MotionEvent.ACTION_DOWN, 5, 5);
        touch(record, MotionEvent.ACTION_UP, 5, 5);
        // The stop is judged by one finished file in the drone's video directory.
        waitFor(() -> drone.getVideoDir().list().length == 1);
        assertFalse(drone.isRecording());
        waitFor(() -> !screen.recording);

        // A card that fills up blocks recording until it has room again.
        screen.sdFreeSpace = 5;
        screen.onSdFreeSpace(true, 5);
        assertFalse(record.isEnabled());
        screen.sdFreeSpace = 1000;
        screen.onSdFreeSpace(true, 1000);
        assertTrue(record.isEnabled());

        // Once the screen is gone its recording clock stops.
        touch(record, MotionEvent.ACTION_DOWN, 5, 5);
        touch(record, MotionEvent.ACTION_UP, 5, 5);
        waitFor(() -> !time.getText().toString().equals("00:00"));
        // Destroyed here and set to null so tearDown does not destroy it twice.
        controller.pause().stop().destroy();
        controller = null;
        String shown = time.getText().toString();
        // Three seconds of main-looper time must leave the text unchanged, so nothing keeps
        // updating the destroyed screen's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void thePhotoButtonMakesTheDroneTakeAPhoto() throws Exception {
        DualHandsRCActivity screen = open(DualHandsRCActivity.class);
        waitFor(() -> screen.cameraReady);
        screen.findViewById(R.id.snapshot).performClick();
        waitFor(() -> dronePhotos() == 1);
    }

    @Test
    public void aFilterChangesThePipelineAndPhotosKeepTheFilteredView() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class);
        screen.findViewById(R.id.btn_camera_tone).performClick();
        // CameraToneFragment is found through getFragmentManager, the platform manager, not the
        // support one.
        waitFor(() -> screen.getFragmentManager().findFragmentById(R.id.camera_tone_frame) != null);
        CameraToneFragment tone = (CameraToneFragment) screen.getFragmentManager()
                .findFragmentById(R.id.camera_tone_frame);
        Preference filter = tone.findPreference("pref_viode_filter");
        // Calling the change listener directly skips the preference screen; the value is the
        // string 2.
        filter.getOnPreferenceChangeListener().onPreferenceChange(filter, "2");
        // The new pipeline is set on the render thread with the next streamed frame.
        waitFor(() -> screen.getFilter() == 2);

        waitFor(() -> screen.cameraReady);
        screen.findViewById(R.id.snapshot).performClick();
        // One file must appear in the phone's image directory and one on the drone.
        final File phone = new File(StoragePaths.getImageDir());
        waitFor(() -> phone.list() != null && phone.list().length == 1 && dronePhotos() == 1);
        assertTrue(phone.listFiles()[0].getName().startsWith("IMG_"));
    }

    @Test
    public void aFaceBecomesAnOverlayBoxAndASteeringCorrection() throws Exception {
        // Skin colour, right of the middle.
        cameraSees(Color.rgb(224, 172, 140), new Rect(420, 100, 540, 220));
        // The rectangle's centre x is (420 + 540) / 2 = 480, which is 0.75 of 640, so 0.25 right
        // of the frame's centre at 0.5.
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class);
        screen.findViewById(R.id.btn_ft).performClick();
        // faceTrackingEnabled is set by the click itself.
        assertTrue(screen.faceTrackingEnabled);
        waitFor(() -> screen.rcAdjust.horizontalOn);
        // The face's centre is 0.25 right of the frame's: corrected by the model's gain.
        assertEquals(0.25f * screen.device.getHorizontalTrackingGain(), screen.rcAdjust.horizontal, 0.02f);
    }

    @Test
    public void aGestureTakesAPhoto() throws Exception {
        // A red 160x160 square centred at 320,180, the frame's centre.
        cameraSees(Color.RED, new Rect(240, 100, 400, 260));
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class);
        waitFor(() -> screen.cameraReady);
        screen.findViewById(R.id.btn_od).performClick();
        // After btn_od turns faceDetectActive on, the photo must come with no further input.
        waitFor(() -> screen.faceDetectActive);
        waitFor(() -> dronePhotos() >= 1);
    }

    @Test
    public void aSpokenPhraseBecomesItsCommand() throws Exception {
        // Set before open, so the phrase is in place when voice_control is clicked.
        System.setProperty("voice.utterance", "please take a picture");
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class);
        waitFor(() -> screen.cameraReady);
        screen.findViewById(R.id.voice_control).performClick();
        waitFor(() -> dronePhotos() == 1);

        // In photo mode no video runs, so stopping one is refused.
        System.setProperty("voice.utterance", "stop recording");
        final View voice = screen.findViewById(R.id.voice_control);
        // Waits for voice_control to be enabled again before the second phrase.
        waitFor(voice::isEnabled);
        voice.performClick();
        final String refused = screen.getString(R.string.voice_control_unavailable);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(drone.isRecording());
        // Camera mode 0 and no recording: the refused phrase changed nothing on the drone.
        assertEquals(0, drone.getCameraMode());
    }

    @Test
    public void theOneHandWizardGoesPastTheTakeOff() throws Exception {
        // Turns wizard mode back on after setUp turned it off, before open so the screen starts in
        // it.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setWizardMode(true);
        final SingleHandRCActivity screen = open(SingleHandRCActivity.class);
        takeOff(screen);
        // Past its take-off step the wizard takes slides again: this one lands.
        final SlideView slider = screen.findViewById(R.id.switch_slider);
        // The condition slides on each 10 ms round until isLandKillEnabled holds, so the test does
        // not depend on how many slides the wizard needs.
        waitFor(() -> {
            if (!screen.isLandKillEnabled()) {
                slide(slider);
            }
            return screen.isLandKillEnabled();
        });
        waitFor(() -> !drone.isMotorsOn());
        takeOff(screen);
    }
}
