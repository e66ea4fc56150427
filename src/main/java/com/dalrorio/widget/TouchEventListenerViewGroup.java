/*
 * A FrameLayout that lets outside code decide whether to steal touch events from its children.
 * With no listener set, it behaves as a plain FrameLayout.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchEventListenerViewGroup extends FrameLayout {
    private OnInterceptListener interceptListener;

    public TouchEventListenerViewGroup(Context context) {
        super(context);
    }

    public TouchEventListenerViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchEventListenerViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true from the listener makes this group take the gesture from its children;
        // with no listener, the default FrameLayout decision applies.
        return interceptListener != null ? interceptListener.onIntercept(ev) : super.onInterceptTouchEvent(ev);
    }

    public void setOnInterceptListener(OnInterceptListener listener) {
        interceptListener = listener;
    }

    public interface OnInterceptListener {
        boolean onIntercept(MotionEvent ev);
    }
}
