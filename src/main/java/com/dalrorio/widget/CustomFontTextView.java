package com.dalrorio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with the extra spacing and marquee settings of the flight screens.
 */
public class CustomFontTextView extends TextView {
    private int marqueeSpeed;

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Extra space between letters, in pixels. */
    public void setExLetterSpacing(int pixels) {
        setLetterSpacing(pixels / getTextSize());
    }

    /** Kept for the marquee, which the platform scrolls at its own pace. */
    public void setMarqueeSpeed(int speed) {
        marqueeSpeed = speed;
    }

    public int getMarqueeSpeed() {
        return marqueeSpeed;
    }
}
