/*
 * Shows or hides every child but the plus button from one expanded flag: onFinishInflate finds the
 * plus button, spaces the children and wires its tap, and expand or collapse set the flag and call
 * update, which sets visibility and the button's rotation.
 */
package com.bridanix.ble.begble.views.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.bridanix.ble.begble.R;

/**
 * Column of FloatingActionButtons with a PlusFloatingActionButton (id fab_expand_menu_button) among
 * them, all declared in XML. Tapping the plus button expands the menu (the other buttons show) or
 * collapses it (they are hidden). It starts collapsed.
 */
public class FloatingActionMenu extends LinearLayout {

    private View mPlusButton;
    private boolean mExpanded;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A child with this id must exist; otherwise mPlusButton stays null and setOnClickListener
        // below throws.
        mPlusButton = findViewById(R.id.fab_expand_menu_button);
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        // Every child except the last gets a 12dp gap below it; with four children, indices 0 to 2
        // get it and the bottom one does not.
        for (int i = 0; i < getChildCount() - 1; i++) {
            ((LayoutParams) getChildAt(i).getLayoutParams()).bottomMargin = gap;
        }
        mPlusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mExpanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        // Applies the starting collapsed state, hiding every child but the plus button.
        update();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void collapse() {
        mExpanded = false;
        update();
    }

    private void expand() {
        mExpanded = true;
        update();
    }

    private void update() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mPlusButton) {
                child.setVisibility(mExpanded ? VISIBLE : GONE);
            }
        }
        // A 45-degree turn makes the + look like an x while expanded.
        mPlusButton.setRotation(mExpanded ? 45 : 0);
    }
}
