package com.dalrorio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * The drone's attitude: a horizon that tilts with the roll and moves with the pitch, and the
 * heading and angles as text.
 */
public class FlightInfoView extends View {
    private final Paint sky = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ground = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float pitch, roll, heading;

    public FlightInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sky.setColor(Color.rgb(0x42, 0xA5, 0xF5));
        ground.setColor(Color.rgb(0x8D, 0x6E, 0x63));
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** degrees, nose up positive */
    public void setPitch(float pitch) {
        this.pitch = pitch;
        invalidate();
    }

    /** degrees, right side down positive */
    public void setRoll(float roll) {
        this.roll = roll;
        invalidate();
    }

    /** degrees from north */
    public void setHeader(float heading) {
        this.heading = heading;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float size = Math.min(w, h);
        canvas.save();
        canvas.clipRect(0, 0, w, h);
        canvas.rotate(-roll, w / 2, h / 2);
        // 90 degrees of pitch moves the horizon by half the view.
        float horizon = h / 2 + pitch / 90f * size / 2;
        canvas.drawRect(-w, -h, 2 * w, horizon, sky);
        canvas.drawRect(-w, horizon, 2 * w, 2 * h, ground);
        canvas.restore();
        text.setTextSize(size / 8);
        canvas.drawText(String.format(Locale.US, "%03.0f°", (heading % 360 + 360) % 360), w / 2, size / 6, text);
        canvas.drawText(String.format(Locale.US, "P %.0f°  R %.0f°", pitch, roll), w / 2, h - size / 12, text);
    }
}
