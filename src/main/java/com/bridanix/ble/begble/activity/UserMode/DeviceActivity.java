/*
 * Shows the devices saved for the paired Bluetooth connection, runs an addressing scan through it,
 * and reads back each device's groups and scenes. onCreate loads the saved devices into
 * BaseApplication.mItems, lists the lamps, and borrows the service and characteristic from
 * SceneModeActivity.instance. Replies arrive as ACTION_DATA_AVAILABLE broadcasts and go to two
 * places. handelResult parses short addresses, groups and scene levels into fields and list items,
 * while DaliStackProcessTask reports found devices and the end of addressing through the listener
 * callbacks. onAddressingFinished then sends per-device group queries whose replies feed
 * handelResult. The 0xBF reply from the last lamp marks the run finished, and onPause then saves
 * the devices and scenes under the paired address.
 */
package com.bridanix.ble.begble.activity.UserMode;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.ble.begble.BLEProperty.Device;
import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.BLEProperty.SceneData;
import com.bridanix.ble.begble.Base.BaseActivity;
import com.bridanix.ble.begble.Base.BaseApplication;
import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.activity.SceneModeActivity;
import com.bridanix.ble.begble.adapter.ScanDeviceListAdapter;
import com.bridanix.ble.begble.adapter.comparator.BCompara;
import com.bridanix.ble.begble.adapter.comparator.LCompara;
import com.bridanix.ble.begble.adapter.comparator.ScenesCompara;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.service.BleService;
import com.bridanix.ble.begble.service.DaliStackProcessTask;
import com.bridanix.ble.begble.utils.BegProtocol;
import com.bridanix.ble.begble.utils.Constants;
import com.bridanix.ble.begble.utils.RotateLoading;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.MostDialog;
import com.bridanix.ble.begble.views.TitleBar;
import com.bridanix.ble.begble.views.floatingaction.FloatingActionButton;
import com.bridanix.ble.begble.views.floatingaction.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the DaliStackProcessTask listener so that the task created in onCreate can hand back
 * addressing results, errors and the end of addressing.
 */
public class DeviceActivity extends BaseActivity implements DaliStackProcessTask.DaliStackProcessTaskListener {
    private final static String TAG = "BEG-BLE-DevicesFragment";
    private TextView scanDevice;
    /**
     * Holds the latest notification payload; each ACTION_DATA_AVAILABLE broadcast replaces it
     * before it is parsed.
     */
    byte[] datamain = new byte[8];
    private ListView mListView;

    /**
     * Short addresses collected from feedback frames whose second byte has high nibble 2;
     * staddress keeps the same values as decimal strings.
     */
    private ArrayList<Byte> stAdd = new ArrayList<Byte>();
    private ArrayList<String> staddress = new ArrayList<String>();
    /**
     * Gets one byte per matching reply; after the eighth byte the bytes are logged as hex and the
     * list is emptied, so at most seven bytes wait between replies.
     */
    private ArrayList<Byte> identity = new ArrayList<Byte>();
    /**
     * Hex strings of 8-byte IDs taken from control feedback frames whose second byte has its top
     * bit set.
     */
    private ArrayList<String> idArr = new ArrayList<String>();
    private int finalAdd = 0;
    /**
     * Set to 0..63 from the getPbAdd reply, or to 64 when that reply byte is 0xFF; getFlag also
     * compares against it to pick which 0x13 device counts as PbBLE.
     */
    private int shortAdd = 0;   //pb short address

    /**
     * Short address of the last lamp in BaseApplication.mItems when onAddressingFinished ran; 0xBF
     * replies are compared against it to detect the end of the readout.
     */
    private int lastLampAddress = 0;//灯具的地址

    private byte[] arrayAdd;
    private byte[] arrayResult;
    private String Id;

    /**
     * Group membership flags 0..15 for one lamp: the 0xC0 reply fills 0..7, the 0xC1 reply fills
     * 8..15, and then the array is reset.
     */
    byte[] lampGroup = new byte[16];
    /**
     * Four group slots of a push button, filled either by replies to queries 32..35 or by one
     * BLE_GROUPS reply; they are joined with commas and reset after use.
     */
    String[] pbGroup = new String[4];
    String msGroup = "";

    /**
     * Fixed list row for the push button behind the connection; its flag 19 (0x13) lets getFlag
     * report it as PbBLE when its address equals shortAdd.
     */
    private DaliAddressingItem pbItem = new DaliAddressingItem();
    /**
     * Lamps only, as picked by init from BaseApplication.mItems; the list adapter and both sort
     * buttons work on this list.
     */
    private List<DaliAddressingItem> initDevices;

    private Handler viewHandler;

    /**
     * Set while onAddressingFinished is issuing group queries and cleared when its loop ends.
     */
    private boolean sendGroupCMD = false;
    private boolean mConnectedFlag = false;
    private boolean mDaliInitAddress = false;
    /**
     * Set when the push button's short address matches an address collected in stAdd, or when its
     * address query returned 0xFF.
     */
    private boolean isAddConfused = false;
    /**
     * Set by the 0xBF reply from lastLampAddress and cleared after onPause has saved.
     */
    private boolean isFinished = false;
    private boolean groupChanged = false;
    /**
     * Set once the addressing button has been pressed; onPause saves only when this and isFinished
     * are both set.
     */
    private boolean isAddressed = false;
    private boolean isGroup = false;

