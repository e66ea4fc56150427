/*
 * Switches a screen between immersive full screen and normal bars by setting the decor view's
 * system UI flags.
 */
package com.dalrorio.widget;

import android.app.Activity;
import android.view.View;

/**
 * Hides or shows the status and navigation bars of a screen.
 */
public class FullscreenHelper {
    public static void setFullscreen(Activity activity, boolean fullscreen) {
        View decor = activity.getWindow().getDecorView();
        if (fullscreen) {
            // Sticky immersive mode lets a swipe show the bars briefly before they hide again; the
            // layout flags keep the content laid out behind the bars, so it does not move when
            // they appear.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            // VISIBLE is 0, so all the flags above are cleared.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
