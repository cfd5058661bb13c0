/*
 * Holds one DALI device: its short address, flag, five descriptive strings, a level, a colour
 * temperature and three scene bytes. Parcelable support lets it travel inside an Intent. The
 * strings start as empty text, but their setters also accept null, which is why the comparators
 * map null to empty.
 */
package com.bridanix.ble.begble.adapter.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One device on the DALI bus of the current gateway, as found by addressing or loaded from deviceData.csv.
 * It travels between screens as the "mposition" and "items" extras.
 */
public class DaliAddressingItem implements Parcelable {
    private byte shortAddress;
    private byte flag;
    private String deviceType = "";
    private String typeId = "";
    private String deviceLocation = "";
    private String group = "";
    private String serialID = "";
    private int perLight;
    private int tcValue;
    private byte scene1, scene2, scene3;

    public DaliAddressingItem() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one method
     * must be added at the same place in the other, or every later field is read shifted.
     */
    protected DaliAddressingItem(Parcel in) {
        shortAddress = in.readByte();
        flag = in.readByte();
        // readString gives back null where null was written, so a string set to null stays null on
        // the receiving screen.
        deviceType = in.readString();
        typeId = in.readString();
        deviceLocation = in.readString();
        group = in.readString();
        serialID = in.readString();
        perLight = in.readInt();
        tcValue = in.readInt();
        scene1 = in.readByte();
        scene2 = in.readByte();
        scene3 = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(shortAddress);
        dest.writeByte(flag);
        dest.writeString(deviceType);
        dest.writeString(typeId);
        dest.writeString(deviceLocation);
        dest.writeString(group);
        dest.writeString(serialID);
        dest.writeInt(perLight);
        dest.writeInt(tcValue);
        dest.writeByte(scene1);
        dest.writeByte(scene2);
        dest.writeByte(scene3);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so there are no special contents to report.
        return 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild items when an extra is
     * read back.
     */
    public static final Creator<DaliAddressingItem> CREATOR = new Creator<DaliAddressingItem>() {
        @Override
        public DaliAddressingItem createFromParcel(Parcel in) {
            return new DaliAddressingItem(in);
        }

        @Override
        public DaliAddressingItem[] newArray(int size) {
            return new DaliAddressingItem[size];
        }
    };

    /**
     * The short address is a signed byte; code that needs 0..255 must mask it with 0xff.
     */
    public byte getShortAddress() { return shortAddress; }
    public void setShortAddress(byte shortAddress) { this.shortAddress = shortAddress; }
    public byte getFlag() { return flag; }
    public void setFlag(byte flag) { this.flag = flag; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public String getTypeId() { return typeId; }
    public void setTypeId(String typeId) { this.typeId = typeId; }
    public String getDeviceLocation() { return deviceLocation; }
    public void setDeviceLocation(String deviceLocation) { this.deviceLocation = deviceLocation; }
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }
    public String getSerialID() { return serialID; }
    public void setSerialID(String serialID) { this.serialID = serialID; }
    public int getPerLight() { return perLight; }
    public void setPerLight(int perLight) { this.perLight = perLight; }
    public int getTcValue() { return tcValue; }
    public void setTcValue(int tcValue) { this.tcValue = tcValue; }
    public byte getScene1() { return scene1; }
    public void setScene1(byte scene1) { this.scene1 = scene1; }
    public byte getScene2() { return scene2; }
    public void setScene2(byte scene2) { this.scene2 = scene2; }
    public byte getScene3() { return scene3; }
    public void setScene3(byte scene3) { this.scene3 = scene3; }
}
