package com.bridanix.ble.begble.adapter.comparator;

import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;

import java.util.Comparator;

/**
 * Sorts devices by group, ascending; a null group counts as empty.
 */
public class OCompara implements Comparator<DaliAddressingItem> {
    @Override
    public int compare(DaliAddressingItem a, DaliAddressingItem b) {
        String x = a.getGroup() == null ? "" : a.getGroup();
        String y = b.getGroup() == null ? "" : b.getGroup();
        return x.compareTo(y);
    }
}
