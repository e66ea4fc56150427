/*
 * Draws a slide-to-confirm control: a slider bitmap at the left and a label painted with a moving
 * gradient that fades as the slider moves right. Dragging past effectiveLength, or releasing
 * faster than effectiveVelocity, animates the slider to slidableLength and then calls
 * OnSlideListener and vibrates; otherwise it animates back to 0. A Handler runs two
 * self-rescheduling 50 ms loops: message 1 shifts the gradient for the shimmer, and message 2 sets
 * scrollTick so the next onDraw scrolls a label too wide to fit. onMeasure sets the text position
 * and touch bounds that onDraw and onTouchEvent depend on.
 */
package com.dalrorio.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.dalrorio.efly.R;

import java.util.Arrays;

public class SlideView extends View {

    /**
     * -1 means no slider attribute was given; the constructor then substitutes the default
     * drawable.
     */
    private int sliderResId = -1;
    private String maskText;
    private int maskTextMarginLeft;
    private boolean textOverflow = false;
    /**
     * Direction of the overflow scroll; it flips at each end of the scroll range.
     */
    private boolean scrollingLeft = false;
    /**
     * Set by message 2 and consumed by the next onDraw, so the text moves at most one step per
     * tick and only when something triggers a redraw.
     */
    private boolean scrollTick = false;
    /**
     * Stop positions of the three gradient colours across one gradient length.
     */
    private static final float[] GRADIENT_POSITIONS = {0.0f, .6f, 1.0f};

    private int[] gradientColors;
    /**
     * Horizontal shift of the gradient in pixels; it wraps to 0 once it exceeds slidableLength.
     */
    private int shimmerOffset;
    private int slidableLength;
    private int effectiveLength;
    private float effectiveVelocity;
    private Bitmap sliderBitmap;
    private int sliderMarginLeft;
    private int sliderMarginTop;
    private Rect bounds = new Rect();
    /**
     * Current leftward shift of overflowing text; onDraw keeps it between 0 and roughly
     * maxScrollDistance.
     */
    private int textScroll;

    private OnSlideListener slideListener;
    private LinearGradient gradient;
    /**
     * Touch hit area. After measuring, it spans the full height from the left edge to 50 px past
     * the slider's right edge.
     */
    private Rect sliderBounds;
    private Paint maskPaint;
    private Paint strokePaint;
    private Matrix gradientMatrix;
    private Interpolator interpolator;
    private VelocityTracker velocityTracker;
    private Vibrator vibrator;

    private ValueAnimator animator;
    private int textBaseline;
    private int textStartX;

