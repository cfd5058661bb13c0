/*
 * Draws a column of adapter items around the current one and turns touch drags into changes of
 * currentItem and offset. scrollItems is the one place where movement is applied: it adds a
 * distance to offset and steps currentItem each time offset passes half an item, stopping at the
 * ends unless the wheel is cyclic. onTouchEvent feeds it finger moves, and on release a fast
 * enough velocity starts fling, otherwise settle. Both fling and settle drive scrollStep with the
 * shared Scroller, which hands each frame's change to scrollItems. A fling ends by calling settle,
 * a settle ends with offset at 0, and the settling flag tells scrollStep which of the two is
 * running.
 */
package com.bridanix.ble.begble.views.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Vertical number wheel. The row in the middle is the current item; dragging or flinging turns
 * the wheel, and it always comes to rest on a whole item. A cyclic wheel wraps from the last item
 * to the first.
 */
public class WheelView extends View {

    /** Rows shown at once; the middle one is the current item. */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * ms between animation frames.
     */
    private static final int FRAME_DELAY = 16;

    /** Item text size in sp. Read each time the wheel is measured or drawn. */
    public int TEXT_SIZE = 24;

    private NumericWheelAdapter adapter;
    private boolean cyclic;
    /**
     * Index of the item in the middle row; kept in 0..count-1 while the adapter has items.
     */
    private int currentItem;
    /** How far (px) the items are moved down from their resting place. */
    private float offset;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    /**
     * Y of the previous touch event; finger moves are applied as differences from it.
     */
    private float lastTouchY;
    /**
     * Scroller y at the previous frame, so scrollStep passes only the change since then; reset to
     * 0 whenever the scroller restarts from 0.
     */
    private int lastScrollerY;
    /**
     * True while the scroller runs a settle rather than a fling.
     */
    private boolean settling;
    /**
     * Item height at the last measure, so onDraw can tell whether TEXT_SIZE changed since.
     */
    private int measuredItemHeight;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            scrollItems(y - lastScrollerY);
            lastScrollerY = y;
            // Steps continue while the scroller runs. When it stops, a fling is followed by a
            // settle onto a whole item, and a finished settle clears whatever rounding is left in
            // offset.
            if (more && !scroller.isFinished()) {
                postDelayed(this, FRAME_DELAY);
            } else if (!settling) {
                settle();
            } else {
                offset = 0;
                settling = false;
                invalidate();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // Text is drawn centered on its x.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // Clamps the current item to the new adapter's range and drops any scroll in progress.
        setCurrentItem(currentItem);
        // The item count and text widths change the measured size.
        requestLayout();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /** Shows the item at index in the middle. An index out of range is clamped to the nearest item. */
    public void setCurrentItem(int index) {
        stopScrolling();
        int count = getItemsCount();
        // Without items the index is only floored at 0, so a later setAdapter can clamp it.
        // Example: with 10 items, 12 gives 9 and -3 gives 0.
        currentItem = count == 0 ? Math.max(index, 0) : Math.max(0, Math.min(index, count - 1));
        offset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private int getItemsCount() {
        return adapter != null ? adapter.getItemsCount() : 0;
    }

    private float getTextSizePx() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE,
                getResources().getDisplayMetrics());
    }

