/*
 * Mutable record of a Number, Name and macAdd, starting at zero and empty strings.
 */
package com.bridanix.ble.begble.BLEProperty;

public class SceneData {

    public int Number = 0;
    public String Name = "";
    public String macAdd = "";

}
