package com.bridanix.ble.begble.views.swipemenulistview;

/**
 * Builds the buttons a SwipeMenuListView row reveals when swiped left.
 */
public interface SwipeMenuCreator {

    /** Adds the buttons to menu; their index is the order in which they are added. */
    void create(SwipeMenu menu);
}
