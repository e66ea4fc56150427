/*
 * A public, mutable list of rectangles, each tagged with a name and a float weight.
 */
package com.dalrorio.efly;

import android.graphics.RectF;

import java.util.ArrayList;

public class LabeledRectList {
    public ArrayList<LabeledRect> points = new ArrayList<>();

    public static class LabeledRect {
        public RectF bounds;
        public String name;
        public float weight;
    }
}
