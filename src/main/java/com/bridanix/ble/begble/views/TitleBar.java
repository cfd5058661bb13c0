package com.bridanix.ble.begble.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Screen title bar: a left view (icon and/or text) with its own click listener, a centred title and
 * right-aligned actions, over an optional one-pixel bottom divider. With setImmersive(true) the bar
 * grows by the status-bar inset it receives, so its content stays below a status bar drawn over it.
 */
public class TitleBar extends ViewGroup {

    private static final int BAR_HEIGHT_DP = 48;

    private TextView mLeftText;
    private TextView mTitleText;
    private LinearLayout mRightLayout;
    private View mDivider;

    private boolean mImmersive;
    private int mStatusBarHeight;
    private int mActionTextColor = Color.WHITE;

    /**
     * Something the user can tap on the right of the bar.
     */
    public interface Action {
        void performAction(View view);
    }

    /**
     * An action shown as an icon; addAction returns its ImageView.
     */
    public static abstract class ImageAction implements Action {
        private final int mDrawable;

        public ImageAction(int drawable) {
            mDrawable = drawable;
        }
    }

    /**
     * An action shown as text; addAction returns its TextView.
     */
    public static abstract class TextAction implements Action {
        private final String mText;

        public TextAction(String text) {
            mText = text;
        }
    }

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLeftText = new TextView(context);
        mLeftText.setGravity(Gravity.CENTER_VERTICAL);
        mLeftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mLeftText.setSingleLine();
        mLeftText.setPadding(dp2px(12), 0, dp2px(12), 0);
        mLeftText.setCompoundDrawablePadding(dp2px(4));

        mTitleText = new TextView(context);
        mTitleText.setGravity(Gravity.CENTER);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleText.setSingleLine();
        mTitleText.setEllipsize(TextUtils.TruncateAt.END);

        mRightLayout = new LinearLayout(context);
        mRightLayout.setOrientation(LinearLayout.HORIZONTAL);
        mRightLayout.setGravity(Gravity.CENTER_VERTICAL);
        mRightLayout.setPadding(0, 0, dp2px(4), 0);

        mDivider = new View(context);
        mDivider.setVisibility(GONE);

        addView(mLeftText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(mTitleText);
        addView(mRightLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(mDivider);
    }

    /**
     * When true the bar adds the top inset it is given (the status bar, if the window draws behind
     * it) as room above its content. Screens that do not draw behind the status bar get no inset.
     */
    public void setImmersive(boolean immersive) {
        mImmersive = immersive;
        requestApplyInsets();
        requestLayout();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int top = mImmersive ? insets.getSystemWindowInsetTop() : 0;
        if (top != mStatusBarHeight) {
            mStatusBarHeight = top;
            requestLayout();
        }
        return insets;
    }

    public void setLeftImageResource(int resId) {
        mLeftText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setLeftText(CharSequence text) {
        mLeftText.setText(text);
    }

    public void setLeftTextColor(int color) {
        mLeftText.setTextColor(color);
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        mLeftText.setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        mTitleText.setText(title);
    }

    public void setTitleColor(int color) {
        mTitleText.setTextColor(color);
    }

    /**
     * The bar never shows a subtitle, so there is nothing to colour.
     */
    public void setSubTitleColor(int color) {
    }

    /**
     * Shows a one-pixel line of this colour along the bottom edge.
     */
    public void setDividerColor(int color) {
        mDivider.setBackgroundColor(color);
        mDivider.setVisibility(VISIBLE);
    }

    /**
     * Colour for TextActions added after this call.
     */
    public void setActionTextColor(int color) {
        mActionTextColor = color;
    }

    /**
     * Adds the action at the right end of the bar and returns its view: a TextView for a
     * TextAction, an ImageView for an ImageAction. Tapping the view calls performAction with it.
     */
    public View addAction(final Action action) {
        View view;
        if (action instanceof TextAction) {
            TextView text = new TextView(getContext());
            text.setText(((TextAction) action).mText);
            text.setTextColor(mActionTextColor);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setGravity(Gravity.CENTER);
            view = text;
        } else {
            ImageView image = new ImageView(getContext());
            if (action instanceof ImageAction) {
                image.setImageResource(((ImageAction) action).mDrawable);
            }
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view = image;
        }
        int padding = dp2px(8);
        view.setPadding(padding, 0, padding, 0);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });
        mRightLayout.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int barHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : dp2px(BAR_HEIGHT_DP);
        if (barHeight <= 0) {
            barHeight = dp2px(BAR_HEIGHT_DP);
        }

        int exactHeight = MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY);
        int atMostWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        mLeftText.measure(atMostWidth, exactHeight);
        mRightLayout.measure(atMostWidth, exactHeight);

        // The title is centred on the bar, so it gets the width left between the wider side and
        // its mirror.
        int side = Math.max(mLeftText.getMeasuredWidth(), mRightLayout.getMeasuredWidth());
        int titleWidth = Math.max(0, width - 2 * side);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mTitleText.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), unspecified);
        mDivider.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, barHeight + mStatusBarHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int top = mStatusBarHeight;
        int barHeight = b - t - top;

        mLeftText.layout(0, top, mLeftText.getMeasuredWidth(), top + mLeftText.getMeasuredHeight());
        mRightLayout.layout(width - mRightLayout.getMeasuredWidth(), top, width,
                top + mRightLayout.getMeasuredHeight());

        int titleHeight = mTitleText.getMeasuredHeight();
        int titleTop = top + (barHeight - titleHeight) / 2;
        int titleLeft = (width - mTitleText.getMeasuredWidth()) / 2;
        mTitleText.layout(titleLeft, titleTop, titleLeft + mTitleText.getMeasuredWidth(), titleTop + titleHeight);

        mDivider.layout(0, b - t - 1, width, b - t);
    }

    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
