/*
 * Wraps the platform CountDownTimer so that at most one countdown runs and each tick reports whole
 * seconds left, rounded up.
 */
package com.dalrorio.device;

import android.os.CountDownTimer;

/**
 * Counts down in whole seconds on the thread that starts it.
 */
public class CountdownTimer {
    public interface TickListener {
        void onTick(int secondsLeft);

        void onFinish();
    }

    private final TickListener listener;
    private CountDownTimer timer;

    public CountdownTimer(TickListener listener) {
        this.listener = listener;
    }

    /** A running countdown is replaced. */
    public void start(long intervalMs, long totalMs) {
        cancel();
        // The platform constructor takes the total first and the interval second.
        timer = new CountDownTimer(totalMs, intervalMs) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up: 2500 ms left gives 3, and 1 ms gives 1.
                listener.onTick((int) ((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                listener.onFinish();
            }
        }.start();
    }

    /**
     * Does nothing when no countdown is running.
     */
    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
