/*
 * A transparent surface drawn over the video showing selection boxes, labelled detection boxes and
 * an indicator box. surfaceCreated starts a main-thread loop that redraws every 50 ms, and
 * surfaceDestroyed stops it. Each frame clears the canvas and scales the stored rectangles, which
 * are given as fractions of the surface, by the size reported in surfaceChanged. The setters only
 * swap references, so any change shows on the next frame.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalrorio.efly.LabeledRectList;
import com.dalrorio.efly.RectHolder;

public class VideoOverlayView extends SurfaceView implements SurfaceHolder.Callback {
    private static String LOG_TAG = VideoOverlayView.class.getSimpleName();

    private SurfaceHolder holder;
    private Paint greenPaint;

    /**
     * Rectangles here and in the two lists below use 0 to 1 fractions of the surface width and
     * height, not pixels.
     */
    private RectF indicatorRect;
    private Paint cyanPaint;
    private RectHolder rectSelection;
    private LabeledRectList objectRects;
    private Paint redPaint;
    private Paint textPaint;
    private float density;
    private boolean showLabels = true;

    /**
     * Only true between surfaceCreated and surfaceDestroyed; drawFrame checks it before locking
     * the canvas.
     */
    private volatile boolean surfaceReady;
    private Handler handler = new Handler();

    /**
     * Zero until surfaceChanged runs, so any frame drawn before then scales every rectangle to the
     * origin.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * Reposts itself every 50 ms, about 20 frames per second, until surfaceDestroyed removes the
     * pending post.
     */
    private Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            drawFrame();
            handler.postDelayed(drawTask, 50);
        }
    };

    public VideoOverlayView(Context context) {
        super(context);
        initPaints(context);
    }

    public VideoOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public VideoOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void drawFrame() {
        Canvas canvas = null;
        try {
            // Skips the whole frame when the surface is not ready or not valid; the loop keeps
            // running and tries again next time.
            if (surfaceReady && holder != null && holder.getSurface().isValid()) {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // CLEAR wipes the last frame to full transparency, so only the current
                    // rectangles show over the video.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    if (rectSelection != null && rectSelection.rects.size() != 0) {
                        for (int i = 0; i < rectSelection.rects.size(); ++i) {
                            RectF rect = rectSelection.rects.get(i);
                            // Scales fractions to pixels. For example, a left of 0.25 on an 800 px
                            // wide surface draws at x = 200. The rectangle at the selected index
                            // is red, and the rest are green.
                            canvas.drawRect(
                                    rect.left * surfaceWidth,
                                    rect.top * surfaceHeight,
                                    rect.right * surfaceWidth,
                                    rect.bottom * surfaceHeight,
                                    i == rectSelection.index ? redPaint : greenPaint
                            );
                        }
                    }

                    if (objectRects != null && objectRects.items.size() != 0) {
                        for (int i = 0; i < objectRects.items.size(); ++i) {
                            LabeledRectList.LabeledRect rect = objectRects.items.get(i);

                            // The label's text baseline sits at the box's top-left corner.
                            float offsetX = rect.rect.left * surfaceWidth;
                            float offsetY = rect.rect.top * surfaceHeight;
                            Paint paint = greenPaint;
                            if (showLabels) {
                                // Renders as the label followed by the confidence to two decimals,
                                // such as "person 0.87".
                                canvas.drawText(String.format("%s %.2f", rect.label, rect.confidence), offsetX, offsetY, textPaint);
                                // Moves the box's top-left corner 3 dp inward so the outline does
                                // not run through the label. At a density of 2, that is 6 px.
                                offsetX += 3 * density;
                                offsetY += 3 * density;
                                paint = greenPaint;
                            }
                            canvas.drawRect(
                                    offsetX,
                                    offsetY,
                                    rect.rect.right * surfaceWidth,
                                    rect.rect.bottom * surfaceHeight,
                                    paint
                            );
                        }
                    }

                    // Drawn last, so the cyan indicator sits on top of all other boxes.
                    if (indicatorRect != null) {
                        canvas.drawRect(
                                indicatorRect.left * surfaceWidth,
                                indicatorRect.top * surfaceHeight,
                                indicatorRect.right * surfaceWidth,
                                indicatorRect.bottom * surfaceHeight,
                                cyanPaint
                        );
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "draw rect Error! " + e.getMessage());
        } finally {
            // The canvas is posted only if it was locked, and this runs even after a failed draw
            // so the surface is never left locked.
            if (canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "unlockCanvasAndPost Error! " + e.getMessage());
                }
            }
        }
    }

    private void initPaints(Context context) {
        // Scales the 12 dp text size and the 3 dp label offset to pixels.
        density = context.getResources().getDisplayMetrics().density;
        holder = getHolder();
        holder.addCallback(this);
        // Without a transparent format, the overlay would cover the video beneath it.
        holder.setFormat(PixelFormat.TRANSPARENT);

        greenPaint = new Paint();
        greenPaint.setAntiAlias(true);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is 2 raw pixels, not scaled by density.
        greenPaint.setStrokeWidth(2);

        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(2);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(12 * density);

        cyanPaint = new Paint();
        cyanPaint.setAntiAlias(true);
        cyanPaint.setColor(Color.CYAN);
        cyanPaint.setStyle(Paint.Style.STROKE);
        cyanPaint.setStrokeWidth(2);
    }

    public void setLabelsVisible(boolean visible) {
        showLabels = visible;
    }

    /**
     * Store the caller's object; drawFrame reads it every 50 ms, so passing null removes that
     * layer from the next frame.
     */
    public void setIndicatorRect(RectF rect) {
        indicatorRect = rect;
    }

    public void setObjectRect(LabeledRectList listObj) {
        objectRects = listObj;
    }

    public void setRect(RectHolder rect) {
        rectSelection = rect;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // These are the pixel sizes that drawFrame multiplies the fraction-based rectangles by.
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // The first frame comes 50 ms later, after which drawTask keeps the loop going.
        handler.postDelayed(drawTask, 50);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The pending task is removed before the flag is cleared.
        handler.removeCallbacks(drawTask);
        surfaceReady = false;
    }
}
