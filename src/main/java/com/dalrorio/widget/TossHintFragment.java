/*
 * Shows a spoken and displayed countdown before a toss. startCountdown shows "2", then a repeating
 * task shows "1", then "Go", and then hides the view, with 888 ms between steps and a sound at
 * each step. The sound pool lives from onAttach to onDetach. The view starts hidden, and
 * cancelCountdown stops the task and restores the starting count.
 */
package com.dalrorio.widget;

import android.app.Activity;
import android.app.Fragment;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrorio.efly.R;

public class TossHintFragment extends Fragment {

    private TextView hintView;

    private SoundPool soundPool;
    private int countdownSoundId;
    private int goSoundId;

    private Handler handler = new Handler();
    /**
     * The next number to display. It drops as steps run, reaches -1 after "Go", and is set back to
     * 2 when the sequence ends or is cancelled.
     */
    private int countdown = 2;

    /**
     * Trace from startCountdown: count 1 shows "1"; count 0 shows "Go" and becomes -1; count -1
     * hides the view and resets to 2 without posting again, which ends the loop.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown == 0) {
                hintView.setText("Go");
                playSound(goSoundId);
                handler.postDelayed(countdownTask, 888);
                --countdown;
            } else if (countdown < 0) {
                if (getView() != null) {
                    getView().setVisibility(View.GONE);
                }
                countdown = 2;
            } else {
                hintView.setText(String.valueOf(countdown--));
                playSound(countdownSoundId);
                handler.postDelayed(countdownTask, 888);
            }
        }
    };

    private void playSound(int soundId) {
        // Does nothing once onDetach has released the pool.
        if (soundPool != null) soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
    }

    public void startCountdown() {
        // Without a view nothing starts, and the count is left unchanged.
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
            hintView.setText(String.valueOf(countdown--));
            playSound(countdownSoundId);
            handler.postDelayed(countdownTask, 888);
        }
    }

    public void cancelCountdown() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
        countdown = 2;
        // Removing the pending task stops the chain, because each step only runs when the previous
        // one posts it.
        handler.removeCallbacks(countdownTask);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // One stream is enough, since only one beep plays at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        countdownSoundId = soundPool.load(activity, R.raw.toss_counterdown, 1);
        goSoundId = soundPool.load(activity, R.raw.toss_ready, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_toss_hint, container, false);
        hintView = (TextView) contentView.findViewById(R.id.hint);
        // Hidden until startCountdown makes it visible.
        contentView.setVisibility(View.GONE);
        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
