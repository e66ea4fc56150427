/*
 * Plays a tutorial video whose url arrives as the intent data, streaming it through the
 * application's HttpProxyCacheServer. Playback starts one second after creation through a Handler.
 * onPause records the position and whether the video was playing, and onResume seeks back and
 * restarts playback only in that case. Touching the video toggles the MediaController. onDestroy
 * cancels the pending start and unregisters the cache listener.
 */
package com.dalrorio.tutorials;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.efly.R;
import com.dalrorio.efly.eFlyApplication;

import java.io.File;

public class TutorialVideoActivity extends AppCompatActivity implements View.OnTouchListener, CacheListener {
    /**
     * Created on the main thread with the activity, so the delayed playVideo runs there. onDestroy
     * clears it.
     */
    private Handler handler = new Handler();

    private ProgressBar loadingBar;
    private MediaController mediaController;

    private VideoView videoView;
    /**
     * Set only by onPause when the video was running, so onResume restarts only a video that was
     * playing. Reset once it has been used.
     */
    private boolean wasPlaying = false;

    /**
     * Milliseconds from getCurrentPosition at the last pause. It is 0 before any pause and after
     * onDestroy.
     */
    private int savedPosition = 0;

    private void toggleController() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_video);

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setOnTouchListener(this);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);
        mediaController = new MediaController(this);

        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playVideo();
            }
        }, 1000);

    }

    public void playVideo() {
        // A second call while the video is playing returns here, so playback is not restarted from
        // the beginning.
        if (videoView.isPlaying()) {
            return;
        }

        Uri uri = getIntent().getData();
        if (uri == null) {
            return;
        }

        HttpProxyCacheServer proxy = eFlyApplication.getVideoCache(this);
        // A fully cached video can play offline. Otherwise a network is required, and without one
        // a dialog closes the activity.
        boolean fullyCached = proxy.isCached(uri.toString());
        String proxyUrl;
        if (fullyCached) {
            Log.d("TutorialVideoActivity", "video is fully cached " + uri.toString());
        } else {
            if (!DeviceUtils.isNetworkAvailable(TutorialVideoActivity.this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setMessage(R.string.hint_no_internet);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.create().show();
                return;
            }
        }
        // Both the cached and the online case play through the local proxy url. This activity is
        // registered for cache progress on the url, which arrives in onCacheAvailable.
        proxy.registerCacheListener(this, uri.toString());
        proxyUrl = proxy.getProxyUrl(uri.toString());
        Log.d("TutorialVideoActivity", "Use proxy url " + proxyUrl + " instead of original url " + uri.toString());
        videoView.setVideoPath(proxyUrl);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The loading bar stays visible until the player is prepared, which covers any
                // buffering through the proxy.
                loadingBar.setVisibility(View.INVISIBLE);
                mediaController.show();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the video, the controls are shown for 5000 ms.
                mediaController.show(5000);
            }
        });
        videoView.requestFocus();
        videoView.start();
        // A fresh start clears the pause flag, so a later onResume restarts playback only if an
        // onPause in between sets the flag again.
        wasPlaying = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed start of onCreate, for a screen closed within its second.
        handler.removeCallbacksAndMessages(null);

        // Stops cache progress calls to this activity once it is destroyed.
        HttpProxyCacheServer proxy = eFlyApplication.getVideoCache(this);
        proxy.unregisterCacheListener(this);
        videoView.stopPlayback();
        wasPlaying = false;
        savedPosition = 0;

        mediaController.hide();
    }

    @Override
    protected void onPause() {
        super.onPause();

        wasPlaying = false;
        if (videoView.isPlaying()) {
            videoView.pause();
            wasPlaying = true;
        }
        // Read after pausing, so the saved value is the point where playback stopped.
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only a stopped video is repositioned. On the first resume after onCreate, savedPosition
        // is 0 and wasPlaying is false, so nothing starts here and the delayed playVideo starts
        // playback.
        if (!videoView.isPlaying()) {
            videoView.seekTo(savedPosition);
            if (wasPlaying) {
                wasPlaying = false;
                videoView.start();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("TutorialVideoActivity", "event :" + event.toString());
        toggleController();
        // Returning false leaves the touch unconsumed, so the VideoView can still handle it.
        return false;
    }

    @Override
    public void onCacheAvailable(File file, String url, int percentsAvailable) {
        // Only logs the percentage cached. Playback does not depend on it.
        Log.d("TutorialVideoActivity", String.format("onCacheAvailable. percents: %d, file: %s, url: %s", percentsAvailable, file, url));
    }
}
