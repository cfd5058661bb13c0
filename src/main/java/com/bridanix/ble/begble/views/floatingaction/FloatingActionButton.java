/*
 * Builds a row of a text label and a 44dp blue circle: the constructor creates both children with
 * the label hidden, and setLabelText shows the label only when it has text. The inner views set no
 * click listeners of their own.
 */
package com.bridanix.ble.begble.views.floatingaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Entry of a FloatingActionMenu: a text label followed by a small round button. A tap on either
 * goes to the listener set with setOnClickListener. The label stays hidden while it has no text.
 */
public class FloatingActionButton extends LinearLayout {

    private TextView mLabel;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // END packs the label and circle against the right edge, so entries with labels of
        // different widths keep their circles in one column.
        setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

        mLabel = new TextView(context);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mLabel.setTextColor(Color.BLACK);
        mLabel.setPadding(dp2px(8), dp2px(4), dp2px(8), dp2px(4));
        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setColor(Color.WHITE);
        // The stroke width is in pixels, so this border stays one pixel thick on every density.
        labelBackground.setStroke(1, Color.parseColor("#BDBDBD"));
        labelBackground.setCornerRadius(dp2px(4));
        mLabel.setBackground(labelBackground);
        mLabel.setVisibility(GONE);

        View button = new View(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#1976D2"));
        button.setBackground(circle);

        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.rightMargin = dp2px(12);
        addView(mLabel, labelParams);
        // A 44dp square whose oval background draws as a circle.
        addView(button, new LayoutParams(dp2px(44), dp2px(44)));
    }

    public void setLabelText(String text) {
        mLabel.setText(text);
        // Null or empty text sets GONE, so LinearLayout skips the label and its 12dp right margin
        // too; "Add" makes it VISIBLE.
        mLabel.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void setLabelTextColor(int color) {
        mLabel.setTextColor(color);
    }

    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
