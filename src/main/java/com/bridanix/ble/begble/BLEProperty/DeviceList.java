/*
 * Mutable public-field record for one list entry, with every field starting empty or zero.
 */
package com.bridanix.ble.begble.BLEProperty;

public class DeviceList {
   public String SerialID = "";
   public String DeviceType = "";
   public int ShortAdd = 0;
   public String Location = "";
   public String Group = "";
   public byte flag = 0;
   public String typeId = "";
}
