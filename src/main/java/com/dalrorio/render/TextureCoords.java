package com.dalrorio.render;

/**
 * Texture coordinates of the full-screen quad (bottom left, bottom right, top left, top right),
 * with the frame's first row at the top.
 */
public class TextureCoords {
    public static final float COORDS[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /** The coordinates turned by the rotation, then mirrored as asked. */
    public static float[] getCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // Each quarter turn moves every corner's coordinates to the next corner round the quad.
        int[] corner = {0, 1, 3, 2};
        int turns = rotation.ordinal();
        float[] coords = new float[8];
        for (int i = 0; i < 4; i++) {
            int from = corner[(i + turns) % 4];
            coords[corner[i] * 2] = COORDS[from * 2];
            coords[corner[i] * 2 + 1] = COORDS[from * 2 + 1];
        }
        for (int i = 0; i < 8; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
