/*
 * Groups three Robolectric checks of device code: a FlightRecorder reused for two sessions writes
 * a new archive per session holding only that session's lines; VibrationController keeps vibrating
 * until the pattern now playing is cancelled; AesDecryptor.decryptStream returns false instead of
 * throwing when given the string short or an input whose read throws.
 */
package com.dalrorio.device;

import static com.dalrorio.TestEnv.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Vibrator;

import com.dalrorio.firmware.AesDecryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class FlightRecorderTest {

    private static String[] archives(File dir) {
        // list gives no order, so the names are sorted; with archives named by the second, the
        // last one is the newest.
        String[] names = dir.list((d, name) -> name.startsWith("FlightRecord_"));
        Arrays.sort(names);
        return names;
    }

    @Test
    public void eachSessionOfOneRecorderIsArchivedWithItsLines() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "dalrorio/flightRecord");
        FlightRecorder recorder = new FlightRecorder(RuntimeEnvironment.getApplication());
        for (String line : new String[] {"first", "second"}) {
            // Counted before each session, so the wait sees this session's archive even with
            // archives left from earlier runs; a directory not made yet counts as 0.
            int before = dir.exists() ? archives(dir).length : 0;
            recorder.start();
            recorder.log("gps", line);
            recorder.log("gps", line);
            recorder.stop();
            waitFor(() -> archives(dir).length > before);
            // Archives are named by the second.
            Thread.sleep(1100);
        }
        String[] names = archives(dir);
        try (ZipFile zip = new ZipFile(new File(dir, names[names.length - 1]))) {
            // With the \A delimiter, next returns the whole entry as one token.
            String gps = new Scanner(zip.getInputStream(zip.getEntry("gps"))).useDelimiter("\\A").next();
            // Only the newest archive is read: its gps entry must end with second and hold no
            // first, so each start begins a fresh log.
            assertTrue(gps, gps.endsWith("second\n") && !gps.contains("first"));
        }
    }

    @Test
    public void aCancelledPendingPatternIsNotResumed() {
        Context context = RuntimeEnvironment.getApplication();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        VibrationController controller = new VibrationController(context);
        long[] warning = {100, 10, 100, 80};
        long[] alert = {200, 20};
        controller.playPattern(warning);
        controller.playPattern(alert);
        // A fresh array with warning's values is cancelled while alert plays, and vibration must
        // go on; only cancelling alert stops it.
        controller.cancelPattern(new long[] {100, 10, 100, 80});
        assertTrue(shadowOf(vibrator).isVibrating());
        controller.cancelPattern(alert);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aFirmwareDecryptionThatFailsSaysSo() {
        assertFalse(AesDecryptor.decryptStream(new ByteArrayInputStream(new byte[16]),
                new ByteArrayOutputStream(), "short"));
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unplugged");
            }
        };
        assertFalse(AesDecryptor.decryptStream(broken, new ByteArrayOutputStream(), "0123456789abcdef"));
    }
}
