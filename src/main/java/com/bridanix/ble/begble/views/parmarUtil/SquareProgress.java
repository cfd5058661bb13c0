package com.bridanix.ble.begble.views.parmarUtil;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Progress drawn as a square outline that grows clockwise from the top-left corner. reset() starts
 * it from nothing and it creeps towards 90% by itself; finishProgress closes the outline, green on
 * success and amber on failure. Before the first reset nothing is drawn.
 */
public class SquareProgress extends View {

    private static final int COLOR_RUNNING = Color.parseColor("#2196F3");
    private static final int COLOR_SUCCESS = Color.parseColor("#4CAF50");
    private static final int COLOR_FAILURE = Color.parseColor("#FFC107");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    /** Part of the outline drawn, 0..1. */
    private float mProgress;
    private int mColor = COLOR_RUNNING;

    public SquareProgress(Context context) {
        this(context, null);
    }

    public SquareProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
    }

    /**
     * Starts over from an empty outline in the running colour.
     */
    public void reset() {
        mColor = COLOR_RUNNING;
        animateTo(0f, 0.9f, 3000);
    }

    /**
     * Completes the outline in green (success) or amber (failure).
     */
    public void finishProgress(boolean success) {
        mColor = success ? COLOR_SUCCESS : COLOR_FAILURE;
        animateTo(mProgress, 1f, 200);
    }

    private void animateTo(float from, float to, long duration) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mProgress = from;
        mAnimator = ValueAnimator.ofFloat(from, to);
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mProgress <= 0f) {
            return;
        }
        mPaint.setColor(mColor);
        float half = mPaint.getStrokeWidth() / 2;
        float left = half;
        float top = half;
        float right = getWidth() - half;
        float bottom = getHeight() - half;
        float w = right - left;
        float h = bottom - top;

        // Walks the four sides clockwise and draws as much of each as the progress covers.
        float length = 2 * (w + h) * mProgress;
        float side = Math.min(length, w);
        canvas.drawLine(left, top, left + side, top, mPaint);
        length -= side;
        side = Math.min(length, h);
        if (side > 0) {
            canvas.drawLine(right, top, right, top + side, mPaint);
        }
        length -= side;
        side = Math.min(length, w);
        if (side > 0) {
            canvas.drawLine(right, bottom, right - side, bottom, mPaint);
        }
        length -= side;
        side = Math.min(length, h);
        if (side > 0) {
            canvas.drawLine(left, bottom, left, bottom - side, mPaint);
        }
    }
}
