/*
 * Draws a horizontal integer-range slider: a bar with start and end labels under it, a tinted
 * segment from the left end to a draggable thumb, and touch handling that moves the thumb. init
 * reads sizes and colors from XML attributes into paints; onSizeChanged derives the bar geometry
 * from the view size and label bounds and builds a new Thumb; onDraw paints from that geometry, so
 * onSizeChanged must run before the first draw. Touch down presses the thumb, move drags it, and
 * up or cancel releases it with an animation and reports the final value to the listener. Values
 * map linearly between mStartValue..mEndValue and pixels mLeftX..mRightX.
 */
package com.bridanix.ble.begble.views.slider;

import static android.graphics.Paint.Align.CENTER;
import static android.util.TypedValue.COMPLEX_UNIT_DIP;
import static android.util.TypedValue.COMPLEX_UNIT_SP;
import static android.util.TypedValue.applyDimension;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.bridanix.ble.begble.R;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

public class DiscreteSlider extends View {

    private static final int DEFAULT_BAR_WIDTH_DP = 3;
    private static final int DEFAULT_BAR_COLOR = 0xffcccccc;
    private static final int DEFAULT_TINT_COLOR = 0xff3f51b5;
    private static final int DEFAULT_THUMB_CIRCLE_SIZE_DP = 8;
    private static final int DEFAULT_THUMB_COLOR = 0xff3f51b5;
    private static final int DEFAULT_TEXT_SIZE = 12;
    private static final int DEFAULT_TEXT_COLOR = 0xffffffff;
    private static final int DEFAULT_BAR_PADDING_BOTTOM_DP = 8;
    private static final int DEFAULT_EXPANDED_RADIUS_DP = 16;
    private static final int DEFAULT_BUBBLE_PADDING = 15;
    private static final int DEFAULT_TEXT_PADDING = 10;

    private Paint mBarPaint;
    private Paint mTintPaint;
    private Paint mTextPaint;

    private int mStartValue;
    private int mEndValue;
    private int mCurrentValue;

    /**
     * Pixel x of the bar's left end, where mStartValue sits; set in onSizeChanged.
     */
    private float mLeftX;
    private float mRightX;
    /**
     * Pixel y of the bar line and the thumb centre; mTextY is the baseline of the start and end
     * labels below it.
     */
    private float mY;
    private float mTextY;
    private float mTextPadding;

    private float mBarWeight;
    private float mCircleSize;

    private float mPaddingBottom;
    private float mExpandedRadius;
    private float mTextSize;
    private float mBubblePadding;

    private int mBarColor;
    private int mTintColor;
    private int mThumbColor;
    private int mTextColor;

    private Thumb mThumb;

    private DiscreteSliderValueListener mListener;

    /**
     * Read in onSizeChanged to choose the fill color passed to the new Thumb, and kept in step
     * with setEnabled by enableSlider and disableSlider.
     */
    private boolean mIsEnabled = true;

    // ==============================================================================
    //     Constructor
    // ==============================================================================

    public DiscreteSlider(Context context) {
        super(context);
        init(context, null);
    }

    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    // ==============================================================================
    //     Init
    // ==============================================================================

