/*
 * Two key strings, prefixed with the package name, for the paired device's name and address.
 */
package com.bridanix.ble.begble.utils;

public class SharedKey {
    public static final String PAIRED_DEVICE_NAME = "com.bridanix.ble.begble.PAIRED_DEVICE_NAME";
    public static final String PAIRED_DEVICE_ADDRESS = "com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS";
}
