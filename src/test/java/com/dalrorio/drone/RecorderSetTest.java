package com.dalrorio.drone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecorderSetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    private RecorderSet.UrlResolver client;
    /**
     * Each entry is {command, result, extra}, added by listener and taken from the front by next.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final DroneEvents.Listener listener = new DroneEvents.Listener() {
        @Override
        public void onCommandResult(int cmd, int result, Object extra) {
            results.add(new Object[]{cmd, result, extra});
        }
    };

    @Before
    public void setUp() throws Exception {
        System.setProperty("drone.host", "127.0.0.2");
        drone = DroneStandIn.start("127.0.0.2", folder.newFolder("drone"));
        client = DeviceInfo.fromSsid("es-more_ab12cd34").getUrlResolver();
        client.attach(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        client.detach();
        drone.stop();
    }

    /** Waits on the main thread for the next reply and checks its request and result. */
    private Object next(int cmd, int result) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; if nothing came, remove(0) throws
        // IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Object[] reply = results.remove(0);
        assertEquals(cmd, reply[0]);
        assertEquals(result, reply[1]);
        return reply[2];
    }

    private String[] mediaList(int model) throws InterruptedException {
        // One-element arrays let the anonymous callback hand back its results; done tells a null
        // list apart from no answer yet.
        final String[][] list = {null};
        final boolean[] done = {false};
        client.requestMediaList(model, new MediaList.Callback() {
            @Override
            public void onResult(String[] names) {
                list[0] = names;
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        return list[0];
    }

    @Test
    public void aPhotoTakenShowsInTheMediaListAndTakesFreeSpace() throws Exception {
        client.switchMode(listener, 0);
        assertEquals(0, next(6, 100));
        client.queryFreeSpace(listener);
        // Free space read before the photo, to compare with the query after it.
        long before = ((SdCardInfo) next(9, 100)).freeSpace;

        client.takePhoto(listener, 2);
        assertEquals(2, next(1, 100));
        client.queryFreeSpace(listener);
        assertTrue(((SdCardInfo) next(9, 100)).freeSpace < before);

        // The list is given only in file mode.
        assertNull(mediaList(MediaList.MODEL_ALL));
        client.switchMode(listener, 2);
        assertEquals(2, next(6, 100));
        // Both names appear after the single takePhoto call made with 2.
        assertArrayEquals(new String[]{"IMG_0001.jpg", "IMG_0002.jpg"}, mediaList(MediaList.MODEL_IMAGE));
        // File mode with no videos gives an empty array, not the null given before the switch.
        assertEquals(0, mediaList(MediaList.MODEL_VIDEO).length);

        assertTrue(client.deleteFile(client.getPhotoDeletePath("IMG_0001.jpg")));
        // A second delete of the same file returns false, so the result tells whether something
        // was deleted.
        assertFalse(client.deleteFile(client.getPhotoDeletePath("IMG_0001.jpg")));
        assertArrayEquals(new String[]{"IMG_0002.jpg"}, mediaList(MediaList.MODEL_ALL));
    }

    @Test
    public void recordingFollowsTheCameraModeAndRefusalsReportTheirError() throws Exception {
        client.startRecording(listener);
        // Before any mode switch the drone refuses recording with WRONG_MODE.
        next(3, DroneStandIn.WRONG_MODE);

        client.switchMode(listener, 1);
        next(6, 100);
        client.startRecording(listener);
        next(3, 100);
        client.queryRecordToggle(listener);
        // The extra here is a Boolean, compared as an Object.
        assertEquals(true, next(19, 100));
        client.switchMode(listener, 2);
        // While recording, a switch to 2 is refused with BUSY and the extra still reports mode 1.
        assertEquals(1, next(6, DroneStandIn.BUSY));
        client.stopRecording(listener);
        next(4, 100);
        client.queryCameraMode(listener);
        // The camera stays in mode 1 after the refused switch, and stopping leaves one file in the
        // video directory.
        assertEquals(1, next(34, 100));
        assertEquals(1, drone.getVideoDir().list().length);
    }

    @Test
    public void versionStatusCalibrationAndNoticesReachTheListener() throws Exception {
        client.requestVersion(listener);
        assertEquals("1.0.0", ((ElanVersion) next(8, 100)).versionName);
        client.listenStatus(listener);
        // listenStatus yields two replies, 17 then 38, which next must take in that order.
        assertTrue(((String) next(17, 100)).startsWith("EF"));
        assertEquals("0,0,0,0", next(38, 100));
        client.calibrate("3,3", listener);
        assertTrue(((CalibrationResult) next(28, 100)).success);
        client.magCalibration(listener, 1);
        assertEquals("0", next(18, 100));
        client.queryMagStatus(listener);
        assertEquals("0", next(18, 100));

        // The drone's own notice reaches a listener the client has served.
        drone.notice(31, 0, null);
        next(31, 100);
    }

    @Test
    public void noDroneAnswersMinusOne() throws Exception {
        drone.stop();
        client.queryCameraMode(listener);
        // With the drone stopped the listener still hears back, with RESULT_NO_REPLY and a null
        // extra.
        assertNull(next(34, RecorderSet.RESULT_NO_REPLY));
    }
}
