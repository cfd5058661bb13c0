/*
 * A RelativeLayout that measures its height equal to its width, so the layout and the children
 * measured inside it form a square.
 */
package com.bridanix.ble.begble.activity.ExtraActivity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Resolves the size the parent offers first so getMeasuredWidth can read it back; a width
        // of 300px becomes an EXACTLY spec of 300 for both axes below, giving 300 by 300.
        setMeasuredDimension(getDefaultSize(0 , widthMeasureSpec),getDefaultSize(0, heightMeasureSpec));
        int childWidthSize = getMeasuredWidth();
        int childHeightSize = getMeasuredHeight();
        // Height follows the measured width, making the layout square
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
