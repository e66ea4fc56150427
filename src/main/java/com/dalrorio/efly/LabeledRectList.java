/*
 * A public, mutable list of rectangles, each tagged with a label and a confidence.
 */
package com.dalrorio.efly;

import android.graphics.RectF;

import java.util.ArrayList;

public class LabeledRectList {
    public ArrayList<LabeledRect> items = new ArrayList<>();

    public static class LabeledRect {
        public RectF rect;
        public String label;
        public float confidence;
    }
}
