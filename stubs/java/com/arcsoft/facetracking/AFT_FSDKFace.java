/* Stand-in for the ArcSoft face tracking SDK (com.arcsoft.facetracking), which no registry serves. */
package com.arcsoft.facetracking;

import android.graphics.Rect;

public class AFT_FSDKFace {
    private final Rect rect;

    public AFT_FSDKFace(Rect rect) {
        this.rect = rect;
    }

    /** The face in the frame's pixels. */
    public Rect getRect() {
        return rect;
    }
}
