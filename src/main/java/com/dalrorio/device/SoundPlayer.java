/*
 * Plays sounds from a SoundPool that it holds only weakly, either once or repeatedly at a fixed
 * rate on a single Timer thread. Each looping sound gets a LoopTask kept in pendingTasks, so
 * cancelSound can find and stop it by sound id. pause and resume set a flag that loop tasks check
 * before each play, and release cancels the timer and blocks new loops.
 */
package com.dalrorio.device;

import android.media.SoundPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * plays sounds from a SoundPool
 */
public class SoundPlayer {

    /**
     * Held weakly, so once the pool has been garbage collected, playSound does nothing.
     */
    private WeakReference<SoundPool> soundPool;
    private List<LoopTask> pendingTasks = new ArrayList<>();
    private Timer timer;
    private boolean released;

    /**
     * Volatile because LoopTask reads it on the Timer thread while pause and resume write it from
     * the caller's thread.
     */
    private volatile boolean paused = false;

    public SoundPlayer(SoundPool soundPool) {
        this.soundPool = new WeakReference<>(soundPool);
        timer = new Timer();
        released = false;
    }

    private void playSound(int soundId) {
        SoundPool sp = soundPool.get();
        if (sp != null) {
            // Plays at full left and right volume, priority 0, with no repeat and normal speed.
            sp.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    public void release() {
        released = true;
        // Scheduling on a cancelled Timer throws IllegalStateException, so play() checks released
        // before looping; one-shot plays still work after release.
        timer.cancel();
        pendingTasks.clear();
    }

    public void cancelSound(int soundId) {
        LoopTask found = null;

        // Stops only the first task with this id, so a sound started looping twice needs two
        // calls.
        for (LoopTask task : pendingTasks) {
            if (task.soundId == soundId) {
                found = task;
                break;
            }
        }

        if (found != null) {
            found.cancel();
            pendingTasks.remove(found);
            // purge drops cancelled tasks from the timer's queue.
            timer.purge();
        }
    }

    public void play(int soundId, int millis, boolean loop) {
        if (loop) {
            if (released) return;
            LoopTask task = new LoopTask(soundId, this);
            pendingTasks.add(task);
            // we play immediately and loop
            timer.scheduleAtFixedRate(task, 0, millis);
        } else {
            playSound(soundId);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    private static class LoopTask extends TimerTask {

        /**
         * Held weakly so the Timer does not keep the player alive; once the player is collected,
         * the task cancels itself.
         */
        private WeakReference<SoundPlayer> owner;
        private int soundId;

        LoopTask(int soundId, SoundPlayer player) {
            this.soundId = soundId;
            owner = new WeakReference<>(player);
        }

        @Override
        public void run() {
            SoundPlayer player = owner.get();
            if (player != null) {
                // Ticks that fall while paused are skipped, not delayed.
                if (!player.paused) {
                    player.playSound(soundId);
                }
            } else {
                cancel();
            }
        }
    }
}
