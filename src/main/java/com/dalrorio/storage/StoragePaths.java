/*
 * Builds the app's folder paths under external storage and creates each folder when it is asked
 * for. The cache helpers walk the cache folder recursively, summing its size or deleting its
 * contents.
 */
package com.dalrorio.storage;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on the phone's storage, each ending in "/" and made when first asked for.
 * Pictures and videos, taken or downloaded, share one media folder.
 */
public class StoragePaths {
    public static String getRootDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalrorio/";
    }

    public static String getMediaDir() {
        return made(getRootDir() + "media/");
    }

    private static String made(String dir) {
        // The path is returned even if mkdirs fails or the folder already exists.
        new File(dir).mkdirs();
        return dir;
    }

    public static String getVideoDir() {
        return getMediaDir();
    }

    public static String getPhotoDir() {
        return getMediaDir();
    }

    public static String getImageDir() {
        return getMediaDir();
    }

    public static String getGalleryPath() {
        return getMediaDir();
    }

    public static String getCacheDir() {
        return made(getRootDir() + "cache/");
    }

    public static long getCacheSize() {
        return sizeOf(new File(getCacheDir()));
    }

    public static void clearCache() {
        // Deletes what is inside, but the cache folder itself stays.
        File[] files = new File(getCacheDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file, so its length counts; an unreadable folder counts
        // as its own length.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * Children are deleted first, since a folder must be empty before it can be deleted.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
