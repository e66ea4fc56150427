/*
 * Colours the activity's system bars from Lollipop on: colorPrimaryDark for the status bar and
 * white for the navigation bar, plus, from Android O, the light-navigation flag so its icons turn
 * dark on the white bar.
 */
package com.dalrorio.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;

import com.dalrorio.efly.R;

/** System bars of the main screen: the app's dark colour above, a light bar below the tabs. */
public class SystemUiHelper {

    public static void apply(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        window.setNavigationBarColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decor = window.getDecorView();
            // OR-ing keeps the visibility flags already set on the decor view.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