    private int getItemHeight() {
        // The item height is 1.6 times the text size, and at least 1 px. Example: 48 px text gives
        // 76 px items.
        return Math.max((int) (getTextSizePx() * 1.6f), 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(getTextSizePx());
        int count = getItemsCount();
        float textWidth = 0;
        if (count > 0) {
            // The width is taken from the first and last items only.
            textWidth = Math.max(paint.measureText(adapter.getItem(0)),
                    paint.measureText(adapter.getItem(count - 1)));
        }
        measuredItemHeight = getItemHeight();
        // Text width plus one text size of margin on each side, plus padding; 100 px of text at a
        // 48 px size gives 196 px before padding.
        int width = (int) (textWidth + getTextSizePx() * 2) + getPaddingLeft() + getPaddingRight();
        // Room for VISIBLE_ITEMS rows; resolveSize lets the parent's spec override both sizes.
        int height = measuredItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = getItemHeight();
        if (itemHeight != measuredItemHeight) {
            // TEXT_SIZE changed after the last measure.
            requestLayout();
        }
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        paint.setTextSize(getTextSizePx());
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // Lines above and below the middle row mark the selection.
        paint.setColor(Color.rgb(189, 189, 189));
        paint.setStrokeWidth(Math.max(getResources().getDisplayMetrics().density, 1f));
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Draws one row beyond the visible ones on each side, so rows sliding in at the edges
        // appear; with currentItem 4 it draws items 1 to 7.
        int range = VISIBLE_ITEMS / 2 + 1;
        for (int i = -range; i <= range; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // The double modulo also wraps negative indexes: with 10 items, -2 becomes 8.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // Row i sits i item heights from the center, shifted by the scroll offset.
            float y = centerY + i * itemHeight + offset;
            // distance is 0 at the center and 1 at range item heights away. Rows within half an
            // item of the middle are black and the rest are gray, and alpha falls from 255 to 76
            // at the far rows.
            float distance = Math.min(Math.abs(y - centerY) / (itemHeight * range), 1f);
            paint.setColor(distance < 0.5f / range ? Color.BLACK : Color.GRAY);
            paint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            // Subtracting the mean of ascent and descent centers the glyphs vertically on y.
            canvas.drawText(adapter.getItem(index), centerX, y - (metrics.ascent + metrics.descent) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here takes no part in the gesture, so nothing moves.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        // One tracker per gesture, recycled on UP or CANCEL.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running fling or settle where it is.
                stopScrolling();
                lastTouchY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scrollItems(event.getY() - lastTouchY);
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                scrollItems(event.getY() - lastTouchY);
                // Velocity in px per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getYVelocity();
                if (Math.abs(velocity) > minFlingVelocity) {
                    fling((int) velocity);
                } else {
                    settle();
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag still comes to rest on a whole item.
                settle();
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    /** Moves the items by dy px, changing the current item each time one passes the middle. */
    private void scrollItems(float dy) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        offset += dy;
        // An offset of more than half an item downward brings the previous item to the middle and
        // moves the offset up by one item. Example: with 76 px items, offset 50 becomes -26 and
        // currentItem 5 becomes 4. A non-cyclic wheel stops stepping at item 0.
        while (offset > itemHeight / 2f) {
            if (!cyclic && currentItem == 0) {
                break;
            }
            // Only a cyclic wheel reaches here at item 0, and it wraps to the last item.
            currentItem = currentItem == 0 ? count - 1 : currentItem - 1;
            offset -= itemHeight;
        }
        // The same rule for upward moves, wrapping or stopping at the last item.
        while (offset < -itemHeight / 2f) {
            if (!cyclic && currentItem == count - 1) {
                break;
            }
            currentItem = currentItem == count - 1 ? 0 : currentItem + 1;
            offset += itemHeight;
        }
        // A non-cyclic wheel cannot be dragged past its first or last item, so an offset that
        // would show empty space is dropped.
        if (!cyclic && ((currentItem == 0 && offset > 0) || (currentItem == count - 1 && offset < 0))) {
            offset = 0;
        }
        invalidate();
    }

    private void fling(int velocity) {
        settling = false;
        lastScrollerY = 0;
        // Flings only on y, starting from 0, with limits so large that the fling slows to a stop
        // on its own before reaching them.
        scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
        removeCallbacks(scrollStep);
        post(scrollStep);
    }

    /** Brings the nearest item back to rest in the middle. */
    private void settle() {
        removeCallbacks(scrollStep);
        // An offset that rounds to 0 needs no animation.
        if (Math.round(offset) == 0) {
            offset = 0;
            settling = false;
            invalidate();
            return;
        }
        settling = true;
        lastScrollerY = 0;
        // Scrolls by minus the rounded offset over 200 ms, so an offset of 30 is moved by -30 back
        // to 0.
        scroller.startScroll(0, 0, 0, -Math.round(offset), 200);
        post(scrollStep);
    }

    private void stopScrolling() {
        removeCallbacks(scrollStep);
        // forceFinished makes the scroller report itself finished after the stop.
        scroller.forceFinished(true);
        settling = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScrolling();
        // After the next attach the wheel starts on a whole item.
        offset = 0;
    }
}
