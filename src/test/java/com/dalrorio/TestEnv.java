package com.dalrorio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;

import com.dalrorio.efly.MainActivity;
import com.dalrorio.efly.R;
import com.dalrorio.network.WiFiDaemonService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.DroneStandIn;

/** What the phone and the system do around the app in tests. */
public class TestEnv {
    public static final String DRONE_HOST = "127.0.0.2";

    /** The phone reports this Wi-Fi network. */
    public static void joinWifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Plays the system's part: screens that bind WiFiDaemonService get the real service. */
    public static WiFiDaemonService bindWifiService() {
        Application app = RuntimeEnvironment.getApplication();
        WiFiDaemonService service = Robolectric.buildService(WiFiDaemonService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WiFiDaemonService.class), service.onBind(null));
        return service;
    }

    /** The drone stand-in, with the phone on its Wi-Fi. */
    public static DroneStandIn startDrone(File mediaDir) throws Exception {
        System.setProperty("drone.host", DRONE_HOST);
        DroneStandIn drone = DroneStandIn.start(DRONE_HOST, mediaDir);
        joinWifi("es-more_ab12cd34");
        bindWifiService();
        return drone;
    }

    /** The main screen, its tab chosen from the bottom navigation. */
    public static MainActivity openTab(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Runs the main thread, its clock going with real time, until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.call());
    }
}
