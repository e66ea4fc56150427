package com.dalrorio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with the extra spacing and marquee settings of the flight screens.
 */
public class CustomFontTextView extends TextView {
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

    /** The platform's marquee scrolls at its own pace; there is no speed to set. */
    public void setMarqueeSpeed(int speed) {
    }
}
