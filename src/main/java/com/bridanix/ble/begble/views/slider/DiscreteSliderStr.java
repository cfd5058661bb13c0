/*
 * Draws a horizontal slider over integer steps from a start to an end value, with text labels
 * under both ends and a round thumb that turns into a value bubble while dragged. init reads sizes
 * and colors from XML attributes. onSizeChanged then lays out the bar, the label baseline and the
 * bar ends, and builds the Thumb that onDraw and the touch handlers use, so drawing depends on a
 * size having been set. Touch events press, move and release the thumb. A move turns the finger's
 * x into a value and reports it to the listener, while setValues and setCurrentValue go the other
 * way, turning a value into the thumb's x.
 */
package com.bridanix.ble.begble.views.slider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.bridanix.ble.begble.R;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

public class DiscreteSliderStr extends View {

    private static final int DEFAULT_BAR_COLOR = 0xFFCCCCCC;
    private int mBarColor;

    private static final int DEFAULT_THUMB_COLOR = 0xFF3F51B5;
    private static final int DEFAULT_TINT_COLOR = 0xFF3F51B5;
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;
    private int mThumbColor;
    private int mTintColor;
    private int mTextColor;

    private static final int DEFAULT_BAR_WIDTH_DP = 3;
    private float mBarWeight;

    private static final int DEFAULT_THUMB_CIRCLE_SIZE_DP = 8;
    private float mCircleSize;

    private Paint mBarPaint;
    private Paint mTintPaint;
    private Paint mTextPaint;

    private static final int DEFAULT_TEXT_PADDING = 10;
    /**
     * mY is the bar's y position, and mLeftX and mRightX are the pixel ends of the bar that map to
     * mStartValue and mEndValue.
     */
    private float mY, mLeftX, mRightX;
    private float mTextY;
    private float mTextPadding;

    private static final int DEFAULT_BAR_PADDING_BOTTOM_DP = 8;
    private float mPaddingBottom;

    private static final int DEFAULT_EXPANDED_RADIUS_DP = 16;
    private float mExpandedRadius;

    private static final int DEFAULT_BUBBLE_PADDING = 15;
    private float mBubblePadding;

    private static final int DEFAULT_TEXT_SIZE = 12;
    private float mTextSize;

    private Thumb mThumb;

    /**
     * These are zero unless set in XML or through setValues; start and end must differ, since
     * their difference is the divisor in getX.
     */
    private int mStartValue;
    private int mEndValue;
    private int mCurrentValue;

    /**
     * Picks the thumb's circle color whenever onSizeChanged rebuilds the thumb, so a disabled look
     * survives a resize.
     */
    private boolean mIsEnabled = true;

    public interface DiscreteSliderValueListener {
        void onValueChanged(int value);
    }

    private DiscreteSliderValueListener mListener;

    public DiscreteSliderStr(Context context) {
        super(context);
        init(context, null);
    }

