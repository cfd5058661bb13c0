/*
 * Mutable public-field record holding a name, a flag string, a short address and a default value.
 */
package com.bridanix.ble.begble.BLEProperty;

public class Device {
    public String Name = "";
    public String DeviceFlag = "";
    public int ShortAdd = 0;
    public int DefaultValue = 0;
}
