/*
 * Checks that Wi-Fi changes reach ConnectionBaseActivity and ConnectionFragment as established,
 * changed and lost callbacks, and that eFlyApplication forgets the current device when the network
 * changes. Screen and Page call super and then log each callback in order; joinWifi sets the
 * reported network, broadcasts the change and idles the main looper so receivers have run before
 * the next step.
 */
package com.dalrorio.efly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.dalrorio.TestEnv;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.network.WiFiDaemonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    public static class Screen extends ConnectionBaseActivity {
        final List<String> calls = new ArrayList<>();
        final Page page = new Page();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow attaches Page during onCreate, before any connection callback can reach
            // it.
            getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        }

        @Override
        protected void onConnectionEstablished() {
            super.onConnectionEstablished();
            calls.add("established");
        }

        @Override
        protected void onConnectionChanged() {
            super.onConnectionChanged();
            calls.add("changed");
        }

        @Override
        protected void onConnectionLost() {
            super.onConnectionLost();
            calls.add("lost");
        }
    }

    public static class Page extends ConnectionFragment {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onConnectionEstablished() {
            super.onConnectionEstablished();
            calls.add("established");
        }

        @Override
        protected void onConnectionLost() {
            super.onConnectionLost();
            calls.add("lost");
        }
    }

    private void joinWifi(String ssid) {
        TestEnv.joinWifi(ssid);
        // Changing the shadow state notifies no one; receivers react to this broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joiningLeavingAndSwitchingDronesReachTheScreens() {
        joinWifi("HomeNetwork");
        // Bound before the screen is built, so its bindService call receives this service.
        WiFiDaemonService service = TestEnv.bindWifiService();
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Screen screen = controller.get();

        // The drone flown from the Devices tab is forgotten when its Wi-Fi changes or goes.
        eFlyApplication app = (eFlyApplication) RuntimeEnvironment.getApplication();
        joinWifi("es-more_ab12cd34");
        app.setCurrentDevice(new DeviceInfo.Profile("ES-More"));
        joinWifi("es-fun_ab12cd34");
        assertNull(app.getCurrentDevice());
        app.setCurrentDevice(new DeviceInfo.Profile("ES-Fun"));
        joinWifi("HomeNetwork");
        // The repeat of HomeNetwork adds no callback, as the lists below show.
        joinWifi("HomeNetwork");
        assertNull(app.getCurrentDevice());

        // HomeNetwork at the start gives nothing; es-more gives established, es-fun changed,
        // HomeNetwork lost.
        assertEquals(java.util.Arrays.asList("established", "changed", "lost"), screen.calls);
        // Page does not override onConnectionChanged, so it logs only two entries.
        assertEquals(java.util.Arrays.asList("established", "lost"), screen.page.calls);

        // A screen opened while on a drone's Wi-Fi learns it from the service at once.
        joinWifi("es-more_ab12cd34");
        // Built after es-more was joined with no broadcast following, so established comes from
        // the bound service during setup.
        Screen second = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("established"), second.calls);
        controller.pause().stop().destroy();
        service.onDestroy();
    }
}
