/*
 * Plain JUnit checks of DeviceInfo. fromSsid ignores case and surrounding quotes, maps a too-short
 * suffix, null and unmatched names to UnknownDevice, and gives equal objects for one model
 * whatever the suffix. One model's battery warning levels are checked against voltage, the boolean
 * argument and the third value.
 */
package com.dalrorio.drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceInfoTest {
    @Test
    public void theModelFollowsTheSsid() {
        assertEquals(5, DeviceInfo.fromSsid("\"ES-More_AB12cd34\"").getId());
        assertEquals(6, DeviceInfo.fromSsid("es-ultra_00000000").getId());
        assertEquals(4, DeviceInfo.fromSsid("AirSelfie_0123456789abcdef").getId());
        assertTrue(DeviceInfo.fromSsid("cicada_s_12345678") instanceof RcDeviceType);
        assertTrue(DeviceInfo.fromSsid("es-more_abc") instanceof UnknownDevice);
        assertTrue(DeviceInfo.fromSsid("<unknown ssid>") instanceof UnknownDevice);
        assertTrue(DeviceInfo.fromSsid(null) instanceof UnknownDevice);
        assertEquals(DeviceInfo.fromSsid("es-fun_aaaaaaaa"), DeviceInfo.fromSsid("ES-FUN_BBBBBBBB"));
        assertFalse(DeviceInfo.fromSsid("es-fun_aaaaaaaa").equals(DeviceInfo.fromSsid("es-more_aaaaaaaa")));
    }

    @Test
    public void batteryWarningsAllowForSagWithMotorsOn() {
        DeviceInfo drone = DeviceInfo.fromSsid("es-more_ab12cd34");
        assertEquals(0, drone.getBatteryWarningLevel(3900, false, 80));
        assertEquals(1, drone.getBatteryWarningLevel(3900, false, 18));
        assertEquals(2, drone.getBatteryWarningLevel(3900, true, 9));
        // At 3600 the level drops from 1 to 0 when the boolean is true, and at 3250 with it true
        // the level is 2 even at 60, so that case uses lower voltage limits.
        assertEquals(1, drone.getBatteryWarningLevel(3600, false, 60));
        assertEquals(0, drone.getBatteryWarningLevel(3600, true, 60));
        assertEquals(2, drone.getBatteryWarningLevel(3250, true, 60));
    }
}
