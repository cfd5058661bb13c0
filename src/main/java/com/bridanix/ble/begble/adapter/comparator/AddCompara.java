/*
 * Orders bytes by their signed difference, so 0xFF, read as -1, sorts before 0.
 */
package com.bridanix.ble.begble.adapter.comparator;

import java.util.Comparator;

/**
 * Sorts short addresses numerically, ascending.
 */
public class AddCompara implements Comparator<Byte> {
    @Override
    public int compare(Byte a, Byte b) {
        return a - b;
    }
}
