/*
 * Drives the rc fragments and widgets inside a Robolectric activity. It covers joystick axes with
 * dead zone, sensitivity and drone face; tilt steering from a shadow accelerometer; the landing
 * slider's counted enabling and confirm distance; the event bar's ordering; and the wizard's
 * per-step input filter. Host gives fragments a container and counts slide confirmations. Settings
 * go into AppSettings before the host is built, and each stick view gets a surface size through
 * sized before it is touched. touch hands events straight to onTouchEvent, so no dispatch or
 * interception runs.
 */
package com.dalrorio.rc;

import static com.dalrorio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.dalrorio.efly.R;
import com.dalrorio.efly.UserWizard;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.widget.EventBar;
import com.dalrorio.widget.JoyStickView;
import com.dalrorio.widget.SlideView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Its only content is an empty FrameLayout for fragments, and as the SliderCallback it counts
     * slide confirmations in confirmed for the slider test.
     */
    public static class Host extends Activity implements SliderFragment.SliderCallback {
        int confirmed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(android.R.id.custom);
            setContentView(root);
        }

        void show(Fragment fragment) {
            // commitNow adds the fragment before returning, so its views can be found right after
            // show.
            getFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commitNow();
        }

        @Override
        public void onSlideConfirmed() {
            confirmed++;
        }
    }

    /** The surface gets its size, as the system does once the stick is laid out. */
    private static void sized(JoyStickView stick) {
        stick.surfaceChanged(stick.getHolder(), 0, 400, 400);
    }

    private static void touch(android.view.View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0, so each call makes a
        // fresh single-pointer event.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void sticksGiveAxesWithDeadZoneSensitivityAndDroneFace() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setSensitivityPercent(50);
        settings.setDroneFace(1);
        settings.setJoystickMode(1);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        JoyStickControlFragment sticks = new JoyStickControlFragment();
        host.show(sticks);
        JoyStickView left = host.findViewById(R.id.joyStickView1);
        sized(left);

        // A stick's radius is 0.6 x 400 / 2 = 120 px; it starts where the finger goes down.
        touch(left, MotionEvent.ACTION_DOWN, 200, 200);
        // Moving 120 px right is a full stick; 50 % sensitivity makes it 0.5, and drone face 1
        // turns that into -0.5 on this stick's pitch in joystick mode 1.
        touch(left, MotionEvent.ACTION_MOVE, 320, 180);
        assertEquals(-0.5f, sticks.getPitch(), 0.001f);   // full right, face towards the pilot
        assertEquals(0f, sticks.getThrottle(), 0.001f);   // 20 px up is inside the dead zone
        // Moving 120 px up is full deflection, halved by the sensitivity to 0.5.
        touch(left, MotionEvent.ACTION_MOVE, 200, 80);
        assertEquals(0.5f, sticks.getThrottle(), 0.001f); // throttle ignores the drone face
        touch(left, MotionEvent.ACTION_UP, 200, 80);
        assertEquals(0f, sticks.getThrottle(), 0.001f);
        assertEquals(0f, sticks.getYaw(), 0.001f);
        // A gesture that a parent takes over ends as a release.
        touch(left, MotionEvent.ACTION_DOWN, 200, 200);
        touch(left, MotionEvent.ACTION_MOVE, 200, 80);
        touch(left, MotionEvent.ACTION_CANCEL, 200, 80);
        assertEquals(0f, sticks.getThrottle(), 0.001f);
    }

    @Test
    public void tiltSteersOnlyWhileTheRightStickIsHeld() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setSensitivityPercent(100);
        settings.setDroneFace(0);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the fragment is shown, and the reading sent below goes to
        // listeners registered with this manager.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SensorControlFragment tilt = new SensorControlFragment();
        // The control loop may ask before the sticks exist.
        assertFalse(tilt.usesSensor());
        // SingleHandMotionRCFragment, also not yet shown, answers false in the same way.
        assertFalse(new SingleHandMotionRCFragment().usesSensor());
        host.show(tilt);
        JoyStickView right = host.findViewById(R.id.joyStickView2);
        sized(right);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{4.8f, -9.8f, 0f}).build());
        // The reading arrives while the right stick is untouched, so it does not steer yet.
        assertEquals(0f, tilt.getRoll(), 0.001f);
        touch(right, MotionEvent.ACTION_DOWN, 200, 200);
        // No new reading is sent. Pressing the stick at its centre makes the earlier reading give
        // roll -0.5 and yaw -1 at 100 % sensitivity and drone face 0.
        assertEquals(-0.5f, tilt.getRoll(), 0.001f);
        assertEquals(-1f, tilt.getYaw(), 0.001f);
    }

    @Test
    public void theSliderConfirmsPastItsLengthAndCountsDisabling() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SliderLandFragment slider = new SliderLandFragment();
        host.show(slider);
        // Runs whatever creation posted to the main looper before the slider view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SlideView view = host.findViewById(R.id.switch_slider);

        // Disabled twice, enabled once: still off.
        slider.setEnabledCounted(false);
        slider.setEnabledCounted(false);
        assertFalse(slider.setEnabledCounted(true));
        assertFalse(view.isEnabled());
        assertTrue(slider.setEnabledCounted(true));
        assertTrue(view.isEnabled());

        float length = host.getResources().getDimension(R.dimen.effective_length);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // Half the effective length, then 2 s for anything posted after release, is not far enough
        // to confirm.
        touch(view, MotionEvent.ACTION_MOVE, 10 + length / 2, 10);
        touch(view, MotionEvent.ACTION_UP, 10 + length / 2, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, host.confirmed);

        long start = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // Sliding 20 px past the effective length confirms exactly once.
        touch(view, MotionEvent.ACTION_MOVE, 10 + length + 20, 10);
        touch(view, MotionEvent.ACTION_UP, 10 + length + 20, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, host.confirmed);
    }

    @Test
    public void theEventBarShowsTheMostUrgentEvent() {
        EventBar bar = new EventBar(RuntimeEnvironment.getApplication());
        EventBar.EventItem weak = new EventBar.EventItem("weak signal", 2);
        EventBar.EventItem critical = new EventBar.EventItem("battery critical", 4);
        // Levels 0, 2, 4 and 1 are added out of order; the text shows the highest, and all four
        // stay listed.
        bar.addEvent(new EventBar.EventItem("ready", 0));
        bar.addEvent(weak);
        bar.addEvent(critical);
        bar.addEvent(new EventBar.EventItem("taking off", 1));
        assertEquals("battery critical", bar.getText().toString());
        assertEquals(4, bar.getEvents().size());
        // A list asked for but not yet shown follows the changes once it is.
        bar.createListFragment();
        // With the level-4 item gone, the level-2 item takes the text and heads the list.
        bar.removeEvent(critical);
        assertEquals("weak signal", bar.getText().toString());
        assertEquals(weak, bar.getEvents().get(0));
    }

    /**
     * Returns fixed answers except takingOff, which the test sets while the wizard advances by
     * itself; volatile makes that write visible to whichever thread reads it.
     */
    static class Pilot implements UserWizard.FlightState {
        volatile boolean takingOff;

        public boolean isTakingOff() {
            return takingOff;
        }

        public boolean isReady() {
            return true;
        }

        public boolean isHovering() {
            return true;
        }

        public boolean isLanding() {
            return false;
        }

        public void onStep(int step) {
        }

        public float getRoll() {
            return 0;
        }

        public float getPitch() {
            return 0;
        }

        public float getYaw() {
            return 0;
        }

        public float getThrottle() {
            return 0;
        }
    }

    /** A surface that can be drawn on, as a phone's is (the host's own has no canvas). */
    static class DrawingSurface extends SurfaceView {
        private final Bitmap frame = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        /**
         * A proxy SurfaceHolder: lockCanvas draws into the 200 x 120 bitmap, getSurfaceFrame
         * reports that size, and any other method returns null.
         */
        private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "lockCanvas":
                            return new Canvas(frame);
                        case "getSurfaceFrame":
                            return new Rect(0, 0, 200, 120);
                        default:
                            return null;
                    }
                });

        DrawingSurface(Context context) {
            super(context);
        }

        @Override
        public SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Test
    public void theWizardLetsThroughOnlyEachStepsInput() throws Exception {
        final int elevator = 200;
        final int aileron = 202;
        final int throttle = 203;
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SurfaceView surface = new DrawingSurface(host);
        final Pilot pilot = new Pilot();
        final UserWizard wizard = new UserWizard(UserWizard.WizardMode.E07, pilot);
        // Before start, the throttle value passes through unchanged.
        assertEquals(0.4f, wizard.filterInput(throttle, 0.4f), 0f);
        wizard.start(surface);

        // Two 3-second pauses lead to the take-off step, where the sticks are held.
        for (int i = 0; i < 100 && wizard.getStep() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, wizard.getStep());
        // At step 4, throttle and elevator are held at 0 whatever the sticks say.
        assertEquals(0f, wizard.filterInput(throttle, 0.8f), 0f);
        assertEquals(0f, wizard.filterInput(elevator, 0.5f), 0f);

        // Reporting take-off is what lets the wizard move on to step 6.
        pilot.takingOff = true;
        waitFor(() -> wizard.getStep() == 6);
        // At step 6 a negative aileron passes, scaled, while a positive one is zeroed and the
        // elevator stays blocked. An unrelated code such as 999 goes through untouched.
        assertEquals(-3.28f, wizard.filterInput(aileron, -0.4f), 0f);
        assertEquals(0f, wizard.filterInput(aileron, 0.4f), 0f);
        assertEquals(0f, wizard.filterInput(elevator, 0.5f), 0f);
        assertEquals(0.3f, wizard.filterInput(999, 0.3f), 0f);
        wizard.stop();
    }
}
