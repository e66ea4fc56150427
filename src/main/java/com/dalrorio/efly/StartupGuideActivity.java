/*
 * Plays the bundled intro video one second after creation. On the first entry it clears the
 * first-entry flag and shows a skip button, and when the video completes it moves to MainActivity
 * and finishes. Later entries get a MediaController and no skip button. onPause records whether
 * playback was running and its position, and onResume seeks back and restarts only if it had been
 * playing.
 */
package com.dalrorio.efly;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalrorio.settings.AppSettings;

public class StartupGuideActivity extends Activity {
	private VideoView videoView;
	private MediaController mediaController;
	private AppSettings settings;
	private TextView skipButton;

	private Handler handler = new Handler();
	private boolean skipOnFinish = false;
	private boolean wasPlaying = false;
	private int savedPosition = 0;

	public void playVideo() {
		// Returns early when already playing, so a repeated call does not reset the source.
		if(videoView.isPlaying()){
			return;
		}

		String path = "android.resource://" + getPackageName() + "/" + R.raw.intro;
		videoView.setVideoURI(Uri.parse(path));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// skipOnFinish is set only on the first entry, so that path leaves for
				// MainActivity; otherwise the controls show for 5000 ms after the end.
				if(skipOnFinish){
					skipOnFinish = false;
					startActivity(new Intent(StartupGuideActivity.this, MainActivity.class));
					finish();
				}else{
					mediaController.show(5000);
				}
			}
		});
		videoView.requestFocus();
		videoView.start();
		wasPlaying = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(skipOnFinish){
			skipOnFinish = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup_guide);
		videoView = findViewById(R.id.video_view);
		skipButton = findViewById(R.id.video_skip);

		settings = AppSettings.getInstance(this);
		if (settings.isFirstEntry()) {
			Log.i("TutorialVideoActivity", "First entry!");
			// Cleared at once, so PolicyActivity's Next goes straight to MainActivity next time
			// even if this video is left early.
			settings.setFirstEntry(false);
			skipOnFinish = true;
			skipButton.setVisibility(View.VISIBLE);
		} else {
			skipButton.setVisibility(View.INVISIBLE);
			mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);
			videoView.setMediaController(mediaController);
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				playVideo();
			}
		}, 1000);

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipOnFinish = false;
				startActivity(new Intent(StartupGuideActivity.this, MainActivity.class));
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.stopPlayback();
		wasPlaying = false;
		savedPosition = 0;
	}

	@Override
	protected void onPause(){
		super.onPause();
		// The position is saved even when paused, e.g. 12000 ms seeks back to 12000 on resume
		// without restarting.
		wasPlaying = videoView.isPlaying();
		if(wasPlaying){
			videoView.pause();
		}
		savedPosition = videoView.getCurrentPosition();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// seekTo restores the saved position; start runs only if playback was running when paused,
		// and wasPlaying is reset so it happens once.
		if(!videoView.isPlaying()){
			videoView.seekTo(savedPosition);
			if(wasPlaying){
				wasPlaying = false;
				videoView.start();
			}
		}
	}
}
