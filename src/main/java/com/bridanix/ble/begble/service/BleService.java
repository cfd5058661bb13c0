/*
 * Wraps a single BluetoothGatt. connect() creates or reuses it, the callback tracks the connection
 * state and turns GATT events into broadcasts, and the read, write and notify methods do nothing
 * while no GATT object exists. initialize() must succeed before connect(); services are known only
 * after discoverServices() has completed, so getList() and the writes belong after the discovered
 * broadcast. mConnectionState and mNotifying are reset on disconnect and on close, so each new
 * connection writes the notification descriptor again.
 */
package com.bridanix.ble.begble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.bridanix.ble.begble.utils.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bound service for the GATT connection to the gateway. Screens bind it, connect to the paired
 * address and receive the connection state and every frame the gateway sends as broadcasts
 * (Constants.ACTION_* with the raw bytes in Constants.EXTRA_DATA).
 */
public class BleService extends Service {
    private final static String TAG = "BEG-BLE-" + BleService.class.getSimpleName();

    /**
     * STATE_CONNECTING covers the time from connect() to the first callback, and is what lets a
     * failed attempt be told apart from a dropped link.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private BluetoothManager mBluetoothManager;
    /**
     * Set by initialize(); while it is null, connect() returns false.
     */
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * The last address passed to connect(), compared there to decide whether the existing GATT
     * object is reused.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Characteristics whose notification descriptor was written on this connection. Screens ask
     * for notification after every write, but the descriptor is written once.
     */
    private final Set<BluetoothGattCharacteristic> mNotifying = new HashSet<>();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // States other than connected and disconnected, such as connecting or disconnecting,
            // are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(Constants.ACTION_GATT_CONNECTED, null);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A connection attempt that ends with an error before it was ever up has failed.
                boolean failed = mConnectionState == STATE_CONNECTING && status != BluetoothGatt.GATT_SUCCESS;
                mConnectionState = STATE_DISCONNECTED;
                // Emptying the set makes setCharacteristicNotification write the descriptor again
                // on the next connection. Example: connect() sets CONNECTING and the gateway
                // cannot be reached, so the callback brings DISCONNECTED with a non-success
                // status: failed is true and CONNECT_FAILED is sent. A link that was up and then
                // drops sends DISCONNECTED, whatever the status.
                mNotifying.clear();
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(failed ? Constants.ACTION_GATT_CONNECT_FAILED : Constants.ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails, the status is only logged and no broadcast is sent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Constants.ACTION_GATT_SERVICE_DISCOVERED, null);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Read results and notifications use the same action, so receivers cannot tell
                // them apart.
                broadcastUpdate(Constants.ACTION_DATA_AVAILABLE, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(Constants.ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    private void broadcastUpdate(final String action, final byte[] data) {
        final Intent intent = new Intent(action);
        if (data != null) {
            // The intent gets its own copy of the bytes, so a later change to the characteristic's
            // value cannot alter this frame.
            intent.putExtra(Constants.EXTRA_DATA, data.clone());
        }
        sendBroadcast(intent);
    }

    /**
     * Bound screens run in the same process and call the service's methods directly through this
     * binder.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns false when the Bluetooth service or its adapter is missing. Calling it again is
     * harmless, because the manager is cached.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the gateway. Screens call this on every bind and resume: the connection to the
     * same address is kept, and a screen that binds while it is up is told so again.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Same address with an existing GATT object: if the link is up, CONNECTED is only
        // broadcast again, so the screen now binding hears it. Otherwise connect() on the existing
        // object reconnects, and the state goes back to CONNECTING.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            if (mConnectionState == STATE_CONNECTED) {
                broadcastUpdate(Constants.ACTION_GATT_CONNECTED, null);
                return true;
            }
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            }
            return false;
        }
        // A different address, or no GATT object yet: any previous object is closed first, so at
        // most one connection is held.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // The state is set before connectGatt, so a quick failure callback already sees CONNECTING
        // and reports CONNECT_FAILED.
        mConnectionState = STATE_CONNECTING;
        mBluetoothDeviceAddress = address;
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * Keeps the GATT object: the callback later reports DISCONNECTED, and a later connect() to the
     * same address reuses the object.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * After close() no more callbacks arrive, so the state and the subscriptions are reset here
     * instead of in the callback.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnectionState = STATE_DISCONNECTED;
        mNotifying.clear();
    }

    public void discoverServices() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.discoverServices();
        }
    }

    /**
     * Subscribes to the gateway's custom characteristic once the services are known, and returns
     * the services.
     */
    public List<BluetoothGattService> getList() {
        Constants.getCustomCharacteristic(this, null);
        return getSupportedGattServices();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Without a connection this gives an empty list, never null; with a connection,
        // getServices() is empty until discovery has completed.
        if (mBluetoothGatt == null) {
            return new ArrayList<>();
        }
        return mBluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            // Android's GATT client runs one operation at a time, so callers space their writes;
            // DeviceDeatilActivity, for example, sleeps between frames.
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        // Local notification is set on every call, but the descriptor is written only when add()
        // finds the characteristic new. Example: ten writes, each followed by
        // setCharacteristicNotification(true), give one descriptor write. With enabled false, only
        // the local setting changes, and the descriptor and the set stay as they are.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(Constants.CLIENT_CHARACTERISTIC_CONFIG));
        if (enabled && descriptor != null && mNotifying.add(characteristic)) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }
}
