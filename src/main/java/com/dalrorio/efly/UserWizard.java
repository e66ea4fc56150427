/*
 * Runs a 15-step first-time tutorial over a transparent SurfaceView. start makes the surface
 * visible and launches a WizardThread that polls the current Step about every 60 ms. When its
 * isComplete returns true, the thread reports the index through FlightState.onStep, advances step
 * and draws the next step's image. A step completes through a FlightState check, a fixed 3-second
 * pause, or TimedStep, which totals how long a stick direction is held. While the thread runs,
 * filterInput and canAdvance use the shared step index to restrict joystick axes and progress. The
 * thread posts stop to the surface after the last step, or a caller can invoke stop to interrupt
 * and join it.
 */
package com.dalrorio.efly;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * This class controls the user wizard images that appear for the first-time user.
 * It uses a surfaceview to position the images on-top off everything.
 *
 * Each step shows an image and waits until the flight controls report that
 * the requested action has been performed before advancing to the next step.
 */
public class UserWizard implements SurfaceHolder.Callback {

    /**
     * Set by start and cleared by stop; Step.show draws on its holder and the worker posts stop
     * through it, so it must be non-null while the worker runs.
     */
    private SurfaceView surface;
    /**
     * Index into steps of the step being waited on; reset to 0 by start and incremented by the
     * worker, reaching 15 after the last step. filterInput and canAdvance key their rules on this
     * value.
     */
    private int step = 0;
    /**
     * Non-null from start until stop; filterInput and canAdvance treat a null worker as no wizard
     * and let everything through.
     */
    private WizardThread worker;
    /**
     * Monitor that show waits on while the surface has no canvas; the three SurfaceHolder
     * callbacks notify it so show can retry.
     */
    private final Object lock = new Object();
    /**
     * Supplies the completion checks and axis values used by the steps and receives onStep; set
     * once in the constructor.
     */
    FlightState flight;

    /**
     * Queried from the wizard thread: the boolean checks finish steps 2, 4, 5 and 14, and the four
     * axis getters feed TimedStep and the input filter.
     */
    public interface FlightState {
        boolean isTakingOff();
        boolean isReady();

        boolean isHovering();

        boolean isLanding();

        // Called when a step has been completed
        void onStep(int step);

        float getRoll();
        float getPitch();
        float getYaw();
        float getThrottle();
    }

    /**
     * Selects the image set; E07 keeps the images given where the steps are declared, S02 swaps
     * them in the constructor.
     */
    public enum WizardMode {
        E07,
        S02
    }

