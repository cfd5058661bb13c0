/*
 * Mutable public-field record; Location starts as "?" while the other strings start empty.
 */
package com.bridanix.ble.begble.BLEProperty;

public class Addresult {
   public String SerialID = "";
   public int ShortAdd = 0;
   public String DeviceType = "";
   public String Location = "?";
   public int DefultValue = 0;
}