    /**
     * Copied from SceneModeActivity.instance in onCreate and replaced by the bound instance once
     * onServiceConnected runs; set to null by onDestroy and onServiceDisconnected.
     */
    public BleService mBleService;
    /**
     * Characteristic used for every write here; it is copied from SceneModeActivity.instance and
     * assigned again by getCustomCharacteristic after service discovery.
     */
    public BluetoothGattCharacteristic mBegCharacteristic;
    private ScanDeviceListAdapter mAdapter;
    private DaliStackProcessTask mDaliStackProcessTask;
    private RotateLoading rotateLoading;

    private FloatingActionMenu addExpend;
    private FloatingActionButton locationSort;
    private FloatingActionButton typeSort;
    private FloatingActionButton groupSort;
    private FloatingActionButton turnShortcut;

    private String mBleDeviceName;
    private String mBleDeviceAddress;
    private List<Device> mDevices;
    /**
     * Address of the device whose group queries were written most recently.
     */
    private byte lastQueriedAddress;

    private RelativeLayout chooseAdd;

    private TitleBar titleBar;

    // scene 0 - 15 get commands
    byte[] getSceneCmds = new byte[]{-80, -79, -78, -77, -76, -75, -74, -73, -72, -71, -70, -69, -68, -67, -66, -65};
    /**
     * Scene i is marked here when a reply to getSceneCmds[i] reports a level that maps to 0..100;
     * saveUserData stores one entry per marked scene.
     */
    boolean[] scenes = new boolean[16];

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The bound service replaces the borrowed one. If initialize fails, the activity is
            // finished, and the connect request below is still made.
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                Log.e("", "Unable to initialize Bluetooth");
                finish();
            }
            // Automatically connects to the device upon successful start-up
            // initialization.
            mBleService.connect(mBleDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };

    // Handles various events fired by the Service.
