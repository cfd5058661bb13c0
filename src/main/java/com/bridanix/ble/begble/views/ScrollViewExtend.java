package com.bridanix.ble.begble.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that does not intercept mostly horizontal swipes,
 * so its children can handle them.
 */
public class ScrollViewExtend extends ScrollView {

    private float xDistance, yDistance, xLast, yLast;

    public ScrollViewExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN :
                // Distances restart with every new gesture.
                xDistance = yDistance = 0f;
                xLast = ev.getX();
                yLast = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE :
                final float curX = ev.getX();
                final float curY = ev.getY();
                // Adds up the absolute movement, so back-and-forth motion counts toward the total
                // path in each direction.
                xDistance += Math.abs(curX - xLast);
                yDistance += Math.abs(curY - yLast);
                xLast = curX;
                yLast = curY;
                if(xDistance > yDistance)           //if horizontal distance is greater, leave the event to children
                    return false;
        }
        // For mostly vertical movement, ScrollView decides whether to take the gesture and scroll.
        return super.onInterceptTouchEvent(ev);
    }

}
