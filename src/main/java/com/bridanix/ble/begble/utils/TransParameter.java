/*
 * Plain mutable holder of index, value, their byte lengths and a writeProtected int.
 */
package com.bridanix.ble.begble.utils;

/**
 * 蓝牙传输信息配置类
 */
public class TransParameter {
    // 每次传输的数据在帧中的索引
    public int index;
    // 数据所占用的字节数大小
    public int indexLength;
    // 实际传输的数据
    public int value;
    // 实际传输数据所要占用的字节数大小
    public int valueLength;
    public int writeProtected;
}
