/*
 * Tests the tutorial screens against a TutorialServer whose URL is put in the "tutorial.server"
 * property before each test. The screens covered are the three pages of lists, a PDF manual that
 * downloads and reopens, and a video that streams through a local proxy. Each test works online
 * first, then stops the server or calls goOffline, so later screens must draw on what was cached.
 * page and listOf reach the fragments that the "Tutorial" fragment holds in its child manager, and
 * waitFor polls because lists and downloads finish in their own time.
 */
package com.dalrorio.tutorials;

import static com.dalrorio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.VideoView;

import com.dalrorio.TestEnv;
import com.dalrorio.device.download.FileCache;
import com.dalrorio.efly.MainActivity;
import com.dalrorio.efly.R;
import com.dalrorio.efly.eFlyApplication;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import standin.TutorialServer;

@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {
    private TutorialServer server;

    @Before
    public void setUp() throws Exception {
        TestEnv.bindWifiService();
        server = TutorialServer.start();
        // Set only after start, because the URL comes from the running server.
        System.setProperty("tutorial.server", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // After this, the shadow connectivity manager reports no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static ExpandableListAdapter listOf(Fragment page) {
        // The adapter is null until one is set, which the waitFor conditions test for.
        return ((ExpandableListView) page.getView().findViewById(R.id.list)).getExpandableListAdapter();
    }

    /**
     * Returns null when no child of that type is attached yet; the waitFor conditions poll through
     * that.
     */
    private static BaseTutorialFragment page(MainActivity host, Class<?> type) {
        for (Fragment fragment : host.getSupportFragmentManager().findFragmentByTag("Tutorial").getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (BaseTutorialFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void theThreeListsFillFromTheServerAndFromTheCacheOffline() throws Exception {
        final MainActivity host = TestEnv.openTab(R.id.navigation_tutorial);
        ViewPager pager = host.findViewById(R.id.tutorial_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("FAQ", pager.getAdapter().getPageTitle(2));
        // With the middle page current, the ViewPager's default off-screen limit of one keeps
        // pages 0 and 2 built as well, so all three lists can be awaited.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> page(host, FaqFragment.class) != null && listOf(page(host, FaqFragment.class)) != null
                && listOf(page(host, VideoFragment.class)) != null && listOf(page(host, ManualFragment.class)) != null);

        ExpandableListAdapter videos = listOf(page(host, VideoFragment.class));
        assertEquals(2, videos.getGroupCount());
        // A video's url is the server's address plus the file path.
        assertEquals(server.getUrl() + "/files/clip.mp4", ((TutorialItem) videos.getGroup(0)).url);
        assertEquals("User manual", ((TutorialItem) listOf(page(host, ManualFragment.class)).getGroup(0)).title);
        // FAQ has no flavour folder: the 404 falls back to the language's own manifest.
        ExpandableListAdapter faq = listOf(page(host, FaqFragment.class));
        assertEquals(2, faq.getGroupCount());
        assertTrue(((String) faq.getChild(1, 0)).startsWith("Calibrate the gyro"));

        // A tap on a video opens its player.
        ExpandableListView videoList = page(host, VideoFragment.class).getView().findViewById(R.id.list);
        // Position 0 with id 0 is the first video; the started intent carries its URL as data.
        videoList.performItemClick(null, 0, 0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(TutorialVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(server.getUrl() + "/files/clip.mp4"), started.getData());

        // Pages made again after a swipe away list their items once.
        for (int item : new int[]{0, 2, 0}) {
            pager.setCurrentItem(item);
            // Only 0 and 2 occur, and page 2 is the FAQ.
            final Class<?> type = item == 0 ? VideoFragment.class : FaqFragment.class;
            waitFor(() -> page(host, type) != null && listOf(page(host, type)) != null);
            // One more second lets any late load land, so a doubled list would show up here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(2, listOf(page(host, type)).getGroupCount());
        }

        // With the server gone, a new tab shows what was cached.
        server.stop();
        final MainActivity serverless = TestEnv.openTab(R.id.navigation_tutorial);
        waitFor(() -> page(serverless, ManualFragment.class) != null && listOf(page(serverless, ManualFragment.class)) != null);
        // This is the one manual listed from the server earlier in this test.
        assertEquals(1, listOf(page(serverless, ManualFragment.class)).getGroupCount());

        // Offline, a new tab shows what was cached.
        goOffline();
        final MainActivity offline = TestEnv.openTab(R.id.navigation_tutorial);
        waitFor(() -> page(offline, ManualFragment.class) != null && listOf(page(offline, ManualFragment.class)) != null);
        assertEquals(1, listOf(page(offline, ManualFragment.class)).getGroupCount());
    }

    @Test
    public void aManualDownloadsWithItsRingAndOpens() throws Exception {
        String url = server.getUrl() + "/files/manual.pdf";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialManualActivity.class)
                .setData(Uri.parse(url));
        final TutorialManualActivity activity = Robolectric.buildActivity(TutorialManualActivity.class, intent)
                .setup().get();
        final View ring = activity.findViewById(R.id.circle_progressbar);
        // The ring turns invisible once the download is over; only then is the file looked for in
        // FileCache.
        waitFor(() -> ring.getVisibility() == View.INVISIBLE);
        // getCachedFile must find the downloaded copy under the same URL the intent carried.
        File cached = FileCache.getInstance(activity).getCachedFile(url);
        assertNotNull(cached);
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare as the text
        // "%PDF".
        assertTrue(new String(Files.readAllBytes(cached.toPath()), "ISO-8859-1").startsWith("%PDF"));
        PDFView pdf = activity.findViewById(R.id.pdfView);
        // Loaded: the page badge stands over the pages (the host has no PDF renderer to draw them).
        assertEquals(2, pdf.getChildCount());

        // Cached, it opens at once, online or not.
        goOffline();
        TutorialManualActivity again = Robolectric.buildActivity(TutorialManualActivity.class, intent).setup().get();
        // No download runs here: the ring is already hidden and no dialog was raised.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.circle_progressbar).getVisibility());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Offline and not cached: the no-internet dialog.
        Intent other = new Intent(intent).setData(Uri.parse(server.getUrl() + "/files/other.pdf"));
        Robolectric.buildActivity(TutorialManualActivity.class, other).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aVideoPlaysThroughTheCacheProxyThenFromTheCachedCopy() throws Exception {
        String url = server.getUrl() + "/files/clip.mp4";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialVideoActivity.class)
                .setData(Uri.parse(url));
        TutorialVideoActivity activity = Robolectric.buildActivity(TutorialVideoActivity.class, intent).setup().get();
        // A second of main-looper time lets the video path be set, and that path must point at a
        // proxy on the loopback address.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        VideoView video = activity.findViewById(R.id.video_view);
        String proxyUrl = shadowOf(video).getVideoPath();
        assertTrue(proxyUrl.startsWith("http://127.0.0.1:"));

        // The player reads the proxy, which keeps the video on the way.
        InputStream in = new URL(proxyUrl).openStream();
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            played.write(buffer, 0, n);
        }
        in.close();
        byte[] original = new byte[0];
        try (InputStream clip = TutorialServer.class.getResourceAsStream("/standin/tutorials/files/clip.mp4")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((n = clip.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            original = out.toByteArray();
        }
        assertTrue(java.util.Arrays.equals(original, played.toByteArray()));
        // waitFor is needed because the cache may finish writing after the last byte has been
        // read.
        waitFor(() -> eFlyApplication.getVideoCache(activity).isCached(url));

        // Offline, the cached copy plays from its file.
        goOffline();
        TutorialVideoActivity offline = Robolectric.buildActivity(TutorialVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        VideoView cachedVideo = offline.findViewById(R.id.video_view);
        assertTrue(shadowOf(cachedVideo).getVideoPath().startsWith("file:"));

        // Closed within its first second, a screen starts no playback.
        Robolectric.buildActivity(TutorialVideoActivity.class, intent.setData(Uri.parse(server.getUrl() + "/files/other.mp4")))
                .setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
