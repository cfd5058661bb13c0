package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the BLE-to-DALI gateway, a device that is not part of this project. It plays the
 * gateway under Robolectric's Bluetooth shadows: it is seen by the app's LE scan with a name and an
 * address, accepts the GATT connection, offers the service and characteristic 0000FFF5 with
 * notifications, and answers each 10-byte frame the app writes with notifications computed by its
 * {@link DaliBus} from the frame and the bus state.
 */
public class GatewayStandIn {
    public static final UUID CUSTOM = UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Time the gateway takes to find and address one device in an addressing run. */
    public static final int ADDRESSING_STEP_MS = 200;

    public final BluetoothDevice device;
    public final DaliBus bus = new DaliBus();
    /** Every frame the app wrote to the gateway, in order. */
    public final List<byte[]> written = new ArrayList<>();
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public GatewayStandIn(String address, String name) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    public static BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    /** Pairs the phone with the gateway, as the system's pairing with its passkey does. */
    public void bond() {
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** Sends one advertisement to every LE scan the app is running. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(CUSTOM, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CUSTOM,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(new byte[10]);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                receive(frame);
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    private synchronized void receive(byte[] frame) {
        written.add(frame);
        List<byte[]> replies = bus.answer(frame);
        // An addressing run (03 02 01 00/01) finds the devices one after another on the bus, so
        // its reports come ADDRESSING_STEP_MS apart; every other answer comes at once.
        boolean run = frame[0] == 0x03 && frame[2] == 0x01 && (frame[3] == 0x00 || frame[3] == 0x01);
        for (int i = 0; i < replies.size(); i++) {
            byte[] reply = replies.get(i);
            if (run) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> notifyApp(reply), ADDRESSING_STEP_MS * (i + 1));
            } else {
                notifyApp(reply);
            }
        }
    }

    /** Sends one notification to the app, zero-padded to 10 bytes. */
    public void notifyApp(byte[] reply) {
        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(CUSTOM, 0, 0);
        value.setValue(java.util.Arrays.copyOf(reply, 10));
        app.onCharacteristicChanged(gatt, value);
    }

    /** Drops the link as a gateway going out of range would. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