    public DiscreteSliderStr(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Defaults are worked out in pixels first so that any attribute set in XML overrides them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSlider);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mBarWeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BAR_WIDTH_DP,
                metrics);
        mCircleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_THUMB_CIRCLE_SIZE_DP,
                metrics);
        mPaddingBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BAR_PADDING_BOTTOM_DP,
                metrics);
        mExpandedRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_EXPANDED_RADIUS_DP,
                metrics);
        mBubblePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BUBBLE_PADDING,
                metrics);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                DEFAULT_TEXT_SIZE, metrics);
        mTextPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_PADDING, metrics);

        // Indices into R.styleable.DiscreteSlider
        mBarWeight = a.getDimension(R.styleable.DiscreteSlider_dsBarWeight, mBarWeight);
        mCircleSize = a.getDimension(R.styleable.DiscreteSlider_dsCircleSize, mCircleSize);
        mBarColor = a.getColor(R.styleable.DiscreteSlider_dsBarColor, DEFAULT_BAR_COLOR);
        mTintColor = a.getColor(R.styleable.DiscreteSlider_dsTintColor, DEFAULT_TINT_COLOR);
        mThumbColor = a.getColor(R.styleable.DiscreteSlider_dsThumbColor, DEFAULT_THUMB_COLOR);
        mTextColor = a.getColor(R.styleable.DiscreteSlider_dsTextColor, DEFAULT_TEXT_COLOR);
        mStartValue = a.getInt(R.styleable.DiscreteSlider_dsStartValue, mStartValue);
        mEndValue = a.getInt(R.styleable.DiscreteSlider_dsEndValue, mEndValue);
        mCurrentValue = a.getInt(R.styleable.DiscreteSlider_dsCurrentValue, mCurrentValue);
        mPaddingBottom = a.getDimension(R.styleable.DiscreteSlider_dsPaddingBottom, mPaddingBottom);
        mExpandedRadius = a.getDimension(R.styleable.DiscreteSlider_dsExpandedRadius, mExpandedRadius);

        a.recycle();

        mBarPaint = new Paint();
        mBarPaint.setAntiAlias(true);
        mBarPaint.setColor(mBarColor);
        mBarPaint.setStrokeWidth(mBarWeight);

        mTintPaint = new Paint();
        mTintPaint.setAntiAlias(true);
        mTintPaint.setColor(mTintColor);
        mTintPaint.setStrokeWidth(mBarWeight);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(0xFF3F51B5);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int paddingBottom = getPaddingBottom();
        Context cxt = getContext();

        // The larger of the view's own bottom padding and the dsPaddingBottom value is used.
        float barY = h - Math.max(paddingBottom, mPaddingBottom);

        Rect startTextRect = new Rect();
        String startText = getPerValue(mStartValue);
        mTextPaint.getTextBounds(startText, 0, startText.length(), startTextRect);

        Rect endTextRect = new Rect();
        String endText = getPerValue(mEndValue);
        mTextPaint.getTextBounds(endText, 0, endText.length(), endTextRect);

        // The taller of the two end labels sets the row height, so both labels share one baseline.
        float textHeight = Math.max(startTextRect.bottom - startTextRect.top,
                endTextRect.bottom - endTextRect.top);
        // The bar sits above the label row, and mTextY adds the same amounts back, so the labels'
        // baseline lands at h minus the bottom padding: with h 100 and 8px padding the baseline is
        // at 92.
        barY -= (textHeight + mTextPadding + mBarWeight);
        // text
        mTextY = barY + mBarWeight + mTextPadding + textHeight;

        // Bounds come from the labels drawn for the start and end values. Integer division is used,
        // so a label 25px wide gives 12.
        float halfStartW = (startTextRect.right - startTextRect.left) / 2;
        float halfEndW = (endTextRect.right - endTextRect.left) / 2;

        // Each end is inset by at least the expanded pin radius so the bubble fits inside the
        // view, or by half its label's width when that is larger, since labels are centered on the
        // ends.
        float leftX = Math.max(halfStartW, mExpandedRadius);
        float rightX = Math.max(halfEndW, mExpandedRadius);
        mLeftX = leftX;
        mRightX = w - rightX;
        // bar
        mY = barY;
        // Thumb
        mThumb = new Thumb(cxt);

        // The thumb is rebuilt on every size change, which clears its pressed flag and bubble
        // size; a disabled slider draws its circle in the bar color.
        if (mIsEnabled) {
            // Passing 0 as the pin radius leaves the thumb's touch radius at its 24dp minimum.
            mThumb.init(cxt, barY, 0.f, mThumbColor, mTextColor,
                    mCircleSize, mThumbColor);
        } else {
            mThumb.init(cxt, barY, 0.f, mThumbColor, mTextColor,
                    mCircleSize, mBarColor);
        }

        // Placing the thumb needs mLeftX and mRightX, which are only computed just above.
        mThumb.setX(getX(mCurrentValue));
        mThumb.setValue(mCurrentValue);
    }

    public void setValues(int start, int end, int current) {
        mStartValue = start;
        mEndValue = end;
        mCurrentValue = current;
        // Before the first layout there is no thumb yet; onSizeChanged will place it from
        // mCurrentValue.
        if (mThumb != null) {
            mThumb.setX(getX(mCurrentValue));
            mThumb.setValue(mCurrentValue);
        }
        invalidate();
    }

    public int getCurrentValue() {
        return mCurrentValue;
    }

    /**
     * Maps a value linearly to pixel x: with start 0, end 15 and ends at 20 and 320, value 7 gives
     * 7 * 300 / 15 + 20 = 160. Nothing clamps here, so values outside the range land beyond the
     * bar ends.
     */
    private float getX(int value) {
        value -= mStartValue;
        return value * (mRightX - mLeftX) / (mEndValue - mStartValue) + mLeftX;
    }

    /**
     * The thumb's position and pin value change. The listener is left alone.
     */
    public void setCurrentValue(int value) {
        mCurrentValue = value;
        if (mThumb != null) {
            mThumb.setX(getX(mCurrentValue));
            mThumb.setValue(mCurrentValue);
        }
        invalidate();
    }

    /**
     * Restores the tint and thumb colors and lets onTouchEvent handle input again.
     */
    public void enableSlider() {
        mIsEnabled = true;
        mTintPaint.setColor(mTintColor);
        if (mThumb != null) {
            mThumb.setThumbColor(mThumbColor);
        }
        setEnabled(true);
    }

    /**
     * Paints the tint and the thumb in the bar color, so the filled part blends into the rest of
     * the bar, and setEnabled(false) makes onTouchEvent ignore input.
     */
    public void disableSlider() {
        mIsEnabled = false;
        mTintPaint.setColor(mBarColor);
        if (mThumb != null) {
            mThumb.setThumbColor(mBarColor);
        }
        setEnabled(false);
    }

    public void setListener(DiscreteSliderValueListener l) {
        mListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses mThumb without a null check, so it relies on onSizeChanged having run. The tinted
        // line is drawn over the plain bar, and the thumb comes last so it sits on top.
        super.onDraw(canvas);
        // bar
        canvas.drawLine(mLeftX, mY, mRightX, mY, mBarPaint);
        // text
        canvas.drawText(getPerValue(mStartValue), mLeftX, mTextY, mTextPaint);
        canvas.drawText(getPerValue(mEndValue), mRightX, mTextY, mTextPaint);
        // tinted portion of the bar up to the thumb
        canvas.drawLine(mLeftX, mY, mThumb.getCurrentX(), mY, mTintPaint);
        // Thumb
        mThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider consumes nothing, so its parent gets the events.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            // A down event is consumed even when it misses the thumb, so the later move and up
            // events still come here, but they do nothing unless the thumb was pressed.
            case MotionEvent.ACTION_DOWN:
                onActionDown(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lets the parent intercept touches again once the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                onActionUp(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Keeps a scrolling parent from taking over the gesture while the finger moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                onActionMove(event.getX());
                return true;
            default:
                return false;
        }
    }

    private void onActionDown(float x, float y) {
        // A second down event while the thumb is pressed does not restart the grow animation.
        if (!mThumb.isPressed()) {
            if (mThumb.isInTargetZone(x, y)) {
                pressThumb();
            }
        }
    }

    private void onActionUp(float x, float y) {
        if (mThumb.isPressed()) {
            releaseThumb();
        }
    }

    private void onActionMove(float x) {
        if (mThumb.isPressed()) {
            moveThumb(x);
        }
    }

    private void pressThumb() {
        // Both animations run together: the circle shrinks from full size to zero while the pin
        // grows from zero to mExpandedRadius, and the pin's gap above the bar rises from zero to
        // mBubblePadding with the animation fraction.
        ValueAnimator animatorCircle = ValueAnimator.ofFloat(mCircleSize, 0.f);
        animatorCircle.setInterpolator(new LinearInterpolator());

        ValueAnimator animatorExpanded = ValueAnimator.ofFloat(0.f, mExpandedRadius);
        animatorExpanded.setInterpolator(new AccelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.play(animatorCircle).with(animatorExpanded);
        animatorCircle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentCircleSize = (Float) animation.getAnimatedValue();
                mThumb.setCircleSize(currentCircleSize);
                invalidate();
            }
        });

        animatorExpanded.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentExpandedSize = (Float) animation.getAnimatedValue();
                mThumb.setSize(currentExpandedSize,
                        mBubblePadding * animation.getAnimatedFraction());
                invalidate();
            }
        });

        set.start();
        // The flag is set right away, before any animation frame, so hit tests and the pin's
        // number follow the press at once.
        mThumb.press();
    }

    private void releaseThumb() {
        // Reverses pressThumb: the circle grows back while the pin and its gap shrink to zero.
        ValueAnimator animatorCircle = ValueAnimator.ofFloat(0.f, mCircleSize);
        animatorCircle.setInterpolator(new LinearInterpolator());

        ValueAnimator animatorExpanded = ValueAnimator.ofFloat(mExpandedRadius, 0.f);
        animatorExpanded.setInterpolator(new AccelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.play(animatorCircle).with(animatorExpanded);
        animatorCircle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentCircleSize = (Float) animation.getAnimatedValue();
                mThumb.setCircleSize(currentCircleSize);
                invalidate();
            }
        });

        animatorExpanded.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentExpandedSize = (Float) animation.getAnimatedValue();
                mThumb.setSize(currentExpandedSize,
                        mBubblePadding - mBubblePadding * animation.getAnimatedFraction());
                invalidate();
            }
        });

        set.start();
        // Clearing the flag at once hides the number while the pin is still shrinking; Thumb.draw
        // skips the pin once its radius reaches zero.
        mThumb.release();
    }

    private void moveThumb(float x) {
        // A touch past either end clamps to that end's value. The thumb's x is never snapped to a
        // step; only the value is.
        if (x < mLeftX) {
            mThumb.setX(mLeftX);
            mThumb.setValue(mStartValue);
            mCurrentValue = mStartValue;
        } else if (x > mRightX) {
            mThumb.setX(mRightX);
            mThumb.setValue(mEndValue);
            mCurrentValue = mEndValue;
        } else {
            mThumb.setX(x);
            // The cast truncates toward zero: with ends 20 and 320 and range 0 to 15, x 170 gives
            // 150 * 15 / 300 = 7.5, so the value is 7.
            mCurrentValue = (int) ((x - mLeftX)
                    * (mEndValue - mStartValue) / (mRightX - mLeftX) + mStartValue);
            mThumb.setValue(mCurrentValue);
        }
        // Every pressed move notifies the listener, even when the value stayed the same.
        if (mListener != null) {
            mListener.onValueChanged(mCurrentValue);
        }
        invalidate();
    }

    // Label shown for a slider step
    private String getPerValue(int value){
        String strPerValue="";
        switch (value) {
            case 0:
                strPerValue = "DISABLE";
                break;
            case 1:
                strPerValue = "0.7s";
                break;
            case 2:
                strPerValue = "1s";
                break;
            case 3:
                strPerValue = "1.4s";
                break;
            case 4:
                strPerValue = "2s";
                break;
            case 5:
                strPerValue = "2.8s";
                break;
            case 6:
                strPerValue = "4s";
                break;
            case 7:
                strPerValue = "5.7s";
                break;
            case 8:
                strPerValue = "8s";
                break;
            case 9:
                strPerValue = "11.3s";
                break;
            case 10:
                strPerValue = "16s";
                break;
            case 11:
                strPerValue = "22.6s";
                break;
            case 12:
                strPerValue = "32s";
                break;
            case 13:
                strPerValue = "45.3s";
                break;
            case 14:
                strPerValue = "64s";
                break;
            case 15:
                strPerValue = "90.5s";
                break;
        }
        return strPerValue;
    }
}
