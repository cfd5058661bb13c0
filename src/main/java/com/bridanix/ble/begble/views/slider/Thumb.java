/*
 * Holds the thumb's position, value, pressed flag and sizes, and paints it onto a canvas it is
 * given. It draws a filled circle on the bar and, while the expanded radius is above zero, a
 * tinted drawable pin above it, with the value as text while pressed. init must run before drawing
 * or hit testing, because it creates the paints, the drawable and the color filter. The slider
 * then drives setX, setValue, setCircleSize and setSize during drags and animations.
 */
package com.bridanix.ble.begble.views.slider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.bridanix.ble.begble.R;

public class Thumb extends View {

    private Rect mBounds = new Rect();

    /**
     * The smallest touch radius, in dp, that isInTargetZone uses.
     */
    private static final float MINIMUM_TARGET_RADIUS_DP = 24;

    private float mPinRadius;
    private float mCircleRadius;
    /**
     * The gap between the bar line and the bottom of the pin; it starts at 10dp in init and is
     * then driven by setSize during animations.
     */
    private float mPinPadding;
    private float mExpandedRadius;
    private float mTextPadding;
    private float mTargetRadius;

    private float mX;
    private float mY;

    private Paint mCirclePaint;
    private Paint mTextPaint;

    private Resources mRes;
    private Drawable mBackground;

    private ColorFilter mPinFilter;
    private boolean mIsPressed;

    private int mValue;

    public Thumb(Context context) {
        super(context);
    }

    public void init(Context context, float barY, float expandedPinRadius, int pinColor, int textColor,
                     float circleRadius, int circleColor) {
        mRes = context.getResources();
        mBackground = context.
                getResources().getDrawable(R.drawable.rotate_round_rectangle);

        mPinPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                mRes.getDisplayMetrics());
        mCircleRadius = circleRadius;

        mTextPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f,
                mRes.getDisplayMetrics());
        // expandedPinRadius is read as dp, both here and for the target radius below.
        mPinRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, expandedPinRadius,
                mRes.getDisplayMetrics());

        int pinTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                mRes.getDisplayMetrics());

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(textColor);
        mTextPaint.setTextSize(pinTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(circleColor);

        // The same color serves as both the multiplier and the added term, tinting the pin
        // drawable toward pinColor.
        mPinFilter = new LightingColorFilter(pinColor, pinColor);

        // When the slider passes 0, the target radius is the 24dp minimum.
        mTargetRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Math.max(MINIMUM_TARGET_RADIUS_DP, expandedPinRadius),
                mRes.getDisplayMetrics());

        // The thumb's center y stays on the bar line; only x changes later.
        mY = barY;
    }

    @Override
    public void setX(float x) {
        this.mX = x;
    }

    public float getCurrentX() {
        return mX;
    }

    @Override
    public boolean isPressed() {
        return mIsPressed;
    }

    public void press() {
        mIsPressed = true;
    }

    public void release() {
        mIsPressed = false;
    }

    @Override
    public void setPressed(boolean pressed) {
        mIsPressed = pressed;
    }

    public boolean isInTargetZone(float x, float y) {
        // The zone is a square, not a circle, centered mPinPadding above the thumb, so its center
        // moves as the padding animates. With 24dp at density 2, a touch up to 48px away on each
        // axis counts as a hit.
        if (Math.abs(x - mX) <= mTargetRadius) {
            if (Math.abs(y - mY + mPinPadding) <= mTargetRadius) {
                return true;
            }
        }
        return false;
    }

    public void setCircleSize(float size) {
        mCircleRadius = size;
        invalidate();
    }

    public void setSize(float expandedRadius, float padding) {
        mExpandedRadius = expandedRadius;
        mPinPadding = padding;
        invalidate();
    }

    public void setValue(int value) {
        mValue = value;
    }

    public void setThumbColor(int color) {
        mCirclePaint.setColor(color);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The circle is always drawn, even at radius zero after the press animation.
        canvas.drawCircle(mX, mY, mCircleRadius, mCirclePaint);
        // Pin
        if (mExpandedRadius > 0) {
            // The pin is a box 2R wide and 2R tall whose bottom sits mPinPadding above the bar:
            // with mY 100, R 16 and padding 15 it spans 53 to 85.
            mBounds.set(
                    (int) (mX - mExpandedRadius),
                    (int) (mY - mExpandedRadius * 2.f - mPinPadding),
                    (int) (mX + mExpandedRadius),
                    (int) (mY - mPinPadding)
            );
            mBackground.setBounds(mBounds);
            mBackground.setColorFilter(mPinFilter);
            mBackground.draw(canvas);
            // text
            if (isPressed()) {
                // The baseline is the pin's vertical middle moved down by mTextPadding, which
                // roughly centers the digits.
                canvas.drawText(
                        Integer.toString(mValue),
                        mX,
                        mY - mExpandedRadius - mPinPadding + mTextPadding,
                        mTextPaint);
            }
        }
    }
}