    private void init(Context context, AttributeSet attrs) {
        // Each dimension default is first converted from dp or sp to pixels, then replaced by the
        // XML attribute if one is set; the three values fall back to the fields' initial 0 when no
        // attribute is given.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSlider);
        DisplayMetrics m = context.getResources().getDisplayMetrics();

        mBarWeight = applyDimension(COMPLEX_UNIT_DIP, DEFAULT_BAR_WIDTH_DP, m);
        mCircleSize = applyDimension(COMPLEX_UNIT_DIP, DEFAULT_THUMB_CIRCLE_SIZE_DP, m);
        mPaddingBottom = applyDimension(COMPLEX_UNIT_DIP, DEFAULT_BAR_PADDING_BOTTOM_DP, m);
        mExpandedRadius = applyDimension(COMPLEX_UNIT_DIP, DEFAULT_EXPANDED_RADIUS_DP, m);
        mBubblePadding = applyDimension(COMPLEX_UNIT_DIP, DEFAULT_BUBBLE_PADDING, m);
        mTextSize = applyDimension(COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE, m);
        mTextPadding = applyDimension(COMPLEX_UNIT_DIP, DEFAULT_TEXT_PADDING, m);

        mBarWeight = array.getDimension(R.styleable.DiscreteSlider_dsBarWeight, mBarWeight);
        mCircleSize = array.getDimension(R.styleable.DiscreteSlider_dsCircleSize, mCircleSize);
        mBarColor = array.getColor(R.styleable.DiscreteSlider_dsBarColor, DEFAULT_BAR_COLOR);
        mTintColor = array.getColor(R.styleable.DiscreteSlider_dsTintColor, DEFAULT_TINT_COLOR);
        mThumbColor = array.getColor(R.styleable.DiscreteSlider_dsThumbColor, DEFAULT_THUMB_COLOR);
        mTextColor = array.getColor(R.styleable.DiscreteSlider_dsTextColor, DEFAULT_TEXT_COLOR);

        mStartValue = array.getInt(R.styleable.DiscreteSlider_dsStartValue, mStartValue);
        mEndValue = array.getInt(R.styleable.DiscreteSlider_dsEndValue, mEndValue);
        mCurrentValue = array.getInt(R.styleable.DiscreteSlider_dsCurrentValue, mCurrentValue);

        mPaddingBottom = array.getDimension(R.styleable.DiscreteSlider_dsPaddingBottom,
                mPaddingBottom);
        mExpandedRadius = array.getDimension(R.styleable.DiscreteSlider_dsExpandedRadius,
                mExpandedRadius);

        // Recycled only after every attribute has been read, because a recycled TypedArray must
        // not be used again.
        array.recycle();

        // Create bar paint.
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
        mTextPaint.setTextAlign(CENTER);
        mTextPaint.setColor(0xff3f51b5);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    // ==============================================================================
    //     Super
    // ==============================================================================

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int paddingBottom = getPaddingBottom();
        Context context = getContext();

        // The larger of the view's own bottom padding and the dsPaddingBottom value is kept below
        // the labels.
        float pb = Math.max(paddingBottom, mPaddingBottom);

        // Calculate text height.
        Rect startRect = new Rect();
        String start = Integer.toString(mStartValue);
        mTextPaint.getTextBounds(start, 0, start.length(), startRect);

        Rect endRect = new Rect();
        String end = Integer.toString(mEndValue);
        mTextPaint.getTextBounds(end, 0, end.length(), endRect);

        // Calculate left and right border coordinates.
        float textHeight = Math.max(startRect.bottom - startRect.top, endRect.bottom - endRect.top);

        // Stacks upward from the bottom: padding, label height, text padding, then the bar; mTextY
        // then works out to h - pb. With h=100, pb=8, textHeight=12, text padding 10 and bar
        // weight 3: mY=67 and mTextY=92.
        mY = h - pb - textHeight - mTextPadding - mBarWeight;
        mTextY = mY + mBarWeight + mTextPadding + textHeight;

        // The width is halved with integer division before the result becomes a float.
        float startTextHalfWidth = (startRect.right - startRect.left) / 2;
        float endTextHalfWidth = (endRect.right - endRect.left) / 2;

        // Each bar end is inset by at least the expanded bubble radius or half its label width,
        // whichever is larger, so the centred label and the pressed bubble stay inside the view.
        float startX = Math.max(startTextHalfWidth, mExpandedRadius);
        float endX = Math.max(endTextHalfWidth, mExpandedRadius);

        mLeftX = startX;
        mRightX = w - endX;

        // Init thumb.
        mThumb = new Thumb(context);
        if (mIsEnabled) {
            mThumb.init(context, mY, 0, mThumbColor, mTextColor, mCircleSize, mThumbColor);
        } else {
            mThumb.init(context, mY, 0, mThumbColor, mTextColor, mCircleSize, mBarColor);
        }

        // Places the thumb at the current value using the bar ends just computed.
        mThumb.setX(getX(mCurrentValue));
        mThumb.setValue(mCurrentValue);
    }

    // ==============================================================================
    //     Public interface
    // ==============================================================================

    public void setValues(int startValue, int endValue, int currentValue) {
        mStartValue = startValue;
        mEndValue = endValue;
        mCurrentValue = currentValue;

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
     * Linear map from value to pixel x. With start 0, end 10, mLeftX 20 and mRightX 220, value 5
     * gives 5*200/10+20 = 120.
     */
    private float getX(int value) {
        return ((value - mStartValue) * (mRightX - mLeftX) / (mEndValue - mStartValue)) + mLeftX;
    }

    /**
     * Uses the same mapping as getX and, like setValues, does not call the listener.
     */
    public void setCurrentValue(int currentValue) {
        mCurrentValue = currentValue;
        if (mThumb != null) {
            mThumb.setX((currentValue - mStartValue) * (mRightX - mLeftX) / (mEndValue - mStartValue)
                    + mLeftX);
            mThumb.setValue(currentValue);
        }
        invalidate();
    }

    /**
     * Restores the tint and thumb colors; setEnabled(true) lets onTouchEvent handle touches again.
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
     * Paints the tinted segment and the thumb in the bar color so the slider looks inactive;
     * setEnabled(false) makes onTouchEvent ignore touches.
     */
    public void disableSlider() {
        mIsEnabled = false;
        mTintPaint.setColor(mBarColor);

        if (mThumb != null) {
            mThumb.setThumbColor(mBarColor);
        }

        setEnabled(false);
    }

    public void setListener(DiscreteSliderValueListener listener) {
        mListener = listener;
    }

    // ==============================================================================
    //     On Draw
    // ==============================================================================

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw background line.
        canvas.drawLine(mLeftX, mY, mRightX, mY, mBarPaint);

        // Draw text.
        canvas.drawText(Integer.toString(mStartValue), mLeftX, mTextY, mTextPaint);
        // Labels are centred on the bar ends because mTextPaint aligns text to CENTER.
        canvas.drawText(Integer.toString(mEndValue), mRightX, mTextY, mTextPaint);

        // Draw current value line.
        canvas.drawLine(mLeftX, mY, mThumb.getCurrentX(), mY, mTintPaint);

        // Draw thumb.
        mThumb.draw(canvas);
    }

