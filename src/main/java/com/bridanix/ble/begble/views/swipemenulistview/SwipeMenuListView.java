/*
 * Turns each row of a ListView into a MenuRow: the caller's view plus a strip of buttons that a
 * SwipeMenuCreator builds, which a left drag slides into view. setAdapter wraps the caller's
 * adapter in MenuAdapter, and its getView reuses or builds MenuRows and attaches a menu to each
 * one. dispatchTouchEvent runs a small state machine over each gesture. On ACTION_DOWN it finds
 * the touched row and decides whether the gesture closes the open row, is swallowed, or goes to
 * the list. Later events either drive followSwipe, which changes the row's offset, or pass to
 * ListView. touchRow, startOffset and the down coordinates belong to one gesture, while openRow,
 * the single row left open, lasts across gestures.
 */
package com.bridanix.ble.begble.views.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * ListView whose rows slide left under the finger to reveal the buttons a SwipeMenuCreator builds.
 * A row swiped past half its menu width stays open; tapping a button reports it and closes the
 * row, and a touch anywhere else closes the open row. Plain taps on a closed row still reach the
 * OnItemClickListener.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Gets the row's adapter position, that row's SwipeMenu and the button's index in the order
     * the creator added it.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Brackets one horizontal drag: onSwipeStart fires when the drag passes the touch slop,
     * onSwipeEnd on release or cancel, both with the row's adapter position.
     */
    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    /**
     * States of the current gesture, reset to STATE_NONE on each ACTION_DOWN. NONE is undecided
     * and goes to the list, SWIPE makes the row follow the finger, and VERTICAL leaves the rest of
     * the gesture to the list.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_SWIPE = 1;
    private static final int STATE_VERTICAL = 2;
    /** The gesture began on the open row outside its menu: a tap closes the row. */
    private static final int STATE_OPEN_ROW = 3;
    /** The gesture only closed an open row and is ignored otherwise. */
    private static final int STATE_SWALLOW = 4;

    /**
     * Length in ms of the smooth-close animation; FRAME_DELAY is the ms between its frames.
     */
    private static final int CLOSE_DURATION = 350;
    private static final int FRAME_DELAY = 16;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnSwipeListener onSwipeListener;
    private Interpolator closeInterpolator;

    /**
     * Distance in px the finger must move before a drag counts as horizontal or vertical; scaled
     * for screen density.
     */
    private final int touchSlop;
    private int touchState = STATE_NONE;
    private float downX;
    private float downY;
    /**
     * The touched row's offset at ACTION_DOWN; followSwipe measures the drag from here, so
     * dragging an open row starts from its open width.
     */
    private int startOffset;
    /**
     * Row under the finger at ACTION_DOWN, kept for the whole gesture; null when the touch hit no
     * row.
     */
    private MenuRow touchRow;
    /**
     * The one row left open by a swipe; null when all rows are closed.
     */
    private MenuRow openRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Rows of the old adapter are dropped, so a reference to one of them as the open row would
        // no longer match any child.
        openRow = null;
        // Wrapping makes every row a MenuRow; a null adapter is passed through unwrapped.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.onSwipeListener = listener;
    }

    /** Interpolator of the animation that slides an open row shut. */
    public void setCloseInterpolator(Interpolator interpolator) {
        this.closeInterpolator = interpolator;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            touchRow = findRow(ev.getX(), ev.getY());
            touchState = STATE_NONE;
            // A recycled or removed row may no longer be a child of this list; it is shut without
            // animation and forgotten so the checks below do not act on it.
            if (openRow != null && openRow.getParent() != this) {
                openRow.closeImmediately();
                openRow = null;
            }
            // With a row open, a touch is handled normally only when it lands on that row's
            // visible menu, so a button click can go through. A touch elsewhere on the open row
            // enters STATE_OPEN_ROW, from which the row can still be dragged. A touch on any other
            // row or on empty space closes the open row and swallows the rest of the gesture.
            if (openRow != null && (touchRow != openRow || !openRow.isOnMenu(ev.getX()))) {
                if (touchRow == openRow) {
                    touchState = STATE_OPEN_ROW;
                    startOffset = openRow.getOffset();
                } else {
                    openRow.smoothClose();
                    openRow = null;
                    touchState = STATE_SWALLOW;
                }
                // Not calling super keeps the list and the row content from seeing this DOWN, so
                // no press state or item click follows.
                return true;
            }
            // For a closed row this is 0; the open row reaches here only when the touch is on its
            // menu, so it starts from its open width.
            startOffset = touchRow != null ? touchRow.getOffset() : 0;
            return super.dispatchTouchEvent(ev);
        }

        // Every later event of a swallowed gesture, UP included, is consumed here.
        if (touchState == STATE_SWALLOW) {
            return true;
        }
        if (touchState == STATE_SWIPE) {
            followSwipe(ev);
            return true;
        }
        // Only rows whose menu has width can be swiped; DOWN never reaches this check because it
        // returned above.
        if ((touchState == STATE_NONE || touchState == STATE_OPEN_ROW) && touchRow != null
                && touchRow.hasMenu()
                && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            // A swipe starts when horizontal travel passes the slop and beats vertical travel, and
            // goes left, or goes right on a row that is already open. Example: with a slop of 16,
            // dx -20 and dy 5 start a swipe, but dx +20 on a closed row (startOffset 0) does not.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (dx < 0 || startOffset > 0)) {
                // In STATE_OPEN_ROW the list never received the DOWN, so there is nothing to
                // cancel.
                if (touchState == STATE_NONE) {
                    // The list and the row's views got the start of the gesture: end it for them.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    // The copy keeps the coordinates and time, and only its action becomes CANCEL,
                    // so the list and the content drop their press state and report no click.
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                touchState = STATE_SWIPE;
                // Keeps a scrolling parent from taking over the rest of this horizontal gesture.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (onSwipeListener != null) {
                    onSwipeListener.onSwipeStart(touchRow.rowPosition);
                }
                // The current event already moves the row, so the first step of the drag is not
                // lost.
                followSwipe(ev);
                return true;
            }
            // After a clear vertical move, later events fail this block's state check and go to
            // the list, which scrolls.
            if (touchState == STATE_NONE && Math.abs(dy) > touchSlop) {
                touchState = STATE_VERTICAL;
            }
        }
        // Reached in STATE_OPEN_ROW when the move did not become a swipe: a tap on the open row
        // outside its menu closes it on UP, and every event is consumed.
        if (touchState == STATE_OPEN_ROW) {
            if (action == MotionEvent.ACTION_UP && openRow != null) {
                openRow.smoothClose();
                openRow = null;
            }
            return true;
        }
        // STATE_NONE and STATE_VERTICAL gestures, and rows without a menu, behave as in a plain
        // ListView.
        return super.dispatchTouchEvent(ev);
    }

    /** Moves the touched row with the finger; on release it opens or closes. */
    private void followSwipe(MotionEvent ev) {
        int menuWidth = touchRow.getMenuWidth();
        // A move to the left raises the offset. Example: with startOffset 0 and downX 300, a
        // finger at x 220 gives an offset of 80.
        int offset = (int) (startOffset - (ev.getX() - downX));
        // Clamped to 0..menuWidth, so the row neither slides right of its place nor past its last
        // button; with menuWidth 200, an offset of 250 becomes 200.
        offset = Math.max(0, Math.min(offset, menuWidth));
        touchRow.setOffset(offset);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A CANCEL counts as a release. Past half the menu the row snaps fully open, and at
            // half or less it animates closed; with menuWidth 200, an offset of 101 opens and 100
            // closes.
            if (offset > menuWidth / 2) {
                touchRow.setOffset(menuWidth);
                // openRow is null or already this row here, because the DOWN handling closes any
                // other open row.
                openRow = touchRow;
            } else {
                touchRow.smoothClose();
                if (openRow == touchRow) {
                    openRow = null;
                }
            }
            touchState = STATE_NONE;
            if (onSwipeListener != null) {
                onSwipeListener.onSwipeEnd(touchRow.rowPosition);
            }
        }
    }

    private MenuRow findRow(float x, float y) {
        // Returns null for points on no row, such as below the last one, or when the child there
        // is not a MenuRow.
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    /**
     * Reports the tap and then closes the row, so each button click shuts its row.
     */
    private void onMenuButtonClick(MenuRow row, int index) {
        if (onMenuItemClickListener != null) {
            onMenuItemClickListener.onMenuItemClick(row.rowPosition, row.menu, index);
        }
        row.smoothClose();
        if (openRow == row) {
            openRow = null;
        }
    }

    /** Hands the caller's rows to the list, each wrapped in a MenuRow. */
    private class MenuAdapter implements WrapperListAdapter {

        /**
         * The caller's adapter; every method except getView forwards to it.
         */
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            // A recycled MenuRow gets fresh content from the caller's adapter, with its old
            // content as convertView. It is then shut without animation, because it now shows
            // another position.
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                View content = adapter.getView(position, row.content, parent);
                row.setContent(content);
                row.closeImmediately();
                // The recycled view may be the open row, but it no longer shows that item.
                if (openRow == row) {
                    openRow = null;
                }
            } else {
                row = new MenuRow(getContext(), adapter.getView(position, null, parent));
            }
            // The menu is built once per MenuRow and kept across recycling; create gets no
            // position, so the buttons cannot depend on the item. A row built before
            // setMenuCreator gets its menu on its next getView.
            if (row.menu == null && menuCreator != null) {
                SwipeMenu menu = new SwipeMenu(getContext());
                menuCreator.create(menu);
                row.setMenu(menu);
            }
            // rowPosition is what the listeners receive, so it is set on every bind.
            row.rowPosition = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types come from the caller, so the list reuses a MenuRow only for a position
            // whose content has the same type.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /**
     * One list row: the caller's view, with the menu buttons laid out just past its right edge.
     * The offset shifts both left, so the buttons come into view.
     */
    private class MenuRow extends ViewGroup {

        View content;
        SwipeMenu menu;
        /**
         * Adapter position of the item shown, set in getView.
         */
        int rowPosition;
        private LinearLayout menuView;
        /**
         * Sum of the button widths in px; 0 means no menu, so the row cannot be swiped.
         */
        private int menuWidth;
        /**
         * How far in px the content and menu are shifted left: 0 when closed, menuWidth when fully
         * open.
         */
        private int offset;
        /**
         * Made anew for each smooth close.
         */
        private Scroller closeScroller;

        /**
         * One frame of the close animation: applies the scroller's current x and reposts itself
         * every FRAME_DELAY ms until the scroller finishes, then rests at 0.
         */
        private final Runnable closeStep = new Runnable() {
            @Override
            public void run() {
                if (closeScroller.computeScrollOffset()) {
                    applyOffset(closeScroller.getCurrX());
                    postDelayed(this, FRAME_DELAY);
                } else {
                    applyOffset(0);
                }
            }
        };

        MenuRow(Context context, View content) {
            super(context);
            this.content = content;
            addView(content);
        }

        void setContent(View view) {
            if (view != content) {
                removeView(content);
                content = view;
                // Index 0 keeps the content ahead of the menu strip that setMenu adds.
                addView(view, 0);
            }
        }

        /**
         * Called once per row from getView, because getView only calls it while menu is null.
         * Example: two items of 120 px and 80 px give a menuWidth of 200.
         */
        void setMenu(SwipeMenu menu) {
            this.menu = menu;
            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            menuWidth = 0;
            int index = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                // Each button gets the item's fixed width in px and the full row height.
                menuView.addView(createButton(item, index++),
                        new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            addView(menuView);
        }

        private View createButton(SwipeMenuItem item, final int index) {
            LinearLayout button = new LinearLayout(getContext());
            button.setOrientation(LinearLayout.VERTICAL);
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.getBackground());
            Drawable icon = item.getIcon();
            // The icon goes above the title in the vertical button, and each is added only when
            // set.
            if (icon != null) {
                ImageView iconView = new ImageView(getContext());
                iconView.setImageDrawable(icon);
                button.addView(iconView);
            }
            if (item.getTitle() != null) {
                TextView titleView = new TextView(getContext());
                titleView.setText(item.getTitle());
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                titleView.setTextColor(item.getTitleColor());
                button.addView(titleView);
            }
            // The index is captured per button, so it matches the order the creator added the
            // items.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuButtonClick(MenuRow.this, index);
                }
            });
            return button;
        }

        boolean hasMenu() {
            return menuWidth > 0;
        }

        int getMenuWidth() {
            return menuWidth;
        }

        int getOffset() {
            return offset;
        }

        /** Whether x (in the list's coordinates) falls on the visible part of the menu. */
        boolean isOnMenu(float x) {
            // x minus the row's left edge is the position inside the row, and the menu shows in
            // the rightmost offset px. Example: with row width 1080 and offset 200, 900 is on the
            // menu and 850 is not; a closed row matches no point inside it.
            return x - getLeft() >= getWidth() - offset;
        }

        void setOffset(int offset) {
            // Stops a running close animation so its next frame cannot overwrite this offset.
            removeCallbacks(closeStep);
            applyOffset(offset);
        }

        void closeImmediately() {
            setOffset(0);
        }

        void smoothClose() {
            removeCallbacks(closeStep);
            if (offset == 0) {
                return;
            }
            // closeInterpolator may be null, and Scroller then uses its default curve.
            closeScroller = new Scroller(getContext(), closeInterpolator);
            // Runs x from the current offset to 0 over CLOSE_DURATION ms; an offset of 200 falls
            // to 0 in 350 ms.
            closeScroller.startScroll(offset, 0, -offset, 0, CLOSE_DURATION);
            post(closeStep);
        }

        private void applyOffset(int offset) {
            this.offset = offset;
            // Places the children directly instead of requesting a layout pass, so each frame of a
            // drag or animation shows at once.
            layoutChildren(getWidth(), getHeight());
            invalidate();
        }

        private void layoutChildren(int width, int height) {
            // The content keeps its full width and slides off the left edge by offset.
            content.layout(-offset, 0, width - offset, height);
            if (menuView != null) {
                // The menu starts just past the content's right edge, so at offset 0 it lies
                // outside the row.
                menuView.layout(width - offset, 0, width - offset + menuWidth, height);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The content's height follows its own layout params, or WRAP_CONTENT when it has
            // none.
            LayoutParams lp = content.getLayoutParams();
            int contentHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0,
                    lp != null ? lp.height : LayoutParams.WRAP_CONTENT);
            // The content gets exactly the row's width unless the width is unconstrained.
            int contentWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? widthMeasureSpec
                    : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            content.measure(contentWidthSpec, contentHeightSpec);
            int height = content.getMeasuredHeight();
            if (menuView != null) {
                // The menu is sized to the buttons' total width and the content's height.
                menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            // The row takes the content's size, and the closed menu lies outside it.
            setMeasuredDimension(content.getMeasuredWidth(), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            layoutChildren(r - l, b - t);
        }
    }
}
