/*
 * Draws a round progress indicator: a translucent full ring, an arc over it sweeping clockwise
 * from the top in proportion to a value clamped to 0..100, and the percentage centred inside. The
 * setters only store state and request a redraw, and onDraw works out sizes and colours anew each
 * time.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills with the progress, with the percent in its middle. Dimmed while disabled.
 */
public class NumberCircleProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public NumberCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** 0 to 100 */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        ringPaint.setStrokeWidth(stroke);
        // Insetting by half the stroke keeps the centred stroke inside the square: 200 px gives
        // stroke 20 and bounds 10..190.
        bounds.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        bounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);

        ringPaint.setColor(Color.argb(isEnabled() ? 160 : 80, 0, 0, 0));
        canvas.drawOval(bounds, ringPaint);
        ringPaint.setColor(isEnabled() ? Color.rgb(0xFF, 0x6F, 0x00) : Color.GRAY);
        // -90 starts the arc at twelve o'clock; at 3.6 degrees per percent, 25 sweeps 90 degrees
        // and 100 closes the circle.
        canvas.drawArc(bounds, -90, progress * 3.6f, false, ringPaint);

        textPaint.setTextSize(size / 4);
        // Subtracting the mean of ascent, which is negative, and descent centres the glyphs
        // vertically on the midline.
        canvas.drawText(progress + "%", getWidth() / 2f,
                getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
