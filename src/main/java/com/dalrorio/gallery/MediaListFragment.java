/*
 * Base for local gallery pages: loadItems lists photo and video names in the media directory, lets
 * the subclass filter and sort them, asks the media scanner to index their full paths and shows
 * the names. The floating menu offers delete, which removes the checked files on a background task
 * and then reloads; select all, which alternates between checking and unchecking every item; and
 * details, which needs exactly one checked file and shows its attributes. A tap on the empty view
 * switches to the subclass's remote tab only when the device is online.
 */
package com.dalrorio.gallery;

import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.efly.PageBroadcaster;
import com.dalrorio.efly.R;
import com.dalrorio.gallery.details.AttributeFragment;
import com.dalrorio.gallery.details.ExifFileInfo;
import com.dalrorio.gallery.details.FileInfo;
import com.dalrorio.gallery.details.MediaDetails;
import com.dalrorio.storage.StoragePaths;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public abstract class MediaListFragment extends BaseGalleryFragment {

    /**
     * Flipped by each select-all tap: the first tap checks everything, the next unchecks it.
     */
    private boolean allSelected = false;

    /**
     * Shows a non-cancelable progress dialog, deletes on a background thread, then on the UI
     * thread reports the outcome, collapses the menu and reloads.
     */
    private class DeleteFilesTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialog progress;
        private int fileCount;

        /**
         * Counts files whose delete returns false, each name taken relative to the media
         * directory; fileCount is set here and read afterwards when the result is reported.
         */
        protected Integer deleteFiles(String... paths) {
            int failCount = 0;
            fileCount = paths.length;
            File file = null;
            for (String path : paths) {
                file = new File(StoragePaths.getMediaDir() + path);
                if (!file.delete()) {
                    ++failCount;
                }
            }
            return failCount;
        }

        protected void onDeleteFinished(Integer result) {
            super.onPostExecute(result);

            Log.w("LocalGalleryFragment", "delete file fail count:" + result);

            if (progress != null) {
                progress.dismiss();
            }

            // For example, 5 selected files with 2 failures show the delete-result text built from
            // "5" and "2".
            if (result == 0) {
                DeviceUtils.showToast(getActivity(), R.string.gallery_operate_completed);
            } else {
                String info = getResources().getString(R.string.gallery_delete_result,
                        String.valueOf(fileCount), String.valueOf(result));
                DeviceUtils.showToast(getActivity(), info);
            }

            // Collapsing clears the selection, and reloading drops the removed names from the
            // grid.
            collapseActionMenu();
            loadItems();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(getActivity(), "", "Deleteing", true, false);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDeleteFinished(result);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return deleteFiles(params);
        }
    }

    protected abstract String[] filterMedia(String[] names);

    /**
     * Page to switch to when the empty view is clicked while the device is connected.
     */
    protected abstract int getRemoteTabIndex();

    @Override
    protected void onMenuItemSelected(MenuItem item) {
        if (getActivity() == null) {
            return;
        }
        switch (item.getItemId()) {

            case R.id.action_delete:
                ArrayList<String> items = getSelectedPaths();
                // With nothing checked, only a toast appears and the menu stays open.
                if (items.size() == 0) {
                    DeviceUtils.showToast(getActivity(), "No Selection");
                    return;
                }
                String[] paths = items.toArray(new String[items.size()]);
                new DeleteFilesTask().execute(paths);

                break;

            case R.id.action_select_all:
                if (allSelected) {
                    setAllItemsChecked(false);
                } else {
                    setAllItemsChecked(true);
                }
                allSelected = !allSelected;
                break;

            case R.id.action_detail:

               ArrayList<String> selectedPaths = getSelectedPaths();

                // Photos are read from the media directory as EXIF data and videos from the video
                // directory as media details; any other name ends the case without a dialog.
                if (selectedPaths.size() == 1) {
                    String path = selectedPaths.get(0);
                    FileInfo fileInfo = null;
                    AttributeFragment attributeFragment = null;

                    if (DeviceUtils.isPhoto(path)) {
                        String location = StoragePaths.getMediaDir() + path;
                        fileInfo = new ExifFileInfo(location);
                        attributeFragment = new AttributeFragment();

                    } else if (DeviceUtils.isVideo(path)) {
                        String location = StoragePaths.getVideoDir() + path;
                        fileInfo = new MediaDetails(location);
                        attributeFragment = new AttributeFragment();

                    } else {
                        break;
                    }

                    attributeFragment.showAttributes(getFragmentManager(), fileInfo);

                } else {
                    // No selection and several selections each get their own hint.
                    String info = getString((selectedPaths.size() == 0) ? R.string.hint_attr_select_none
                            : R.string.hint_attr_select_multiple);
                    DeviceUtils.showToast(getActivity(), info);
                }

                break;
        }
    }

    @Override
    protected void updateEmptyView(TextView emptyView) {
        emptyView.setText(R.string.hint_no_media);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, android.R.drawable.ic_dialog_alert, 0, 0);
    }

    @Override
    protected void onNoPicturesClicked() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!DeviceUtils.isDeviceOnline(activity)) {
            DeviceUtils.showToast(activity, R.string.device_not_connected);
            return;
        }
        PageBroadcaster.sendTabSwitch(getActivity(), getRemoteTabIndex());
    }

    @Override
    protected void loadItems() {
        // File.list returns null when the directory cannot be read, which is treated like an empty
        // folder.
        String[] names = new File(StoragePaths.getMediaDir()).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name != null && (DeviceUtils.isPhoto(name) || DeviceUtils.isVideo(name));

            }
        });
        if (names == null || names.length == 0) {
            showEmptyState();
            return;
        }

        names = filterMedia(names);

        if (names.length == 0) {
            showEmptyState();
            return;
        }

        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; ++i) {
            paths[i] = StoragePaths.getMediaDir() + names[i];
        }

        // The scanner gets full paths while the grid gets bare names, which the adapter prefixes
        // itself.
        MediaScannerConnection.scanFile(getActivity(), paths, null, null);

        // true reaches the adapter's local-mode parameter on first creation, choosing
        // media-directory paths and the local loader.
        this.showImages(names, true);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.local_gallery_action;
    }

}
