package com.dalrorio.detection;

import android.graphics.Matrix;

/**
 * Helpers for the pictures the detector takes.
 */
public class ImageUtils {
    /**
     * Maps a source picture onto a destination one, turned by rotation degrees (a multiple of 90)
     * about the centres; with keepAspect one scale serves both sides, large enough to fill it.
     */
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                                 int rotation, boolean keepAspect) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-srcWidth / 2f, -srcHeight / 2f);
        matrix.postRotate(rotation);
        boolean sideways = (Math.abs(rotation) + 90) % 180 == 0;
        float inWidth = sideways ? srcHeight : srcWidth;
        float inHeight = sideways ? srcWidth : srcHeight;
        float scaleX = dstWidth / inWidth;
        float scaleY = dstHeight / inHeight;
        if (keepAspect) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(dstWidth / 2f, dstHeight / 2f);
        return matrix;
    }
}
