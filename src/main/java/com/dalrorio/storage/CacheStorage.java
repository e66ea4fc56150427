package com.dalrorio.storage;

import java.io.File;

/**
 * Files kept under a cache folder by their sub-path.
 */
public interface CacheStorage {
    void setCacheDir(String dir);

    /** The file for a sub-path such as "/photo/IMG_0001.jpg"; its folder exists. */
    File getFile(String subPath);
}
