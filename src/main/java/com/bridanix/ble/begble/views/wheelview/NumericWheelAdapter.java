package com.bridanix.ble.begble.views.wheelview;

/**
 * Supplies the numbers min..max to a WheelView. Item 0 is min; a format such as "%02d" pads the
 * shown text.
 */
public class NumericWheelAdapter {

    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    /** Number of items; 0 when max is below min. */
    int getItemsCount() {
        return Math.max(maxValue - minValue + 1, 0);
    }

    /** Text of the item at index, or null when index is out of range. */
    String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
