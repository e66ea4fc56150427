/*
 * Checks Telemetry's listener bookkeeping and setters with no drone attached. A listener added
 * twice still gets each event once, a removed one gets no more, and one referenced nowhere else is
 * dropped once it is collected. The setMsg calls reach listeners before returning, as the asserts
 * right after them show, and they store the values the getters read. Last, start followed by
 * destroy must leave no thread named UDPClient.
 */
package com.dalrorio.network;

import static com.dalrorio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    static class Recorder implements Telemetry.TelemetryListener {
        final List<Integer> events = new ArrayList<>();

        @Override
        public void onEvent(int event) {
            events.add(event);
        }
    }

    @Test
    public void eventsReachEachListenerOnceAndOnlyWhileItLives() throws Exception {
        Telemetry telemetry = Telemetry.createInstance();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        telemetry.addTelemetryCallback(first);
        telemetry.addTelemetryCallback(first);
        telemetry.addTelemetryCallback(second);

        // The fifth argument of setMsgFlt comes back from getPsi, and the second of setMsgNav from
        // getFlightDist2Home.
        telemetry.setMsgFlt(1, 2, 3f, 4f, 5f);
        telemetry.setMsgNav(10f, 20f, 1f, 2f, 3f);

        assertEquals(Arrays.asList(Telemetry.MSG_WECAM_FLT, Telemetry.MSG_WECAM_NAV), first.events);
        assertEquals(first.events, second.events);
        assertEquals(5f, telemetry.getPsi(), 0f);
        assertEquals(20f, telemetry.getFlightDist2Home(), 0f);

        telemetry.removeTelemetryCallback(second);
        telemetry.setMsgCheckError(7);
        assertEquals(3, first.events.size());
        assertEquals(2, second.events.size());

        // Held weakly: a listener nobody keeps stops being called.
        WeakReference<Recorder> lost = new WeakReference<>(new Recorder());
        telemetry.addTelemetryCallback(lost.get());
        // The new Recorder is reachable only through the weak reference, so up to 50 collections
        // are requested, stopping as soon as the reference clears.
        for (int i = 0; i < 50 && lost.get() != null; i++) {
            System.gc();
        }
        assertNull(lost.get());
        telemetry.setMsgCheckError(8);
        assertEquals(4, first.events.size());
        telemetry.removeTelemetryCallback(first);

        // Only the collected listener's reference is left: destroy ends the receive loop.
        telemetry.start();
        telemetry.destroy();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("UDPClient")));
    }
}
