/*
 * Checks that DroneVersions.getInstance chooses its class from the SSID of the current Wi-Fi
 * connection, and that a version reply replaces the stored one only with result 100. typeFor
 * writes the SSID into Robolectric's WifiManager connection info before each call, and the
 * differing classes show each call follows the network then reported.
 */
package com.dalrorio.drone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DroneVersionsTest {

    private Class<?> typeFor(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return DroneVersions.getInstance(context).getClass();
    }

    @Test
    public void theTypeFollowsTheWifiSsid() {
        assertEquals(EsMoreVersions.class, typeFor("ES-More_AB12cd34"));
        assertEquals(EsUltraVersions.class, typeFor("es-ultra_00000000"));
        assertEquals(EsFunVersions.class, typeFor("es-fun_abcdefgh"));
        assertEquals(AirSelfieVersions.class, typeFor("AirSelfie_0123456789abcdef"));
        // The suffix must have exactly the pattern's length; other networks get the plain type.
        assertEquals(DroneVersions.class, typeFor("es-more_abc"));
        assertEquals(DroneVersions.class, typeFor("HomeNetwork"));
    }

    @Test
    public void aVersionReplyIsKeptOnlyWhenItSucceeds() {
        // Takes whatever network the application reports at that moment; only elanVersion is
        // checked.
        DroneVersions versions = DroneVersions.getInstance(RuntimeEnvironment.getApplication());
        versions.onCommandResult(8, 100, new ElanVersion("2.1.0"));
        assertEquals("2.1.0", versions.elanVersion.versionName);
        // A reply with result 0 is dropped, so 9.9.9 never replaces the 2.1.0 stored before.
        versions.onCommandResult(8, 0, new ElanVersion("9.9.9"));
        assertEquals("2.1.0", versions.elanVersion.versionName);
    }
}
