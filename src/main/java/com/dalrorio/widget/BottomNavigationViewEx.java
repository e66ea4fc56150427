package com.dalrorio.widget;

import android.content.Context;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The design library's bottom navigation with the switches the main screen sets: label sizes,
 * the sideways slide of the items and the shifting mode.
 */
public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Label size of the items that are not selected, in sp. */
    public void setSmallTextSize(float sp) {
        setLabelSize(android.support.design.R.id.smallLabel, sp);
    }

    /** Label size of the selected item, in sp. */
    public void setLargeTextSize(float sp) {
        setLabelSize(android.support.design.R.id.largeLabel, sp);
    }

    public void enableAnimation(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    /** Without shifting, every item shows its label. */
    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_AUTO
                : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    private void setLabelSize(int labelId, float sp) {
        ViewGroup menuView = (ViewGroup) getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            ((TextView) menuView.getChildAt(i).findViewById(labelId)).setTextSize(sp);
        }
    }
}
