/*
 * Implements a ToggleButton whose click can be vetoed. With a PreCheckListener set, performClick
 * toggles only when onPreCheck returns true. In either case it reports the click as handled
 * without calling the superclass, so a registered OnClickListener is not invoked. Without a
 * listener it behaves like a plain ToggleButton.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

public class PreCheckToggleButton extends ToggleButton {

    public interface PreCheckListener {
        boolean onPreCheck(View view);
    }

    private PreCheckListener preCheckListener;

    public PreCheckToggleButton(Context context) {
        super(context);
    }

    public PreCheckToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreCheckToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        if (preCheckListener == null) return super.performClick();

        if (preCheckListener.onPreCheck(this)) {
            toggle();
        }
        // The click counts as handled even when the listener refused it.
        return true;
    }

    public void setPreCheckListener(PreCheckListener listener) {
        this.preCheckListener = listener;
    }

}
