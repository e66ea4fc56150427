/*
 * Draws an on-screen joystick on a transparent SurfaceView and tracks a handle that follows the
 * finger within a circular base. The surface callbacks size the base from the surface width,
 * prepare a handle bitmap and start a 50 ms redraw loop on a Handler. onTouchEvent only updates
 * stickX and stickY, which the loop picks up on its next frame. Callers read the deflection
 * through getPoint and get press, release and double-tap callbacks through
 * JoyStickListener. In movable mode the base recenters on each touch-down and returns to the
 * surface center on release.
 */
package com.dalrorio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalrorio.efly.R;

@SuppressLint("MissingPermission")
public class JoyStickView extends SurfaceView implements SurfaceHolder.Callback
{
    private static String TAG = JoyStickView.class.getSimpleName();
    private Bitmap backgroundBitmap;
    private Bitmap handleBitmap;
    private Canvas handleCanvas;
    /**
     * Base center in view pixels. The defaults are replaced by the surface center once the surface
     * has a size, or by the touch point in movable mode.
     */
    private int centerX = 100;
    private int centerY = 100;
    private int stickLeft;
    private int stickTop;
    /**
     * Base radius in pixels; it is the limit of the handle's travel and the divisor in
     * getPoint.
     */
    private int radius = 50;
    private float stickX = centerX;
    private float stickY = centerY;
    private float handleRadius = 20;
    /**
     * Fraction of the surface width used as the base diameter.
     */
    private float scale = 0.8f;
    /**
     * 0 puts the handle's home at the base center and 1 at the bottom of the base circle; other
     * values leave the home unchanged.
     */
    private int initialPosition  = 0;
    private boolean autoCenterX = false;
    private boolean autoCenterY = false;
    /**
     * When set, the handle's Y (lockY) or X (lockX) is pinned to its home coordinate, giving a
     * one-axis stick.
     */
    private boolean lockY = false;
    private boolean lockX = false;
    private boolean movable = false;
    private boolean gestureEnabled = false;
    /**
     * Set when a touch starts outside the base in non-movable mode, so the moves of that gesture
     * are ignored.
     */
    private boolean outsideRadius = false;
    private boolean pressed = false;
    /**
     * Where the handle rests when released; computed in setSize.
     */
    private int homeX, homeY;
    private SurfaceHolder holder;
    /**
     * Gates drawStick; set in surfaceCreated and cleared in surfaceDestroyed.
     */
    private volatile boolean surfaceReady;
    private Drawable handleDrawable;
    private Paint paint;
    private int surfaceWidth;
    private int surfaceHeight;
    private Vibrator vibrator;
    private GestureDetector gestureDetector;
    /**
     * Vibrator pattern of alternating off and on durations in milliseconds, starting with a delay;
     * it plays once because the repeat index passed is -1.
     */
    private long[] vibratePattern = new long[] {
            100,
            10,
            100,
            80
    };

    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }

    public void setJoyStickListener(JoyStickListener listener) {
        this.listener = listener;
    }

    public JoyStickListener listener;

    public interface JoyStickListener
    {
        void onStickPressed(JoyStickView stick);

        void onStickReleased(JoyStickView stick);

        void onStickDoubleTap(JoyStickView stick);
    }

    public JoyStickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JoyStickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Returns the angle of the vector from (fx, fy) to (sx, sy) in radians, from -π to π with
     * screen Y pointing down. acos only yields 0 to π, so the sign is flipped when the second
     * point lies above the first. Example: from (100, 100) to (100, 150) gives acos(0) = π/2,
     * which stays positive because the point is below.
     */
    private double angleBetween(float fx, float fy, float sx, float sy) {
        float dx = sx - fx;
        float angle = (float) Math.acos(dx
                / (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(fy - sy, 2)));
        if (sy < fy) {
            angle = -angle;
        }
        return angle;
    }

    /**
     * Places the handle on the circle of the given radius at the angle, so a drag outside the base
     * pins the handle to the rim. Example: center (100, 100), radius 50 and angle π/2 give (100,
     * 150).
     */
    private void positionStick(float centerX, float centerY, float radius,
                               double angleInRadians) {
        if (lockY) {
            stickY = homeY;
        } else {
            stickY = (float) (radius * Math.sin(angleInRadians)) + centerY;
        }
        if (lockX) {
            stickX = homeX;
        } else {
            stickX = (float) (radius * Math.cos(angleInRadians)) + centerX;
        }
    }

    private void init(Context context) {
        this.setKeepScreenOn(true);
        holder = getHolder();
        holder.addCallback(this);
        paint = new Paint();
        paint.setAntiAlias(true);

        setFocusable(true);
        setFocusableInTouchMode(true);
        if (!isInEditMode()) {
            setZOrderOnTop(true);
        }
        // Together with setZOrderOnTop, this lets the areas outside the drawn base show what lies
        // beneath.
        holder.setFormat(PixelFormat.TRANSPARENT);

        handleDrawable = getResources().getDrawable(R.drawable.stick_handler);
        backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.stick_bg);

        if (!isInEditMode()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // The detector only receives events while gestureEnabled is set.
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    private void drawStick() {
        Canvas canvas = null;
        try {
            // Skips the frame when the surface is gone or not yet valid, so the loop can keep
            // posting without locking a dead surface.
            if (!surfaceReady || holder == null || !holder.getSurface().isValid()) {
                return;
            }
            canvas = holder.lockCanvas();
            if (canvas != null) {
                // Clears the previous frame to full transparency before drawing.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // Scales the base bitmap into the 2·radius square at stickLeft, stickTop, then
                // draws the handle bitmap centered on stickX, stickY.
                canvas.drawBitmap(backgroundBitmap, null, new Rect(stickLeft,
                        stickTop, radius * 2 + stickLeft, radius * 2 + stickTop), paint);
                canvas.drawBitmap(handleBitmap, stickX - handleRadius, stickY - handleRadius, paint);
            }
        } catch (Exception e) {
            Log.e(TAG, "draw stick Error! " + e.getMessage());
        } finally {
            // Unlocking in finally posts and releases the canvas even when drawing threw.
            if (canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    Log.e(TAG, "unlockCanvasAndPost Error! " + e.getMessage());
                }
            }
        }
    }


    private void updateCenter()
    {
        if (surfaceWidth <= 0 || surfaceHeight <= 0)
            return;
        // Halves the size with a shift; for example, 400 x 300 gives the center (200, 150).
        centerX = surfaceWidth >> 1;
        centerY = surfaceHeight >> 1;
    }

    public void setStickImages(int backgroundDrawable,
                          int handleDrawable) {
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), backgroundDrawable);
        this.handleDrawable = getResources().getDrawable(handleDrawable);
        setSize(scale);
    }

    /**
     * Converts the handle offset into fractions of the radius, with X positive to the right and Y
     * positive upward, which inverts the screen Y axis. Example: radius 160, center (200, 150) and
     * handle at (280, 70) give (0.5, 0.5); at the rim the values reach ±1.
     */
    public void getPoint(PointF dst) {
        if (dst == null) {
            dst = new PointF();
        }

        dst.x = (stickX - centerX) / (float) radius;
        dst.y = (centerY - stickY) / (float) radius;
    }

    /**
     * Moves the handle straight to the touch point, truncated to whole pixels, except on a locked
     * axis.
     */
    public void updateStickPosition(MotionEvent e) {
        if (lockY) {
            stickY = homeY;
        } else {
            stickY = (int) e.getY();
        }
        if (lockX) {
            stickX = homeX;
        } else {
            stickX = (int) e.getX();
        }
    }

    public void setGestureEnabled(boolean enabled) {
        this.gestureEnabled = enabled;
    }

    /** One-hand flying: the stick reports double taps. */
    public void setSingleHandMode(boolean singleHand) {
        setGestureEnabled(singleHand);
    }

    public boolean isTouched() {
        return pressed;
    }

    /**
     * Movable mode: the base jumps under the finger, so the handle starts at the base center and
     * later moves are measured from there.
     */
    public void onStickDown(MotionEvent e) {
        outsideRadius = false;
        if (!isInEditMode())
            vibrator.vibrate(vibratePattern, -1);
        centerX = (int) e.getX();
        centerY = (int) e.getY();
        stickLeft = centerX - radius;
        stickTop = centerY - radius;
        updateStickPosition(e);
    }

    /**
     * Non-movable mode: a touch at or beyond the radius from the fixed center marks the gesture as
     * outside, so the following moves are ignored.
     */
    public void onTouchInside(MotionEvent e) {
        double distance = Math.sqrt(Math.pow(centerX - (int) e.getX(), 2)
                + Math.pow(centerY - (int) e.getY(), 2));
        if (distance >= radius) {
            outsideRadius = true;
            return;
        }
        if (!isInEditMode()) {
            vibrator.vibrate(vibratePattern, -1);
        }
        outsideRadius = false;
        updateStickPosition(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector sees every event first, but its result is not used; double taps reach the
        // listener through gestureListener.
        if (gestureEnabled) {
            gestureDetector.onTouchEvent(e);
        }
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = true;
            if (movable) {
                onStickDown(e);
            } else {
                onTouchInside(e);
            }
            if (listener != null) {
                listener.onStickPressed(this);
            }
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            if (outsideRadius) {
                return true;
            }
            double distance = Math.sqrt(Math.pow(centerX - (int) e.getX(), 2)
                    + Math.pow(centerY - (int) e.getY(), 2));
            // Outside the base, the handle is clamped to the rim in the finger's direction;
            // inside, it follows the finger.
            if (distance >= radius) {
                double angle = angleBetween(centerX, centerY, e.getX(), e.getY());
                positionStick(centerX, centerY, radius, angle);
            } else {
                if (lockY) {
                    stickY = homeY;
                } else {
                    stickY = (int) e.getY();
                }

                if (lockX) {
                    stickX = homeX;
                } else {
                    stickX = (int) e.getX();
                }
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP
                || e.getAction() == MotionEvent.ACTION_CANCEL) {
            // A gesture taken by a parent ends as a release too.
            pressed = false;
            outsideRadius = false;
            // With the flag false (the default), release snaps that axis back to its home; with it
            // true, the handle stays where it was released.
            if (!autoCenterX) {
                stickX = homeX;
            }
            if (!autoCenterY) {
                stickY = homeY;
            }
            // In movable mode the base returns to the surface center; without a known surface size
            // the method returns before this recentering.
            if (movable) {
                if (surfaceWidth <= 0 || surfaceHeight <= 0)
                    return true;
                centerX = surfaceWidth >> 1;
                centerY = surfaceHeight >> 1;
                stickLeft = centerX - radius;
                stickTop = centerY - radius;
            }
            if (listener != null) {
                listener.onStickReleased(this);
            }
        }
        return true;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
        // Leaving movable mode recomputes the fixed center and the radius from the surface size.
        if (!this.movable) {
            // renew values
            updateCenter();
            setSize(scale);
        }
    }

    public void setSize(float scale) {
        this.scale = scale;
        if (surfaceWidth <= 0 || surfaceHeight <= 0)
            return;
        // Example: width 400 and scale 0.8 give 320 >> 1 = a 160 px radius, so handleRadius is 48
        // and the handle bitmap is 96 x 96.
        radius = ((int)(surfaceWidth * scale)) >> 1;
        stickLeft = centerX - radius;
        stickTop = centerY - radius;
        handleRadius = radius * 0.3f;
        handleDrawable.setBounds(0, 0,(int) handleRadius * 2, (int) handleRadius * 2);
        if (handleCanvas != null)
            handleCanvas = null;
        // The previous handle bitmap is recycled before a new one is made at the new size.
        if (handleBitmap != null) {
            handleBitmap.recycle();
            handleBitmap = null;
        }
        handleBitmap = Bitmap.createBitmap((int) handleRadius * 2, (int) handleRadius * 2,
                Bitmap.Config.ARGB_8888);
        handleCanvas = new Canvas(handleBitmap);
        // The handle drawable is rendered once into the bitmap so that drawStick can blit it on
        // each frame.
        handleDrawable.draw(handleCanvas);
        if (initialPosition == 0) {
            homeX = centerX;
            homeY = centerY;
        } else if (initialPosition == 1) {
            homeX = centerX;
            homeY = centerY + radius;
        } else {
            // For other initialPosition values, home and stick keep their old coordinates.
            return;
        }
        stickX = homeX;
        stickY = homeY;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // The surface size drives the center, radius and handle size, so all of them are
        // recomputed on every size change.
        surfaceWidth = width;
        surfaceHeight = height;
        updateCenter();
        setSize(scale);
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Starts the redraw loop; drawRunnable then reposts itself every 50 ms until
        // surfaceDestroyed removes it.
        handler.postDelayed(drawRunnable, 50);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping the loop and clearing surfaceReady first keeps drawStick from using the handle
        // bitmap after it is recycled.
        handler.removeCallbacks(drawRunnable);
        surfaceReady = false;
        handleCanvas = null;
        handleBitmap.recycle();
        handleBitmap = null;
    }

    /**
     * Created on the constructing thread's Looper, so the redraw loop runs on that thread.
     */
    private Handler handler = new Handler();

    private Runnable drawRunnable = new Runnable()
    {
        @Override
        public void run() {
            drawStick();
            handler.postDelayed(drawRunnable, 50);
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        private float downX;
        private float downY;

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (listener != null) {
                    // Compares the squared distance, so the second tap must lift within 10 px of
                    // where it went down to count as a double tap.
                    float offset = (e.getX() - downX) * (e.getX() - downX)
                            + (e.getY() - downY) * (e.getY() - downY);
                    if (offset < 100) {
                        listener.onStickDoubleTap(JoyStickView.this);
                    }
                }
            } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
            }
            // Returning false leaves the event unconsumed; onTouchEvent ignores the detector's
            // result anyway.
            return false;
        }
    };
}
