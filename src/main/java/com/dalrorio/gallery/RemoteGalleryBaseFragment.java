/*
 * Lists the media held on the drone through a RecorderSet.UrlResolver and lets the user view
 * details of, download or delete the selected items, with each long operation driving the one
 * shared progressDialog field. The resolver is obtained only in onConnectionEstablished, so
 * listing, details, downloading and deleting all rely on that having run first. A list request
 * comes from onPostLoad or from the events passed to onCommandResult, which check the drone's mode
 * and switch it if needed; requestMediaList then hands the names to the subclass's filterMedia. A
 * download uses either an FTP worker thread or DownloadTask, chosen by the first URL's scheme.
 * targetFiles is stored before either starts and is what getTargetPaths hands to the media scanner
 * when it ends.
 */
package com.dalrorio.gallery;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.device.download.DownloadTask;
import com.dalrorio.drone.DroneEvents;
import com.dalrorio.drone.MediaList;
import com.dalrorio.drone.RecorderSet;
import com.dalrorio.efly.R;
import com.dalrorio.gallery.details.AttributeFragment;
import com.dalrorio.gallery.details.RemoteFileInfo;
import com.dalrorio.network.FtpManager;
import com.dalrorio.storage.CacheStorage;
import com.dalrorio.cache.ImageLoader;
import com.dalrorio.storage.LocalCacheStorage;
import com.dalrorio.storage.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base fragment for galleries that show media stored on the drone.
 */
