/*
 * Mutable record of a product's name, image, part number and SWVersion, with maxIRBufSize starting
 * at 60.
 */
package com.bridanix.ble.begble.BLEProperty;

public class Product {
	public Integer id = 0;
    public String Name = "";
    public String ImageName = "";
    public Integer PartNumber = 0;
    public double SWVersion = 0;
    public Integer maxIRBufSize = 60;
}