    // ==============================================================================
    //     On Touch Event
    // ==============================================================================

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false for a disabled view means the touch is not consumed.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lets the parent intercept touches again once the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                onActionUp(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Keeps a scrolling parent from taking over the gesture while the thumb is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                onActionMove(event.getX());
                break;
            default:
                // Other actions are not consumed; handled ones return true so the rest of the
                // gesture keeps arriving.
                return false;
        }
        return true;
    }

    private void onActionDown(float x, float y) {
        // Only a touch that starts in the thumb's target zone begins a drag; move and up events
        // are ignored unless this pressed the thumb.
        if (!mThumb.isPressed() && mThumb.isInTargetZone(x, y)) {
            pressThumb();
        }
    }

    private void onActionUp(float x, float y) {
        if (mThumb.isPressed()) {
            releaseThumb();
            // The release commits the lifted finger's x through moveThumb, the only path that
            // calls the listener.
            moveThumb(x);
        }
    }

    private void onActionMove(float x) {
        if (mThumb.isPressed()) {
            dragThumb(x);
        }
    }

    private void pressThumb() {
        // Shrinks the thumb circle to nothing linearly while the bubble grows to mExpandedRadius
        // with acceleration; play().with() runs both together.
        ValueAnimator smallSize = ValueAnimator.ofFloat(mCircleSize, 0);
        smallSize.setInterpolator(new LinearInterpolator());

        ValueAnimator bigSize = ValueAnimator.ofFloat(0, mExpandedRadius);
        bigSize.setInterpolator(new AccelerateInterpolator());

        AnimatorSet as = new AnimatorSet();
        as.play(smallSize).with(bigSize);

        smallSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mThumb.setCircleSize(value);
                invalidate();
            }
        });

        bigSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Bubble padding grows in proportion to the animation's progress, from 0 to
                // mBubblePadding.
                mThumb.setSize(value, mBubblePadding * animation.getAnimatedFraction());
                invalidate();
            }
        });

        as.start();
        // The thumb is marked pressed at once, so move events drag it while the animation is still
        // running.
        mThumb.press();
    }

    private void releaseThumb() {
        // Reverses pressThumb: the circle grows back to mCircleSize while the bubble and its
        // padding shrink to 0.
        ValueAnimator smallSize = ValueAnimator.ofFloat(0, mCircleSize);
        smallSize.setInterpolator(new LinearInterpolator());

        ValueAnimator bigSize = ValueAnimator.ofFloat(mExpandedRadius, 0);
        bigSize.setInterpolator(new AccelerateInterpolator());

        AnimatorSet as = new AnimatorSet();
        as.play(smallSize).with(bigSize);

        smallSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mThumb.setCircleSize(value);
                invalidate();
            }
        });

        bigSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mThumb.setSize(value, mBubblePadding - (mBubblePadding
                        * animation.getAnimatedFraction()));
                invalidate();
            }
        });

        as.start();
        mThumb.release();
    }

    /**
     * Clamps x to the bar, then maps it back to a value; the cast truncates, so with start 0, end
     * 10, mLeftX 20 and mRightX 220, x=130 gives 110*10/200 = 5.5 and the value 5.
     */
    private void moveThumb(float currentX) {
        if (currentX < mLeftX) {
            mThumb.setX(mLeftX);
            mThumb.setValue(mStartValue);
            mCurrentValue = mStartValue;
        } else if (currentX > mRightX) {
            mThumb.setX(mRightX);
            mThumb.setValue(mEndValue);
            mCurrentValue = mEndValue;
        } else {
            mThumb.setX(currentX);
            mCurrentValue = (int) ((currentX - mLeftX) * (mEndValue - mStartValue) / (mRightX - mLeftX)
                    + mStartValue);
            mThumb.setValue(mCurrentValue);

        }

        // Reports the value on release only; dragThumb updates the value without notifying the
        // listener.
        if (mListener != null) {
            mListener.onValueChanged(mCurrentValue);
        }
        invalidate();
    }

    /**
     * Same clamping and mapping as moveThumb, used during a drag, but the listener is not called.
     */
    private void dragThumb(float currentX) {
        if (currentX < mLeftX) {
            mThumb.setX(mLeftX);
            mThumb.setValue(mStartValue);
            mCurrentValue = mStartValue;
        } else if (currentX > mRightX) {
            mThumb.setX(mRightX);
            mThumb.setValue(mEndValue);
            mCurrentValue = mEndValue;
        } else {
            mThumb.setX(currentX);
            mCurrentValue = (int) ((currentX - mLeftX) * (mEndValue - mStartValue) / (mRightX - mLeftX)
                    + mStartValue);
            mThumb.setValue(mCurrentValue);

        }
        invalidate();
    }

    /**
     * Callback given the slider's value when the user lifts or cancels a drag of the thumb.
     */
    public interface DiscreteSliderValueListener {
        public void onValueChanged(int value);
    }
}