public abstract class RemoteGalleryBaseFragment extends BaseGalleryFragment
        implements DroneEvents.Listener {

    /**
     * Subclasses narrow and order the raw names from the drone; an empty result makes
     * requestMediaList show the no-media hint.
     */
    protected abstract String[] filterMedia(String[] list);

    /**
     * Set in onConnectionEstablished and null until then; the listing, URL, delete and mode-switch
     * paths all need it set.
     */
    private RecorderSet.UrlResolver mediaManager;
    /**
     * Inverted on each select-all press, so presses alternate between checking and unchecking
     * every item.
     */
    private boolean allSelected = false;
    /**
     * Chooses the empty-view hint in updateEmptyView: true means the drone answered with no
     * matching media, false means no list was received.
     */
    private boolean mediaEmpty = false;
    /**
     * Last mode passed to setPendingAction; event 6 in onCommandResult requests the list only
     * while this is 2.
     */
    private int pendingAction;

    private CacheStorage cacheStorage;

    private ProgressDialog progressDialog;

    private DownloadTask downloader;
    /**
     * Local destinations of the most recent download, index-aligned with the names being fetched;
     * getTargetPaths reads it for the media scan when either download path ends.
     */
    private List<File> targetFiles;

    /**
     * FTP download
     */
    private FtpManager ftpClient;
    /**
     * At most one live FTP worker is allowed; startFtpDownload refuses to start while this thread
     * is alive.
     */
    private Thread downloadThread;
    /**
     * Written on the UI thread by the dialog's cancel listener and read by the worker between
     * files, hence volatile; it is checked only before each file, so a transfer already running is
     * stopped through ftpClient.cancel instead.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Mirrors DownloadTask callbacks for the non-FTP path into progressDialog; cancelling the
     * dialog calls downloader.cancel on the task stored by startHttpDownload.
     */
    private DownloadTask.ProgressListener progressListener = new DownloadTask.ProgressListener() {

        @Override
        public void onStart() {
            if (getActivity() == null) {
                return;
            }
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    downloader.cancel();
                }
            });

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.menu_download));
            progressDialog.setProgressNumberFormat("%1d/%2d KB");
            // Max stays 0 until the first progress event supplies the real total.
            progressDialog.setMax(0);
            progressDialog.show();
        }

        @Override
        public void onProgress(DownloadTask.DownloadProgressEvent event) {
            // Shortens the local folder by replacing the external storage root with a space and
            // trimming it, so the root plus /DCIM becomes /DCIM, then appends subPath and
            // fileName.
            String info = event.localDir.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), " ").trim()
                    + " " + event.subPath + "/" + event.fileName;
            progressDialog.setMessage(info);
            progressDialog.setMax(event.total);
            progressDialog.setProgress(event.progress);
        }

        @Override
        public void onComplete(DownloadTask.DownloadCompleteEvent event) {
            if (getActivity() == null) {
                return;
            }
            // Fills the bar before dismissing so it ends full even if the last progress event fell
            // short.
            progressDialog.setProgress(progressDialog.getMax());
            progressDialog.dismiss();

            // failedCount 0 gives the short completion toast; otherwise the long toast shows
            // totalCount and failedCount, e.g. 5 files with 2 failures.
            if (event.failedCount == 0) {
                DeviceUtils.showToast(getActivity(), getResources().getString(R.string.gallery_operate_completed),
                        Toast.LENGTH_SHORT);
            } else {
                DeviceUtils.showToast(getActivity(),
                        getResources().getString(R.string.gallery_download_result, event.totalCount, event.failedCount), Toast.LENGTH_LONG);
            }

            // Registers the downloaded files with the media store; getTargetPaths returns this
            // batch's destinations.
            MediaScannerConnection.scanFile(getActivity(), getTargetPaths(), null, null);
            collapseActionMenu();
        }

        @Override
        public void onCancelled(DownloadTask.DownloadCompleteEvent event) {
            if (getActivity() == null) {
                return;
            }
            progressDialog.dismiss();
            // The cancel toast reports downloadedCount, the files finished before cancelling; the
            // whole target list is still scanned below.
            DeviceUtils.showToast(getActivity(), getResources().getString(R.string.gallery_operate_cancelled,
                    event.downloadedCount, getResources().getString(R.string.gallery_downloaded)));

            MediaScannerConnection.scanFile(getActivity(), getTargetPaths(), null, null);
            collapseActionMenu();
        }
    };

    /**
     * Lets DownloadTask map a sub-path to a file in cacheStorage, which onCreate sets up.
     */
    private DownloadTask.FileResolver fileResolver = new DownloadTask.FileResolver() {
        @Override
        public File resolve(String subPath) {
            return cacheStorage.getFile(subPath);
        }
    };

    /**
     * Converts names to full resolver URLs in input order: photos via getPhotoUrl, videos via
     * getVideoUrl. In the download path buildTargetFiles has already dropped names of any other
     * type, so the result lines up index by index with targetFiles.
     */
    private List<String> toMediaUrls(List<String> mediaLabels) {
        List<String> urls = new ArrayList<String>();
        for (String media : mediaLabels) {
            String path = null;
            if (DeviceUtils.isPhoto(media)) {
                path = mediaManager.getPhotoUrl(media);
            } else if (DeviceUtils.isVideo(media)) {
                path = mediaManager.getVideoUrl(media);
            } else {
                Log.e("RemoteGalleryFragment", "should not happen!!!");
                mediaLabels.remove(media);
                continue;
            }

            urls.add(path);
        }

        return urls;
    }

    /**
     * Remembers the requested mode and asks the resolver to switch; onCommandResult's event 6
     * branch requests the list only if this value is 2.
     */
    private void setPendingAction(int action) {
        pendingAction = action;
        mediaManager.switchMode(this, action);
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        if (this.getActivity() == null) {
            return;
        }
        DeviceInfo remoteDevice = DeviceInfo.getInstance(getActivity());
        mediaManager = remoteDevice.getUrlResolver();
        mediaManager.attach(getActivity());
        mediaManager.addListener(this);
    }

    @Override
    public void onCommandResult(int eventId, int err, Object obj) {
        // The media list is requested once the drone reports mode 2
        switch (eventId) {
            // Event 34 is acted on only with err 100 and an Integer payload; anything else is
            // ignored.
            case 34:
                if (err != 100 || !(obj instanceof Integer)) {
                    break;
                }
                int mode = (Integer) obj;
                // Already in mode 2: list at once. Otherwise switch to mode 2 and wait for event
                // 6.
                if (mode == 2) {
                    requestMediaList();
                } else {
                    setPendingAction(2);
                }
                break;

            case 6:
                // Only a successful event 6 that follows a pending switch to 2 triggers the list.
                if (err == DroneEvents.RESULT_OK && pendingAction == 2) {
                    requestMediaList();
                }
                break;
        }
    }

    /**
     * FTP download
     *
     * @param mediaList
     * @param targetFiles
     */
    private void startFtpDownload(final List<String> mediaList, final List<File> targetFiles) {
        // Fetched lazily and kept for later downloads and for the dialog's cancel listener.
        if (ftpClient == null) {
            ftpClient = FtpManager.getInstance();
        }

        cancelRequested = false;
        // Serial download
        if (downloadThread != null && downloadThread.isAlive()) {
            // A second request while a transfer runs is refused with only a log entry; no dialog
            // or toast is shown.
            Log.e("RemoteGalleryFragment", "Download FTP is busy!");
            return;
        }

        // Worker thread: downloads each name in order into targetFiles at the same index, counts
        // successes and failures, then reports on the UI thread.
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int successCount = 0;
                int errorCount = 0;
                boolean ok = false;
                for (int i = 0; i < mediaList.size(); i++) {
                    // Checked once per file, so a cancel ends the loop before the next file
                    // starts.
                    if (cancelRequested) {
                        break;
                    }

                    final String item = mediaList.get(i);
                    String remotePath;
                    // Remote path is /photo/ or /video/ plus the bare name; names of other types
                    // are skipped without being counted as failures.
                    if (DeviceUtils.isPhoto(item)) {
                        remotePath = "/photo/";
                    } else if (DeviceUtils.isVideo(item)) {
                        remotePath = "/video/";
                    } else {
                        Log.e("RemoteGalleryFragment", "Unknown file: " + item);
                        continue;
                    }

                    remotePath += item;
                    // One-based index for the dialog's "n/total" text.
                    final int position = i + 1;
                    String localPath = targetFiles.get(i).getAbsolutePath();
                    try {
                        // The listener's updates are posted to the UI thread because the dialog
                        // belongs to it.
                        ok = ftpClient.downloadFile(remotePath, localPath, new FtpManager.DownloadListener() {
                            @Override
                            public void onProgress(final String status, final long totalBytesRead, final long progress, final String filePath) {
                                if (getActivity() == null) {
                                    return;
                                }

                                Log.i("RemoteGalleryFragment", "## onDownLoad: " + status + ", " + progress + "/" + totalBytesRead + ", filePath=" + filePath);

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Only FTP_DOWN_LOADING updates move the bar, and only
                                        // while a dialog exists; it is shown again if it was
                                        // hidden.
                                        if (status.equals("FTP_DOWN_LOADING") && progressDialog != null) {
                                            int max = 0;
                                            int downloaded = 0;
                                            // Units follow the file size: above 10 MiB the counts
                                            // are shifted into MB, above 10 KiB into KB, otherwise
                                            // raw bytes. E.g. 52428800 total with 31457280 read
                                            // shows 30/50 MB; a 20000-byte total shows a max of 19
                                            // KB, because the shift truncates.
                                            if (totalBytesRead > 10 * 1024 * 1024) {
                                                progressDialog.setProgressNumberFormat("%1d/%2d MB");
                                                max = (int) (totalBytesRead >> 20);
                                                downloaded = (int) (progress >> 20);
                                            } else if (totalBytesRead > 10 * 1024) {
                                                progressDialog.setProgressNumberFormat("%1d/%2d KB");
                                                max = (int) (totalBytesRead >> 10);
                                                downloaded = (int) (progress >> 10);
                                            } else {
                                                progressDialog.setProgressNumberFormat("%1d/%2d B");
                                                max = (int) totalBytesRead;
                                                downloaded = (int) progress;
                                            }
                                            // Clamped so truncation or an overshooting read count
                                            // never puts progress past max.
                                            if (downloaded > max) {
                                                downloaded = max;
                                            }

                                            progressDialog.setMax(max);
                                            progressDialog.setProgress(downloaded);

                                            String info = filePath + " (" + position + "/" + mediaList.size() + ")";
                                            progressDialog.setMessage(info);
                                            if (!progressDialog.isShowing()) {
                                                progressDialog.show();
                                            }
                                        }
                                    }
                                });
                            }
                        });

                        // A false result and a thrown exception each count as one failed file.
                        if (ok) {
                            successCount++;
                        } else {
                            errorCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorCount++;
                    }
                }

                // Counts are copied into finals for the UI runnable; if the activity has gone, no
                // result is shown and no scan runs.
                final int fSuccessCount = successCount;
                final int fErrorCount = errorCount;
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The dialog may already have been dismissed by a cancel, so it is closed
                        // only if still showing.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress(progressDialog.getMax());
                            progressDialog.dismiss();
                        }

                        String msg = "";
                        // A cancel takes precedence over the error summary: the toast reports the
                        // files that succeeded before it, and the flag is reset for the next run.
                        if (cancelRequested) {
                            cancelRequested = false;
                            msg = getResources().getString(R.string.gallery_operate_cancelled,
                                    fSuccessCount, getResources().getString(R.string.gallery_downloaded));
                            DeviceUtils.showToast(getActivity(), msg);
                        } else {
                            if (fErrorCount > 0) {
                                // The failure toast uses mediaList.size() as the total, e.g. 4
                                // names with 1 failure.
                                DeviceUtils.showToast(getActivity(), getResources().getString(R.string.gallery_download_result,
                                        mediaList.size(), fErrorCount), Toast.LENGTH_LONG);
                            } else {
                                DeviceUtils.showToast(getActivity(), getResources().getString(R.string.gallery_operate_completed));
                            }
                        }

                        MediaScannerConnection.scanFile(getActivity(), getTargetPaths(), null, null);
                        collapseActionMenu();
                    }
                });
            }
        });

        downloadThread.start();

        // Progress posts that run while progressDialog is null are dropped by the check in the
        // listener.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Sets the flag the loop reads and aborts the running transfer. It then waits at
                // most 2 s for the worker on the calling thread before dropping the reference, so
                // a later request isn't refused as busy.
                cancelRequested = true;
                if (ftpClient != null) {
                    ftpClient.cancel();
                }

                try {
                    downloadThread.join(1000 * 2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                downloadThread = null;
            }
        });

        progressDialog.setMessage(getResources().getString(R.string.menu_download));
        // Max 1 with progress 0 gives an empty bar until the first FTP progress sets real units.
        progressDialog.setMax(1);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * Maps each name to a file in the photo or video folder. Unknown extensions, names resolving
     * outside the folder and names whose folder can't be made are removed from mediaList itself,
     * so the caller's list shrinks with them.
     */
    private List<File> buildTargetFiles(List<String> mediaList) {
        List<File> files = new ArrayList<File>();
        Iterator<String> iterator = mediaList.iterator();
        while (iterator.hasNext()) {
            String item = iterator.next();
            String targetPath;
            // check dir exists
            if (DeviceUtils.isPhoto(item)) {
                targetPath = StoragePaths.getPhotoDir();
            } else if (DeviceUtils.isVideo(item)) {
                targetPath = StoragePaths.getVideoDir();
            } else {
                Log.e("RemoteGalleryFragment", "unknown file extension,url:" + item);
                iterator.remove();
                continue;
            }

            File dir = new File(targetPath);
            if (!dir.exists()) {
                boolean ok = dir.mkdirs();
                if (!ok) {
                    Log.e("RemoteGalleryFragment", "can't create dir" + dir.getAbsolutePath());
                    iterator.remove();
                    continue;
                }
            }

            // Rejects names that resolve outside the folder, e.g. ../x.jpg landing in the folder's
            // parent.
            File targetFile = new File(dir, item);
            if (!isInsideDir(dir, targetFile)) {
                Log.e("RemoteGalleryFragment", "invalid file name:" + item);
                iterator.remove();
                continue;
            }
            files.add(targetFile);
        }

        return files;
    }

    /**
     * Compares canonical paths with a trailing separator added to the folder, so a sibling such as
     * photo2 does not pass as inside photo, and the folder itself does not count. Any IOException
     * counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each call makes a new DownloadTask and stores it so the dialog's cancel can reach it; local
     * files resolve through fileResolver.
     */
    private void startHttpDownload(List<String> paths, List<File> targetFiles) {
        downloader = new DownloadTask(progressListener);
        downloader.download(paths, targetFiles, fileResolver);
    }

    @Override
    protected void onMenuItemSelected(MenuItem item) {
        if (getActivity() == null) {
            return;
        }

        switch (item.getItemId()) {
            case R.id.action_select_all:
                if (allSelected) {
                    setAllItemsChecked(false);
                } else {
                    setAllItemsChecked(true);
                }

                allSelected = !allSelected;
                break;

            case R.id.action_detail:
                ArrayList<String> itemPaths = getSelectedPaths();
                // Details need exactly one selection; zero and several selections get different
                // hints.
                if (itemPaths.size() != 1) {
                    String hint = getString(itemPaths.size() == 0 ?
                            R.string.hint_attr_select_none : R.string.hint_attr_select_multiple);
                    DeviceUtils.showToast(getActivity(), hint);
                    break;
                }

                AttributeFragment frag;
                String url = itemPaths.get(0);
                RemoteFileInfo info;
                // Details are read from the item's full resolver URL; a name of neither type
                // leaves the handler with no hint.
                if (DeviceUtils.isPhoto(url)) {
                    String localUrl = mediaManager.getPhotoUrl(url);
                    info = new RemoteFileInfo(localUrl);
                    frag = new AttributeFragment();
                } else if (DeviceUtils.isVideo(url)) {
                    String localUrl = mediaManager.getVideoUrl(url);
                    info = new RemoteFileInfo(localUrl);
                    frag = new AttributeFragment();
                } else {
                    return;
                }

                frag.showAttributes(getFragmentManager(), info);
                break;

            case R.id.action_download:
                itemPaths = getSelectedPaths();
                if (itemPaths.size() == 0) {
                    DeviceUtils.showToast(getActivity(), "No Selection");
                    break;
                }

                // Build target files
                List<File> targetFiles = buildTargetFiles(itemPaths);
                // buildTargetFiles has already removed rejected names from itemPaths, so
                // itemPaths, targetFiles and these URLs stay aligned; if every name was rejected
                // the list is empty and the failure toast follows.
                List<String> downloadPaths = toMediaUrls(itemPaths);
                if (downloadPaths.isEmpty()) {
                    DeviceUtils.showToast(getActivity(), R.string.gallery_operation_failure);
                    break;
                }

                // Stored before either transport starts so the completion handlers can scan these
                // files.
                this.targetFiles = targetFiles;
                // The first URL's scheme picks the transport for the whole batch: ftp: in any case
                // goes to the FTP worker, which takes the bare names, and anything else goes to
                // DownloadTask with full URLs.
                String type = downloadPaths.get(0).toLowerCase();
                if (type.startsWith("ftp:")) {
                    startFtpDownload(itemPaths, targetFiles);
                } else {
                    startHttpDownload(downloadPaths, targetFiles);
                }
                break;

            case R.id.action_delete:
                itemPaths = getSelectedPaths();
                if (itemPaths.size() == 0) {
                    DeviceUtils.showToast(getActivity(), "No Selection");
                    break;
                }

                // Deletion runs in DeleteTask off the UI thread, with the names passed as an
                // array.
                String[] selectedPathsArray = itemPaths.toArray(new String[itemPaths.size()]);
                new DeleteTask().execute(selectedPathsArray);
                break;
        }
    }

    // Delete task
    private class DeleteTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Kept as fields so the UI-thread callbacks can report them after the background work:
         * deletedCount for the cancel toast, totalCount for the failure toast.
         */
        private int deletedCount;
        private int totalCount;

        private void reportProgress(int current, int total) {
            this.publishProgress(current, total);
        }

        /**
         * Deletes each name in order on the background thread through a type-specific delete path,
         * and names of neither type count as failures. Returns the failure count, or deletedCount
         * if a cancel is seen first.
         */
        protected Integer deleteFiles(String... remoteUrls) {
            deletedCount = 0;
            totalCount = remoteUrls.length;
            reportProgress(0, remoteUrls.length);
            int failedCount = 0;
            for (int i = 0; i < remoteUrls.length; i++) {
                // A cancel is seen only at the top of an iteration, so the current file's delete
                // and cache cleanup finish first.
                if (isCancelled()) {
                    return deletedCount;
                }

                boolean deleted = false;
                String url = null;
                if (DeviceUtils.isPhoto(remoteUrls[i])) {
                    url = mediaManager.getPhotoDeletePath(remoteUrls[i]);
                    deleted = mediaManager.deleteFile(url);
                } else if (DeviceUtils.isVideo(remoteUrls[i])) {
                    url = mediaManager.getVideoDeletePath(remoteUrls[i]);
                    deleted = mediaManager.deleteFile(url);
                }

                reportProgress(i + 1, remoteUrls.length);
                if (!deleted) {
                    failedCount++;
                } else {
                    deletedCount++;
                }

                // Remove cache if necessary
                ImageLoader imageLoader = getImageLoader();
                // The cached copy keyed by the full media URL is removed whether or not the remote
                // delete succeeded.
                File cache = null;
                if (DeviceUtils.isPhoto(remoteUrls[i])) {
                    String path = mediaManager.getPhotoUrl(remoteUrls[i]);
                    cache = imageLoader.getCachedFile(path);
                } else if (DeviceUtils.isVideo(remoteUrls[i])) {
                    String path = mediaManager.getVideoUrl(remoteUrls[i]);
                    cache = imageLoader.getCachedFile(path);
                }

                Log.v("RemoteGalleryFragment", "-----cache file is :" + cache);
                if (cache != null) {
                    if (!cache.delete()) {
                        Log.e("RemoteGalleryFragment", "delete cache failed " + cache.toString());
                    }
                }

                // Short pause between deletions
                try {
                    // 100 ms between files; cancel(true) interrupts this sleep, the interruption
                    // is swallowed, and the next loop check sees isCancelled.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            return failedCount;
        }

        protected void onDeleteFinished(Integer errCount) {
            // These on* helpers call the AsyncTask base methods themselves because they are
            // reached through the overrides at the end of this class.
            super.onPostExecute(errCount);
            if (getActivity() == null) {
                return;
            }

            progressDialog.setProgress(progressDialog.getMax());
            progressDialog.dismiss();

            // errCount 0 gives the short toast; otherwise totalCount and errCount are passed as
            // strings, e.g. 3 and 1.
            if (errCount == 0) {
                DeviceUtils.showToast(getActivity(), getResources().getString(R.string.gallery_operate_completed),
                        Toast.LENGTH_SHORT);
            } else {
                DeviceUtils.showToast(getActivity(),
                        getResources().getString(R.string.gallery_delete_result,
                                String.valueOf(totalCount), String.valueOf(errCount)), Toast.LENGTH_LONG);
            }

            collapseActionMenu();
            // Asks for the list again, clears the grid with an empty array and shows the loading
            // indicator until the list arrives.
            requestMediaList();
            showImages(new String[0], false);
            showProgress();
        }

        protected void onDeleteProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            // Expects the (current, total) pair from reportProgress; any other length is ignored.
            if (progress.length != 2) {
                return;
            }

            progressDialog.setMax(progress[1]);
            progressDialog.setProgress(progress[0]);
        }

        protected void onDeleteCancelled(Integer deleted) {
            super.onCancelled(deleted);

            if (getActivity() == null) {
                return;
            }
            progressDialog.dismiss();

            // Reports the deletedCount field, the files removed before the cancel; unlike the
            // finished path, the list is not requested again here.
            DeviceUtils.showToast(getActivity(), getResources().getString(R.string.gallery_operate_cancelled,
                    deletedCount, getResources().getString(R.string.gallery_deleted)));
            collapseActionMenu();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return deleteFiles(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onDeleteProgress(values);
        }

        @Override
        protected void onCancelled(Integer deleted) {
            onDeleteCancelled(deleted);
        }

        @Override
        protected void onPostExecute(Integer deleted) {
            onDeleteFinished(deleted);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) {
                return;
            }

            // Max stays 0 until the first (0, total) progress call.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog cancels with interruption, which ends the loop at its
                    // next check.
                    cancel(true);
                }
            });

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat("%1d/%2d");
            progressDialog.setMessage(getResources().getString(R.string.gallery_deleting));
            progressDialog.setMax(0);
            progressDialog.show();
        }
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        // connected comes from the base class; binding with no link shows the empty view, which
        // gives the connect hint while mediaEmpty is false.
        if (!connected) {
            showEmptyState();
        }
    }

    @Override
    protected void loadItems() {
        // DO nothing, wait for connection established
    }

    /**
     * Requests the list and shows the loading indicator; mediaManager must already be set.
     * Subclasses also call it to reload.
     */
    @Override
    protected void onPostLoad() {
        requestMediaList();
        showProgress();
    }

    private void releaseAdapter() {
        // Clears the adapter's image loader when the grid has an adapter.
        GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
        if (adapter != null) {
            adapter.getImageLoader().clear();
        }
    }

    @Override
    protected int getMenuResId() {
        return R.menu.remote_gallery_action;
    }

    /**
     * Model passed to requestMediaList; subclasses narrow it to images or videos.
     */
    protected int getMediaModel() {
        // By default all files
        return MediaList.MODEL_ALL;
    }

    private void requestMediaList() {
        mediaManager.requestMediaList(getMediaModel(), new MediaList.Callback() {
            @Override
            public final void onResult(String[] list) {
                // null means no list came back and gives the connect hint; an empty array, or an
                // empty filtered result, means the drone holds no matching media.
                if (list == null) {
                    mediaEmpty = false;
                    showEmptyState();
                    return;
                }

                if (list.length == 0) {
                    mediaEmpty = true;
                    showEmptyState();
                    return;
                }

                for (String path : list) {
                    Log.v("RemoteGalleryFragment", "media:" + path);
                }

                // filterMedia decides which names reach the grid and in what order.
                String[] filterList = filterMedia(list);
                if (filterList.length == 0) {
                    mediaEmpty = true;
                    showEmptyState();
                    return;
                }

                mediaEmpty = false;
                showImages(filterList, false);
            }
        });
    }

    private String[] getTargetPaths() {
        // null before any download has stored targetFiles.
        if (this.targetFiles == null) {
            return null;
        }

        String[] paths = new String[targetFiles.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = targetFiles.get(i).getAbsolutePath();
        }

        return paths;
    }

    @Override
    protected void updateEmptyView(TextView tv) {
        int id;
        // false gives the connect hint with a sync icon, true the no-media hint with an alert
        // icon; id holds the text first, then the top drawable.
        if (!mediaEmpty) {
            id = R.string.hint_connect_drone;
            tv.setText(id);
            id = android.R.drawable.ic_popup_sync;
        } else {
            id = R.string.hint_no_media;
            tv.setText(id);
            id = android.R.drawable.ic_dialog_alert;
        }

        tv.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cache storage behind DownloadTask's fileResolver, rooted at StoragePaths' cache folder.
        cacheStorage = new LocalCacheStorage(getActivity());
        cacheStorage.setCacheDir(StoragePaths.getCacheDir());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if a connection set the resolver, then clears the grid's image loader.
        if (mediaManager != null) {
            mediaManager.removeListener(this);
        }
        releaseAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
