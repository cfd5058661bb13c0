/*
 * Mutable record pairing a Name with a macAdd string, both starting empty.
 */
package com.bridanix.ble.begble.BLEProperty;

public class Scene {

    public String Name = "";
    public String macAdd = "";

}