    /**
     * Step 1; isComplete blocks the worker for 3 s, so the image drawn just before stays up that
     * long. An interrupt from stop cuts the sleep short and the step still reports complete and
     * reaches onStep.
     */
    private Step introPause = new Step(R.drawable.wizard_e07_1) {
        @Override
        boolean isComplete() {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
            }
            return true;
        }
    };

    /**
     * Step 2; finishes on the first poll that sees isHovering true.
     */
    private Step checkB = new Step(R.drawable.wizard_e07_2) {
        @Override
        boolean isComplete() {
            // detect action and progress
            return flight.isHovering();
        }
    };

    /**
     * Step 3, another 3 s pause; canAdvance returns false while it runs.
     */
    private Step outroPause = new Step(R.drawable.wizard_e07_3) {      // pause [ 3 secs ]
        @Override
        boolean isComplete() {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
            }
            return true;
        }
    };

    /**
     * Step 4; filterInput zeroes every axis and canAdvance returns false while this waits.
     */
    private Step checkC = new Step(R.drawable.wizard_e07_4) {
        @Override
        boolean isComplete() {
            // detect action and progress
            return flight.isTakingOff();
        }
    };

    /**
     * Step 5; all joystick input is zeroed by filterInput while this waits for isReady.
     */
    private Step checkA = new Step(R.drawable.wizard_e07_5) {
        @Override
        boolean isComplete() {
            // detect action and progress
            return flight.isReady();
        }
    };

    /**
     * Completes once the matching stick input has been held
     * long enough in total.
     */
    private class TimedStep extends Step {
        /**
         * Time of the previous isComplete call, 0 before the first; only the gap between
         * consecutive polls is ever credited.
         */
        private long lastTime = 0;
        /**
         * Sum of the poll gaps in which the input matched; never reset, so the hold need not be
         * continuous.
         */
        private long elapsed = 0;
        private int mode;

        TimedStep(int resid, int m) {
            super(resid);
            mode = m;
        }

        /**
         * Mode codes passed by the constructor; each selects a match test and a threshold in
         * isComplete.
         */
        private static final int UP = 100;
        private static final int DOWN = 101;
        private static final int RIGHT = 102;
        private static final int LEFT = 103;
        private static final int F = 104;
        private static final int B = 105;
        private static final int L = 106;
        private static final int R = 107;

        @Override
        boolean isComplete() {
            // The gap since the previous poll is credited only if the input matches at this poll;
            // the first call has no previous time and credits 0.
            long now = System.currentTimeMillis();
            long delta = 0;

            if (lastTime != 0) {
                delta = now - lastTime;
            }
            lastTime = now;

            boolean match = false;
            // Each mode tests the sign of one axis; F, B, L and R also demand zero yaw and
            // throttle, so a mixed input does not count. A mode outside the eight codes never
            // matches.
            switch (mode) {
                case UP:
                    match = flight.getThrottle() < 0;
                    break;
                case DOWN:
                    match = flight.getThrottle() > 0;
                    break;
                case LEFT:
                    match = flight.getYaw() < 0;
                    break;
                case RIGHT:
                    match = flight.getYaw() > 0;
                    break;
                case F:
                    {
                        float roll = flight.getRoll();
                        float yaw = flight.getYaw();
                        float thr = flight.getThrottle();
                        match = roll > 0 && yaw == 0 && thr == 0;
                    }
                    break;
                case B:
                    {
                        float roll = flight.getRoll();
                        float yaw = flight.getYaw();
                        float thr = flight.getThrottle();
                        match = roll < 0 && yaw == 0 && thr == 0;
                    }
                    break;
                case L:
                      {
                          float pitch = flight.getPitch();
                          float yaw = flight.getYaw();
                          float thr = flight.getThrottle();
                          match = pitch > 0 && yaw == 0 && thr == 0;
                      }
                      break;
                case R:
                      {
                          float pitch = flight.getPitch();
                          float yaw = flight.getYaw();
                          float thr = flight.getThrottle();
                          match = pitch < 0 && yaw == 0 && thr == 0;
                      }
                      break;
            }
            // Example: with polls about 60 ms apart, UP gains about 60 per matching poll and needs
            // 12 of them (720 >= 700), since 11 give only 660.
            if (match) {
                elapsed += delta;
            }

            boolean finished = false;
            // Thresholds in milliseconds: 500 for LEFT, RIGHT, L and R, 360 for F, strictly over
            // 300 for DOWN, 700 for UP, and 1000 for the remaining mode, B.
            if (mode == LEFT || mode == RIGHT || mode == L || mode == R) {
                finished = elapsed >= 500;
            } else if (mode == F) {
                finished = elapsed >= 360;
            } else if (mode == DOWN) {
                finished = elapsed > 300;
            } else if (mode == UP) {
                finished = elapsed >= 700;
            } else {
                finished = elapsed >= 1000;
            }
            return finished;
        }
    }


    /**
     * Step 14, the last; completing it makes step 15 and ends the worker loop.
     */
    private Step checkD = new Step(R.drawable.wizard_e07_14) {
        @Override
        boolean isComplete() {
            // detect action and progress
            return flight.isLanding();
        }
    };


    /**
     * Fixed order of 15 steps; the step numbers tested in filterInput and canAdvance are positions
     * in this array.
     */
    private Step[] steps;

    /**
     * Construct a UserWizard to use for tutorials
     */
    public UserWizard(WizardMode mode, FlightState state) {
        flight = state;
        // Index 0 completes on the first poll and is never drawn, because show is only called for
        // the step after the one just completed.
        final Step blankStep = new Step(0);        // first step, shows no image
        // These fill steps 6 to 13 in the order UP, DOWN, RIGHT, LEFT, F, B, L, R.
        final Step checkF = new TimedStep(R.drawable.wizard_e07_6, TimedStep.UP);
        final Step checkG = new TimedStep(R.drawable.wizard_e07_7, TimedStep.DOWN);
        final Step checkH = new TimedStep(R.drawable.wizard_e07_8, TimedStep.RIGHT);
        final Step checkI = new TimedStep(R.drawable.wizard_e07_9, TimedStep.LEFT);
        final Step checkJ = new TimedStep(R.drawable.wizard_e07_10, TimedStep.F);
        final Step checkK = new TimedStep(R.drawable.wizard_e07_11, TimedStep.B);
        final Step checkL = new TimedStep(R.drawable.wizard_e07_12, TimedStep.L);
        final Step checkM = new TimedStep(R.drawable.wizard_e07_13, TimedStep.R);

        // S02 uses its own set of images.
        if (mode == WizardMode.S02) {
            introPause.resId = R.drawable.wizard_s02_1;
            checkB.resId = R.drawable.wizard_s02_2;
            outroPause.resId = R.drawable.wizard_s02_3;
            checkA.resId = R.drawable.wizard_s02_4;
            // A zero id makes show return without drawing, so in S02 step 4 leaves the step 3
            // image on the surface.
            checkC.resId = 0;

            checkF.resId = R.drawable.wizard_s02_5;
            checkG.resId = R.drawable.wizard_s02_6;
            checkH.resId = R.drawable.wizard_s02_7;
            checkI.resId = R.drawable.wizard_s02_8;
            checkJ.resId = R.drawable.wizard_s02_9;
            checkK.resId = R.drawable.wizard_s02_10;
            checkL.resId = R.drawable.wizard_s02_11;
            checkM.resId = R.drawable.wizard_s02_12;
            checkD.resId = R.drawable.wizard_s02_13;
        }
        steps = new Step[] { blankStep, introPause, checkB, outroPause, checkC, checkA, checkF, checkG,
                checkH, checkI, checkJ, checkK, checkL, checkM, checkD };
    }

    /**
     * Take raw control axis values and filter out values that
     * are not allowed at the current state of the wizard.
     *
     * @param axis the control index
     * @param val the joystick value
     * @return the allowed joystick value, 0 if not allowed
     */
    public float filterInput(int axis, float val) {
        // Without a worker the wizard is inactive and input is returned unchanged.
        if (worker == null) {
            return val;
        }

        // A worker that has left its loop but not yet been cleared by stop also lets values
        // through unchanged.
        if (worker.running) {
            final int ELEVATOR = 200;
            final int RUDDER = 201;
            final int AILERON = 202;
            final int THROTTLE = 203;
            boolean allowed = false;

            // No joystick input during steps 4 and 5
            if (step == 4) {
                return 0;
            }

            if (step == 5) {
                return 0;
            } else {
                // For the four filtered axes, allowed stays false outside their own steps, so
                // these axes read 0 in steps 0 to 3 and 14.
                switch (axis) {
                    case ELEVATOR: {
                        // Steps 10 and 11 accept one sign and replace the value with a fixed
                        // magnitude, e.g. any positive value at step 10 becomes 0.7; the other
                        // sign becomes 0.
                        if (step == 10) {
                            allowed = val > 0;
                            if (allowed) {
                                val = 0.7f;
                            }
                        } else if (step == 11) {
                            allowed = val < 0;
                            if (allowed) {
                                val = -0.7f;
                            }
                        }

                        // Must not be any yaw/throttle motion in progress
                        float yaw = flight.getYaw();
                        float thr = flight.getThrottle();
                        // The check reads the flight's current yaw and throttle, not val, so it
                        // can zero a value even at step 10 or 11.
                        if (yaw != 0 || thr != 0) {
                            allowed = false;
                        }
                        break;
                    }
                    case THROTTLE: {
                        // Steps 12 and 13 accept one sign each and force it to full scale, 1 or
                        // -1.
                        if (step == 12) {
                            allowed = val > 0;
                            if (allowed) {
                                val = 1;
                            }
                        } else if (step == 13) {
                            allowed = val < 0;
                            if (allowed) {
                                val = -1;
                            }
                        }

                        // Must not be any yaw/throttle motion in progress
                        float yaw = flight.getYaw();
                        float thr = flight.getThrottle();
                        if (yaw != 0 || thr != 0) {
                            allowed = false;
                        }
                        break;
                    }
                    case RUDDER:
                        // Steps 8 and 9 fix the value at 0.5 or -0.5; this axis has no
                        // yaw/throttle check.
                        if (step == 8) {
                            allowed = val > 0;
                            if (allowed) {
                                val = 0.5f;
                            }
                        } else if (step == 9) {
                            allowed = val < 0;
                            if (allowed) {
                                val = -0.5f;
                            }
                        }
                        break;
                    case AILERON:
                        // Steps 6 and 7 accept opposite signs and substitute the fixed values
                        // -3.28 and 5.28.
                        if (step == 6) {
                            allowed = val < 0;
                            if (allowed) {
                                val = -3.28f;
                            }
                        } else if (step == 7) {
                            allowed = val > 0;
                            if (allowed) {
                                val = 5.28f;
                            }
                        }
                        break;
                    default:
                        // other axes pass through unchanged
                        allowed = true;
                        break;
                }

                // Rejected input is zeroed rather than dropped, so the caller always receives a
                // value.
                if (!allowed) {
                    val = 0;
                }
            }
        }

        return val;
    }

    /**
     * Show the current wizard step.
     */
    class Step {
        /**
         * Drawable resource id; 0 means draw nothing. Not final, so the constructor can swap in
         * S02 images.
         */
        int resId;

        Step(int resid) {
            resId = resid;
        }

        /**
         * Base steps finish on their first poll; subclasses override this with a real check.
         */
        boolean isComplete() {
            return true;
        }

        void show() {
            if (resId == 0) return;

            Resources res = surface.getResources();
            if (res == null) {
                return;
            }

            final SurfaceHolder holder = surface.getHolder();
            if (holder != null) {
                // lockCanvas returns null while the surface is not ready. The worker then waits up
                // to 5 s for a surface callback and tries once more, drawing nothing if it is
                // still null. wait must be called while holding lock's monitor.
                Canvas canvas = holder.lockCanvas();
                if (canvas == null) {
                    synchronized (lock) {
                        try {
                            lock.wait(5 * 1000);
                        } catch (InterruptedException ie) {
                        }
                        canvas = holder.lockCanvas();
                    }
                }
                if (canvas != null) {
                    Bitmap image = BitmapFactory.decodeResource(res, resId);
                    if (image != null) {
                        // clear the surface first
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        // Scales each axis on its own to fill the surface frame, e.g. a 540x960
                        // image on a 1080x1920 frame gives 2.0 on both; unequal ratios stretch the
                        // image.
                        float scaleX = holder.getSurfaceFrame().width() / (image.getWidth() * 1.0f);
                        float scaleY = holder.getSurfaceFrame().height() / (image.getHeight() * 1.0f);
                        // save and restore keep the scale from outliving this one draw.
                        canvas.save();
                        canvas.scale(scaleX, scaleY);
                        // draw the image
                        canvas.drawBitmap(image, 0, 0, null);
                        canvas.restore();

                        // free the bitmap
                        image.recycle();
                    }
                    // Posting happens even when decoding failed, since every locked canvas has to
                    // be unlocked.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Returns the index of the current wizard step.
     *
     * @return step value
     */
    public int getStep() {
        // Stays at 15 after the last step until start resets it.
        return step;
    }

    /**
     * Shows the wizard and starts it from the beginning
     */
    public void start(SurfaceView sv) {
        // Does nothing while a worker exists; only stop clears worker, so a finished wizard starts
        // again only after its posted stop has run.
        if (worker == null) {
            surface = sv;
            surface.setVisibility(View.VISIBLE);
            surface.getHolder().addCallback(this);
            // A transparent format lets the cleared pixels in show reveal the views beneath the
            // surface.
            surface.getHolder().setFormat(PixelFormat.TRANSPARENT);
            step = 0;
            worker = new WizardThread();
            worker.start();
        }
    }

    /**
     * Changes view visibility, so it belongs on the UI thread, which is why the worker posts it to
     * the surface; it blocks until the worker ends.
     */
    public void stop() {
        if (worker != null) {
            // Clearing running and interrupting makes the thread leave its poll sleep, a pause
            // step or the canvas wait early, so join does not wait out the full delay.
            // stopRequested first, so a thread that leaves its loop now posts no stop of its own.
            worker.stopRequested = true;
            worker.running = false;
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException ie) {
            }
            surface.getHolder().removeCallback(this);
            surface.setVisibility(View.GONE);
            surface = null;
            worker = null;
        }
    }

    /**
     * Returns false only while the worker runs at step 3 or 4, the closing pause and the take-off
     * wait; otherwise true.
     */
    public boolean canAdvance() {
        if (worker == null) {
            return true;
        }

        if (worker.running) {
            return step != 3 && step != 4;
        } else {
            return true;
        }
    }

    public class WizardThread extends Thread {
        /**
         * Cleared by the loop after the last step or by stop; volatile so each thread sees the
         * other's write.
         */
        volatile boolean running = true;
        volatile boolean stopRequested = false;

        @Override
        public void run() {
            setName("User Wizard");

            while (running) {
                try {
                    // A step index past the end of steps throws here, which the catch below turns
                    // into a logged exit from the loop.
                    Step s = steps[step];
                    if (s.isComplete()) {
                        // onStep receives the index of the step just finished, before step is
                        // incremented.
                        flight.onStep(step);
                        step++;
                        // 15 is the length of steps.
                        if (step >= 15) {
                            running = false; // exit the loop
                        } else {
                            steps[step].show();
                        }
                    }

                    // poll interval
                    try {
                        // An interrupt from stop ends this sleep early, and the loop then sees
                        // running false.
                        Thread.sleep(60);
                    } catch (InterruptedException ie) {
                        // Interruption expected here
                    }
                } catch (IndexOutOfBoundsException ioob) {
                    Log.e("UserWizard", "error state :" + ioob.getMessage());
                    break;
                }
            }

            // When the loop ends on its own, stop is posted to run on the surface's UI thread,
            // where it removes the callback, hides the view and clears worker; its join waits for
            // this thread to return.
            if (!stopRequested) {
                surface.post(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                });
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Each of the three callbacks only wakes a show that is waiting for a canvas.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
