/*
 * Plays the video whose URI arrives as the launching intent's data in a VideoView, with a
 * controller object bound to that view. onCreate wires the view and the controller before
 * startPlayback runs, because the playback listeners call into the controller. Each touch on the
 * view calls isShowing() on the controller and then calls either hide() or show() depending on
 * its result.
 * onPause records the position and whether playback was running. onResume seeks back to that
 * position and restarts playback only if it had been running.
 */
package com.dalrorio.widget;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalrorio.efly.R;

public class LocalVideoPlayerActivity extends Activity implements View.OnTouchListener {

    private VideoView videoView;
    private MediaController controller;

    // Whether the video was playing when the activity was paused.
    private boolean wasPlayingBeforePause = false;
    // Used to save current playing time before the video goes to background.
    private int savedPosition = 0;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);

        videoView = (VideoView) findViewById(R.id.video_view);
        // The activity itself handles touches so that any tap on the video area reaches
        // toggleController.
        videoView.setOnTouchListener(this);

        controller = new MediaController(this);
        controller.setAnchorView(videoView);
        controller.setMediaPlayer(videoView);

        // Called last because the listeners it installs use the controller created just above.
        startPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        videoView.stopPlayback();
        // Clears the pause bookkeeping so no stale position or play flag is left behind.
        wasPlayingBeforePause = false;
        savedPosition = 0;
        controller.hide();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        toggleController();
        // Returning false leaves the event unconsumed, so the VideoView's own touch handling still
        // runs after this listener.
        return false;
    }

    private void toggleController() {
        if (controller.isShowing()) {
            controller.hide();
        } else {
            controller.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (videoView.isPlaying()) {
            videoView.pause();
            wasPlayingBeforePause = true;
        } else {
            wasPlayingBeforePause = false;
        }
        // The position is saved even when the video was already paused, so onResume restores it
        // either way.
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When playback is already running, the saved position and flag are ignored.
        if (!videoView.isPlaying()) {
            videoView.seekTo(savedPosition);
            // The flag is cleared before restarting, so a later resume without a pause in between
            // does not restart playback again.
            if (wasPlayingBeforePause) {
                wasPlayingBeforePause = false;
                videoView.start();
            }
        }
    }

    public void startPlayback() {
        // Repeated calls while playing do nothing, so the path and listeners are never replaced
        // mid-playback.
        if (videoView.isPlaying()) return;

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Without intent data, nothing is loaded and the view stays empty.
        if(uri == null) {
            return;
        }
        videoView.setVideoPath(uri.toString());

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                controller.show();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                controller.show(5000);
            }
        });

        videoView.requestFocus();

        videoView.start();
        // A fresh playback never counts as resumed from a pause.
        wasPlayingBeforePause = false;
    }

}
