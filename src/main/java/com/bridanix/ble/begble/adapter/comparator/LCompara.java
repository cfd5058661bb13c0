package com.bridanix.ble.begble.adapter.comparator;

import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;

import java.util.Comparator;

/**
 * Sorts devices by location, ascending; a null location counts as empty.
 */
public class LCompara implements Comparator<DaliAddressingItem> {
    @Override
    public int compare(DaliAddressingItem a, DaliAddressingItem b) {
        String x = a.getDeviceLocation() == null ? "" : a.getDeviceLocation();
        String y = b.getDeviceLocation() == null ? "" : b.getDeviceLocation();
        return x.compareTo(y);
    }
}