// ACTION_GATT_CONNECTED: connected to a GATT server.
// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
// ACTION_GATT_SERVICE_DISCOVERED: discovered GATT services.
// ACTION_DATA_AVAILABLE: received data from the device. This can be a
// result of read or notification operations.
// ACTION_GATT_CONNECT_FAILED: connecting to the GATT server failed.
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.bridanix.ble.begble.ACTION_GATT_CONNECTED".equals(action)) {
                mConnectedFlag = true;
                // Lets the options menu be rebuilt so that it reflects the new mConnectedFlag.
                invalidateOptionsMenu();

                // Attempts to discover services after successful connection.
                mBleService.discoverServices();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // On disconnect the spinner stops, the controls come back after enableUi's
                // 3-second delay, and the reconnect dialog is shown.
                mConnectedFlag = false;
                invalidateOptionsMenu();
                rotateLoading.stop();
                enableUi();
                setDisconnectDialog();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED".equals(action)) {
                //try to get chara here
                getCustomCharacteristic();

            } else if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {

                // Each payload goes to handelResult first and then to the addressing task;
                // handelResult returns early on null, and the task is only fed non-null data.
                datamain = intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA");
                Log.e(TAG, "data available - " + Constants.bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")));
                System.out.println();
                handelResult(datamain);
                if (intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA") != null) {
                    mDaliStackProcessTask.processData(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
                }
            } else if ("com.bridanix.ble.begble.ACTION_GATT_CONNECT_FAILED".equals(action)) {
                // A failed connect only clears the flag and shows a toast; no retry is made here.
                mConnectedFlag = false;
                invalidateOptionsMenu();
                Toast.makeText(DeviceActivity.this, "connect failed!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Builds the reconnect prompt from the activity_new_scene layout with translated texts. OK
     * returns to MainActivity and finishes this activity, while Cancel only closes the dialog and
     * leaves the disconnected screen open.
     */
    private void setDisconnectDialog() {
        final MostDialog mostDialog = new MostDialog(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog = inflater.inflate(R.layout.activity_new_scene, null);
        mostDialog.setView(dialog);
        mostDialog.show();

        TextView title = dialog.findViewById(R.id.tv_no_device);
        title.setText(DataSet.Translate("LNG_DLG_RECONNECT"));
        TextView alert = dialog.findViewById(R.id.no_avialable_device);
        alert.setText(DataSet.Translate("LNG_DLG_RECONNECT_ALERT"));

        //点击确定
        TextView confirm = dialog.findViewById(R.id.btn_confirm);
        confirm.setText(DataSet.Translate("LNG_DLG_OK"));
        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        cancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostDialog.dismiss();
                Intent intent = new Intent(DeviceActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        //点击取消
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostDialog.dismiss();
            }
        });
    }

    /**
     * Walks every discovered service and ignores all but the one with UUID 0000FFF5-.... Inside
     * it, the characteristic with that same UUID becomes mBegCharacteristic, is read once and gets
     * notifications. Every other characteristic of that service also gets notifications enabled.
     */
    private void getCustomCharacteristic() {
        for (BluetoothGattService gattService : mBleService.getSupportedGattServices()) {
            Log.e("=====", "use the get custom chara");
            if (gattService.getUuid().compareTo(UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB")) == 0) {
                Log.i(TAG, "found service - our custom service");
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().compareTo(UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB")) == 0) {
                        Log.i(TAG, "found characteristic - our custom characteristic - property: " +
                                gattCharacteristic.getProperties());

                        // Every later write in this activity goes through this field.
                        mBegCharacteristic = gattCharacteristic;
                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic
                                .PROPERTY_NOTIFY) != 0) {
                            mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        }
                        mBleService.readCharacteristic(gattCharacteristic);
                        mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic
                                .getDescriptors()) {
                            Log.i(TAG, "found descriptor uuid: " + gattDescriptor.getUuid()
                                    .toString());
                            // 00002902 is the standard Client Characteristic Configuration
                            // descriptor, which governs notifications; finding it leads to another
                            // notification enable call.
                            if (gattDescriptor.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) == 0) {
                                mBleService.setCharacteristicNotification(gattCharacteristic, true);
                            }
                        }
                    } else {
                        mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic
                                .getDescriptors()) {
                            Log.i(TAG, "found descriptor uuid: " + gattDescriptor.getUuid()
                                    .toString());
                            if (gattDescriptor.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) == 0) {
                                mBleService.setCharacteristicNotification(gattCharacteristic, true);
                            }
                        }
                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic
                                .PROPERTY_NOTIFY) != 0) {
                            mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses one notification by testing it against each frame pattern in turn. The tests are
     * independent, so one payload can match several branches. Results go into fields (shortAdd,
     * the group buffers, scenes, isFinished) and, through setItem, into items of
     * BaseApplication.mItems.
     */
    private void handelResult(byte[] result) {
        if (result == null) {
            return;
        }
        // Address report: the header, high nibble 2 in byte 1, and byte 2 not 0xFF. For example,
        // 0x20 in byte 1 gives [2,0] from getDaliCmdType; byte 2 = 5 is then appended, and if
        // shortAdd is also 5, isAddConfused is set.
        if (result.length >= 3 && result[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && getDaliCmdType(result[1])[0] == 2 && result[2] != -1) {
            stAdd.add(result[2]);
            Log.e("stadd------", String.valueOf(stAdd));
            staddress.add(String.valueOf(result[2]));
            // arrayAdd is rebuilt from the whole list each time, so the log shows every address
            // collected so far.
            arrayAdd = new byte[stAdd.size()];
            for (int i = 0; i < stAdd.size(); i++) {
                arrayAdd[i] = stAdd.get(i);
            }
            Log.e("shortadd------", Constants.bytesToHex(arrayAdd));
            for (byte st : stAdd) {
                if (shortAdd == st) {
                    isAddConfused = true;
                    break;
                }
            }
            Log.e("final------", String.valueOf(finalAdd));

        }

        // Reply to the getPbAdd request sent by queryPbAddress(). Bits 1..6 of byte 4 hold the short
        // address, so 0x0B gives (0x0A)/2 = 5, and the result is always 0..63.
        if (result.length >= 5 && result[0] == BegProtocol.CONTROL_CMD_FEEDBACK_HEADER && result[1] == 3 && result[2] == 1 && result[3] == Constants.BLE_SHORT_ADDRESS) {
            shortAdd = (result[4] & 0x7E) / 2;
            // 0xFF means no valid address; 64 lies outside 0..63, so it matches no listed device.
            if (result[4] == -1) {
                shortAdd = 64;
                isAddConfused = true;
            }
            // The fixed push-button row shows the new address at once.
            pbItem.setShortAddress((byte) shortAdd);
            mAdapter.notifyDataSetChanged();
        }

        // Identity bytes: frames whose byte 1 is 34 are left out of this collection.
        if (result.length >= 4 && result[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && result[2] == 2 && result[1] != 34) {
            identity.add(result[3]);
            arrayAdd = new byte[identity.size()];
            for (int i = 0; i < identity.size(); i++) {
                arrayAdd[i] = identity.get(i);
            }
            if (identity.size() == 8) {
                identity.clear();
                Log.e("identity------", Constants.bytesToHex(arrayAdd));
            }
        }
        // (result[1] & 0x80) >> 7 == 1 tests the top bit of byte 1; bytes 2..9 form an 8-byte ID,
        // kept as hex in Id and appended to idArr.
        if(result.length >= 10 && result[0] == BegProtocol.CONTROL_CMD_FEEDBACK_HEADER && (result[1]&0x80)>>7==1){
            Log.e("data",Constants.bytesToHex(result));
            arrayResult = new byte[8];
            byte head = result[1];
            System.arraycopy(result,2,arrayResult,0,8);
            Id = Constants.bytesToHex(arrayResult);
            idArr.add(Id);

            Log.e("id=========",Id);
        }

        // Lamp group replies: byte 5 echoes the query (0xC0 for groups 0..7, 0xC1 for groups
        // 8..15), and byte 3 is the bit mask. The 0xC0 reply must come first, since the 0xC1 reply
        // completes and resets lampGroup.
        if (result.length >= 6 && result[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && result[2] == 2) {
            if (result[5] == -64) {
                // hex2Byte turns the mask into eight 0/1 flags, lowest bit first.
                byte[] arr1 = hex2Byte(result[3] & 0xff);
                System.arraycopy(arr1, 0, lampGroup, 0, 8);
            }
            if (result[5] == -63) {
                byte[] arr2 = hex2Byte(result[3] & 0xff);
                // Byte 4 holds the lamp's address in bits 1..6, decoded the same way as in the
                // getPbAdd reply.
                int shortAdd = (result[4] & 0x7E) / 2;
                System.arraycopy(arr2, 0, lampGroup, 8, 8);
                Log.e("Group" + shortAdd + "===", Arrays.toString(lampGroup));
                ArrayList<String> group = new ArrayList<>();
                boolean flag = false;
                // Example: masks 0x05 and then 0x01 set flags 0, 2 and 8, giving "0,2,8"; when no
                // flag is set, the group text is "*".
                for (int i = 0; i <= 15; i++) {
                    if (lampGroup[i] == 1) {
                        group.add(String.valueOf(i));
                        flag = true;
                    }
                }
                String groups = "";
                if (flag) {
                    groups = StringUtils.join(group, ",");
                } else {
                    groups = "*";
                }
                // Reset so that the next lamp starts from empty flags.
                lampGroup = new byte[16];
                setItem(shortAdd, groups);
            }
        }

        // Push-button group replies: byte 7 echoes the query 32..35, byte 5 is the group, and 16
        // is shown as "BC". Query 35 is sent last by getGroups, so its reply writes all four slots
        // to the device and clears them.
        if (result.length >= 8 && result[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && result[2] == 2) {
            if (result[7] == 32) {
                if (result[5] == 16) {
                    pbGroup[0] = "BC";
                } else {
                    pbGroup[0] = String.valueOf(result[5]);
                }
            }
            if (result[7] == 33) {
                if (result[5] == 16) {
                    pbGroup[1] = "BC";
                } else {
                    pbGroup[1] = String.valueOf(result[5]);
                }
            }
            if (result[7] == 34) {
                if (result[5] == 16) {
                    pbGroup[2] = "BC";
                } else {
                    pbGroup[2] = String.valueOf(result[5]);
                }
            }
            if (result[7] == 35) {
                if (result[5] == 16) {
                    pbGroup[3] = "BC";
                } else {
                    pbGroup[3] = String.valueOf(result[5]);
                }
                // Byte 6 carries the push button's address in these frames.
                int shortAdd = (result[6] & 0x7E) / 2;
                setItem(shortAdd, StringUtils.join(pbGroup, ","));
                Log.e("Group" + shortAdd + "===", Arrays.toString(pbGroup));
                pbGroup = new String[4];
            }

            // Sensor group reply to query 35, marked by byte 5 = 35 and byte 6 = 0xFF. The address
            // comes from shortData, two bytes before the last non-zero byte, and byte 3 is the
            // group, with 16 shown as "BC".
            if (result[5] == 35 && result[6] == -1) {
                msGroup = String.valueOf(result[3]);
                if (result[3] == 16) {
                    msGroup = "BC";
                }
                int shortAdd = (shortData(result) & 0x7E) / 2;
                setItem(shortAdd, msGroup);
            }
        }

        // Reply to getBLEgroups: bytes 4..7 are the four groups of the connection's own push
        // button. They are stored under shortAdd because the frame carries no address.
        if (result.length >= 8 && result[0] == BegProtocol.CONTROL_CMD_FEEDBACK_HEADER && result[1] == 6 && result[2] == 1 && result[3] == Constants.BLE_GROUPS) {
            if (result[4] != (byte) 16) {
                pbGroup[0] = String.valueOf(result[4]);
            } else {
                pbGroup[0] = "BC";
            }
            if (result[5] != (byte) 16) {
                pbGroup[1] = String.valueOf(result[5]);
            } else {
                pbGroup[1] = "BC";
            }
            if (result[6] != (byte) 16) {
                pbGroup[2] = String.valueOf(result[6]);
            } else {
                pbGroup[2] = "BC";
            }
            if (result[7] != (byte) 16) {
                pbGroup[3] = String.valueOf(result[7]);
            } else {
                pbGroup[3] = "BC";
            }
            //for BEG-BLE
            setItem(shortAdd, StringUtils.join(pbGroup, ","));
            Log.e("pbble", StringUtils.join(pbGroup, ","));
            pbGroup = new String[4];
        }

        // The code below reads byte 5, so shorter frames stop here.
        if (result.length < 6) {
            return;
        }

        for (int i = 0; i < getSceneCmds.length; i++) {
            if (result[5] == getSceneCmds[i]) {
                // Byte 5 echoes a query from getSceneCmds, and byte 3 is the level, mapped as
                // 10^((level-1)*3/253 - 1). Level 254 gives 100, and level 1 gives 0.1, rounded to
                // 0. Level 255 gives about 102.8, rounded to 103, so only 255 leaves the scene
                // unmarked.
                int percent = (int) (Math.round(Math.pow(10, ((result[3] & 0xff) - 1) * 3 / 253.0 - 1)));
                if (percent >= 0 && percent <= 100) {
                    scenes[i] = true;
                }
            }
        }

        // 0xBF is the last query sent to a lamp. When it returns for `lastLampAddress`, the last lamp queried
        // in onAddressingFinished, the whole group and scene readout is treated as finished.
        // isFinished then allows onPause to save the results.
        if (result[5] == (byte) 0xBF && (result[4] & 0x7E) / 2 == lastLampAddress) {
            // enableUi gives the controls back after 3 seconds; the spinner is stopped after its
            // own 3-second delay.
            enableUi();
            isFinished = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rotateLoading.stop();
                }
            }, 3000);
        }
    }

    /**
     * Writes the group text to every item in BaseApplication.mItems with this short address; items
     * sharing an address all get it, and no match changes nothing.
     */
    private void setItem(int shortAdd, String targetGroup) {
        for (DaliAddressingItem item : BaseApplication.mItems) {
            if (item.getShortAddress() == shortAdd) {
                item.setGroup(targetGroup);
                Log.e("short===", shortAdd + "..." + "add====" + targetGroup);
            }
        }
    }

    /**
     * Returns the byte just before the last non-zero byte, or 0 for an all-zero array. For {0x10,
     * 0x23, 0x05, 0x00} the last non-zero byte is 0x05, so 0x23 is returned.
     */
    private byte resultData(byte[] data) {
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] != 0) {
                return data[i - 1];
            }
        }
        return 0;
    }

    /**
     * Same scan as resultData but steps back two bytes: for {0x10, 0x23, 0x05, 0x00} it returns
     * 0x10.
     */
    private byte shortData(byte[] data) {
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] != 0) {
                return data[i - 2];
            }
        }
        return 0;
    }

    /**
     * Splits the low eight bits of data into flags, with bytes[k] being bit k; 0xA1 sets bits 0, 5
     * and 7. Callers pass a value masked with 0xff, so each entry is 0 or 1.
     */
    public static byte[] hex2Byte(int data) {
        byte[] bytes = new byte[8];
        bytes[7] = (byte) (data / 128);
        bytes[6] = (byte) (data % 128 / 64);
        bytes[5] = (byte) (data % 64 / 32);
        bytes[4] = (byte) (data % 32 / 16);
        bytes[3] = (byte) (data % 16 / 8);
        bytes[2] = (byte) (data % 8 / 4);
        bytes[1] = (byte) (data % 4 / 2);
        bytes[0] = (byte) (data % 2);
        return bytes;
    }

    /**
     * Splits a byte into its high and low nibbles. The shift keeps the sign, so bytes 0x80..0xFF
     * give a negative high part, and only 0x20..0x2F give a high part of 2.
     */
    private byte[] getDaliCmdType(byte DaliData) {
        // 高4位和低4位
        byte[] result = new byte[2];
        result[0] = (byte) (DaliData >> 4);
        result[1] = (byte) (DaliData & 0x0f);
        return result;
    }

    /**
     * Covers the five actions that mBroadcastReceiver handles.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_CONNECT_FAILED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_devicefragment);
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);
        viewHandler = new Handler();
        // Binding starts the service connection; until onServiceConnected runs, the service copied
        // from SceneModeActivity below is the one used.
        bindService(new Intent(this, BleService.class), mServiceConnection, BIND_AUTO_CREATE);

        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        // The paired device address is the key for all devices and scenes read and saved here.
        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");

        titleBar = findViewById(R.id.title_bar);

        setTop();

        // Service and characteristic are taken from SceneModeActivity.instance, so that activity
        // must have been created and connected first. queryPbAddress and the addressing button write
        // through these.
        mBleService = SceneModeActivity.instance.mBleService;

        mBegCharacteristic = SceneModeActivity.instance.mBegCharacteristic;

        mListView = (ListView) findViewById(R.id.da_scan_device_list);
        scanDevice = (TextView) findViewById(R.id.tv_scan_device);
        scanDevice.setText(DataSet.Translate("LNG_ADDRESSING"));
        /**
         * 智能寻址
         */
        scanDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting a scan marks the run for saving, resets the list to the push-button
                // row, and sends the addressing command without response. The task then reports
                // devices through onAddressingResult and the end of the scan through
                // onAddressingFinished.
                isAddressed = true;
                mAdapter.clearAllItem();
                mAdapter.addNewItem(pbItem);

                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getCmdAddressingWithoutNewInit());
                mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBleService.writeCharacteristic(mBegCharacteristic);
                // disableUi keeps the screen on and blocks the button and list until enableUi
                // runs.
                disableUi();
                rotateLoading.start();
            }
        });

        // The query is written 800 ms later on this thread's looper, after onCreate has built
        // mAdapter, which the reply handling uses.
        queryPbAddress();

        // Must run before init, since init filters the items this call loads.
        setDeviceLists();

        init();

        /**
         * 寻址列表适配器
         */
        mAdapter = new ScanDeviceListAdapter(this, initDevices);

        // The push-button row starts with address shortAdd, which stays 0 until the getPbAdd reply
        // updates it.
        pbItem.setDeviceLocation("?");
        // 设置寻址列表固定项为PBBLE
        pbItem.setFlag((byte) 19);
        pbItem.setShortAddress((byte) shortAdd);
        pbItem.setDeviceType(DataSet.Translate("LNG_BEG_PUSH_BUTTON(BLE)"));
        pbItem.setTypeId("LNG_BEG_PUSH_BUTTON(BLE)");
        mAdapter.addNewItem(pbItem);
        // 设置到列表上
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with flag 8 open the color editor and all others the general editor; the
                // item is passed as the "mposition" extra, and this activity is finished.
                DaliAddressingItem device = (DaliAddressingItem) mAdapter.getItem(position);
                if (device.getFlag() == 8) {
                    Intent intent = new Intent(DeviceActivity.this, DeviceEditColorActivity.class);
                    intent.putExtra("mposition", device);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(DeviceActivity.this, DeviceEditActivity.class);
                    intent.putExtra("mposition", device);
                    startActivity(intent);
                    finish();
                }
                Log.e("finish", "use finish");
            }
        });

        // The task gets this activity both as its context and as the listener for addressing
        // results.
        mDaliStackProcessTask = new DaliStackProcessTask(this, this);
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        // Asks the borrowed service to connect to the paired address at once, without waiting for
        // the binding.
        if (mBleService != null) {
            final boolean result = mBleService.connect(mBleDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
        Log.e("onResume", "oncreate---");

        /*
         * 排序：
         * 1.设备类型
         * 2.location
         * */
        addExpend = (FloatingActionMenu) findViewById(R.id.scene_add_expend);

        // 点击菜单外部时关闭菜单
        addExpend.setClosedOnTouchOutside(true);

        // 点击菜单按钮时展开或收起
        addExpend.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addExpend.toggle(true);
            }
        });

        // 菜单图标切换动画
        createCustomAnimation();

        locationSort = (FloatingActionButton) findViewById(R.id.scene_location_sort);
        // 为按钮添加label
        locationSort.setLabelText(DataSet.Translate("LNG_SORT_LOCATION"));
        // 设置label的文字颜色
        locationSort.setLabelTextColor(Color.BLACK);

        typeSort = (FloatingActionButton) findViewById(R.id.scene_type_sort);
        typeSort.setLabelText(DataSet.Translate("LNG_TYPE_SORT"));
        typeSort.setLabelTextColor(Color.BLACK);

        /**
         * location的排序
         */
        locationSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //先关闭扩展菜单
                addExpend.close(true);
                // Sorting reorders initDevices in place, and a fresh adapter over that list is set
                // on the ListView.
                Collections.sort(initDevices, new LCompara());
                mAdapter = new ScanDeviceListAdapter(DeviceActivity.this, initDevices);
                mAdapter.notifyDataSetChanged();
                mListView.setAdapter(mAdapter);

            }
        });
        typeSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //先关闭扩展菜单
                addExpend.close(true);
                Collections.sort(initDevices, new BCompara());

                mAdapter = new ScanDeviceListAdapter(DeviceActivity.this, initDevices);
                mAdapter.notifyDataSetChanged();
                mListView.setAdapter(mAdapter);
            }
        });
    }

    /**
     * On toggle, the menu icon shrinks to 0.2 scale in 50 ms, then grows back over 150 ms with an
     * overshoot.
     */
    private void createCustomAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(addExpend.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(addExpend.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(addExpend.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(addExpend.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        addExpend.setIconToggleAnimatorSet(set);
    }

    /**
     * Sends the getPbAdd query once after 800 ms; the answer reaches handelResult and sets
     * shortAdd.
     */
    private void queryPbAddress() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbAdd());
                mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBleService.writeCharacteristic(mBegCharacteristic);
            }
        }, 800);
    }

    /**
     * Styles the title bar; its back control returns to SceneModeActivity and finishes this
     * activity.
     */
    private void setTop() {
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));
        titleBar.setLeftImageResource(R.drawable.back_green);
        titleBar.setLeftTextColor(Color.WHITE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceActivity.this, SceneModeActivity.class);
                startActivity(intent);
                finish();
            }
        });
        titleBar.setTitle("Scene Device");
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);
        titleBar.setActionTextColor(Color.WHITE);
    }

    /**
     * Keeps only the items that Constants.getFlag classes as "Lamp"; with an empty
     * BaseApplication.mItems, the list stays empty.
     */
    private void init() {
        initDevices = new ArrayList<>();
        if (BaseApplication.mItems.size() > 0) {
            for (DaliAddressingItem item : BaseApplication.mItems) {
                if (Constants.getFlag(item.getFlag()).equals("Lamp")) {
                    initDevices.add(item);
                }
            }
        }
    }

    /**
     * Replaces BaseApplication.mItems with the devices saved under the paired address; when
     * nothing is saved, the list stays empty.
     */
    private void setDeviceLists() {
        BaseApplication.mItems.clear();
        List<DaliAddressingItem> deviceItems = new ArrayList<>();
        List<DeviceList> deviceLists = DataSet.getDeviceDataResult(mBleDeviceAddress);
        if (deviceLists.size() > 0) {
            for (DeviceList item : deviceLists) {
                DaliAddressingItem daliAddressingItem = new DaliAddressingItem();
                daliAddressingItem.setSerialID(item.SerialID);
                daliAddressingItem.setShortAddress((byte) item.ShortAdd);
                daliAddressingItem.setDeviceType(DataSet.Translate(item.typeId));
                daliAddressingItem.setDeviceLocation(item.Location);
                daliAddressingItem.setGroup(item.Group);
                daliAddressingItem.setFlag(item.flag);
                daliAddressingItem.setTypeId(item.typeId);
                BaseApplication.mItems.add(daliAddressingItem);
            }
        }
    }

    /**
     * 按address保存寻址结果
     * DeviceList
     * SerialID：dali的索引
     * ShortAdd：short地址
     * typeId：设备的typeId
     * Group：组
     * DeviceType：类型
     * Location：位置
     */
    private void saveAddressingResults() {
        //BaseApplication.mItems 是当前寻址到的设备
        List<DeviceList> daliDevices = new ArrayList<>();
        // Copies every current item into a DeviceList; an empty list is still stored, replacing
        // what was saved before.
        if (BaseApplication.mItems.size() > 0) {
            for (DaliAddressingItem i : BaseApplication.mItems) {
                DeviceList item = new DeviceList();
                item.SerialID = i.getSerialID();
                item.ShortAdd = i.getShortAddress();
                item.DeviceType = i.getDeviceType();
                item.Location = i.getDeviceLocation();
                item.Group = i.getGroup();
                item.flag = i.getFlag();
                item.typeId = i.getTypeId();
                daliDevices.add(item);
            }
        }
        // 替换已保存的设备数据
        DataSet.removeDeviceDataResult(mBleDeviceAddress);
        DataSet.addDeviceDataResult(mBleDeviceAddress, daliDevices);
    }

    /**
     * Builds one SceneData per scene marked in scenes and replaces the saved scene list for the
     * paired address.
     */
    private void saveUserData() {
        List<SceneData> sceneData = new ArrayList<>();
        List<SceneData> getData = DataSet.getUserData(mBleDeviceAddress);

        for (int i = 0; i < 16; i++) {
            if (scenes[i] != false) {
                SceneData data = new SceneData();
                data.Number = i;
                data.Name = "Scene " + i;
                // Keeps a name given earlier: a stored entry with the same number replaces the
                // default name, and with several such entries the last one wins.
                for (int k = 0; k < getData.size(); k++){
                    if (getData.get(k).Number == i){
                        data.Name = getData.get(k).Name;
                    }
                }
                sceneData.add(data);
            }
        }
        // Example: scenes 2 and 5 marked, plus a stored {5, "Evening"}, give entries "Scene 2" and
        // "Evening", ordered by ScenesCompara.
        Collections.sort(sceneData, new ScenesCompara());
        DataSet.removeUserData(mBleDeviceAddress);
        DataSet.addUserData(mBleDeviceAddress, sceneData);
    }

    /**
     * Keeps the screen on and blocks the scan button and the list; it does nothing when scanDevice
     * has not been set up yet.
     */
    private void disableUi() {
        if (scanDevice != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            scanDevice.setClickable(false);
            mListView.setEnabled(false);
        }
    }

    /**
     * After 3 seconds, makes the scan button clickable and posts runnableUi on viewHandler to
     * enable the list; the keep-screen-on flag is left as it is.
     */
    private void enableUi() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanDevice != null) {
                    scanDevice.setClickable(true);
                    viewHandler.post(runnableUi);
                }
            }
        }, 3000);

    }

    final Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            mListView.setEnabled(true);
        }
    };

    /**
     * Adds the keep-screen-on window flag when posted.
     */
    final Runnable runnableKeepON = new Runnable() {
        @Override
        public void run() {
            getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Posted by onAddressingFinished to drop the keep-screen-on flag that disableUi set.
     */
    final Runnable runnableKeepOFF = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Maps a device type id to a category; all values not listed give "Unknown". Only 0x13 also
     * depends on the address.
     */
    public String getFlag(byte FlagId, byte shortAdd) {
        String flag;
        switch (FlagId) {
            case (byte) 0xFE:
                flag = "Sensor";
                break;
            case (byte) 0x14:
                flag = "Pb";
                break;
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
                // A 0x13 device at the connection's own push-button address is PbBLE and is
                // queried through getBLEgroups instead of by address.
                if (shortAdd == this.shortAdd) {
                    flag = "PbBLE";
                } else {
                    flag = "Pb";
                }
                break;
            case (byte) 0x15:
                flag = "Sensor";
                break;
            case (byte) 0x16:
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

    /*
     * address means device short address
     * type means device type
     * 根据设备类型发送不同的指令------群组查看
     * */
    private void getGroups(final byte address, final byte type) {
        // Picks the query frames by the device's category; "Unknown" devices get no query.
        sendGroupCMD = true;
        String flag = getFlag(type, address);
        switch (flag) {
            case "Lamp":
                Handler handler4Lamp = new Handler();
                // 0xC0 and 0xC1 read the two group halves, then 0xB0..0xBF read scenes 0..15; the
                // last one, 0xBF, is the reply handelResult waits for.
                final byte[] msgsLamp = new byte[]{
                        -64, -63, -80, -79, -78, -77, -76, -75, -74, -73, -72, -71, -70, -69, -68, -67, -66, -65
                };
                // Each branch posts its writes 50 ms later on the current thread's looper, and the
                // runnable sleeps 80 ms after every write, which holds that thread between frames.
                handler4Lamp.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (byte msg : msgsLamp) {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(address, msg));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic,
                                        true);
                                Thread.sleep(80);
                            }
                            // Recorded only after every frame for this lamp has been written.
                            lastQueriedAddress = address;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, 50);
                break;
            case "Sensor":
            case "SensorSL":
                Handler handlerSensor = new Handler();
                handlerSensor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A sensor is asked once, with query 35; its reply is parsed by the
                            // result[5] == 35 branch of handelResult.
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(address, (byte) 35));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic,
                                    true);
                            Thread.sleep(80);
                            lastQueriedAddress = address;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, 50);
                break;
            case "Pb":
                Handler handlerPb = new Handler();
                // Queries 32..35 return the four group slots; 35 goes last because its reply
                // flushes pbGroup.
                final byte[] msgsPb = new byte[]{
                        32, 33, 34, 35
                };
                handlerPb.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (byte msg : msgsPb) {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(address, msg));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic,
                                        true);
                                Thread.sleep(80);
                            }
                            lastQueriedAddress = address;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, 50);
                break;
            case "PbBLE":
                Handler handlerPbBLE = new Handler();
                handlerPbBLE.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // No address is sent, because this command reads the groups of the
                            // connection's own push button, and the answer comes as a BLE_GROUPS
                            // frame.
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getBLEgroups());
                            Log.e(TAG, "data send - " + Constants.bytesToHex(BegProtocol.ControlCommand.getBLEgroups()));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic,
                                    true);
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, 50);
                break;
            default:
                break;
        }
    }

    @Override
    public void onErrorOccurred(byte[] addr) {
        // An error from the task only gives the controls back after enableUi's delay; the spinner
        // is not stopped here.
        enableUi();
    }

    @Override
    public void onAddressingResult(final DaliAddressingItem item) {
        // Posted to the UI thread, since the adapter must be changed there whatever thread the
        // task calls from.
        DeviceActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.addNewItem(item);
            }
        });
    }

    /**
     * Queries groups for every device. `lastLampAddress` ends as the last lamp in list order, and its 0xBF
     * reply ends the process. With no lamp, `lastLampAddress` stays 0, so a lamp at address 0 or none ends it.
     */
    @Override
    public void onAddressingFinished() {
        //for group get
        //lastLampAddress是灯具的地址
        for (DaliAddressingItem item : BaseApplication.mItems) {
            // Each call only posts its writes, so the runnables for all devices are queued before
            // any runs, each with the same 50 ms delay.
            getGroups(item.getShortAddress(), item.getFlag());
            if (getFlag(item.getFlag(), item.getShortAddress()).equals("Lamp")) {
                lastLampAddress = item.getShortAddress();
            }
        }
        // Cleared once the queries are queued, before they are written.
        sendGroupCMD = false;
        viewHandler.post(runnableKeepOFF);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBleService != null) {
            // On return to the screen, the current service reconnects to the paired address, and
            // the receiver removed in onPause is registered again.
            mBleService.connect(mBleDeviceAddress);
        }
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves only after a run that both started and reached the 0xBF marker, once: the list is
        // cleared below, so a later pause must not save it again. Leaving earlier keeps the stored
        // results unchanged.
        if (isAddressed && isFinished) {
            saveAddressingResults();
            saveUserData();
            isFinished = false;
        }
        // The shared list is emptied on every pause; onCreate reloads it from the saved data.
        BaseApplication.mItems.clear();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running addressing before the service is released; this write must come before
        // mBleService is set to null.
        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getCmdAddressingStop());
        mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBleService.writeCharacteristic(mBegCharacteristic);
        unbindService(mServiceConnection);
        mBleService = null;
        mDaliStackProcessTask.exit();
    }
}
