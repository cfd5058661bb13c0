/*
 * Defines the string keys and int values for a scan request: type 0 or 1, and a mode.
 */
package com.bridanix.ble.begble.utils;

/**
 * for scanner  code
 */
public interface ScanCodeConstants {
    String REQUEST_SCAN_TYPE = "type";/**扫描类型*/
    //请求码
    int REQUEST_SCAN_TYPE_COMMON = 0;
    int REQUEST_SCAN_TYPE_REGIST = 1;

    /**扫描模式*/
    String REQUEST_SCAN_MODE = "ScanMode";
    int REQUEST_SCAN_MODE_BARCODE_MODE =0x100;
    int REQUEST_SCAN_MODE_QRCODE_MODE =0x200;
    /**
     * 0x300 equals BARCODE_MODE | QRCODE_MODE.
     */
    int REQUEST_SCAN_MODE_ALL_MODE =0x300;
}
