/*
 * Stand-in for the ArcSoft face tracking SDK (com.arcsoft.facetracking), which no registry serves:
 * a face is a skin-coloured region of the NV21 frame. The frame is cut into 8 x 8 pixel cells; a
 * cell is skin when most of its pixels have Cr 133-173 and Cb 77-127; touching skin cells form a
 * region, and regions at least 1/scale of the frame's width wide are faces, the largest first.
 */
package com.arcsoft.facetracking;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AFT_FSDKEngine {
    /** The frame format this engine reads. */
    public static final int CP_PAF_NV21 = 2050;
    private static final int CELL = 8;

    private boolean ready;
    private int scale;
    private int maxFaces;

    public AFT_FSDKError AFT_FSDK_InitialFaceEngine(String appId, String sdkKey, int orientation,
                                                    int scale, int maxFaces) {
        if (appId == null || appId.isEmpty() || sdkKey == null || sdkKey.isEmpty() || scale < 2 || maxFaces < 1) {
            return new AFT_FSDKError(AFT_FSDKError.INVALID_PARAM);
        }
        this.scale = scale;
        this.maxFaces = maxFaces;
        ready = true;
        return new AFT_FSDKError(AFT_FSDKError.OK);
    }

    public AFT_FSDKError AFT_FSDK_UninitialFaceEngine() {
        ready = false;
        return new AFT_FSDKError(AFT_FSDKError.OK);
    }

    /** Fills faces with the faces found. */
    public AFT_FSDKError AFT_FSDK_FaceFeatureDetect(byte[] frame, int width, int height, int format,
                                                    List<AFT_FSDKFace> faces) {
        if (!ready) {
            return new AFT_FSDKError(AFT_FSDKError.BAD_STATE);
        }
        if (format != CP_PAF_NV21 || frame.length < width * height * 3 / 2) {
            return new AFT_FSDKError(AFT_FSDKError.UNSUPPORTED);
        }
        int columns = width / CELL;
        int rows = height / CELL;
        boolean[] skin = new boolean[columns * rows];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int count = 0;
                // The chroma of an 8 x 8 cell is 4 x 4 V,U pairs below the luma plane.
                for (int y = row * CELL; y < row * CELL + CELL; y += 2) {
                    for (int x = column * CELL; x < column * CELL + CELL; x += 2) {
                        int uv = width * height + (y / 2) * width + x;
                        int cr = frame[uv] & 0xff;
                        int cb = frame[uv + 1] & 0xff;
                        if (cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127) {
                            count++;
                        }
                    }
                }
                skin[row * columns + column] = count > 8;
            }
        }
        List<Rect> regions = new ArrayList<>();
        int[] stack = new int[skin.length];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start]) {
                continue;
            }
            Rect region = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
            int size = 0;
            stack[size++] = start;
            skin[start] = false;
            while (size > 0) {
                int cell = stack[--size];
                int column = cell % columns;
                int row = cell / columns;
                region.union(column * CELL, row * CELL, column * CELL + CELL, row * CELL + CELL);
                int[] around = {column > 0 ? cell - 1 : -1, column < columns - 1 ? cell + 1 : -1,
                        row > 0 ? cell - columns : -1, row < rows - 1 ? cell + columns : -1};
                for (int next : around) {
                    if (next >= 0 && skin[next]) {
                        skin[next] = false;
                        stack[size++] = next;
                    }
                }
            }
            if (region.width() >= width / scale) {
                regions.add(region);
            }
        }
        Collections.sort(regions, new Comparator<Rect>() {
            @Override
            public int compare(Rect a, Rect b) {
                return b.width() * b.height() - a.width() * a.height();
            }
        });
        for (int i = 0; i < regions.size() && i < maxFaces; i++) {
            faces.add(new AFT_FSDKFace(regions.get(i)));
        }
        return new AFT_FSDKError(AFT_FSDKError.OK);
    }
}
