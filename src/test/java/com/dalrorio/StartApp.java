/*
 * Serves as a launch harness rather than an assertion test: start sets up the DroneStandIn, the
 * TutorialServer and the phone's network and service state, then builds each activity the app
 * starts, advancing the main looper in step with real time, and finally reports the last one.
 * printTexts walks that screen's view tree recursively for visible text.
 */
package com.dalrorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.DroneStandIn;
import standin.TutorialServer;

/**
 * The start command (README): Robolectric is the phone. The drone and tutorial stand-ins run on
 * loopback, the phone is on the Wi-Fi named by the system property drone.ssid (none: no drone), and
 * the manifest's launcher activity is launched as Android would; each screen it starts follows,
 * until none has come for three seconds. The screen reached is printed with its texts and saved
 * as target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = new File("target/start");
        // Set before any activity is built, so code reading drone.host during the launch sees
        // TestEnv.DRONE_HOST.
        System.setProperty("drone.host", TestEnv.DRONE_HOST);
        DroneStandIn.start(TestEnv.DRONE_HOST, new File(dir, "drone"));
        System.setProperty("tutorial.server", TutorialServer.start().getUrl());
        String ssid = System.getProperty("drone.ssid");
        if (ssid != null) {
            TestEnv.joinWifi(ssid);
        }
        // Bound whether or not a Wi-Fi was joined, so a screen that binds WiFiDaemonService gets
        // it either way.
        TestEnv.bindWifiService();

        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> screen = null;
        // quiet counts 10 ms rounds since the last activity start and is reset on each start; 300
        // rounds make the three quiet seconds, so a chain of launches keeps the loop going.
        for (int quiet = 0; quiet < 300; quiet++) {
            if (intent != null) {
                if (screen != null) {
                    // The screen left behind is paused and stopped as when covered, and destroyed
                    // only if it called finish, so one kept on the back stack stays alive.
                    screen.pause().stop();
                    if (screen.get().isFinishing()) {
                        screen.destroy();
                    }
                }
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, intent).setup();
                quiet = 0;
            }
            Thread.sleep(10);
            // The real sleep lets background threads run while idleFor moves the main looper's
            // clock by the same 10 ms, running the messages that have come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            intent = shadowOf(app).getNextStartedActivity();
        }

        Activity activity = screen.get();
        System.out.println("Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File(dir, "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Shown, non-empty TextViews are printed, buttons included as TextView subclasses; other
        // views are descended only when they are ViewGroups, and a hidden or empty TextView prints
        // nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
