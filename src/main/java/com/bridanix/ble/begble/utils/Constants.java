/*
 * Holds shared constants and helpers for a Bluetooth LE app. The constants cover GATT UUID strings
 * for finding services, action and extra strings, preference keys, and numeric command codes for
 * the device protocol. Three lookup methods map device type names, numeric type ids and category
 * strings to each other. Other helpers subscribe to the custom GATT characteristic, format bytes
 * as hex, and rewrite the scene and device lists that DataSet keeps per name. Two methods start
 * background threads that write fixed command sequences through a BleService on a characteristic
 * the caller supplies, pausing 50 ms between writes; deleteDeviceLists also replaces
 * BaseApplication.mItems.
 */
package com.bridanix.ble.begble.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.BLEProperty.SceneData;
import com.bridanix.ble.begble.Base.BaseApplication;
import com.bridanix.ble.begble.adapter.comparator.ScenesCompara;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.service.BleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Every member is static, and the class is final so it cannot be subclassed; callers use
 * Constants.X directly.
 */
public final class Constants {
    /**
     * Log tag used by the Log.i calls in getCustomCharacteristic.
     */
    public static final String TAG = "BEG-BLE";

    /**
     * These are Bluetooth SIG 16-bit numbers placed into the Bluetooth base UUID
     * (xxxxxxxx-0000-1000-8000-00805F9B34FB); 0x1800 and 0x1801 are the standard Generic Access
     * and Generic Attribute services.
     */
    public static final String UUID_GENERAL_ACCESS = "00001800-0000-1000-8000-00805F9B34FB";
    public static final String UUID_GENERAL_ATTRIBUTE = "00001801-0000-1000-8000-00805F9B34FB";
    /**
     * getCustomCharacteristic compares both the service UUID and the characteristic UUID against
     * this one value.
     */
    public static final String UUID_CUSTOM = "0000FFF5-0000-1000-8000-00805F9B34FB";
    // UUID 0000180A-0000-1000-8000-00805F9B34FB from Device Information Service
    public static final String UUID_DEVICE_INFORMATION = "0000180A-0000-1000-8000-00805F9B34FB";
    /**
     * Standard characteristics of the Device Information service, from 0x2A23 (System ID) through
     * 0x2A29 (Manufacturer Name), plus 0x2A2A and 0x2A50 (PnP ID).
     */
    public static final String UUID_SYSTEM_ID = "00002A23-0000-1000-8000-00805F9B34FB";
    public static final String UUID_MODEL_NUMBER = "00002A24-0000-1000-8000-00805F9B34FB";
    public static final String UUID_SERIAL_NUMBER = "00002A25-0000-1000-8000-00805F9B34FB";
    public static final String UUID_FIRMWARE_REVISION = "00002A26-0000-1000-8000-00805F9B34FB";
    public static final String UUID_HARDWARE_REVISION = "00002A27-0000-1000-8000-00805F9B34FB";
    public static final String UUID_SOFTWARE_REVISION = "00002A28-0000-1000-8000-00805F9B34FB";
    public static final String UUID_MANUFACTURE_NAME = "00002A29-0000-1000-8000-00805F9B34FB";
    public static final String UUID_IEEE = "00002A2A-0000-1000-8000-00805F9B34FB";
    public static final String UUID_PNP_ID = "00002A50-0000-1000-8000-00805F9B34FB";

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902). It is written in lower
     * case, which UUID.fromString accepts just as it accepts the upper-case strings above.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Action and extra names are full strings prefixed with the app package, so sender and
     * receiver must use the same constant and not a shortened form.
     */
    public static final String ACTION_GATT_CONNECTED = "com.bridanix.ble.begble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICE_DISCOVERED = "com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.bridanix.ble.begble.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.bridanix.ble.begble.EXTRA_DATA";
    public static final String EXTRA_STRING_DATA = "com.bridanix.ble.begble.EXTRA_STRING_DATA";
    public static final String ACTION_CHAR_READED = "com.bridanix.ble.begble.ACTION_CHAR_READED";
    public static final String ACTION_PRODUCT_NOT_FOUND = "com.bridanix.ble.begble.ACTION_PRODUCT_NOT_FOUND";
    public static final String ACTION_GATT_CONNECT_FAILED = "com.bridanix.ble.begble.ACTION_GATT_CONNECT_FAILED";
    public static final String ACTION_PRODUCT_CHANGED = "com.bridanix.ble.begble.ACTION_PRODUCT_CHANGED";
    /**
     * The string value ends in READ_PARAMETER although the field name says RECEIVE_PARAMETER;
     * matching is by value, so code comparing strings must use this constant.
     */
    public static final String ACTION_PRODUCT_CHANGED_BY_RECEIVE_PARAMETER = "com.bridanix.ble.begble.ACTION_PRODUCT_CHANGED_BY_READ_PARAMETER";
    public static final String EXTRA_DEVICE_ADDRESS = "com.bridanix.ble.begble.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_NAME = "com.bridanix.ble.begble.EXTRAS_DEVICE_NAME";
    /**
     * Unlike the other keys, this value carries no package prefix.
     */
    public static final String EXTRAS_PRODUCT_ID = "extra_product_id";

    public static final String DATASET_UPDATE_AVAILABLE = "com.bridanix.ble.begble.DATASET_UPDATE_AVAILABLE";
    public static final String DATASET_UPDATE_DONE = "com.bridanix.ble.begble.DATASET_UPDATE_DONE";

    /**
     * Message codes 1001 to 1004, one for each of the first four ACTION_GATT_/ACTION_DATA_ events
     * above.
     */
    public static final int MSG_GATT_CONNECTED = 1001;
    public static final int MSG_GATT_DISCONNECTED = 1002;
    public static final int MSG_GATT_SERVICE_DISCOVERED = 1003;
    public static final int MSG_DATA_AVAILABLE = 1004;

    /**
     * Same string as the platform's BluetoothDevice.ACTION_PAIRING_REQUEST action.
     */
    public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

    /**
     * Name of the preference store, followed by the keys used to read and write values in it.
     */
    public static final String PREFERENCE_NAME = "BLEPreference";
    public static final String KEY_SOFTWARE_VERSION = "software_version";
    public static final String KEY_PART_NUMBER = "part_number";
    public static final String KEY_DATABASE_INITIALIZED = "db_initialized";
    public static final String KEY_DATABASE_VERSION = "db_version";
    public static final String KEY_LANGUAGE = "language";
    public static final int VERSION_NUMBER = 0x04;

    /**
     * The two error codes equal BEG_QUERY_PARAMETER_0 and BEG_QUERY_PARAMETER_1 (0x20, 0x21), so a
     * byte's value alone cannot tell them apart.
     */
    public static final int XPROTOCOL_HEADER = 0xff;
    public static final int XPROTOCOL_ERR_DEVICE_LOCKED = 0x20;
    public static final int XPROTOCOL_ERR_MODEL_MISMATCH = 0x21;
    /**
     * Each set code is the parameter index plus 3, for indexes 0 to 24; for example,
     * BEG_SET_PARAMETER_10 = 10 + 3 = 0x0d.
     */
    public static final int BEG_SET_PARAMETER_0 = 0x03;
    public static final int BEG_SET_PARAMETER_1 = 0x04;
    public static final int BEG_SET_PARAMETER_2 = 0x05;
    public static final int BEG_SET_PARAMETER_3 = 0x06;
    public static final int BEG_SET_PARAMETER_4 = 0x07;
    public static final int BEG_SET_PARAMETER_5 = 0x08;
    public static final int BEG_SET_PARAMETER_6 = 0x09;
    public static final int BEG_SET_PARAMETER_7 = 0x0a;
    public static final int BEG_SET_PARAMETER_8 = 0x0b;
    public static final int BEG_SET_PARAMETER_9 = 0x0c;
    public static final int BEG_SET_PARAMETER_10 = 0x0d;
    public static final int BEG_SET_PARAMETER_11 = 0x0e;
    public static final int BEG_SET_PARAMETER_12 = 0x0f;
    public static final int BEG_SET_PARAMETER_13 = 0x10;
    public static final int BEG_SET_PARAMETER_14 = 0x11;
    public static final int BEG_SET_PARAMETER_15 = 0x12;
    public static final int BEG_SET_PARAMETER_16 = 0x13;
    public static final int BEG_SET_PARAMETER_17 = 0x14;
    public static final int BEG_SET_PARAMETER_18 = 0x15;
    public static final int BEG_SET_PARAMETER_19 = 0x16;
    public static final int BEG_SET_PARAMETER_20 = 0x17;
    public static final int BEG_SET_PARAMETER_21 = 0x18;
    public static final int BEG_SET_PARAMETER_22 = 0x19;
    public static final int BEG_SET_PARAMETER_23 = 0x1a;
    public static final int BEG_SET_PARAMETER_24 = 0x1b;

    /**
     * Each query code is 0x20 plus the parameter index, which is 0x1d above the matching set code;
     * for example, parameter 10 gives 0x2a = 0x0d + 0x1d.
     */
    public static final int BEG_QUERY_PARAMETER_0 = 0x20;
    public static final int BEG_QUERY_PARAMETER_1 = 0x21;
    public static final int BEG_QUERY_PARAMETER_2 = 0x22;
    public static final int BEG_QUERY_PARAMETER_3 = 0x23;
    public static final int BEG_QUERY_PARAMETER_4 = 0x24;
    public static final int BEG_QUERY_PARAMETER_5 = 0x25;
    public static final int BEG_QUERY_PARAMETER_6 = 0x26;
    public static final int BEG_QUERY_PARAMETER_7 = 0x27;
    public static final int BEG_QUERY_PARAMETER_8 = 0x28;
    public static final int BEG_QUERY_PARAMETER_9 = 0x29;
    public static final int BEG_QUERY_PARAMETER_10 = 0x2a;
    public static final int BEG_QUERY_PARAMETER_11 = 0x2b;
    public static final int BEG_QUERY_PARAMETER_12 = 0x2c;
    public static final int BEG_QUERY_PARAMETER_13 = 0x2d;
    public static final int BEG_QUERY_PARAMETER_14 = 0x2e;
    public static final int BEG_QUERY_PARAMETER_15 = 0x2f;
    public static final int BEG_QUERY_PARAMETER_16 = 0x30;
    public static final int BEG_QUERY_PARAMETER_17 = 0x31;
    public static final int BEG_QUERY_PARAMETER_18 = 0x32;
    public static final int BEG_QUERY_PARAMETER_19 = 0x33;
    public static final int BEG_QUERY_PARAMETER_20 = 0x34;
    public static final int BEG_QUERY_PARAMETER_21 = 0x35;
    public static final int BEG_QUERY_PARAMETER_22 = 0x36;
    public static final int BEG_QUERY_PARAMETER_23 = 0x37;
    public static final int BEG_QUERY_PARAMETER_24 = 0x38;

    /**
     * Plain decimal ids 7 to 15, numbered in sequence, separate from the hex command bytes below.
     */
    public static final int BLE_PASSWORD_SET = 7;
    public static final int NUS_STATUS = 8;
    public static final int BLE_SHORT_ADDRESS = 9;
    public static final int BLE_SHORT_ADDRESS_SET = 10;
    public static final int BLE_GROUPS = 11;
    public static final int BLE_GROUPS_SET = 12;
    public static final int BLE_LOCATION_START = 13;
    public static final int BLE_LOCATION_STOP = 14;

    public static final int BLE_RESET = 15;

    /**
     * Several codes in these groups share a value: 0x30 is Set_Short_Timer, Set_Report_TimerLs and
     * Set_Dtr0, and 0x31 and 0x32 repeat the same way. Two of them cannot be case labels in one
     * switch, and a received value cannot be mapped back to a single name.
     */
    public static final int Identify_Device = 0x00;
    public static final int Reset = 0x10;
    public static final int Set_Short_Timer = 0x30;
    public static final int Set_Report_TimerLs = 0x30;
    public static final int Set_Dead_TimerLs = 0x32;
    public static final int Query_PB_Short_Time = 0x0c;
    public static final int Query_PB_Repeat_Time = 0x0e;
    public static final int Query_PB_Double_Time = 0x0d;
    public static final int Query_PB_Stuck_Time = 0x0f;

    public static final int Set_Hold_TimerMs = 0x21;
    public static final int Set_Report_TimerMs = 0x22;
    public static final int Query_MS_Dead_Time = 0x2c;
    public static final int Query_MS_Hold_Time = 0x2d;
    public static final int Query_MS_Report_Time = 0x2e;
    public static final int Set_Double_Timer = 0x31;
    public static final int Set_Repeat_Timer = 0x32;
    public static final int Set_Stuck_Timer = 0x33;
    public static final int Query_LS_HystersisMin = 0x3c;
    public static final int Query_LS_Dead_Time = 0x3d;
    public static final int Query_LS_Report_Time = 0x3e;
    public static final int Query_LS_Hystersis = 0x3f;
    public static final int Set_HystersisLs = 0x31;
    public static final int Set_HystersisMinLs = 0x33;

    /**
     * Instance commands sit in 0x61 to 0x68 (set) and 0x80 to 0x90 (query).
     */
    public static final int Set_Instance_Enable = 0x62;
    public static final int Set_Instance_Disable = 0x63;
    public static final int Set_Primary_Group = 0x64;
    public static final int Query_Instance_Filter_0_7 = 0x90;
    public static final int Set_Instance_Scheme = 0x67;
    public static final int Set_Instance_Filter_0_7 = 0x68;
    public static final int Query_Instance_Scheme = 0x8b;
    public static final int Query_Instance_Enable = 0x86;

    /**
     * deleteOthers passes this as the instance argument of setControlCmd.
     */
    public static final int Default_instance = 0xfe;

    /**
     * deleteOthers sends this code with Set_Dtr0 and 0xFF through setControlCmdDtr.
     */
    public static final int Set_Address = 0xc1;
    public static final int Query_Instance_Type = 0x80;
    public static final int Query_Number_Of_Instance = 0x35;
    public static final int Set_Instance_Priority = 0x61;
    public static final int Set_Deadtime_TimerSw = 0x11;
    public static final int Set_Report_TimerSw = 0x10;
    public static final int Query_SW_Dead_Time = 0x1d;
    public static final int Query_SW_Report_Time = 0x1e;
    public static final int Query_Instance_Priority = 0x84;
    public static final int Query_Controller_Enable = 0x3d;
    public static final int Query_Primary_Group = 0x88;
    public static final int Set_Deadtime_TimerMs = 0x23;

    public static final int Set_Dtr0 = 0x30;
    public static final int Set_Dtr1 = 0x31;
    public static final int Set_Dtr2 = 0x32;
    /**
     * Each add or remove code covers 16 groups, while each query code covers 8. The query values
     * rise from 0x41 for groups 0_7 to 0x44 for groups 24_31, even though 24_31 is declared before
     * 16_23.
     */
    public static final int Add_To_Groups_0_15 = 0x19;
    public static final int Add_To_Groups_16_31 = 0x1a;
    public static final int Remove_From_Groups_0_15 = 0x1b;
    public static final int Remove_From_Groups_16_31 = 0x1c;
    public static final int Query_Groups_0_7 = 0x41;
    public static final int Query_Groups_8_15 = 0x42;
    public static final int Query_Groups_24_31 = 0x44;
    public static final int Query_Groups_16_23 = 0x43;


    /**
     * First-byte values that tell DALI commands and control commands apart, along with their
     * feedback and repeat forms.
     */
    public static final int DALI_CMD_HEADER = 0x01;
    public static final int DALI_CMD_FEEDBACK_HEADER = 0x02;
    public static final int CONTROL_CMD_HEADER = 0x03;
    public static final int CONTROL_CMD_FEEDBACK_HEADER = 0x04;
    public static final int DALI_CMD_HEADER_REPEAT = 0x05;

    /**
     * Passed as the second argument of setStartorStop. The delete methods open each sequence with
     * CMD_ADDRESS_START and close it with CMD_ADDRESS_STOP.
     */
    public static final int CMD_ADDRESS_NEW_INIT = 0x00;
    public static final int CMD_ADDRESS_WITHOUT_NEW_INIT = 0x01;
    public static final int CMD_ADDRESS_START = 0x02;
    public static final int CMD_ADDRESS_STOP = 0x03;

    public static final int CMD_RESET			                = 0x20;
    public static final int CMD_START_TEST			            = 0x01;

    public static final int CMD_START_BURNIN			        = 0x5c;
    public static final int CMD_STOP_BURNIN			            = 0x5d;
    public static final int CMD_STOP_TEST			            = 0x5e;
    /**
     * Values rise 0, 16, 32, 64 as the names go from HIGHEST to LOW.
     */
    public static final int PRIORITY_HIGH = 16;
    public static final int PRIORITY_MEDIUM = 32;
    public static final int PRIORITY_LOW = 64;
    public static final int PRIORITY_HIGHEST = 0;

    // Maps a device type name to its numeric device type id
    public static byte getFlagId(String deviceType) {
        List<Byte> bytes = new ArrayList<>();

        byte flag;

        // A switch on a String matches with equals, so matching is exact and case-sensitive, and a
        // null argument throws NullPointerException. Any unlisted name reaches default and returns
        // 0, the same id as "Fluorescent lamp".
        switch (deviceType) {
            case "Fluorescent lamp":
                flag = 0;
                break;
            case "Emergency lighting":
                flag = 1;
                break;
            case "Discharge lamp":
                flag = 2;
                break;
            case "Low voltage halogen lamp":
                flag = 3;
                break;
            case "Supply Voltage controller for incandescent lamp":
                flag = 4;
                break;
            case "1-10V Converter":
                flag = 5;
                break;
            case "LED module":
                flag = 6;
                break;
            case "Switch":
                flag = 7;
                break;
            case "Color control(DT8)":
                flag = 8;
                break;
            case "Sequencer":
                flag = 9;
                break;
            case "Optical control":
                flag = 10;
                break;
            // Example: "BEG push button BLE" gives 19 = 0x13, and getFlag((byte) 0x13) returns
            // "PbBLE", the same category getDeviceType gives for this name. All ids here, up to
            // 102, fit in a signed byte.
            case "BEG push button BLE":
                flag = 19;
                break;
            case "BEG push button(old)":
                flag = 20;
                break;
            case "BEG multi sensor(old)":
                flag = 21;
                break;
            case "BEG multi sensor(TW)":
                flag = 22;
                break;
            case "Control device":
                flag = 100;
                break;
            case "BEG multi sensor":
                flag = 101;
                break;
            case "BEG push button":
                flag = 102;
                break;
            default:
                flag = 0;
                break;

        }

        return flag;
    }

    /**
     * Maps a device type name straight to its category string, using the same names as getFlagId.
     * An unmatched name leaves id at its initial empty string, because there is no default branch;
     * a null name throws NullPointerException.
     */
    public static String getDeviceType(String deviceType) {
        String id = "";
        switch (deviceType) {
            case "Fluorescent lamp":
                id = "Lamp";
                break;
            case "Emergency lighting":
                id = "Lamp";
                break;
            case "Discharge lamp":
                id = "Lamp";
                break;
            case "Low voltage halogen lamp":
                id = "Lamp";
                break;
            case "Supply Voltage controller for incandescent lamp":
                id = "Lamp";
                break;
            case "1-10V Converter":
                id = "Lamp";
                break;
            case "LED module":
                id = "Lamp";
                break;
            // "Switch" is grouped as "Lamp" here, which matches getFlag(7).
            case "Switch":
                id = "Lamp";
                break;
            case "Color control(DT8)":
                id = "Lamp";
                break;
            case "Sequencer":
                id = "Lamp";
                break;
            case "Optical control":
                id = "Lamp";
                break;
            case "BEG push button BLE":
                id = "PbBLE";
                break;
            case "BEG push button(old)":
                id = "PbOLD";
                break;
            case "BEG multi sensor(old)":
                id = "Sensor";
                break;
            case "BEG multi sensor(TW)":
                id = "Sensor";
                break;
            case "Control device":
                id = "Sensor";
                break;
            case "BEG multi sensor":
                id = "Sensor";
                break;
            case "BEG push button":
                id = "Pb";
                break;
        }

        return id;
    }

    /**
     * Looks for the service whose UUID equals UUID_CUSTOM. In that service, it reads the
     * characteristic with the same UUID and asks BleService to enable notifications on it, and it
     * also enables notifications on every other characteristic of that service. The
     * mBegCharacteristic argument is not read. If no service matches, nothing is requested.
     */
    public static void getCustomCharacteristic(BleService mBleService, BluetoothGattCharacteristic mBegCharacteristic) {
        List<BluetoothGattService> gattServices = mBleService.getSupportedGattServices();

        /**
         * pick up our custom service uuid and subscribe it for notification property
         */
        for (BluetoothGattService gattService : gattServices) {

            // Logged at error level once for each service in the list, whether or not it matches.
            Log.e("=====","use the get custom chara");

            // UUID.compareTo returns 0 only when both 64-bit halves are equal, so this is an
            // equality test. The constant string is parsed again on each iteration.
            if(gattService.getUuid().compareTo(UUID.fromString(UUID_CUSTOM))==0) {

                 Log.i(TAG, "found service - our custom service");

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().compareTo(UUID.fromString(UUID_CUSTOM))==0) {

                        Log.i(TAG, "found characteristic - our custom characteristic - property: " + gattCharacteristic.getProperties());

                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        }

                        // The read is requested before notifications are enabled. The same
                        // characteristic can receive setCharacteristicNotification up to three
                        // times in this branch.
                        mBleService.readCharacteristic(gattCharacteristic);
                        mBleService.setCharacteristicNotification(gattCharacteristic, true);

                        List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                        for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                            // found the notification descriptor - activate descriptor for notification

                            Log.i(TAG, "found descriptor uuid: " + gattDescriptor.getUuid().toString());

                            // No descriptor is written in this method. Finding the 0x2902
                            // descriptor only triggers another setCharacteristicNotification call,
                            // and any descriptor write is left to BleService.
                            if (gattDescriptor.getUuid().compareTo(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))==0) {
                                mBleService.setCharacteristicNotification(gattCharacteristic, true);
                            }
                        }
                    } else {

                        // Any other characteristic in the custom service gets notifications
                        // requested but is never read.
                        mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                        for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                            Log.i(TAG, "found descriptor uuid: " + gattDescriptor.getUuid().toString());

                            if (gattDescriptor.getUuid().compareTo(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))==0) {
                                mBleService.setCharacteristicNotification(gattCharacteristic, true);
                            }

                        }

                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        }

                    }
                }
            }

        }
    }

    /**
     * Converts each byte to two upper-case hex digits, high nibble first. For example, {0x0A,
     * (byte) 0xF3} gives "0AF3". An empty array gives "", and a null array throws
     * NullPointerException at bytes.length.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking removes sign extension: (byte) 0xF3 is -13 as an int, and & 0xFF turns it
            // into 243.
            int v = bytes[j] & 0xFF;
            // For v = 243, 243 >>> 4 = 15 selects 'F', and 243 & 0x0F = 3 selects '3'.
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Maps a device type id byte to its category. Ids not listed give "Unknown". Ids 0–10, 19–22
     * and 100–102 agree with the names mapped by getFlagId and getDeviceType.
     */
    public static String getFlag(byte flagId) {
        String flag;

        // Cases are cast to byte because the switch is on a byte. Values above 0x7F, such as 0xFE,
        // would otherwise not compile as labels; (byte) 0xFE is -2.
        switch (flagId) {
            case (byte) 0x00:
                flag = "Lamp";
                break;
            case (byte) 0x01:
                flag = "Lamp";
                break;
            case (byte) 0x02:
                flag = "Lamp";
                break;
            case (byte) 0x03:
                flag = "Lamp";
                break;
            case (byte) 0x04:
                flag = "Lamp";
                break;
            case (byte) 0x05:
                flag = "Lamp";
                break;
            case (byte) 0x06:
                flag = "Lamp";
                break;
            case (byte) 0x07:
                flag = "Lamp";
                break;
            case (byte) 0x08:
                flag = "Lamp";
                break;
            case (byte) 0x09:
                flag = "Lamp";
                break;
            case (byte) 0x0A:
                flag = "Lamp";
                break;

            case (byte) 0x13:
                flag = "PbBLE";
                break;
            case (byte) 0x14:
                flag = "PbOLD";
                break;

            case (byte) 0x15:
                flag = "Sensor";
                break;
            case (byte) 0x16:
                flag = "Sensor";
                break;

            // 0xFE has no name in getFlagId or getDeviceType, so only this method classifies it.
            case (byte) 0xFE:
                flag = "Sensor";
                break;

            case (byte) 0x64:
                flag = "Sensor";
                break;

            case (byte) 0x65:
                flag = "Sensor";
                break;

            case (byte) 0x66:
                flag = "Pb";
                break;

            case (byte) 0x67:
                flag = "Sensor";
                break;

            case (byte) 0x68:
                flag = "Sensor";
                break;

            // Ids 0x67 to 0x6F exist only here. Four of them (0x69, 0x6A, 0x6D, 0x6F) return
            // "SensorSL", a category the other two lookup methods never produce.
            case (byte) 0x69:
                flag = "SensorSL";
                break;

            case (byte) 0x6A:
                flag = "SensorSL";
                break;

            case (byte) 0x6B:
                flag = "Sensor";
                break;

            case (byte) 0x6C:
                flag = "Sensor";
                break;

            case (byte) 0x6D:
                flag = "SensorSL";
                break;

            case (byte) 0x6E:
                flag = "Sensor";
                break;

            case (byte) 0x6F:
                flag = "SensorSL";
                break;
            default:
                flag = "Unknown";
                break;

        }

        return flag;
    }

    /**
     * Adds a scene named "Scene <counter>" to the list stored under name, unless a scene with that
     * Number already exists. For example, counter 3 with stored Numbers 1 and 5 adds "Scene 3";
     * counter 5 leaves the list unchanged.
     */
    public static void addNewScene(int counter, String name) {

        List<String> scenes = new ArrayList<>();
        // size() is called on the returned list, so DataSet must return a non-null list for this
        // name.
        List<SceneData> sceneDataList = DataSet.getUserData(name);
        boolean exist = false;

        // The loop keeps scanning after a match. exist only records whether any entry has this
        // Number, so duplicates already in the list cause no error.
        for (int i = 0; i < sceneDataList.size(); i++) {
            if (sceneDataList.get(i).Number == counter) {
                exist = true;
            }
        }



        if (!exist) {
            SceneData data = new SceneData();
            data.Number = counter;
            data.Name = "Scene " + counter;
            sceneDataList.add(data);
            // The list is sorted by ScenesCompara before it is stored. The old entry under name is
            // removed, and the modified list is then stored under the same name.
            Collections.sort(sceneDataList, new ScenesCompara());
            DataSet.removeUserData(name);
            DataSet.addUserData(name, sceneDataList);
        }

    }

    /**
     * Runs on a new thread and returns before any write is made. The sequence is: start addressing
     * to 0xff, a special command, a short-address command for item, then stop. A failure in any
     * step skips the rest, including the stop command.
     */
    public static void deleteLamp(final BleService mBleService, final BluetoothGattCharacteristic mBegCharacteristic, final DaliAddressingItem item) {
        Thread autoAddressing = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Set Start
                    byte[] command = BegProtocol.ControlCommand.setStartorStop((byte) 0xff, (byte) CMD_ADDRESS_START);
                    // setValue replaces the value held on the shared characteristic object, so
                    // each command is set immediately before its own write.
                    mBegCharacteristic.setValue(command);
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    // Each step waits 50 ms before setting the next value on the same
                    // characteristic. Without these waits, the next command would be set and
                    // written right after the previous one.
                    Thread.sleep(50);

                    byte[] command10 = BegProtocol.ControlCommand.getSpecialCmd((byte) 0xA3, (byte) 0xFF);
                    mBegCharacteristic.setValue(command10);
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    // Notifications are requested again after writes in the middle of the
                    // sequence, but not after the start and stop writes.
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(50);

                    //Program short address
                    byte[] command3 = BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0x80, true);
                    mBegCharacteristic.setValue(command3);
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);

                    Thread.sleep(50);

                    // Set Stop
                    byte[] command4 = BegProtocol.ControlCommand.setStartorStop((byte) 0xff, (byte) CMD_ADDRESS_STOP);
                    mBegCharacteristic.setValue(command4);
                    mBleService.writeCharacteristic(mBegCharacteristic);

                    Thread.sleep(50);

                } catch (Exception ignore) {
                    // InterruptedException from sleep lands here too. The trace is printed and the
                    // thread ends without sending the remaining commands.
                    ignore.printStackTrace();
                }

            }});
        // The caller gets no completion signal; the sequence finishes about 200 ms later, on the
        // new thread.
        autoAddressing.start();

    }

    /**
     * Same start/stop framing and 50 ms pacing as deleteLamp, but the middle steps differ. It
     * first sends Set_Address with Set_Dtr0 and 0xFF, then sends setControlCmd to item's short
     * address with Default_instance and the value 20.
     */
    public static void deleteOthers(final BleService mBleService,final BluetoothGattCharacteristic mBegCharacteristic, final DaliAddressingItem item) {
        Thread autoAddressing = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Set Start
                    byte[] command = BegProtocol.ControlCommand.setStartorStop((byte) 0xff, (byte) CMD_ADDRESS_START);
                    mBegCharacteristic.setValue(command);
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    Thread.sleep(50);

                    byte[] command3 = BegProtocol.ControlCommand.setControlCmdDtr((byte) Set_Address, (byte) Set_Dtr0, (byte) 0xFF);
                    mBegCharacteristic.setValue(command3);
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);

                    Thread.sleep(50);

                    // Reuses the command3 variable for the per-item command; only this step
                    // depends on item.
                    command3 = BegProtocol.ControlCommand.setControlCmd(item.getShortAddress(), (byte) Default_instance, (byte) 20, true);
                    mBegCharacteristic.setValue(command3);
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);

                    Thread.sleep(50);

                    // Set Stop
                    byte[] command4 = BegProtocol.ControlCommand.setStartorStop((byte) 0xff, (byte) CMD_ADDRESS_STOP);
                    mBegCharacteristic.setValue(command4);
                    mBleService.writeCharacteristic(mBegCharacteristic);

                    Thread.sleep(50);

                } catch (Exception ignore) {
                    // An exception ends the thread here, so a stop command is sent only if every
                    // earlier step succeeded.
                    ignore.printStackTrace();
                }

            }});
        autoAddressing.start();

    }

    /**
     * Rebuilds the device list stored under name without the entries that match item. It also
     * rebuilds BaseApplication.mItems from the entries that remain.
     */
    public static void deleteDeviceLists(String name, DaliAddressingItem item) {
        List<DaliAddressingItem> daliAddressingItems = new ArrayList<DaliAddressingItem>();
        List<DeviceList> deviceDataResult = DataSet.getDeviceDataResult(name);
        List<DeviceList> deviceLists = new ArrayList<>();

        // If the stored list is empty, nothing is rewritten and BaseApplication.mItems is left as
        // it was. If every entry is removed, an empty list is stored and mItems becomes empty.
        if (deviceDataResult.size() > 0) {
            for (DeviceList data : deviceDataResult) {
                // An entry is dropped only when both flag and short address equal item's. For
                // example, with item (flag X, address 5), an entry (X, 5) is removed, while (X, 6)
                // and (Y, 5) are kept.
                if (item.getFlag() != data.flag || item.getShortAddress() != data.ShortAdd) {
                    DaliAddressingItem addItem = new DaliAddressingItem();
                    addItem.setSerialID(data.SerialID);
                    addItem.setShortAddress((byte) data.ShortAdd);
                    // The device type text is rebuilt from typeId through DataSet.Translate, not
                    // copied from any stored name.
                    addItem.setDeviceType(DataSet.Translate(data.typeId));
                    addItem.setDeviceLocation(data.Location);
                    addItem.setGroup(data.Group);
                    addItem.setFlag(data.flag);
                    addItem.setTypeId(data.typeId);
                    daliAddressingItems.add(addItem);
                    deviceLists.add(data);
                }
            }
            // The kept entries are stored back by removing the old entry for name and adding the
            // new list, the same pattern addNewScene uses.
            DataSet.removeDeviceDataResult(name);
            DataSet.addDeviceDataResult(name, deviceLists);
            // Replaces the shared list with the newly built items. Order follows the stored list,
            // with the matched entries left out.
            BaseApplication.mItems = daliAddressingItems;
        }
    }
}
