/*
 * Pairs a scanned device with its RSSI. The address is read once, when the item is built, and kept
 * as a string.
 */
package com.bridanix.ble.begble.adapter.internal;

import android.bluetooth.BluetoothDevice;

/**
 * One BLE gateway found by the scan: the device and its last signal strength.
 */
public class BleDeviceListItem {
    private BluetoothDevice device;
    private int signalStrength;
    private String mDeviceaddress;

    public BleDeviceListItem(BluetoothDevice device, int signalStrength) {
        this.device = device;
        this.signalStrength = signalStrength;
        this.mDeviceaddress = device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    /**
     * The signal strength is the only field with a setter, so an existing item can take a newer
     * RSSI while keeping its device.
     */
    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public String getmDeviceaddress() {
        return mDeviceaddress;
    }
}
