/*
 * Robolectric tests of the settings screens, each run against a drone that setUp starts from a
 * fresh temporary folder and tearDown stops. The main settings tab is reached through
 * MainActivity, and each sub-screen (gyro and compass calibration, firmware update, about) through
 * SubSettingsActivity, which openSub builds from a fragment name and optional extras. Work the app
 * finishes later is awaited with TestEnv.waitFor, which polls a condition. Where a click only
 * posts work to the main thread, the shadow main looper is idled. One test also serves an update
 * manifest and an APK from a local HTTP server, and points the app's update check at it through a
 * system property.
 */
package com.dalrorio.efly;

import static com.dalrorio.TestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrorio.TestEnv;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.device.download.FileCache;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.storage.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import standin.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A new folder for each test, deleted when the test ends; setUp gives the drone its own
     * "drone" subfolder inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown. One test stops it itself before opening its
     * screen, so that the calibration has no drone to start against.
     */
    private DroneStandIn drone;

    @Before
    public void setUp() throws Exception {
        drone = TestEnv.startDrone(folder.newFolder("drone"));
    }

    @After
    public void tearDown() {
        drone.stop();
    }

    /**
     * The fragment name always goes under "sub_fragment", and extras go under "sub_extras" only
     * when non-null, so callers without arguments pass null. setup() takes the activity through
     * create, start and resume before get() returns it, so its views can be looked up at once.
     */
    private static SubSettingsActivity openSub(String fragment, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubSettingsActivity.class)
                .putExtra("sub_fragment", fragment);
        if (extras != null) {
            intent.putExtra("sub_extras", extras);
        }
        return Robolectric.buildActivity(SubSettingsActivity.class, intent).setup().get();
    }

    @Test
    public void settingsChangedOnScreenAreKeptAndTheCacheClears() throws Exception {
        // Starts from an empty file cache plus one file of 2048 zero bytes, so the clear-cache
        // summary has a known size. The test expects 2048 bytes to show as "2.0 KB". mkdirs comes
        // first because the cache directory may not exist yet in a new test environment.
        FileCache.getInstance(RuntimeEnvironment.getApplication()).clear();
        File cached = new File(StoragePaths.getCacheDir(), "thumb");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).write(new byte[2048]);
        final MainActivity host = TestEnv.openTab(R.id.navigation_settings);
        final SettingsFragment settings = (SettingsFragment) host.getSupportFragmentManager().findFragmentByTag("Settings");
        AppSettings app = AppSettings.getInstance(host);

        Preference wizard = settings.findPreference("pref_wizard_mode_key");
        // Wizard mode is compared with the value read before the click rather than with a
        // constant, because the click toggles it whatever it was.
        boolean before = app.isWizardMode();
        wizard.performClick();
        assertEquals(!before, app.isWizardMode());
        ListPreference face = (ListPreference) settings.findPreference("pref_drone_face_key");
        // Calls the change listener directly with the value "0". Setting a value on the preference
        // alone would not run the listener, and the listener is what stores the face (0) and sets
        // the summary text checked below.
        face.getOnPreferenceChangeListener().onPreferenceChange(face, "0");
        assertEquals(0, app.getDroneFace());
        assertEquals("Camera ahead", face.getSummary().toString());

        // The stick-mode chooser opens on the mode chosen last.
        Preference stickMode = settings.findPreference("pref_joystick_mode_key");
        stickMode.performClick();
        // Idling runs the posted fragment transaction, so the chooser's toggle buttons exist
        // before findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        ((ToggleButton) host.findViewById(R.id.mode1_select_button)).setChecked(true);
        // Popping back and clicking again builds a new chooser. The mode 1 button can then only be
        // checked if the choice made in the first chooser was saved and read back.
        settings.getFragmentManager().popBackStackImmediate();
        stickMode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ToggleButton) host.findViewById(R.id.mode1_select_button)).isChecked());
        settings.getFragmentManager().popBackStackImmediate();

        // Connected to a drone whose firmware is older than the one shipped: the new version shows.
        final Preference firmware = settings.findPreference("pref_check_fw_update_key");
        // The firmware check finishes after the screen opens. The preference must be attached to a
        // parent and retitled "New firmware", which the test expects when the drone's version is
        // older than the firmware bundled with the app.
        waitFor(() -> firmware.getParent() != null
                && "New firmware".equals(String.valueOf(firmware.getTitle())));

        final Preference clear = settings.findPreference("pref_clear_cache_key");
        // The cache size is measured after the screen appears, so the test waits for the summary
        // instead of reading it at once.
        waitFor(() -> "2.0 KB".equals(String.valueOf(clear.getSummary())));
        clear.performClick();
        // The expected text comes from the same DeviceUtils.formatFileSize the app uses for zero
        // bytes, so the exact wording of an empty size does not matter here.
        waitFor(() -> DeviceUtils.formatFileSize(0).equals(String.valueOf(clear.getSummary())));
        assertFalse(cached.exists());
        assertEquals(0, FileCache.getInstance(host).getSize());
    }

    @Test
    public void aNewerAppDownloadsAndGoesToTheInstaller() throws Exception {
        // Port 0 lets the system pick a free loopback port, and the next line reads back the one
        // chosen. The backlog of 4 pending connections is enough for the manifest and APK
        // requests.
        HttpServer updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        final String base = "http://127.0.0.1:" + updates.getAddress().getPort();
        // Any path ending in ".json" gets a manifest announcing version code 2 with an APK url on
        // this same server. Every other path, the APK included, gets 4096 zero bytes.
        updates.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".json")
                    ? ("{\"versionCode\":2,\"url\":\"" + base + "/efly-2.apk\"}").getBytes("UTF-8")
                    : new byte[4096];
            // The length sent in the headers must equal the body's length, because the client
            // reads exactly that many bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        updates.start();
        // Cleared again in the finally block, along with stopping the server, so later tests
        // neither see the property nor keep the port open.
        System.setProperty("app.update.url", base + "/update.json");
        try {
            final MainActivity host = TestEnv.openTab(R.id.navigation_settings);
            // Empties the queue of started activities left by opening the tab, so the activity
            // found at the end of the test can only be the installer.
            shadowOf(host.getApplication()).clearNextStartedActivities();
            ((SettingsFragment) host.getSupportFragmentManager().findFragmentByTag("Settings")).findPreference("pref_check_app_update_key").performClick();
            final String ask = host.getString(R.string.upd_app_version_new_msg_download);
            // The prompt appears after the manifest is fetched. It must carry the app's own
            // download message, not just any dialog.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ask.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            // Pressing the positive button starts the download; the test then waits for an
            // activity to be started once it completes.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null);
            Intent install = shadowOf(host.getApplication()).getNextStartedActivity();
            // The started intent carries the standard APK MIME type, which is what the installer
            // opens.
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            System.clearProperty("app.update.url");
            updates.stop(0);
        }
    }

    @Test
    public void gyroCalibrationEndsInSuccessFromTelemetry() throws Exception {
        SubSettingsActivity screen = openSub("gyro_calibration_fragment", null);
        final android.view.View button = screen.findViewById(R.id.calibration_button_container);
        // The calibration button stays disabled until the screen is ready, so it is clicked only
        // after it turns enabled.
        waitFor(button::isEnabled);
        button.performClick();
        final String done = screen.getString(R.string.gyro_calibration_completed);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void compassCalibrationShowsTheDronesStepsToTheEnd() throws Exception {
        // Robolectric then reports every media source as 1000 ms long with no preparation delay,
        // so any MediaPlayer the screen uses can prepare and complete without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SubSettingsActivity screen = openSub("mag_calibration_fragment", null);
        final TextView label = screen.findViewById(R.id.calibration_button_text);
        screen.findViewById(R.id.calibration_button_container).performClick();
        // The label turns to Stop as soon as the button is pressed. The later steps come from the
        // drone, so they are awaited in order: step 3, then the Finish label, with step 5 shown by
        // then.
        assertEquals(screen.getString(R.string.str_stop), label.getText().toString());
        final android.view.View step3 = screen.findViewById(R.id.step3_focus);
        waitFor(() -> step3.getVisibility() == android.view.View.VISIBLE);
        waitFor(() -> screen.getString(R.string.str_finish).equals(label.getText().toString()));
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.step5_focus).getVisibility());
    }

    @Test
    public void aCompassCalibrationThatFailsToStartStartsOnTheNextPress() throws Exception {
        drone.stop();
        SubSettingsActivity screen = openSub("mag_calibration_fragment", null);
        final TextView label = screen.findViewById(R.id.calibration_button_text);
        screen.findViewById(R.id.calibration_button_container).performClick();
        // With no drone, the failed start must return the label to Start. The second press then
        // has to begin a new attempt instead of being taken as a stop.
        waitFor(() -> screen.getString(R.string.str_start).equals(label.getText().toString()));
        screen.findViewById(R.id.calibration_button_container).performClick();
        assertEquals(screen.getString(R.string.str_stop), label.getText().toString());
    }

    @Test
    public void theFirmwareReachesTheDroneWholeAndTheUpdateFinishes() throws Exception {
        Bundle extras = new Bundle();
        // The new version name chooses the firmware the screen sends; the test expects it to be
        // the asset update/firmware_1.1.0.bin.
        extras.putString("key_update_new_version_name", "1.1.0");
        SubSettingsActivity screen = openSub("firmware_update_fragment", extras);
        final android.view.View button = screen.findViewById(R.id.upd_btn_container);
        waitFor(button::isEnabled);
        button.performClick();
        final TextView info = screen.findViewById(R.id.upd_version_info);
        waitFor(() -> screen.getString(R.string.upd_finish).equals(info.getText().toString()));

        // Once the finish text shows, the drone must report the new version. The bytes it received
        // must equal the bundled asset byte for byte, so any loss, duplication or reordering in
        // the transfer fails the test.
        assertEquals("1.1.0", drone.getVersion());
        InputStream shipped = screen.getAssets().open("update/firmware_1.1.0.bin");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = shipped.read()) != -1) {
            bytes.write(b);
        }
        assertArrayEquals(bytes.toByteArray(), drone.getFirmware());
    }

    @Test
    public void anUpdateLeftMidwayStillReachesTheDrone() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("key_update_new_version_name", "1.1.0");
        // Built by hand instead of with openSub, because the ActivityController is needed to
        // pause, stop and destroy the screen right after the update starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubSettingsActivity.class)
                .putExtra("sub_fragment", "firmware_update_fragment").putExtra("sub_extras", extras);
        ActivityController<SubSettingsActivity> screen = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup();
        final android.view.View button = screen.get().findViewById(R.id.upd_btn_container);
        waitFor(button::isEnabled);
        button.performClick();
        screen.pause().stop().destroy();
        // The update must still reach the drone after its screen is destroyed.
        waitFor(() -> "1.1.0".equals(drone.getVersion()));
        // Runs five seconds of main-thread time, so any delayed callbacks the update posted run
        // after the activity is gone; the test fails if one of them throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void aboutShowsTheDronesValues() throws Exception {
        final SubSettingsActivity screen = openSub("about_drone_fragment", null);
        final TextView serial = screen.findViewById(R.id.sn_value);
        // The drone's values arrive after the screen opens, so each is awaited, except the name,
        // which is read at once. Storage is compared through formatFileSize of the drone's
        // CAPACITY, so it does not depend on the exact wording of the size.
        waitFor(() -> serial.getText().toString().startsWith("EF"));
        assertEquals("ES-More", ((TextView) screen.findViewById(R.id.name_value)).getText().toString());
        final TextView version = screen.findViewById(R.id.version_value);
        waitFor(() -> "1.0.0".equals(version.getText().toString()));
        final TextView flights = screen.findViewById(R.id.times_value);
        waitFor(() -> ("0 " + screen.getString(R.string.unit_times)).equals(flights.getText().toString()));
        final TextView storage = screen.findViewById(R.id.storage_value);
        waitFor(() -> DeviceUtils.formatFileSize(DroneStandIn.CAPACITY).equals(storage.getText().toString()));
    }
}
