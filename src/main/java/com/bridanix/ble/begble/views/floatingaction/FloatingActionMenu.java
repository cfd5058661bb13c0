package com.bridanix.ble.begble.views.floatingaction;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Round menu button (with its own icon) under a column of labelled FloatingActionButtons declared
 * in XML. The entries show while the menu is open and are hidden while it is closed; it starts
 * closed. A menu-button tap toggles the menu, unless a listener was set with
 * setOnMenuButtonClickListener: then only that listener runs. With setClosedOnTouchOutside(true) a
 * tap on the menu's own area outside its buttons closes an open menu; give the menu the size of the
 * screen area it should watch (when closed it lets such touches through).
 */
public class FloatingActionMenu extends LinearLayout {

    private FrameLayout mMenuButton;
    private ImageView mMenuIcon;
    private boolean mOpened;
    private boolean mClosedOnTouchOutside;
    private OnClickListener mMenuButtonListener;
    private AnimatorSet mIconToggleSet;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.END);

        int size = dp2px(56);
        mMenuButton = new FrameLayout(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#D32F2F"));
        mMenuButton.setBackground(circle);
        mMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuButtonListener != null) {
                    mMenuButtonListener.onClick(v);
                } else {
                    toggle(true);
                }
            }
        });

        mMenuIcon = new ImageView(context);
        mMenuIcon.setImageResource(android.R.drawable.ic_input_add);
        mMenuIcon.setColorFilter(Color.WHITE);
        mMenuButton.addView(mMenuIcon, new FrameLayout.LayoutParams(dp2px(24), dp2px(24), Gravity.CENTER));

        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.END;
        mMenuButton.setLayoutParams(params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The entries from XML sit above the menu button, their round buttons over its centre.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            params.gravity = Gravity.END;
            params.rightMargin = dp2px(6);
            params.bottomMargin = dp2px(12);
            child.setVisibility(GONE);
        }
        addView(mMenuButton);
    }

    /**
     * The icon inside the menu button, for toggle animations.
     */
    public ImageView getMenuIconView() {
        return mMenuIcon;
    }

    /**
     * Played on each animated open or close.
     */
    public void setIconToggleAnimatorSet(AnimatorSet set) {
        mIconToggleSet = set;
    }

    public void setOnMenuButtonClickListener(OnClickListener listener) {
        mMenuButtonListener = listener;
    }

    public void setClosedOnTouchOutside(boolean close) {
        mClosedOnTouchOutside = close;
    }

    public void toggle(boolean animate) {
        if (mOpened) {
            close(animate);
        } else {
            open(animate);
        }
    }

    public void close(boolean animate) {
        if (mOpened) {
            setOpened(false, animate);
        }
    }

    private void open(boolean animate) {
        if (!mOpened) {
            setOpened(true, animate);
        }
    }

    private void setOpened(boolean opened, boolean animate) {
        mOpened = opened;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mMenuButton) {
                child.setVisibility(opened ? VISIBLE : GONE);
            }
        }
        if (animate && mIconToggleSet != null) {
            mIconToggleSet.start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOpened && mClosedOnTouchOutside) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                close(true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
