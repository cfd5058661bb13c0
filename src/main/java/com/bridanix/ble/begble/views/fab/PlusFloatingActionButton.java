package com.bridanix.ble.begble.views.fab;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * The "+" button that opens and closes a FloatingActionMenu. The menu turns it into an "x" while
 * it is expanded.
 */
public class PlusFloatingActionButton extends FloatingActionButton {

    public PlusFloatingActionButton(Context context) {
        this(context, null);
    }

    public PlusFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs, Color.parseColor("#D32F2F"));
        setText("+");
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
    }
}
