package com.dalrorio.render;

/**
 * How the frame is turned on the screen.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
