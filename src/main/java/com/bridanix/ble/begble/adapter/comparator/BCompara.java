package com.bridanix.ble.begble.adapter.comparator;

import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;

import java.util.Comparator;

/**
 * Sorts devices by type, ascending; a null type counts as empty.
 */
public class BCompara implements Comparator<DaliAddressingItem> {
    @Override
    public int compare(DaliAddressingItem a, DaliAddressingItem b) {
        String x = a.getDeviceType() == null ? "" : a.getDeviceType();
        String y = b.getDeviceType() == null ? "" : b.getDeviceType();
        return x.compareTo(y);
    }
}
