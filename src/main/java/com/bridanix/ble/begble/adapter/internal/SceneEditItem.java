package com.bridanix.ble.begble.adapter.internal;

/**
 * A lamp's scene level as first read on the scene edit screen (103 = not in the scene).
 */
public class SceneEditItem {
    private byte shortAddress;
    private int perLight;

    public byte getShortAddress() {
        return shortAddress;
    }

    public void setShortAddress(byte shortAddress) {
        this.shortAddress = shortAddress;
    }

    public int getPerLight() {
        return perLight;
    }

    public void setPerLight(int perLight) {
        this.perLight = perLight;
    }
}
