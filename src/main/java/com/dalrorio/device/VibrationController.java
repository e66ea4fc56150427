/*
 * Runs one repeating vibration pattern at a time and queues the patterns it replaces. playPattern
 * starts a new pattern and adds the one it replaces to pendingPatterns. cancelPattern stops the
 * matching current pattern and restarts the first queued one, or removes a matching entry from the
 * queue. Patterns are compared by content with Arrays.equals.
 */
package com.dalrorio.device;

import android.content.Context;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * controls the vibration of phone
 */
public class VibrationController {

    private Vibrator vibrator;
    private long[] currentPattern;
    private ArrayList<long[]> pendingPatterns = new ArrayList<>();

    public VibrationController(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void startPattern(long[] pattern) {
        currentPattern = pattern;
        // Repeat index 0 loops the whole pattern until the vibrator is cancelled.
        vibrator.vibrate(currentPattern, 0);
    }

    public void reset() {
        pendingPatterns.clear();
        currentPattern = null;
        vibrator.cancel();
    }

    /**
     * A one-off vibration that leaves currentPattern and the queue unchanged.
     */
    public void vibrate(long duration) {
        vibrator.vibrate(duration);
    }

    public void playPattern(long[] pattern) {
        if (currentPattern != null) {
            // If the same pattern is already running, it is neither restarted nor queued.
            if (Arrays.equals(currentPattern, pattern)) {
                return;
            } else {
                // Example: with A running, playPattern(B) queues A and starts B; cancelPattern(B)
                // then restarts A.
                pendingPatterns.add(currentPattern);
            }
        }
        startPattern(pattern);
    }

    /**
     * Stops the hardware but keeps currentPattern, so resume() can restart it.
     */
    public void cancel() {
        vibrator.cancel();
    }

    public void cancelPattern(long[] pattern) {
        if (currentPattern == null) {
            vibrator.cancel();
            return;
        }
        if (Arrays.equals(currentPattern, pattern)) {
            // The queue is read from index 0, so the pattern queued earliest comes back first.
            if (pendingPatterns.size() == 0) {
                currentPattern = null;
                vibrator.cancel();
            } else {
                long[] nextPattern = pendingPatterns.get(0);
                pendingPatterns.remove(0);
                startPattern(nextPattern);
            }
        } else {
            // since we have not started, remove call for pending list
            for (int i = 0; i < pendingPatterns.size(); i++) {
                // Removes only the first queued copy that matches.
                if (Arrays.equals(pendingPatterns.get(i), pattern)) {
                    pendingPatterns.remove(i);
                    break;
                }
            }
        }
    }

    public void resume() {
        if (currentPattern != null) {
            vibrator.vibrate(currentPattern, 0);
        }
    }

}
