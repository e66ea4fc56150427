package com.dalrorio.drone;

/**
 * Free space of the drone's card (request 9).
 */
public class SdCardInfo {
    /** in bytes */
    public long freeSpace;

    public SdCardInfo(long freeSpace) {
        this.freeSpace = freeSpace;
    }
}
