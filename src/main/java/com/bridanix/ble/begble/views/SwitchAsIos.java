package com.bridanix.ble.begble.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round knob. It starts unchecked; a tap (while
 * clickable) or setChecked with a different state moves the knob, and when that animation ends the
 * listener hears about the new state, on the main thread. isChecked() gives the new state at once.
 * Setting the state it already has does nothing. A change made while the knob is still moving ends
 * the running animation first, so every change is reported once and in order.
 */
public class SwitchAsIos extends View {

    private static final int ANIMATION_DURATION = 250;
    private static final int COLOR_OFF = Color.parseColor("#BDBDBD");
    private static final int COLOR_ON = Color.parseColor("#4CD964");

    /**
     * Told when the knob has finished moving to the checked or unchecked side.
     */
    public interface AnimationListener {
        void onCheckedAnimationFinished();
        void onUncheckedAnimationFinished();
    }

    private boolean mChecked;
    /** Knob position: 0 = unchecked side, 1 = checked side. */
    private float mPosition;
    private ValueAnimator mAnimator;
    private AnimationListener mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final ArgbEvaluator mEvaluator = new ArgbEvaluator();

    public SwitchAsIos(Context context) {
        this(context, null);
    }

    public SwitchAsIos(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setAnimationListener(AnimationListener listener) {
        mListener = listener;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (checked == mChecked) {
            return;
        }
        mChecked = checked;
        if (mAnimator != null) {
            // Ends the previous move (and reports it) before the knob turns back from where it is.
            ValueAnimator running = mAnimator;
            mAnimator = null;
            running.cancel();
        }
        startAnimation(checked);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        setChecked(!mChecked);
        return handled;
    }

    private void startAnimation(final boolean checked) {
        final ValueAnimator animator = ValueAnimator.ofFloat(mPosition, checked ? 1f : 0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPosition = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animator) {
                    mAnimator = null;
                    mPosition = checked ? 1f : 0f;
                    invalidate();
                }
                if (mListener != null) {
                    if (checked) {
                        mListener.onCheckedAnimationFinished();
                    } else {
                        mListener.onUncheckedAnimationFinished();
                    }
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(dp2px(51), widthMeasureSpec),
                resolveSize(dp2px(31), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float radius = height / 2;

        // track, grey when off and green when on
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor((Integer) mEvaluator.evaluate(mPosition, COLOR_OFF, COLOR_ON));
        mRect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        // knob
        float inset = dp2px(2);
        float knobRadius = radius - inset;
        float cx = left + radius + (width - 2 * radius) * mPosition;
        float cy = top + radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, knobRadius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.parseColor("#9E9E9E"));
        canvas.drawCircle(cx, cy, knobRadius, mPaint);
    }

    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
