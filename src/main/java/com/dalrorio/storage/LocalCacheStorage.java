/*
 * Maps sub-paths under a folder, by default the app's cache folder, and makes each file's parent
 * folder when asked.
 */
package com.dalrorio.storage;

import android.content.Context;

import java.io.File;

/**
 * A cache folder on the phone's storage.
 */
public class LocalCacheStorage implements CacheStorage {
    private String dir;

    public LocalCacheStorage(Context context) {
        dir = context.getCacheDir().getPath();
    }

    @Override
    public void setCacheDir(String dir) {
        this.dir = dir;
    }

    @Override
    public File getFile(String subPath) {
        File file = new File(dir, subPath);
        // Only the folders are made; the file itself is not created.
        file.getParentFile().mkdirs();
        return file;
    }
}
