/*
 * Runs a batch on a fresh thread. downloadAll walks the urls in order, fetch streams each into a
 * part file, and the part is then renamed onto its target. Downloaded and failed counts go into
 * one result, which ends as onCancelled or onComplete. The volatile cancelled flag is shared by
 * the caller's cancel, the loop and fetch's read loop; download resets it, so a cancel made before
 * download has no effect.
 */
package com.dalrorio.device.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads files over HTTP one after the other on its own thread. Each file is fetched into the
 * resolver's file for the URL's path and moved to its target once complete. The listener hears
 * of each step on the main thread; progress counts the current file in KB.
 */
public class DownloadTask {
    public interface ProgressListener {
        void onStart();

        void onProgress(DownloadProgressEvent event);

        void onComplete(DownloadCompleteEvent event);

        void onCancelled(DownloadCompleteEvent event);
    }

    public interface DownloadTaskListener {
        void onProgress(DownloadProgressEvent event);

        void onComplete(DownloadCompleteEvent event);
    }

    public interface FileResolver {
        /** Where the file of a URL path such as "/photo/a.jpg" is kept while it downloads. */
        File resolve(String subPath);
    }

    public static class DownloadProgressEvent {
        public String localDir;
        public String subPath;
        public String fileName;
        /**
         * total and progress are in KB, rounded down.
         */
        public int total;
        public int progress;
    }

    public static class DownloadCompleteEvent {
        public int failedCount;
        public int totalCount;
        public int downloadedCount;
    }

    interface ByteProgress {
        void onBytes(long done, long total);
    }

    private final ProgressListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public DownloadTask(ProgressListener listener) {
        this.listener = listener;
    }

    /** urls and targets go together by index. */
    public void download(final List<String> urls, final List<File> targets, final FileResolver resolver) {
        // Reset before the thread starts, so a task can be used again after a cancel.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadAll(urls, targets, resolver);
            }
        }, "DownloadTask").start();
    }

    /** Stops after the bytes being read; the file in progress is dropped. */
    public void cancel() {
        cancelled = true;
    }

    private void downloadAll(List<String> urls, List<File> targets, FileResolver resolver) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        final DownloadCompleteEvent result = new DownloadCompleteEvent();
        result.totalCount = urls.size();
        // targets must hold at least as many entries as urls.
        for (int i = 0; i < urls.size() && !cancelled; i++) {
            final File target = targets.get(i);
            String path;
            try {
                path = new URL(urls.get(i)).getPath();
            } catch (IOException e) {
                // A malformed url counts as failed and the batch goes on.
                result.failedCount++;
                continue;
            }
            File part = resolver != null ? resolver.resolve(path) : null;
            if (part == null) {
                // Without a file from the resolver, the part sits next to the target, such as
                // "a.jpg.part".
                part = new File(target.getPath() + ".part");
            }
            // Takes the folder part of the url path: "/photo/a.jpg" gives "/photo", and a path
            // without "/" gives "".
            final String subPath = path.substring(0, Math.max(0, path.lastIndexOf('/')));
            try {
                fetch(urls.get(i), part, new ByteProgress() {
                    // Starts at -1 for each file, so the first callback always reports; later
                    // callbacks report only when the KB count changes.
                    int reported = -1;

                    @Override
                    public void onBytes(long done, long total) {
                        final DownloadProgressEvent event = new DownloadProgressEvent();
                        event.localDir = target.getParent();
                        event.subPath = subPath;
                        event.fileName = target.getName();
                        event.total = (int) (total / 1024);
                        event.progress = (int) (done / 1024);
                        if (event.progress != reported) {
                            reported = event.progress;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(event);
                                }
                            });
                        }
                    }
                });
                // The target's folder is made only after the part is complete.
                target.getParentFile().mkdirs();
                if (!part.renameTo(target)) {
                    throw new IOException("cannot move to " + target);
                }
                result.downloadedCount++;
            } catch (IOException e) {
                // A failed or cancelled file leaves no part behind. A cancelled file is not
                // counted as failed, so downloaded plus failed can fall short of totalCount.
                part.delete();
                if (!cancelled) {
                    result.failedCount++;
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                // Read on the main thread when the post runs, so a cancel made after the last file
                // still ends as onCancelled.
                if (cancelled) {
                    listener.onCancelled(result);
                } else {
                    listener.onComplete(result);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    /** Reads the URL into the file. Any reply but 200 fails with "HTTP <code>". */
    void fetch(String url, File file, ByteProgress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 10 s to connect and 30 s between reads.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            // This is -1 when the server sends no length.
            long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so after a cancel the bytes just read are not
                    // written.
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (progress != null) {
                        // With an unknown length, total follows done: after 20480 bytes both
                        // report 20 KB.
                        progress.onBytes(done, Math.max(total, done));
                    }
                }
            } finally {
                // The finally blocks close the streams and disconnect the connection on every
                // path, including a cancel or an error.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