    /**
     * Position of the last ACTION_DOWN; later events are handled only if this point lies in
     * sliderBounds.
     */
    private float touchX;
    private float touchY;
    /**
     * Latest drag x, clamped so that lastX minus touchX stays between 0 and slidableLength.
     */
    private float lastX;
    private float slideOffset;
    private int maxFlingVelocity;
    private float density;

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { // Shimmer
                    // In edit mode the loop returns without rescheduling, so the shimmer stops
                    // after the first tick.
                    if (isInEditMode()) return true;

                    gradientMatrix.setTranslate(shimmerOffset, 0);
                    gradient.setLocalMatrix(gradientMatrix);

                    invalidate();

                    // The compound assignment truncates to int: with density 2 the gradient moves
                    // 10 px every 50 ms.
                    shimmerOffset += 5 * density;
                    if (shimmerOffset > slidableLength) {
                        shimmerOffset = 0;
                    }

                    // Re-posting itself keeps the loop running until removeMessages(1) is called.
                    handler.sendEmptyMessageDelayed(1, 50);
                }
                return true;
                case 2: { // Scroll text for overflow
                    // This only marks a tick and does not invalidate; the scroll advances on the
                    // next redraw, such as one from the shimmer.
                    scrollTick = true;
                    handler.sendEmptyMessageDelayed(2, 50);
                }
                return true;
            }

            return true;
        }
    };

    private Handler handler = new Handler(handlerCallback);

    /**
     * Passed with repeat index -1, so the pattern plays once per completed slide.
     */
    private long[] vibratePattern = new long[] {100, 10, 100, 80};

    public SlideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        if (!isInEditMode()) {
            // The vibrator is only fetched outside edit mode; onAnimationEnd checks isInEditMode
            // before using it.
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        interpolator = new AccelerateDecelerateInterpolator();
        density = getResources().getDisplayMetrics().density;


        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlideView);

        maskText = attributes.getString(R.styleable.SlideView_maskText);
        if (maskText == null) {
            maskText = "Loading...";
        }

        sliderResId = attributes.getResourceId(R.styleable.SlideView_slider, -1);
        int maskTextSize = attributes.getDimensionPixelSize(R.styleable.SlideView_maskTextSize,
                getResources().getDimensionPixelSize(R.dimen.mask_text_size));
        this.maskTextMarginLeft = attributes.getDimensionPixelSize(
                R.styleable.SlideView_maskTextMarginLeft,
                getResources().getDimensionPixelSize(R.dimen.mask_text_margin_left));

        // With no slider attribute, the default green slider drawable is used.
        if (sliderResId == -1) sliderResId = R.drawable.slider_green;
        sliderBitmap = BitmapFactory.decodeResource(getResources(), sliderResId);

        this.sliderMarginLeft = attributes.getDimensionPixelSize(
                R.styleable.SlideView_sliderMarginLeft,
                getResources().getDimensionPixelSize(R.dimen.slider_margin_left));

        this.sliderMarginTop = attributes.getDimensionPixelSize(
                R.styleable.SlideView_sliderMarginTop,
                getResources().getDimensionPixelSize(R.dimen.slider_margin_top));

        // Provisional bounds from the margins; updateSliderBounds replaces them once the view is
        // measured.
        sliderBounds = new Rect(sliderMarginLeft, sliderMarginTop,
                sliderMarginLeft + sliderBitmap.getWidth(), sliderMarginTop + sliderBitmap.getHeight());

        this.slidableLength = attributes.getDimensionPixelSize(
                R.styleable.SlideView_slidableLength,
                getResources().getDimensionPixelSize(R.dimen.slidable_length));

        this.effectiveLength = attributes.getDimensionPixelSize(
                R.styleable.SlideView_effectiveLength,
                getResources().getDimensionPixelSize(R.dimen.effective_length));

        this.effectiveVelocity = attributes.getDimensionPixelSize(
                R.styleable.SlideView_effectiveVelocity,
                getResources().getDimensionPixelSize(R.dimen.effective_velocity));

        attributes.recycle();

        // Give gradientColors the default value only if it was not set before.
        if (gradientColors == null) {
            gradientColors = new int[3];
            gradientColors[0] = Color.argb(255, 220, 220, 220);
            gradientColors[1] = Color.argb(255, 220, 220, 220);
            gradientColors[2] = Color.argb(255, 0, 207, 151);
            // The gradient spans half of slidableLength and MIRROR tiling reverses it, so the
            // pattern repeats every slidableLength pixels, the same distance at which
            // shimmerOffset wraps.
            gradient = new LinearGradient(0, 0, slidableLength >> 1, 0,
                    gradientColors, GRADIENT_POSITIONS, Shader.TileMode.MIRROR);
        }

        shimmerOffset = 0;

        maskPaint = new Paint();
        gradientMatrix = new Matrix();
        maskPaint.setAntiAlias(true);
        maskPaint.setTextSize(maskTextSize);

        strokePaint = new Paint();
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);

        // The shimmer starts as soon as the view is constructed.
        handler.sendEmptyMessageDelayed(1, 50); // Start shimmering
    }

    public interface OnSlideListener {
        void onSlideComplete();
    }

    private void animateTo(float start, float end, float velocity, boolean vibrate) {
        // The floor also covers zero or negative velocities from a leftward release. Duration is
        // distance times 1000 divided by velocity: 200 px at 400 px/s gives 500 ms.
        if (velocity < effectiveVelocity) velocity = effectiveVelocity;
        int duration = (int) (Math.abs(end - start) * 1000 / velocity);
        animator = ValueAnimator.ofFloat(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slideOffset = (Float) animation.getAnimatedValue();
                // Make the text become to transparent on the slider's left side.
                int alpha = (int) (255 - slideOffset * 3 / density);
                if (alpha > 1) {
                    maskPaint.setAlpha(alpha);
                } else {
                    maskPaint.setAlpha(0);
                }
                invalidate();
            }
        });
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);

        // Only a completing slide gets the end listener. Vibration happens after the callback and
        // only when a listener is set.
        if (vibrate) {
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (slideListener != null) {
                        slideListener.onSlideComplete();
                        if (isInEditMode()) return;

                        vibrator.vibrate(vibratePattern, -1);
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }

        animator.start();
    }

    private void trackMovement(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void updateSliderBounds() {
        // Centres the slider bitmap vertically in the measured height.
        sliderMarginTop = (getMeasuredHeight() - sliderBitmap.getHeight()) / 2;
        // The hit area ignores slideOffset, so it stays at the slider's starting position during
        // the animation.
        sliderBounds = new Rect(0, 0, sliderMarginLeft + sliderBitmap.getWidth() + 50, getMeasuredHeight());
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void reset() { // Reset to initial state
        // Cancelling the animator stops further offset updates, so the offset reset below is not
        // overwritten by a running animation.
        if (animator != null) animator.cancel();
        slideOffset = 0;
        maskPaint.setAlpha(255);
        // Removing before sending keeps a single shimmer loop rather than two interleaved ones.
        handler.removeMessages(1); // Stop shimmering if necessary
        handler.sendEmptyMessage(1); // Start shimmering
    }

    /**
     * Update the appearance of slideView's slider, mask text and gradient colors.
     * Only values that differ from the current ones are applied.
     *
     * Should be called in the UI thread.
     *
     * @param maskText new mask text, or null to keep the current one
     * @param sliderResId new slider drawable resource, or 0 to keep the current one
     * @param gradientColors new gradient colors, or null to keep the current ones
     */
    public void setAppearance(String maskText, int sliderResId, int[] gradientColors) {
        boolean shouldRepaint = false;

        if (maskText != null && !maskText.equals(this.maskText)) {
            this.maskText = maskText;
            shouldRepaint = true;
        }
        if (sliderResId != 0 && sliderResId != this.sliderResId) {
            this.sliderResId = sliderResId;
            sliderBitmap = BitmapFactory.decodeResource(getResources(), this.sliderResId);
            updateSliderBounds();
            shouldRepaint = true;
        }
        if (gradientColors != null && !Arrays.equals(gradientColors, this.gradientColors)) {
            this.gradientColors = gradientColors;
            gradient = new LinearGradient(0, 0, slidableLength >> 1, 0,
                    this.gradientColors, GRADIENT_POSITIONS, Shader.TileMode.MIRROR);
            shouldRepaint = true;
        }

        if (shouldRepaint) invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 50); // Start shimmering
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both loops end with the window; attaching starts the shimmer again, and the next draw
        // the scroll.
        handler.removeCallbacksAndMessages(null);
        textOverflow = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In edit mode no shader is set, so the text is drawn with the plain paint colour.
        if (!isInEditMode()) maskPaint.setShader(gradient);
        float maskTextWidth = maskPaint.measureText(maskText);

        boolean oldScroll = textOverflow;
        boolean overflow = textStartX + maskTextWidth > getWidth();
        textOverflow = overflow;

        if (overflow) { // Scroll the text if it is overflow
            // For example, a text start of 40, a width of 300 and a total view width of 250 give a
            // scroll range of 90 px.
            int maxScrollDistance = (int) (textStartX + maskTextWidth - getWidth());
            int thisScrollDistance = textScroll;

            canvas.save();
            canvas.translate(-thisScrollDistance, 0);
            // Translating left and widening the clip by the same amount keeps the visible text
            // window fixed between textStartX and the right edge, so scrolled text never covers
            // the slider area.
            canvas.clipRect(textStartX + thisScrollDistance, 0, getWidth() + thisScrollDistance, getHeight());

            if (scrollTick) {
                // Reverse the scrolling direction at either end.
                if (thisScrollDistance >= maxScrollDistance) {
                    scrollingLeft = true;
                } else if (thisScrollDistance <= 0) {
                    scrollingLeft = false;
                }

                if (scrollingLeft) {
                    // The step is 10 px, so the scroll can overshoot either end by less than one
                    // step before reversing.
                    thisScrollDistance -= 10;
                } else {
                    thisScrollDistance += 10;
                }
                textScroll = thisScrollDistance;

                scrollTick = false;
            }
        }

        canvas.drawText(maskText, textStartX, textBaseline, maskPaint);

        if (overflow) {
            canvas.restore();
        }

        // Drawn after the text and outside its clip, so the slider always sits on top.
        canvas.drawBitmap(sliderBitmap, sliderMarginLeft + slideOffset, sliderMarginTop, null);

        // The scroll loop is started or stopped only when the overflow state changes, so just one
        // message-2 loop exists. The offset resets when the text fits again.
        if (oldScroll != overflow) {
            if (overflow) {
                handler.sendEmptyMessage(2);
            } else {
                handler.removeMessages(2);
                textScroll = 0;
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateSliderBounds();

        Paint.FontMetricsInt fontMetrics = maskPaint.getFontMetricsInt();
        // Centres the text vertically: top is negative, so with height 100, top -30 and bottom 8
        // the baseline is (100 - 8 + 30) / 2 = 61.
        this.textBaseline = (getMeasuredHeight() - fontMetrics.bottom - fontMetrics.top) / 2;
        this.textStartX = sliderMarginLeft + maskTextMarginLeft;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        // ACTION_DOWN always enters this branch and records the point. Later events enter only if
        // that point was inside sliderBounds, so drags that start elsewhere do not move the
        // slider.
        if (event.getAction() == MotionEvent.ACTION_DOWN || sliderBounds.contains((int) touchX, (int) touchY)) {
            trackMovement(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchX = event.getX();
                    touchY = event.getY();
                    lastX = touchX;

                    // Don't shimmer the text when user is sliding.
                    handler.removeMessages(1);
                }
                break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Units of 1000 give pixels per second, capped at the platform's maximum fling
                    // velocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getXVelocity();
                    // For example, a slow 250 px drag with an effectiveLength of 200 completes,
                    // and so does a short flick faster than effectiveVelocity.
                    if ((lastX - touchX > effectiveLength) || velocity > effectiveVelocity) {
                        // The animation starts from the current drag distance, so the slider
                        // continues from where the finger left it.
                        animateTo(lastX - touchX, slidableLength, velocity, true);
                    } else {
                        animateTo(lastX - touchX, 0, velocity, false);
                        // Start shimmer
                        handler.sendEmptyMessageDelayed(1, 50);
                    }
                    // A new tracker is obtained on the next gesture by trackMovement.
                    releaseVelocityTracker();
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    lastX = event.getX();
                    if (lastX > touchX) {
                        // Same fade rule as the animation, so the alpha is continuous when the
                        // finger lifts.
                        int alpha = (int) (255 - (lastX - touchX) * 3 / density);
                        if (alpha > 1) {
                            maskPaint.setAlpha(alpha);
                        } else {
                            maskPaint.setAlpha(0);
                        }

                        // Clamps the drag: a down at 50 and a move to 400 with slidableLength 300
                        // sets lastX to 350 and the offset to 300.
                        if (lastX - touchX > slidableLength) {
                            lastX = touchX + slidableLength;
                            slideOffset = slidableLength;
                        } else {
                            slideOffset = (int) (lastX - touchX);
                        }

                    } else { // Keep the slider at its start when moved back to the left.
                        lastX = touchX;
                        slideOffset = 0;
                    }
                    invalidate();
                }

            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: { // Start shimmer
                    // A gesture that started outside the slider had still stopped the shimmer on
                    // ACTION_DOWN, so it is restarted here.
                    handler.sendEmptyMessageDelayed(1, 50);
                }
            }
        }

        // The view is clickable, so the superclass consumes the event and the remaining events of
        // the gesture keep arriving.
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    public void setSlideListener(OnSlideListener listener) {
        this.slideListener = listener;
    }

}
