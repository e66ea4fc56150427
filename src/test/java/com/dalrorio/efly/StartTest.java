/*
 * Robolectric tests of how the app starts. They cover the WelcomeActivity splash and its choice of
 * next screen (startup guide, privacy policy or MainActivity), the pruning of old flight records
 * when the application is created, and MainActivity's bottom tabs with their back-press handling.
 * A last test covers the devices tab when a drone is running. Each test sets the first-entry and
 * policy-read flags through the shared AppSettings instance, and joins a drone's Wi-Fi when
 * needed, before launching, which decides the path the start takes. The helpers launch and started
 * advance the main looper and then take the next started activity from Robolectric's queue.
 */
package com.dalrorio.efly;

import static com.dalrorio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalrorio.TestEnv;
import com.dalrorio.gallery.BaseGalleryFragment;
import com.dalrorio.gallery.GalleryTabFragment;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.tutorials.TutorialTabsFragment;
import com.dalrorio.widget.BottomNavigationViewEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import standin.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Only the devices-tab test uses it, as the folder for the drone's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The instance for the application context, so flags set here are the ones the activities read
     * when they start.
     */
    private static AppSettings settings() {
        return AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The splash, then the screen it starts a second later. */
    private static String launch() {
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        // One second of main-thread time lets the splash's delayed start fire. The next started
        // activity's class name is then returned for comparison.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    private static Intent started(Activity activity) {
        // Idling first runs work posted by the click. getNextStartedActivity removes the intent
        // from the queue, so each call sees the next one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void offWifiTheGuidePlaysOnFirstEntryOnly() {
        // Off Wi-Fi, with first entry set, the splash is expected to open the startup guide.
        settings().setFirstEntry(true);
        assertEquals(StartupGuideActivity.class.getName(), launch());

        StartupGuideActivity guide = Robolectric.buildActivity(StartupGuideActivity.class).setup().get();
        // Opening the guide clears the first-entry flag at once, before the video is skipped or
        // ends.
        assertFalse(settings().isFirstEntry());
        guide.findViewById(R.id.video_skip).performClick();
        assertEquals(MainActivity.class.getName(), started(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // The video plays a second in; its end goes on too.
        settings().setFirstEntry(true);
        // The flag is set again so a second guide runs. One second of looper time lets its video
        // start, and its URI must end with the id of the intro raw resource.
        StartupGuideActivity played = Robolectric.buildActivity(StartupGuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        VideoView video = played.findViewById(R.id.video_view);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.intro));
        // Completion is triggered through the captured listener with a null player; reaching the
        // end must open MainActivity just as skipping does.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(MainActivity.class.getName(), started(played).getComponent().getClassName());

        // The guide has cleared the flag again, so the next launch goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), launch());
    }

    @Test
    public void theStartPrunesFlightRecordsOlderThanAWeek() throws Exception {
        File records = new File(Environment.getExternalStorageDirectory(), "dalrorio/flightRecord");
        records.mkdirs();
        // Record names hold their creation time in this pattern. One day is 24 × 3600 × 1000 =
        // 86,400,000 ms, so the old record is 8 days back and the recent one 6. A week's limit
        // lies between them: the first must go and the second must stay.
        SimpleDateFormat name = new SimpleDateFormat("'FlightRecord_'yyyy-MM-dd_HH_mm_ss");
        long day = 24 * 3600 * 1000L;
        File old = new File(records, name.format(new Date(System.currentTimeMillis() - 8 * day)));
        File recent = new File(records, name.format(new Date(System.currentTimeMillis() - 6 * day)));
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Calls onCreate again on the running application, which is where the pruning is expected
        // to happen.
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void onTheDronesWifiThePolicyComesFirstUntilRead() {
        // First entry is off here, so the guide is skipped. On the drone's Wi-Fi, with the policy
        // unread, the splash must open PolicyActivity.
        TestEnv.joinWifi("es-more_ab12cd34");
        settings().setFirstEntry(false);
        settings().setPolicyRead(false);
        assertEquals(PolicyActivity.class.getName(), launch());

        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        View next = policy.findViewById(R.id.next_container);
        // Next stays disabled until the check box is clicked, and that click alone must store the
        // policy as read.
        assertFalse(next.isEnabled());
        policy.findViewById(R.id.check).performClick();
        assertTrue(settings().isPolicyRead());
        next.performClick();
        assertEquals(MainActivity.class.getName(), started(policy).getComponent().getClassName());

        // With the policy read, a new launch goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), launch());
    }

    private static Fragment shown(MainActivity main) {
        // The fragment currently in the R.id.content container, where the bottom tabs show their
        // pages.
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void theTabsShowTheirPagesKeepThemAcrossRecreationAndTakeBackFirst() throws Exception {
        TestEnv.bindWifiService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Creating MainActivity must request RECORD_AUDIO among the permissions of its last
        // request.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        // With no drone connected, the devices page shows its hint, and tapping the hint opens the
        // system Wi-Fi settings.
        assertTrue(shown(main) instanceof DeviceFragment);
        View hint = main.findViewById(R.id.device_hint);
        assertTrue(hint.isShown());
        hint.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started(main).getAction());

        BottomNavigationViewEx navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_tutorial);
        // Idling after each selection commits the fragment transaction before the shown page is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof TutorialTabsFragment);
        navigation.setSelectedItemId(R.id.navigation_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof SettingsFragment);
        navigation.setSelectedItemId(R.id.navigation_gallery);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof GalleryTabFragment);

        // After recreation the gallery tab must still be the one shown. The visible page is the
        // resumed BaseGalleryFragment among its children.
        main = controller.recreate().get();
        GalleryTabFragment gallery = (GalleryTabFragment) shown(main);
        assertNotNull(gallery);
        BaseGalleryFragment page = null;
        for (Fragment fragment : gallery.getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseGalleryFragment && fragment.isResumed()) {
                page = (BaseGalleryFragment) fragment;
            }
        }
        com.getbase.floatingactionbutton.FloatingActionsMenu actions = page.getView().findViewById(R.id.action_button);
        actions.expand();
        // The first back press only collapses the expanded action menu and leaves the activity
        // running. The second press finishes it.
        main.onBackPressed();
        assertFalse(actions.isExpanded());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theDevicesTabShowsTheDroneAndStartsTheChosenFlightScreen() throws Exception {
        // Started here rather than in a setup method, since no other test in the class needs a
        // drone. The finally block stops it even when an assertion fails.
        DroneStandIn drone = TestEnv.startDrone(folder.newFolder("drone"));
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The panel appears once the drone is found, with its name and a picture.
            waitFor(() -> main.findViewById(R.id.device_panel).isShown());
            assertEquals("ES-More", ((TextView) main.findViewById(R.id.device_name)).getText().toString());
            assertNotNull(((ImageView) main.findViewById(R.id.device_image)).getDrawable());

            // The two arrays pair by index: the first dialog choice must start
            // DualHandsRCActivity, the second SingleHandRCActivity. The fly button is pressed
            // again on each pass.
            Class<?>[] screens = {DualHandsRCActivity.class, SingleHandRCActivity.class};
            int[] choices = {R.id.tv_dialog_one, R.id.tv_dialog_two};
            for (int i = 0; i < 2; i++) {
                main.findViewById(R.id.device_fly).performClick();
                ShadowDialog.getLatestDialog().findViewById(choices[i]).performClick();
                assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
            }
            // Choosing a flight screen leaves the drone recorded as the application's current
            // device.
            assertEquals("ES-More", ((eFlyApplication) main.getApplication()).getCurrentDevice().name);
        } finally {
            drone.stop();
        }
    }
}
