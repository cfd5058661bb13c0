/*
 * Makes a round, single-colour text button: both public constructors pass a blue fill to the
 * package-private one, which sets an oval background, a 56dp minimum size and centred white text.
 */
package com.bridanix.ble.begble.views.fab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Round button of one solid colour with a short centred text (android:text), used inside a
 * FloatingActionMenu.
 */
public class FloatingActionButton extends TextView {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, Color.parseColor("#1976D2"));
    }

    /**
     * Package-private so that a subclass in this package chooses the fill;
     * PlusFloatingActionButton passes red.
     */
    FloatingActionButton(Context context, AttributeSet attrs, int color) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackground(circle);
        // 56dp in pixels for the screen density, e.g. 112 at density 2; the cast drops any
        // fraction.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                getResources().getDisplayMetrics());
        setMinWidth(size);
        setMinHeight(size);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setClickable(true);
    }
}
