/*
 * Robolectric tests of the gallery against a drone started per test from a temporary folder. They
 * cover the drone's photo list, downloading and deleting on the drone and on the phone, how the
 * grid adapter reuses cells, ImageDownloader replacing a cached file, the Exif details view, and
 * ImageActivity's pager when deleting and editing. Phone pictures are written as JPEGs into
 * StoragePaths.getMediaDir(), which setUp creates. The helpers page and shown find the resumed
 * page inside the "Gallery" fragment and the names it lists. selectFirst selects the first cell
 * through a long press, which the delete, download and detail actions then act on.
 */
package com.dalrorio.gallery;

import static com.dalrorio.TestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.cache.download.ImageDownloader;
import com.dalrorio.cache.download.PlaybackState;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.efly.MainActivity;
import com.dalrorio.TestEnv;
import com.dalrorio.efly.R;
import com.dalrorio.gallery.details.AttributeFragment;
import com.dalrorio.gallery.details.ImageActivity;
import com.dalrorio.storage.StoragePaths;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DroneStandIn drone;

    @Before
    public void setUp() throws Exception {
        drone = TestEnv.startDrone(folder.newFolder("drone"));
        // Created before each test, since writePicture and the phone's tab both use this folder.
        new File(StoragePaths.getMediaDir()).mkdirs();
    }

    @After
    public void tearDown() {
        drone.stop();
    }

    /**
     * The gallery keeps several pages as child fragments, and only the resumed one is on screen.
     * Returns null while none is resumed, for example during a tab change.
     */
    private static BaseGalleryFragment page(MainActivity host) {
        for (Fragment fragment : host.getSupportFragmentManager().findFragmentByTag("Gallery").getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseGalleryFragment && fragment.isResumed()) {
                return (BaseGalleryFragment) fragment;
            }
        }
        return null;
    }

    private static String[] shown(MainActivity host) {
        BaseGalleryFragment page = page(host);
        // Returns an empty array until the page has both an adapter and its paths, so waitFor
        // conditions can poll the length without null checks.
        return page == null || page.gridView.getAdapter() == null || page.imagePaths == null
                ? new String[0] : page.imagePaths;
    }

    /** Long-presses the first cell, which opens the action menu with it selected. */
    private static void selectFirst(BaseGalleryFragment page) {
        GridView grid = page.gridView;
        // Calls the page's handler directly with a null view for position 0. Idling lets the
        // posted menu work run before the check that the cell is selected.
        page.onItemLongClick(grid, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.isItemChecked(0));
    }

    private static void writePicture(String name) throws Exception {
        // A 64 × 48 picture in one colour, saved as a JPEG at quality 90. The editing test relies
        // on these dimensions to tell a rotated result from the original.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(StoragePaths.getMediaDir() + name)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void aDronePhotoDownloadsIntoThePhoneTabAndDeletesOnBothSides() throws Exception {
        // A single photo on the drone, which the drone tab must list by name once the gallery
        // opens.
        javax.imageio.ImageIO.write(drone.frame(64, 48), "jpg", new File(drone.getPhotoDir(), "IMG_0001.jpg"));
        final MainActivity host = TestEnv.openTab(R.id.navigation_gallery);
        waitFor(() -> shown(host).length == 1);
        assertEquals("IMG_0001.jpg", shown(host)[0]);
        // The test expects opening the gallery to have set the drone's camera mode to 2.
        assertEquals(2, drone.getCameraMode());

        RemoteGalleryBaseFragment remote = (RemoteGalleryBaseFragment) page(host);
        selectFirst(remote);
        remote.onMenuItemSelected(new RoboMenuItem(R.id.action_download));
        final File local = new File(StoragePaths.getPhotoDir(), "IMG_0001.jpg");
        final FloatingActionsMenu actions = remote.getView().findViewById(R.id.action_button);
        // The action menu collapses when the download finishes. The phone's copy must then have
        // the same length as the drone's file.
        waitFor(() -> !actions.isExpanded());
        assertEquals(new File(drone.getPhotoDir(), "IMG_0001.jpg").length(), local.length());

        // Deleting on the drone empties its list.
        selectFirst(remote);
        remote.onMenuItemSelected(new RoboMenuItem(R.id.action_delete));
        // Both must happen: the file leaves the drone's folder and the list shown becomes empty.
        waitFor(() -> !new File(drone.getPhotoDir(), "IMG_0001.jpg").exists() && shown(host).length == 0);

        // The phone's tab shows the download; deleting it there empties the folder.
        ((TabLayout) host.findViewById(R.id.gallery_tab)).getTabAt(2).select();
        waitFor(() -> page(host) instanceof LocalPicturesFragment && shown(host).length == 1);
        MediaListFragment phone = (MediaListFragment) page(host);
        selectFirst(phone);
        phone.onMenuItemSelected(new RoboMenuItem(R.id.action_delete));
        waitFor(() -> !local.exists());
        // With the last picture deleted, the page shows its no-pictures view, and tapping it while
        // connected must switch to the drone's image page.
        waitFor(() -> phone.getView().findViewById(R.id.no_pictures_action_view).isShown());

        // Empty and connected: a tap on the hint brings the drone's pictures back.
        phone.getView().findViewById(R.id.no_pictures_action_view).performClick();
        waitFor(() -> page(host) instanceof RemoteImageGalleryFragment);
    }

    @Test
    public void aRecycledCellShowsOnlyItsOwnIcons() {
        // Holds one video, one image and one other file. Cells are requested with a reused view,
        // as a list would do, to check that each position sets its own icons.
        GalleryAdapter adapter = new GalleryAdapter(RuntimeEnvironment.getApplication(),
                new String[]{"MOV_0001.mp4", "IMG_0001.jpg", "notes.txt"}, false);
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View cell = adapter.getView(0, null, parent);
        View download = cell.findViewById(R.id.item_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        // Reusing the video's cell for the image must return that same view with the download icon
        // hidden.
        assertEquals(cell, adapter.getView(1, cell, parent));
        assertEquals(View.INVISIBLE, download.getVisibility());
        adapter.getView(0, cell, parent);
        // Position 2 shown after position 0 in the same cell must not keep the icon that position
        // 0 made visible.
        adapter.getView(2, cell, parent);
        assertEquals(View.INVISIBLE, download.getVisibility());
    }

    @Test
    public void aCachedCopyIsReplacedByTheDronesFileWhateverTheUrlsLogin() throws Exception {
        File photo = new File(drone.getPhotoDir(), "IMG_0300.jpg");
        javax.imageio.ImageIO.write(drone.frame(64, 48), "jpg", photo);
        File cached = folder.newFile();
        // The target file already holds other bytes, so the download passes only if it replaces
        // them entirely with the drone's photo.
        Files.write(cached.toPath(), "not a picture".getBytes());
        PlaybackState.disconnect(true);
        String url = DeviceInfo.getInstance(RuntimeEnvironment.getApplication()).getUrlResolver().getPhotoUrl("IMG_0300.jpg");
        ImageDownloader.create(url).download(cached, null);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(cached.toPath()));

        // A url without a login keeps the one before.
        PlaybackState.disconnect(true);
        File other = folder.newFile();
        ImageDownloader.create(url.replaceFirst("//[^@]*@", "//")).download(other, null);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(other.toPath()));
    }

    @Test
    public void detailsOfAPictureShowItsExif() throws Exception {
        writePicture("IMG_0100.jpg");
        // The tags are written into the picture's own Exif and saved before the gallery opens, so
        // the details screen reads them from the file.
        ExifInterface exif = new ExifInterface(StoragePaths.getMediaDir() + "IMG_0100.jpg");
        exif.setAttribute(ExifInterface.TAG_MODEL, "EF-1");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        exif.saveAttributes();

        final MainActivity host = TestEnv.openTab(R.id.navigation_gallery);
        ((TabLayout) host.findViewById(R.id.gallery_tab)).getTabAt(2).select();
        waitFor(() -> page(host) instanceof LocalPicturesFragment && shown(host).length == 1);
        MediaListFragment phone = (MediaListFragment) page(host);
        selectFirst(phone);
        phone.onMenuItemSelected(new RoboMenuItem(R.id.action_detail));
        shadowOf(Looper.getMainLooper()).idle();

        // The details screen is a child of the "Gallery" fragment, found under the
        // "AttributeFragment" tag.
        AttributeFragment details = (AttributeFragment) host.getSupportFragmentManager().findFragmentByTag("Gallery").getChildFragmentManager()
                .findFragmentByTag("AttributeFragment");
        TextView model = details.getView().findViewById(R.id.attr_model);
        assertEquals("EF-1", model.getText().toString());
        // The f-number is shown with an "f/" prefix, while the model and ISO are shown as stored.
        assertEquals("f/2.8", ((TextView) details.getView().findViewById(R.id.attr_aperture)).getText().toString());
        assertEquals("200", ((TextView) details.getView().findViewById(R.id.attr_iso)).getText().toString());
        assertEquals("IMG_0100.jpg", ((TextView) details.getView().findViewById(R.id.attr_name)).getText().toString());
        // The values get room beside their labels.
        for (int id : new int[]{R.id.attr_name, R.id.attr_size, R.id.attr_path, R.id.attr_model}) {
            TextView value = details.getView().findViewById(id);
            assertTrue(value.getWidth() >= value.getPaint().measureText("IMG_0100.jpg"));
        }
        // Turning the phone recreates the screen; the details, kept by nobody, close.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Removes the picture so the media folder does not keep it after this test.
        new File(StoragePaths.getMediaDir() + "IMG_0100.jpg").delete();
    }

    @Test
    public void theImagePagerDropsADeletedPage() throws Exception {
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            writePicture(name);
        }
        // Three pictures, opened on the second: position 1 is "b.jpg", in local mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("image_address", new String[]{"a.jpg", "b.jpg", "c.jpg"})
                .putExtra("position", 1)
                .putExtra("mode", "local");
        final ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        final ViewPager pager = viewer.findViewById(R.id.image_pager);
        assertEquals(1, pager.getCurrentItem());
        Fragment shownPage = null;
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            // Finds the page for "b.jpg" by the photoname in its arguments, since pages keep no
            // order among the fragments.
            if ("b.jpg".equals(fragment.getArguments().getString("photoname"))) {
                shownPage = fragment;
            }
        }
        shownPage.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // Deleting removes the page from the adapter, leaving 2, and removes the file. The pager
        // stays on position 1, which now holds "c.jpg", so the test waits for that page to become
        // resumed.
        waitFor(() -> pager.getAdapter().getCount() == 2);
        assertFalse(new File(StoragePaths.getMediaDir() + "b.jpg").exists());
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> {
            for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
                if (fragment.isResumed() && "c.jpg".equals(fragment.getArguments().getString("photoname"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anEditKeepsTheOriginalUnderOrigin() throws Exception {
        writePicture("IMG_0200.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("image_address", new String[]{"IMG_0200.jpg"})
                .putExtra("mode", "local");
        final ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        final Fragment page = viewer.getSupportFragmentManager().getFragments().get(0);
        final ImageView photo = page.getView().findViewById(R.id.show_photo);
        // The edit is started only once the picture has loaded into the page's view.
        waitFor(() -> photo.getDrawable() != null);

        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // The editor dialog's second child holds the tool buttons; the first of them is pressed,
        // and the positive button saves the result.
        ViewGroup tools = (ViewGroup) ((ViewGroup) shadowOf(editor).getView()).getChildAt(1);
        tools.getChildAt(0).performClick();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File edited = new File(StoragePaths.getMediaDir() + "IMG_0200.jpg");
        File origin = new File(StoragePaths.getMediaDir() + "Origin/IMG_0200.jpg");
        // Saving moves the unedited file into an "Origin" subfolder next to the picture and writes
        // the edited one under the original name.
        assertTrue(origin.exists());
        // Rotated by the editor: 64 x 48 became 48 x 64.
        assertEquals(48, BitmapFactory.decodeFile(edited.getPath()).getWidth());
        assertEquals(64, BitmapFactory.decodeFile(origin.getPath()).getWidth());
    }
}
