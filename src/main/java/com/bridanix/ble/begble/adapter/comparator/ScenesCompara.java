/*
 * Orders scenes by Number, comparing the values directly instead of subtracting them.
 */
package com.bridanix.ble.begble.adapter.comparator;

import com.bridanix.ble.begble.BLEProperty.SceneData;

import java.util.Comparator;

/**
 * Sorts scenes by Number, ascending.
 */
public class ScenesCompara implements Comparator<SceneData> {
    @Override
    public int compare(SceneData a, SceneData b) {
        // Gives -1, 0 or 1; scenes with equal numbers compare as 0.
        return a.Number < b.Number ? -1 : (a.Number == b.Number ? 0 : 1);
    }
}
