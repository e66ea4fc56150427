/*
 * Splash screen that shows the app version and, one second after each resume, opens the next
 * screen. With Wi-Fi connected, it opens the policy screen if the policy is unread and show_policy
 * is true; otherwise it opens the main screen. Without Wi-Fi, it opens the startup guide on first
 * entry when show_buildin_video is true; otherwise it opens the main screen. Pausing cancels a
 * pending launch.
 */
package com.dalrorio.efly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.settings.AppSettings;

public class WelcomeActivity extends Activity
{
    private final Handler handler = new Handler();
    private TextView versionText;
    /**
     * The branch is chosen at run time, so the Wi-Fi state and settings reflect the moment of
     * launch, not of creation.
     */
    private Runnable launchRunnable = new Runnable(){
        @Override
        public void run() {
            if ( DeviceUtils.isWifiConnected(WelcomeActivity.this) ){
                boolean needShowPolicy = getResources().getBoolean(R.bool.show_policy);
                if (!AppSettings.getInstance(WelcomeActivity.this).isPolicyRead() && needShowPolicy ) {
                    startActivity(new Intent(WelcomeActivity.this, PolicyActivity.class));
                } else {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                }
            } else {

                if ( AppSettings.getInstance(WelcomeActivity.this).isFirstEntry() &&
                     ( getResources().getBoolean(R.bool.show_buildin_video)) ){
                    startActivity(new Intent(WelcomeActivity.this, StartupGuideActivity.class));
                } else {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // The app_info_version format string receives the app's version name as its argument.
        String versionStr = String.format(getString( R.string.app_info_version ), DeviceUtils.getAppVersionName(this));
        versionText = (TextView) findViewById(R.id.version);
        versionText.setText(versionStr);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the callback stops the next screen from opening after the user has left this
        // one.
        handler.removeCallbacks(launchRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reposted on every resume, so returning to this screen starts a new one-second delay.
        handler.postDelayed(launchRunnable, 1000);

        try {
            //every time comes here, kill other verions which maybe exist.
            DeviceUtils.killOtherProcesses(this, "efly");
        } catch (Exception e){
            // A failure is only logged, and the scheduled launch still runs.
            Log.i("eFly", "kill others failed :" + e.getMessage());
        }
    }
}
