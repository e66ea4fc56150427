package com.dalrorio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.rc.RcData;
import com.dalrorio.rc.SendControlData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    private final Telemetry telemetry = Telemetry.createInstance();
    /**
     * onEvent may be called from the telemetry receiver rather than the test thread, so the list
     * must tolerate adds while the test clears it or calls contains on it.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final Telemetry.TelemetryListener listener = new Telemetry.TelemetryListener() {
        @Override
        public void onEvent(int event) {
            events.add(event);
        }
    };

    @Before
    public void setUp() throws Exception {
        System.setProperty("drone.host", "127.0.0.2");
        drone = DroneStandIn.start("127.0.0.2", folder.newFolder());
        telemetry.start();
        telemetry.addTelemetryCallback(listener);
    }

    @After
    public void tearDown() {
        telemetry.removeTelemetryCallback(listener);
        telemetry.destroy();
        drone.stop();
    }

    /** Sends the sticks at the control thread's rate for the given time. */
    private void fly(SendControlData sender, float throttle, int motor, long ms) throws InterruptedException {
        RcData sticks = new RcData();
        sticks.set(throttle, 0.5f, 0f, 0f);
        // The clock is checked before each send, so 300 ms gives about five packets, 2500 ms about
        // 42, and any positive time at least one.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            sender.fillControlData(sticks, 0, motor, 0, 0, false, false, false, false, false);
            Thread.sleep(60);
        }
    }

    private void climbsAndReports(String ssid) throws Exception {
        SendControlData sender = DeviceInfo.fromSsid(ssid).getRcSender();
        sender.init("app=efly");
        // The sticks idle with the motor flag at 0 first. Then 2.5 s of full throttle with the
        // flag at 1 has to lift the drone above a height of 1.
        fly(sender, 0f, 0, 300);
        fly(sender, 1f, 1, 2500);
        assertTrue(drone.isMotorsOn());
        assertTrue(drone.getHeight() > 1);
        assertEquals(1f, drone.getThrottle(), 0.01f);

        // Events from the climb are dropped, so only those arriving in the next 500 ms count.
        events.clear();
        Thread.sleep(500);
        assertTrue(events.contains(Telemetry.MSG_WECAM_NAV));
        assertTrue(events.contains(Telemetry.MSG_FLIGHT_STATUS));
        assertEquals(drone.getHeight(), telemetry.getFlightAltitude(), 0.5);
        assertEquals(15f, telemetry.getPhi(), 0.1f);
        FlightStatus status = telemetry.getFlightStatus();
        assertEquals(6, status.flight);
        assertEquals(drone.getBattery(), status.batt_cap);

        // Going back to zero throttle with flag 0 must turn the motors off before the sender is
        // released.
        fly(sender, 0f, 0, 300);
        assertTrue(!drone.isMotorsOn());
        sender.release();
    }

    @Test
    public void nativeSticksFlyTheDroneAndTelemetryComesBack() throws Exception {
        climbsAndReports("airselfie_ab12cd34");
    }

    @Test
    public void elinkSticksFlyTheDroneToo() throws Exception {
        climbsAndReports("es-more_ab12cd34");
    }
}
