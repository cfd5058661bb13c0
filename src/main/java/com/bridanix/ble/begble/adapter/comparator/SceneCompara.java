/*
 * Orders stored devices by ShortAdd, comparing the values directly instead of subtracting them.
 */
package com.bridanix.ble.begble.adapter.comparator;

import com.bridanix.ble.begble.BLEProperty.DeviceList;

import java.util.Comparator;

/**
 * Sorts stored devices by short address, ascending.
 */
public class SceneCompara implements Comparator<DeviceList> {
    @Override
    public int compare(DeviceList a, DeviceList b) {
        // Gives -1, 0 or 1; entries with equal addresses compare as 0.
        return a.ShortAdd < b.ShortAdd ? -1 : (a.ShortAdd == b.ShortAdd ? 0 : 1);
    }
}
