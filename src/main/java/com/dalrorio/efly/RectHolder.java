package com.dalrorio.efly;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Rectangles in fractions of the frame, with the one selected.
 */
public class RectHolder {
    public ArrayList<RectF> rects = new ArrayList<>();
    public int index;
}
