package com.dalrorio.drone;

/**
 * Which files the drone lists, and where the list goes.
 */
public class MediaList {
    public static final int MODEL_ALL = 0;
    public static final int MODEL_IMAGE = 1;
    public static final int MODEL_VIDEO = 2;

    public interface Callback {
        /** The file names on the drone, or null when the list could not be read. UI thread. */
        void onResult(String[] names);
    }
}
