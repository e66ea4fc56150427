/*
 * Keeps HTTP downloads in one directory under the app's cache, one file per URL, named by the hex
 * MD5 of the URL. A single process-wide instance owns a one-thread executor, so download runs
 * fetches one after another off the main thread and posts each outcome to the main thread through
 * its handler. download writes into a .part file and renames it only after the fetch completes, so
 * getCachedFile, which checks the final name, sees only whole files. downloadWithProgress instead
 * gives the final path straight to DownloadTask and rescales its progress to percent.
 */
package com.dalrorio.device.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Files downloaded over HTTP, kept on the phone by their URL.
 */
public class FileCache {
    public interface FileCacheListener {
        void onSuccess(File file);

        /** error tells the reason, such as "HTTP 404 ..." */
        void onError(String request, String error);
    }

    private static FileCache instance;
    private final File dir;
    /**
     * One worker thread, so downloads queued by download run strictly in the order they were asked
     * for.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FileCache(File dir) {
        this.dir = dir;
    }

    /**
     * Synchronized so that two first callers get the same instance; the application context is
     * taken so the static field holds no Activity passed in.
     */
    public static synchronized FileCache getInstance(Context context) {
        if (instance == null) {
            instance = new FileCache(new File(context.getApplicationContext().getCacheDir(), "files"));
        }
        return instance;
    }

    private File fileFor(String url) {
        try {
            // BigInteger(1, ...) reads the digest as positive, so no minus sign appears, and %032x
            // pads with leading zeros, so every name is 32 hex digits even when the digest's top
            // bytes are zero.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
            // wrapped rather than passed to callers.
            throw new IllegalStateException(e);
        }
    }

    /** The downloaded copy of the URL, or null. */
    public File getCachedFile(String url) {
        File file = fileFor(url);
        // isFile is false for a missing path or a directory, and the caller then gets null.
        return file.isFile() ? file : null;
    }

    /** Downloads the URL again into the cache; the listener hears on the main thread. */
    public void download(final String url, final FileCacheListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final File file = fileFor(url);
                // Same name plus .part, so an unfinished download never sits under the name
                // getCachedFile looks for.
                File part = new File(file.getPath() + ".part");
                try {
                    new DownloadTask(null).fetch(url, part, null);
                    // A failed rename becomes an IOException so that it takes the same cleanup and
                    // onError path as a failed fetch.
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot keep " + file);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(file);
                        }
                    });
                } catch (final IOException e) {
                    // Drops partial data so that a later attempt starts from an empty file.
                    part.delete();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // valueOf turns a null exception message into the text "null", so
                            // onError never receives a null error.
                            listener.onError(url, String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        });
    }

    /** Downloads the URL into the cache, telling its progress in percent. */
    public void downloadWithProgress(String url, final DownloadTask.DownloadTaskListener listener) {
        DownloadTask task = new DownloadTask(new DownloadTask.ProgressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(DownloadTask.DownloadProgressEvent event) {
                // Turns progress into a percentage: 512 of 2048 gives 512 * 100 / 2048 = 25, and a
                // total of 0 reports 0 rather than dividing by zero.
                event.progress = event.total == 0 ? 0 : event.progress * 100 / event.total;
                event.total = 100;
                listener.onProgress(event);
            }

            @Override
            public void onComplete(DownloadTask.DownloadCompleteEvent event) {
                listener.onComplete(event);
            }

            @Override
            public void onCancelled(DownloadTask.DownloadCompleteEvent event) {
                // A cancellation is passed on as onComplete.
                listener.onComplete(event);
            }
        });
        task.download(Collections.singletonList(url), Collections.singletonList(fileFor(url)), null);
    }

    public void clear() {
        // listFiles gives null when the directory is missing or unreadable, and nothing is deleted
        // then; .part files are deleted along with finished ones.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** in bytes */
    public long getSize() {
        long size = 0;
        // Counts only files directly inside the directory, unfinished .part files included.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }
}
