/*
 * Mutable description of one settable value: its current Value, byte length, presentation type,
 * min, max and default, radio options, access mode and help text. Changed and Show are flags
 * carried with it.
 */
package com.bridanix.ble.begble.BLEProperty;

public class Parameter {
    public Integer id = 0;
    public String Name = "";

    public int Value = 0;

    public Integer ValueLength = 1;
    public eValueType ValueType = eValueType.Value;
    public Integer minValue = 0;
    public Integer maxValue = 0;
    public Integer defaultValue = 0;
    public String RadioValues = "";

    public eReadWriteOptions ReadWriteOptions = eReadWriteOptions.ReadWrite;

    public String HelpText = "";

    public Boolean Changed = false;

    public Boolean Show = true;

    /**
     * Chooses how the value is presented or edited; new instances use Value.
     */
    public enum eValueType {
        Value, Radio, Percentage, TimeSeconds, Days, Lux, Title, SWVersion, CurrentDate, CurrentTime, Date, Time, ValueRadio, Switch, PercentageValue
    }

    public enum eReadWriteOptions {
        ReadWrite, WriteProtected, ReadOnly
    }
}
