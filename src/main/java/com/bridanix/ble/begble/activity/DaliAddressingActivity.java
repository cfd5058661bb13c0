/*
 * Runs DALI addressing and group readout for the paired BLE bridge, and lists the devices it
 * finds. It binds BleService, connects to the address saved in SharedUtil, and after service
 * discovery caches the FFF5 characteristic; every outgoing command is sent by setting that one
 * characteristic's value and writing it. Each notification arrives as a broadcast and goes both to
 * handelResult, which parses short addresses, group replies and scene replies into
 * BaseApplication.mItems, and to DaliStackProcessTask, whose listener callbacks add found devices
 * and start the group queries. endFlag and isGroupFinish tell handelResult which reply ends a run,
 * and onPause saves the results to DataSet before it clears the shared list.
 */
package com.bridanix.ble.begble.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.BLEProperty.SceneData;
import com.bridanix.ble.begble.Base.BaseActivity;
import com.bridanix.ble.begble.Base.BaseApplication;
import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.activity.ExtraActivity.ExtraActivity;
import com.bridanix.ble.begble.adapter.DaliDeviceListAdapter;
import com.bridanix.ble.begble.adapter.comparator.AddCompara;
import com.bridanix.ble.begble.adapter.comparator.BCompara;
import com.bridanix.ble.begble.adapter.comparator.LCompara;
import com.bridanix.ble.begble.adapter.comparator.OCompara;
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
import com.bridanix.ble.begble.views.SwitchAsIos;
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
 * Use for Dali addressing
 */
public class DaliAddressingActivity extends BaseActivity implements DaliStackProcessTask.DaliStackProcessTaskListener, SwitchAsIos.AnimationListener {
    private final static String TAG = "BEG-BLE-" + DaliAddressingActivity.class.getSimpleName();

    /**
     * Set to the running activity in onCreate; nothing in this class resets it.
     */
    public static DaliAddressingActivity instance = null;
    private String mBleDeviceName;
    private String mBleDeviceAddress;

    /**
     * Kept in step with the GATT connected, disconnected and connect-failed broadcasts.
     */
    private boolean mConnectedFlag = false;
    /**
     * Set by the switch's animation callbacks; it chooses between the two addressing commands that
     * the addressing button sends.
     */
    private boolean mDaliInitAddress = false;
    private boolean isAddressing = false;

    private ListView mDeviceListLv;
    private DaliDeviceListAdapter mListAdapter;
    private Button mAddressingBtn;
    /**
     * Backing list handed to the adapter; setDeviceLists fills it before the adapter is built.
     */
    private List<DaliAddressingItem> mDevices = new ArrayList<>();
    /**
     * Null until onServiceConnected, and again after onServiceDisconnected or onDestroy.
     */
    public BleService mBleService;
    /**
     * Starts as a placeholder built in onCreate and is replaced by the discovered characteristic.
     * Each command sets its value and then writes it, so a write must follow its own setValue
     * before any other command changes the value.
     */
    public BluetoothGattCharacteristic mBegCharacteristic;

    /**
     * Initializing the Floating ActionButton
     */
    private FloatingActionMenu addExpend;
    private FloatingActionButton locationSort, groupSort, typeSort, turnShortcut;

    /**
     * Last notification payload; the receiver overwrites it on every data broadcast.
     */
    byte[] datamain = new byte[8];
    /**
     * Short addresses reported by DALI feedback packets whose command type nibble is 2.
     * onAddressingFinished searches this list for a free address.
     */
    private ArrayList<Byte> stAdd = new ArrayList<>();
    private ArrayList<String> staddress = new ArrayList<>();
    /**
     * Collects data[3] bytes from matching DALI feedback and is emptied once it holds 8.
     */
    private ArrayList<Byte> identity = new ArrayList<>();
    /**
     * Hex strings of bytes 2 to 9 of control feedback packets that have the top bit of data[1]
     * set.
     */
    private ArrayList<String> idArr = new ArrayList<>();

    /**
     * The first free short address found in onAddressingFinished; runnableText shows it on the
     * push button row.
     */
    private int finalAdd = 0;
    /**
     * The BLE push button's own short address, decoded from its control feedback reply, or 0x40
     * when that reply byte is 0xFF.
     */
    private int shortAdd = 0;
    /**
     * Short address of the last Lamp item seen while loading the list or while finishing
     * addressing.
     */
    private int lastLampAddress = 0;
    private boolean sendGroupCMD = false;
    /**
     * Sixteen 0/1 group flags: slots 0 to 7 come from the 0xC0 reply and slots 8 to 15 from the
     * 0xC1 reply. It is reset after each device's groups are applied.
     */
    byte[] lampGroup = new byte[16];
    /**
     * Four group slots of a push button, filled from its 0x20 to 0x23 replies (or from one BLE
     * group reply) and joined with commas.
     */
    String[] pbGroup = new String[4];
    String msGroup;
    /**
     * List row for the BLE push button itself, with flag 0x13. It is added alone when nothing is
     * stored and at the start of each addressing run.
     */
    DaliAddressingItem pbItem = new DaliAddressingItem();

    /**
     * Set when the push button's address clashes with a reported device address, when its address
     * reply is 0xFF, or when the switch is turned off. It makes onAddressingFinished pick and
     * write a new address for the push button.
     */
    private boolean isAddConfused = false;
    /**
     * Set by stopAll and by the PbBLE end case. Together with isAddressed it lets onPause save the
     * run.
     */
    private boolean isFinished = false;
    /**
     * Read from the launching intent. When true, onCreate refreshes groups and onPause saves the
     * list once.
     */
    private boolean groupChanged = false;
    /**
     * Set by the addressing button and cleared after onPause saves the run.
     */
    private boolean isAddressed = false;
    /**
     * Marks that the final group query has been issued; only the PbBLE end case reads and clears
     * it.
     */
    private boolean isGroupFinish = false;
    /**
     * Starts equal to the push button's flag. onAddressingFinished and the group refresh in
     * onCreate set it to the last (or only) device's flag.
     */
    private byte endFlag = 0x13;

    /**
     * Sixteen query commands matched against data[5] of each reply; the position i of a match
     * marks scene i in scenes.
     */
    byte[] getSceneCmds = {(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3,
            (byte) 0xB4, (byte) 0xB5, (byte) 0xB6, (byte) 0xB7,
            (byte) 0xB8, (byte) 0xB9, (byte) 0xBA, (byte) 0xBB,
            (byte) 0xBC, (byte) 0xBD, (byte) 0xBE, (byte) 0xBF};
    /**
     * Scene presence flags filled by handelResult and written by saveUserData.
     */
    boolean[] scenes = new boolean[16];

    private SwitchAsIos switchButton;
    private String Id;
    private byte[] arrayAdd, arrayResult;
    /**
     * Short address of the device whose group query sequence was written last.
     */
    private byte lastQueriedAddress;
    private RotateLoading rotateLoading;
    private RelativeLayout chooseAdd;
    /**
     * Main-looper handler used to post UI runnables such as runnableUi, runnableKeepOFF and
     * runnableText.
     */
    private Handler viewHandler;
    /**
     * Receives every notification payload after handelResult. It reports back through the listener
     * methods of this class and is stopped in onDestroy.
     */
    private DaliStackProcessTask mDaliStackProcessTask;
    /**
     * Device passed in the mposition extra when a single device's groups changed.
     */
    private DaliAddressingItem groupItem;


    /**
     * Service connection for Ble connect service
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service arrives through its local binder. It is initialized and then asked to
            // connect to the saved address; the connected broadcast then starts service discovery.
            mBleService = ((BleService.LocalBinder) service).getService();
            if(!mBleService.initialize()){
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            mBleService.connect(mBleDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that later code, such as getAdd and onDestroy, can tell that there is no
            // bound service.
            mBleService = null;
        }
    };

    /**
     * Handles various events fired:
     * 1. service connected
     * 2. service disconnected
     * 3. service discovered
     * 4. data arrived notification
     * 5. connect failed
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action strings here must match the ones added in makeIntentFilter, or the
            // matching branch never runs.
            final String action = intent.getAction();
            if ("com.bridanix.ble.begble.ACTION_GATT_CONNECTED".equals(action)) {
                mConnectedFlag = true;
                invalidateOptionsMenu();
                // The result comes back as the service-discovered broadcast, which caches the
                // characteristic.
                mBleService.discoverServices();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnectedFlag = false;
                invalidateOptionsMenu();
                // A lost link ends any run: the spinner stops, the controls come back, and the
                // user is offered a reconnect.
                rotateLoading.stop();
                enableUi();
                setDisconnectDialog();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED".equals(action)) {
                //enumerate the services
                getCustomCharacteristic();
            } else if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                datamain = intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA");
                Log.e(TAG, "data available - " + bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")));
                System.out.println();
                // handelResult first cancels the pending timeOut; it is then re-armed, so the
                // spinner stops only after 30 seconds with no data.
                handelResult(datamain);
                timeHandler.postDelayed(timeOut, 30000);

                if(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")!=null) {
                    // The same payload also feeds the stack task, which drives the addressing
                    // callbacks.
                    mDaliStackProcessTask.processData(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
                }
            } else if ("com.bridanix.ble.begble.ACTION_GATT_CONNECT_FAILED".equals(action)) {
                mConnectedFlag = false;
                invalidateOptionsMenu();
                Toast.makeText(DaliAddressingActivity.this, "connect failed!", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Reuses the activity_new_scene layout with translated texts. OK returns to MainActivity and
     * closes this screen; Cancel only dismisses the dialog and leaves this screen disconnected.
     */
    private void setDisconnectDialog() {
        final MostDialog mostDialog = new MostDialog(this);
        View views = LayoutInflater.from(DaliAddressingActivity.this).inflate(R.layout.activity_new_scene,null);
        mostDialog.setView(views);
        mostDialog.show();
        TextView wirelessView=(TextView)views.findViewById(R.id.tv_no_device);
        wirelessView.setText(DataSet.Translate("LNG_DLG_RECONNECT"));
        TextView noWirelessText=(TextView)views.findViewById(R.id.no_avialable_device);
        noWirelessText.setText(DataSet.Translate("LNG_DLG_RECONNECT_ALERT"));
        TextView okView=(TextView)views.findViewById(R.id.btn_confirm);
        okView.setText(DataSet.Translate("LNG_DLG_OK"));
        TextView cancelView=(TextView)views.findViewById(R.id.btn_cancel);
        cancelView.setText(DataSet.Translate("LNG_DLG_CANCEL"));
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostDialog.dismiss();
                Intent intent = new Intent(DaliAddressingActivity.this, MainActivity.class);
                startActivity(intent);
                DaliAddressingActivity.this.finish();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostDialog.dismiss();
            }
        });
    }

    /**
     * Lists exactly the five actions that mBroadcastReceiver tests; both places must change
     * together.
     */
    private final IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_CONNECT_FAILED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Parses one notification. The if-blocks are independent, so a single packet can match several
     * of them. After parsing, the switch on endFlag's kind decides whether this reply ends the
     * run. data[2] != -1 compares against 0xFF, since Java bytes are signed.
     */
    private void handelResult(byte[] data) {
        timeHandler.removeCallbacks(timeOut);

        // getDaliCmdType shifts the signed byte, so only data[1] values 0x20 to 0x2F give a high
        // nibble of 2.
        if (data[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && getDaliCmdType(data[1])[0] == 0x02 && data[2] != -1) {
            stAdd.add(data[2]);
            staddress.add(String.valueOf(data[2]));
            arrayAdd = new byte[stAdd.size()];

            for (int i = 0; i < stAdd.size(); i++) {
                arrayAdd[i] = stAdd.get(i);
            }
            // Compares the push button's address with every reported address. For example, with
            // shortAdd 5 and a report of 5, isAddConfused becomes true and the push button is
            // readdressed at the end.
            for (byte address : stAdd) {
                if (shortAdd == address) {
                    isAddConfused = true;
                    break;
                }
            }
        }

        if (data[0] == BegProtocol.CONTROL_CMD_FEEDBACK_HEADER && data[1] == 0x03 && data[2] == 0x01 && data[3] == 0x09) {
            // Bits 1 to 6 of data[4] hold the address. For example, 0x0B & 0x7e gives 0x0A, and
            // dividing by 2 gives 5. The reply 0xFF gives 0x40, one past the 0 to 63 range, and is
            // marked as confused.
            shortAdd = ((data[4] & 0x7e) / 2);
            if (data[4] == -1) {
                shortAdd = 0x40;
                isAddConfused = true;
            }

            pbItem.setShortAddress((byte) shortAdd);
            mListAdapter.notifyDataSetChanged();
        }

        // Keeps a rolling window of data[3] bytes that restarts after the eighth one.
        if (data[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && data[2] == 0x02 && (data[1] != 0x22)) {
            identity.add(data[3]);
            arrayAdd = new byte[identity.size()];
            for (int i = 0; i < identity.size(); i++) {
                arrayAdd[i] = identity.get(i);
            }
            if (identity.size() == 8) {
                identity.clear();
            }
        }

        if (data[0] == BegProtocol.CONTROL_CMD_FEEDBACK_HEADER && (data[1] & 0x80) >> 7 == 0x01) {
            // Requires a packet of at least 10 bytes, since 8 bytes are copied from index 2.
            arrayResult = new byte[8];
            System.arraycopy(data, 2, arrayResult, 0, arrayResult.length);
            Id = bytesToHex(arrayResult);
            idArr.add(Id);
        }

        // Query replies: data[5] echoes the query command, and data[3] holds the answer.
        if (data[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && data[2] == 0x02) {

            if (data[5] == (byte) 0xc0) {
                // Low group byte expanded LSB first into slots 0 to 7. For example, 0x05 sets
                // slots 0 and 2.
                byte[] result0 = hex2Byte(data[3] & 0xff);
                System.arraycopy(result0, 0, lampGroup, 0, result0.length);
            }

            // The 0xC1 reply completes a lamp, so getGroups must send 0xC0 before 0xC1. For
            // example, 0x05 followed by 0x01 gives "0,2,8"; no set bits gives "*".
            if (data[5] == (byte) 0xc1) {
                byte[] result1 = hex2Byte(data[3] & 0xff);
                int address = (data[4] & 0x7e) / 2;
                System.arraycopy(result1, 0, lampGroup, 8, result1.length);
                Log.e("Group" + address + "===", Arrays.toString(lampGroup));
                ArrayList<String> temp = new ArrayList<>();
                boolean haveGroup = false;
                for (int index = 0; index <= 15; index++) {
                    if (lampGroup[index] == 0x01) {
                        temp.add(String.valueOf(index));
                        haveGroup = true;
                    }
                }

                String group;
                if (haveGroup) {
                    group = StringUtils.join(temp, ",");
                } else {
                    group = "*";
                }

                // Cleared so that the next lamp's bits start from zero.
                lampGroup = new byte[16];
                setItem(address, group);
                Log.e("Group" + address + "===", group);
            }

            /**
             * pb
             */
            if (data[7] == 0x20) {
                if (data[5] == (byte) 0x10) {
                    pbGroup[0] = "BC";
                } else {
                    pbGroup[0] = String.valueOf(data[5]);
                }
            }
            if (data[7] == 0x21) {
                if (data[5] == (byte) 0x10) {
                    pbGroup[1] = "BC";
                } else {
                    pbGroup[1] = String.valueOf(data[5]);
                }
            }
            if (data[7] == 0x22) {
                if (data[5] == (byte) 0x10) {
                    pbGroup[2] = "BC";
                } else {
                    pbGroup[2] = String.valueOf(data[5]);
                }
            }
            // 0x23 is the last of the four queries, so this reply joins the slots and applies them
            // to the address taken from data[6]. StringUtils.join writes a slot left null as an
            // empty string, as in "1,BC,,4".
            if (data[7] == 0x23) {
                if (data[5] == (byte) 0x10) {
                    pbGroup[3] = "BC";
                } else {
                    pbGroup[3] = String.valueOf(data[5]);
                }
                int address = (data[6] & 0x7e) / 2;
                setItem(address, StringUtils.join(pbGroup, ","));
                Log.e("Group" + address + "===", Arrays.toString(pbGroup));
                pbGroup = new String[4];
                Log.e("Group" + address + "===", "11111");
            }

            // A sensor's reply: the group in data[3] (0x10 as BC), with the address taken from
            // shortData.
            if (data[5] == (byte) 0x23 && data[6] == (byte) 0xFF) {
                msGroup = String.valueOf(data[3]);
                if (data[3] == 0x10) {
                    msGroup = "BC";

                }
                int address = (shortData(data) & 0x7e) / 2;
                setItem(address, msGroup);
                Log.e("Group" + address + "===", msGroup);
            }
        }

        /**
         * pb
         */
        if (data[0] == BegProtocol.CONTROL_CMD_FEEDBACK_HEADER && data[1] == 0x6 && data[2] == 0x1 && data[3] == 0xb) {

            if (data[4] != 0x10) {
                pbGroup[0] = String.valueOf(data[4]);
            } else {
                pbGroup[0] = "BC";
            }
            if (data[5] != 0x10) {
                pbGroup[1] = String.valueOf(data[5]);
            } else {
                pbGroup[1] = "BC";
            }
            if (data[6] != 0x10) {
                pbGroup[2] = String.valueOf(data[6]);
            } else {
                pbGroup[2] = "BC";
            }
            if (data[7] != 0x10) {
                pbGroup[3] = String.valueOf(data[7]);
            } else {
                pbGroup[3] = "BC";
            }
            setItem(shortAdd, StringUtils.join(pbGroup, ","));
            Log.e("Group" + shortAdd + "===", Arrays.toString(pbGroup));
            Log.e("Group" + "===", "22222");

            pbGroup = new String[4];
        }

        // Reply levels are mapped with percent = round(10^((level-1)*3/253 - 1)). For example,
        // level 254 gives 10^2 = 100 and level 1 gives 0. Level 255 (0xFF) gives about 103, which
        // is out of range, so that scene stays unmarked.
        for (int i = 0; i < getSceneCmds.length; i++) {
            if (data[5] == getSceneCmds[i]) {

                double d0 = ((double) (data[3] & 0xff) - 1) * 3 / 253;
                int percent = (int) Math.round(Math.pow(10, d0 - 1));

                if (percent >= 0 && percent <= 100) {
                    scenes[i] = true;
                }
            }
        }

        Log.e("now end====", String.valueOf(endFlag));

        // Picks the reply that ends a run by the kind of endFlag. Lamp ends on the 0xBF reply, the
        // last lamp query. Pb and PbOLD end on 0x23 in data[7], and the sensor kinds on 0x23 in
        // data[5]. PbBLE ends on any packet once isGroupFinish is set.
        switch (Constants.getFlag(endFlag)) {
            case "Lamp":
                if (data[5] == (byte) 0xbf) {
                    stopAll();
                }
                break;
            case "PbOLD":
            case "Pb":
                if (data[7] == (byte) 0x23) {
                    stopAll();
                }
                break;
            case "Sensor":
                if (data[5] == (byte) 0x23) {
                    stopAll();
                }
                break;
            case "SensorSL":
                if (data[5] == (byte) 0x23) {
                    stopAll();
                }
                break;
            case "PbBLE":
                if (isGroupFinish) {
                    enableUi();
                    isFinished = true;
                    isGroupFinish = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rotateLoading.stop();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Ends a run: the controls come back, isFinished lets onPause save, and the spinner stops.
     */
    private void stopAll() {
        enableUi();
        isFinished = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rotateLoading.stop();
            }
        });
    }

    /**
     * Every item in the shared list with this address gets the group, so duplicate addresses all
     * change together.
     */
    private void setItem(int shortAddress, String group) {
        for (final DaliAddressingItem item : BaseApplication.mItems) {
            if (item.getShortAddress() == shortAddress) {
                item.setGroup(group);
                Log.e("short===", shortAddress + "...add====" + group);
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Scans from the end for the last non-zero byte and returns the byte two places before it. For
     * example, with data[5]=0x23, data[6]=0xFF and zeros after it, the result is data[4]. An
     * all-zero array gives 0.
     */
    private byte shortData(byte[] bytes) {
        byte t = 0;
        int index;
        for (index = bytes.length - 1; index >= 0; index--) {
            if (bytes[index] != 0) {
                t = bytes[index - 2];
                break;
            }
        }
        return t;
    }

    /**
     * Splits the low 8 bits into 0/1 values, LSB first. For example, 0xA0 sets bytes[5] and
     * bytes[7]. Callers mask with 0xff so that bytes[7] stays 0 or 1.
     */
    public static byte[] hex2Byte(int hex) {
        byte[] bytes = new byte[8];
        bytes[7] = (byte) (hex / 128);
        bytes[6] = (byte) ((hex % 128) / 64);
        bytes[5] = (byte) ((hex % 64) / 32);
        bytes[4] = (byte) ((hex % 32) / 16);
        bytes[3] = (byte) ((hex % 16) / 8);
        bytes[2] = (byte) ((hex % 8) / 4);
        bytes[1] = (byte) ((hex % 4) / 2);
        bytes[0] = (byte) (hex % 2);
        return bytes;
    }

    /**
     * Returns the high and low nibbles. The shift is arithmetic, so 0x92 gives -7 rather than 9 in
     * result[0].
     */
    private byte[] getDaliCmdType(byte cmd) {
        final byte[] result = new byte[2];
        result[0] = (byte) (cmd >> 4);
        result[1] = (byte) (cmd & 0x0F);
        return result;
    }
    /**
     * Enumerate the custom service/characteristic and cache the properties
     * Here we enable the notification for the custom data receiving characteristic and obtain
     * its handle
     *
     * For the writing message to dali lighting module, we handle it via characteristic updating
     * inner each functional method
     *
     */
    private void getCustomCharacteristic() {
        // The service and the data characteristic share one UUID. 0x2902 is the standard client
        // characteristic configuration descriptor.
        UUID SERVICE_DATA = UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB");
        UUID DATA_RECEIVE_CHARACT = UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB");
        UUID DESCRIPTOR_CHARACT = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        // The matching characteristic replaces the placeholder in mBegCharacteristic and is read
        // with notifications on. Every other characteristic of that service also gets
        // notifications enabled.
        for (BluetoothGattService service : mBleService.getSupportedGattServices()) {
            Log.e("=====","use the get custom chara");
            if(service.getUuid().compareTo(SERVICE_DATA) == 0){
                Log.i(TAG, "found service - our custom service");
                for(BluetoothGattCharacteristic charact : service.getCharacteristics()){
                    if(charact.getUuid().compareTo(DATA_RECEIVE_CHARACT) == 0) {
                        Log.i(TAG, "found characteristic - our custom characteristic - property: " + charact.getProperties());
                        mBegCharacteristic = charact;
                        if((charact.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0){
                            mBleService.setCharacteristicNotification(charact, true);
                        }
                        mBleService.readCharacteristic(charact);
                        mBleService.setCharacteristicNotification(charact, true);
                        for(BluetoothGattDescriptor descriptor : charact.getDescriptors()){
                            Log.i(TAG, "found descriptor uuid: " + descriptor.getUuid().toString());
                            if(descriptor.getUuid().compareTo(DESCRIPTOR_CHARACT) == 0){
                                mBleService.setCharacteristicNotification(charact, true);
                            }
                        }
                    }else {
                        mBleService.setCharacteristicNotification(charact, true);
                        for(BluetoothGattDescriptor descriptor : charact.getDescriptors()){
                            Log.i(TAG, "found descriptor uuid: " + descriptor.getUuid().toString());
                            if(descriptor.getUuid().compareTo(DESCRIPTOR_CHARACT) == 0){
                                mBleService.setCharacteristicNotification(charact, true);
                            }
                        }
                        if((charact.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0){
                            mBleService.setCharacteristicNotification(charact, true);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dali_adressing);
        ((TextView) findViewById(R.id.tx_unaddressed)).setText(DataSet.Translate("LNG_INIT_DEVICES"));
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);
        chooseAdd = (RelativeLayout) findViewById(R.id.choose_address);
        switchButton = (SwitchAsIos) findViewById(R.id.switch_foo1);
        switchButton.setAnimationListener(this);
        switchButton.setChecked(true);

        // Starts each visit with no scenes seen, so saveUserData keeps only scenes reported during
        // this visit.
        for (int i = 0; i < 16; i++) {
            scenes[i] = false;
        }

        Intent intent = getIntent();
        // Extras set when returning from a group edit: the item that changed, and whether every
        // device needs a refresh.
        groupChanged = intent.getBooleanExtra("groupChanged", false);
        Log.e("groupchange =======", String.valueOf(groupChanged));
        if (groupChanged) {
            groupItem = intent.getParcelableExtra("mposition");
            groupAll = intent.getBooleanExtra("groupAll", false);
        }

        chooseAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row toggles the switch; the switch's animation callbacks then set
                // mDaliInitAddress.
                if (switchButton.isChecked()) {
                    switchButton.setChecked(false);
                } else {
                    switchButton.setChecked(true);
                }
            }
        });

        viewHandler = new Handler();
        instance = this;
        // The address must be read first: setDeviceLists loads by it, and the name stored under it
        // becomes the title in setTop.
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        mBleDeviceName = SharedUtil.getPreferStr(mBleDeviceAddress);

        setDeviceLists();
        setTop();
        // Gives writes an object before discovery; getCustomCharacteristic replaces it with the
        // device's characteristic.
        mBegCharacteristic = new BluetoothGattCharacteristic(
                UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);

        mAddressingBtn = (Button) findViewById(R.id.da_start_addressing);
        mAddressingBtn.setText(DataSet.Translate("LNG_ADDRESSING"));
        mAddressingBtn.setOnClickListener(new View.OnClickListener() {
            // Starts a run. The list is reduced to the push button row, stAdd is emptied, the push
            // button's address is requested, and a 30-second timeout is armed. One second later,
            // the addressing command chosen by the switch state is written.
            @Override
            public void onClick(View v) {
                isAddressed = true;
                addExpend.close(true);
                mListAdapter.clearAllItem();
                mListAdapter.addNewItem(pbItem);
                mListAdapter.notifyDataSetChanged();
                stAdd.clear();
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbAdd());
                mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBleService.writeCharacteristic(mBegCharacteristic);

                timeHandler.postDelayed(timeOut, 30000);
                if (mDaliInitAddress) {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getCmdAddressingWithoutNewInit());
                    Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        public void run() {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getCmdAddressingWithoutNewInit());
                            mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            mBleService.writeCharacteristic(mBegCharacteristic);
                        }
                    }, 1000);
                } else {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getCmdAddressingNewInit());
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getCmdAddressingNewInit());
                            mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            mBleService.writeCharacteristic(mBegCharacteristic);
                        }
                    }, 1000);
                }
                disableUi();
                rotateLoading.start();

            }

        });
        // This write runs 800 ms later, once mBleService is bound, unless the screen is gone.
        getAdd();

        // Needs mDevices already filled by setDeviceLists, which ran above.
        mDeviceListLv = (ListView) findViewById(R.id.da_founded_device_list);
        mListAdapter = new DaliDeviceListAdapter(this, mDevices);


        // The push button row shows "?" as its location until addresses are known. shortAdd is
        // still 0 here, so the row is updated when the address reply arrives.
        pbItem.setDeviceLocation("?");
        pbItem.setFlag((byte) 0x13);
        pbItem.setShortAddress((byte) shortAdd);
        pbItem.setDeviceType(DataSet.Translate("LNG_BEG_PUSH_BUTTON(BLE)"));
        pbItem.setTypeId("LNG_BEG_PUSH_BUTTON(BLE)");

        // Stored devices are shown; with none stored, only the push button row appears.
        if (BaseApplication.mItems.size() > 0) {
            for (DaliAddressingItem item : BaseApplication.mItems) {
                mListAdapter.addNewItem(item);
                mListAdapter.notifyDataSetChanged();
            }
        } else if (BaseApplication.mItems.size() == 0) {

                    mListAdapter.addNewItem(pbItem);
                    mListAdapter.notifyDataSetChanged();

        }
        mListAdapter.notifyDataSetChanged();

        mDeviceListLv.setAdapter(mListAdapter);

        mDeviceListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Chooses the detail screen by kind and exact flag. Lamp 0x07 and 0x08 and Sensor
                // 0x65 get their own screens, and PbBLE goes to the BLE screen only for this push
                // button's address. Unknown kinds show a toast and stay here.
                final DaliAddressingItem deviceItem = (DaliAddressingItem) mListAdapter.getItem(i);
                Intent intent = new Intent();
                switch (Constants.getFlag(deviceItem.getFlag())) {
                    case "Lamp":
                        if(deviceItem.getFlag()==(byte)0x07){
                            intent = new Intent(DaliAddressingActivity.this, SwitchActivity.class);
                        } else if(deviceItem.getFlag()==(byte)0x08){
                            intent = new Intent(DaliAddressingActivity.this, ColorLampActivity.class);
                        } else{
                            intent = new Intent(DaliAddressingActivity.this, FluorescentLampActivity.class);
                        }
                        break;
                    case "Sensor":
                        if(deviceItem.getFlag()==(byte)0x65){
                            intent = new Intent(DaliAddressingActivity.this, MultiSensorActivity.class);
                        }else {
                            intent = new Intent(DaliAddressingActivity.this, DeviceDeatilActivity.class);
                        }
                        break;
                    case "Pb":
                        intent = new Intent(DaliAddressingActivity.this, PushButtonCDActivity.class);
                        break;
                    case "PbOLD":
                        intent = new Intent(DaliAddressingActivity.this, PushButtonActivity.class);
                        break;
                    case "PbBLE":
                        if (deviceItem.getShortAddress()==shortAdd){
                            intent = new Intent(DaliAddressingActivity.this, BlePushButtonActivity.class);
                        }else{
                            intent = new Intent(DaliAddressingActivity.this, PushButtonActivity.class);
                        }

                        break;
                    case "SensorSL":
                        intent = new Intent(DaliAddressingActivity.this, MultiSensorActivity.class);
                        break;
                    default:
                        Toast.makeText(DaliAddressingActivity.this, "No such type!", Toast.LENGTH_SHORT).show();
                        intent = null;
                        break;
                }
                // The detail screen gets the item, the bridge name and the address, and this
                // screen finishes, so onPause saves first.
                if (intent != null) {
                    intent.putExtra("mposition", deviceItem);
                    intent.putExtra("com.bridanix.ble.begble.EXTRAS_DEVICE_NAME", mBleDeviceName);
                    intent.putExtra("com.bridanix.ble.begble.EXTRA_DEVICE_ADDRESS", mBleDeviceAddress);
                    mBleService.readCharacteristic(mBegCharacteristic);
                    mBroadcastReceiver.onReceive(DaliAddressingActivity.this, intent);
                    mBleService.sendBroadcast(intent);
                    startActivity(intent);
                    finish();
                }
            }
        });
//Initializing the Floating ActionButton
        addExpend = (FloatingActionMenu) findViewById(R.id.fa_add_expend);
        // A touch outside the open menu closes it.
        addExpend.setClosedOnTouchOutside(true);

        addExpend.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addExpend.toggle(true);
            }
        });

        createCustomAnimation();

        locationSort = (FloatingActionButton) findViewById(R.id.location_sort);
        locationSort.setLabelText(DataSet.Translate("LNG_SORT_LOCATION"));
        locationSort.setLabelTextColor(Color.BLACK);// set the font color
        groupSort = (FloatingActionButton) findViewById(R.id.group_sort);
        groupSort.setLabelText(DataSet.Translate("LNG_SORT_GROUP"));
        groupSort.setLabelTextColor(Color.BLACK);
        typeSort = (FloatingActionButton) findViewById(R.id.type_sort);
        typeSort.setLabelText(DataSet.Translate("LNG_TYPE_SORT"));
        typeSort.setLabelTextColor(Color.BLACK);
        turnShortcut = (FloatingActionButton) findViewById(R.id.turn_shortcut);
        turnShortcut.setLabelText(DataSet.Translate("LNG_GROUP_WIZARD"));
        turnShortcut.setLabelTextColor(Color.BLACK);
        // Each sort runs on both the shared list and the adapter's list with the same comparator,
        // so the saved order and the shown order match.
        locationSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addExpend.close(true);
                LCompara sort = new LCompara();
                Collections.sort(BaseApplication.mItems, sort);
                Collections.sort(mListAdapter.mListItems, sort);
                mListAdapter.notifyDataSetChanged();
            }

        });
        groupSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addExpend.close(true);
                OCompara sort = new OCompara();
                Collections.sort(BaseApplication.mItems, sort);
                Collections.sort(mListAdapter.mListItems, sort);
                mListAdapter.notifyDataSetChanged();
            }

        });
        typeSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addExpend.close(true);
                BCompara sort = new BCompara();
                Collections.sort(BaseApplication.mItems, sort);
                Collections.sort(mListAdapter.mListItems, sort);
                mListAdapter.notifyDataSetChanged();
            }

        });
        // A copy of the list is passed, because onPause clears BaseApplication.mItems when this
        // screen is covered.
        turnShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addExpend.close(true);
                Intent intent = new Intent(DaliAddressingActivity.this, ExtraActivity.class);
                ArrayList<DaliAddressingItem> extraItems = new ArrayList<>();
                extraItems.addAll(BaseApplication.mItems);
                intent.putParcelableArrayListExtra("items",extraItems);
                startActivity(intent);
            }

        });

        // Binding is asynchronous; the connect call normally happens in onServiceConnected.
        bindService(new Intent(this, BleService.class), mServiceConnection, BIND_AUTO_CREATE);
        // Created before any data broadcast can arrive, since the receiver passes every payload to
        // it.
        mDaliStackProcessTask = new DaliStackProcessTask(this, this);
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        if (mBleService != null) {
            final boolean result = mBleService.connect(mBleDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
        Log.e("onResume", "oncreate---");
        // One second after creation, group queries are queued for every stored device or only for
        // the changed one. Each getGroups call posts its writes to the main thread, so the devices
        // are queried one after another.
        if (groupChanged) {
            if (groupAll) {
                disableUi();
                rotateLoading.start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int index = 0; index < BaseApplication.mItems.size(); index++) {
                            DaliAddressingItem item = BaseApplication.mItems.get(index);
                            // isGroupFinish and endFlag are set before the last device's request, so
                            // the spinner stops on the final reply of that device's kind (a BLE push
                            // button's only one).
                            if (index == (BaseApplication.mItems.size() - 1)) {
                                isGroupFinish = true;
                                endFlag = item.getFlag();
                            }
                            getGroups(item.getShortAddress(), item.getFlag());
                        }
                    }
                }, 1000);

            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With a single device, that device's kind alone decides which reply ends
                        // the refresh.
                        isGroupFinish = true;
                        endFlag = groupItem.getFlag();
                        getGroups(groupItem.getShortAddress(), groupItem.getFlag());
                    }
                }, 1000);
            }
        }
    }


    /**
     * Define custom animation
     */
    private void createCustomAnimation() {
        // On toggle, the menu icon shrinks to 20% in 50 ms and then grows back in 150 ms with an
        // overshoot.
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
     * Asks for the push button's address after 800 ms; the reply sets shortAdd in handelResult.
     */
    private void getAdd() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Leaving the screen first ran onDestroy, which nulled mBleService: nothing to ask.
                if (mBleService == null) return;
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbAdd());
                mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBleService.writeCharacteristic(mBegCharacteristic);
            }
        }, 800);
    }

    /**
     * Main-looper handler for timeOut. handelResult and the receiver remove the runnable and post
     * it again.
     */
    private Handler timeHandler = new Handler();

    /**
     * Red title bar named after the bridge. The back arrow writes the stop command, which needs a
     * bound service, and then returns to ModeConfigurationActivity.
     */
    private void setTop() {
        TitleBar mTb = (TitleBar) findViewById(R.id.title_bar);
        mTb.setImmersive(true);
        mTb.setBackgroundColor(Color.parseColor("#D32F2F"));
        mTb.setLeftImageResource(R.drawable.back_green);
        mTb.setLeftTextColor(Color.WHITE);
        mTb.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getCmdAddressingStop());
                mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBleService.writeCharacteristic(mBegCharacteristic);
                Intent intent = new Intent(DaliAddressingActivity.this, ModeConfigurationActivity.class);
                startActivity(intent);
                DaliAddressingActivity.this.finish();
            }
        });
        mTb.setTitle(mBleDeviceName);
        mTb.setTitleColor(Color.WHITE);
        mTb.setSubTitleColor(Color.WHITE);
        mTb.setDividerColor(Color.GRAY);
        mTb.setActionTextColor(Color.WHITE);

    }

    @Override
    protected void onUserLeaveHint() {
        Log.d("aeon", "onUserLeaveHint");
        super.onUserLeaveHint();
        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getCmdAddressingStop());
        mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBleService.writeCharacteristic(mBegCharacteristic);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rotateLoading.stop();
            }
        });
        enableUi();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent intent = new Intent(DaliAddressingActivity.this, ModeConfigurationActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Two uppercase hex digits per byte, masked so that negative bytes are not sign-extended. For
     * example, {0x0A, (byte) 0xFF} gives "0AFF".
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        if (mBleService != null) {
            final boolean result = mBleService.connect(mBleDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Results are saved only after a finished addressing run or a group refresh, and once:
        // this must happen before mItems is cleared below, and a later pause (after coming back
        // from the grouping wizard) would save the emptied list.
        if (isAddressed && isFinished) {
            saveAddressingResults();
            saveUserData();
            isAddressed = false;
        }
        // A group refresh is saved whether or not its end reply arrived.
        if (groupChanged) {
            saveAddressingResults();
            groupChanged = false;
        }
        // Emptied on every pause; onCreate rebuilds it from DataSet through setDeviceLists.
        BaseApplication.mItems.clear();
        unregisterReceiver(mBroadcastReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stop command is sent before unbinding, because mBleService is cleared right after;
        // a screen left before binding completes has no service to send it.
        if (mBleService != null) {
            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getCmdAddressingStop());
            mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBleService.writeCharacteristic(mBegCharacteristic);
        }
        unbindService(mServiceConnection);
        mBleService = null;
        // Stops the stack task after the service is released.
        mDaliStackProcessTask.exit();

    }

    /**
     * Keeps the screen on and blocks the button, the list, the switch and the menu while a run is
     * going. Does nothing before the button has been looked up.
     */
    private void disableUi() {
        if (mAddressingBtn != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mAddressingBtn.setClickable(false);
            mDeviceListLv.setEnabled(false);
            switchButton.setClickable(false);
            addExpend.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the button and switch change directly; the list and menu come back through runnableUi
     * on viewHandler. Keep-screen-on is cleared only by runnableKeepOFF.
     */
    private void enableUi() {
        if (mAddressingBtn != null) {
            mAddressingBtn.setClickable(true);
            switchButton.setClickable(true);
            viewHandler.post(runnableUi);
        }
    }

    final Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            mDeviceListLv.setEnabled(true);
            addExpend.close(true);
            addExpend.setVisibility(View.VISIBLE);
        }
    };
    final Runnable runnableKeepON = new Runnable() {
        @Override
        public void run() {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    final Runnable runnableKeepOFF = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Shows the push button's newly chosen address on its row.
     */
    final Runnable runnableText = new Runnable() {
        @Override
        public void run() {
            pbItem.setShortAddress((byte) finalAdd);
            mListAdapter.notifyDataSetChanged();
        }
    };
    /**
     * True when the returning intent asks for every device's groups to be refreshed.
     */
    private boolean groupAll = false;
    /**
     * Posted for 30 seconds after a command or a reply; it restores the controls and stops the
     * spinner if it is still spinning.
     */
    final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            enableUi();
            if (rotateLoading.isStart()) {
                rotateLoading.stop();
            }
        }
    };

    @Override
    public void onErrorOccurred(byte[] errorCmd) {
        Toast.makeText(this, "some error occurred during process dali message: " + errorCmd.toString(), Toast.LENGTH_LONG).show();
        // end addressing process after error occurred
        enableUi();
    }

    @Override
    public void onAddressingResult(final DaliAddressingItem deviceItem) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListAdapter.addNewItem(deviceItem);
                mListAdapter.notifyDataSetChanged();
                Log.e("final item-------", String.valueOf(BaseApplication.mItems));
            }
        });
    }

    /**
     * Posts this device's group queries 50 ms later on the main looper, with an 80 ms sleep
     * between writes, so one device's writes finish before the next device's start. Lamps get 18
     * queries (0xC0, 0xC1, then 0xB0 to 0xBF); sensors get one 0x23 query; push buttons get 0x20
     * to 0x23, in the order that handelResult needs.
     */
    private void getGroups(final byte shortAddress, byte flag) {
        sendGroupCMD = true;


        switch (Constants.getFlag(flag)) {
            case "Lamp":
                Handler handler1 = new Handler();
                final byte[] groupCMDs = {(byte)0xC0, (byte)0xC1, (byte)0xB0, (byte)0xB1, (byte)0xB2, (byte)0xB3,
                        (byte)0xB4, (byte)0xB5, (byte)0xB6, (byte)0xB7,(byte)0xB8, (byte)0xB9,
                        (byte)0xBA, (byte)0xBB, (byte)0xBC, (byte)0xBD, (byte)0xBE, (byte)0xBF} ;

                handler1.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            for (byte groupCMD : groupCMDs) {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(shortAddress, groupCMD));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(80);
                            }
                            lastQueriedAddress = shortAddress;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }, 50);

                break;
            // The empty Sensor case falls through, so both sensor kinds send the same single
            // query.
            case "Sensor":

            case "SensorSL":
                Handler nowHandler = new Handler();

                nowHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(shortAddress, (byte) 0x23));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            Thread.sleep(80);
                            lastQueriedAddress = shortAddress;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }, 50);
                break;

            case "PbBLE":
                // Only this bridge's own push button gets getBLEgroups, whose reply is parsed by
                // the 06 01 0b block; any other PbBLE device is queried like a Pb.
                if (shortAddress == shortAdd) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getBLEgroups());
                                Log.e(TAG, "data send - " + bytesToHex(BegProtocol.ControlCommand.getBLEgroups()));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(80);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }, 50);
                } else {
                    Handler handler3 = new Handler();
                    final byte[] pbsGroupCMDs = {(byte) 0x20, (byte) 0x21, (byte) 0x22, (byte) 0x23};

                    handler3.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                for (byte pbsCMD : pbsGroupCMDs) {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(shortAddress, pbsCMD));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(80);
                                }
                                lastQueriedAddress = shortAddress;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }, 50);
                }
                break;
            case "PbOLD":
            case "Pb":
                Handler nextHandler = new Handler();
                final byte[] pbGroupCMDs = {(byte)0x20, (byte)0x21, (byte)0x22, (byte)0x23};

                nextHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            for (byte pbGroupCMD : pbGroupCMDs) {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(shortAddress, pbGroupCMD));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(80);
                            }
                            lastQueriedAddress = shortAddress;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }, 50);
                break;
        }

    }

    @Override
    public void onAddressingFinished() {
        List<DeviceList> daliAddressingItems = DataSet.getDeviceDataResult(mBleDeviceAddress);
        int index = BaseApplication.mItems.size();
        endFlag = BaseApplication.mItems.get(index - 1).getFlag();
        isGroupFinish = true;
        Log.e("end========", String.valueOf(endFlag));
        for (DaliAddressingItem item : BaseApplication.mItems) {
            getGroups(item.getShortAddress(), item.getFlag());
            if (Constants.getFlag(item.getFlag()).equals("Lamp")) {
                lastLampAddress=item.getShortAddress();

            }

            for (DeviceList list : daliAddressingItems) {
                if (item.getShortAddress() == list.ShortAdd) {
                    item.setDeviceLocation(list.Location);
                }
            }
        }
        // getGroups only posts its writes, so the queries run after this method returns.
        sendGroupCMD = false;
        viewHandler.post(runnableKeepOFF);
        if (isAddConfused) {
            AddCompara com = new AddCompara();
            Collections.sort(stAdd, com);
            // After sorting, the first position f whose entry is not f is the gap. For example,
            // {0,1,3} gives 2, and {0,1,2} gives 3. An empty stAdd leaves finalAdd unchanged.
            for (int f = 0; f < stAdd.size(); f++) {
                if (f != stAdd.get(f)) {
                    finalAdd = f;
                    break;
                } else {
                    finalAdd = stAdd.get(stAdd.size() - 1) + 1;
                }
            }

            // DALI short addresses run from 0 to 63. Above that, 0xFF is written instead and a
            // toast is shown, while the row still displays finalAdd.
            if (finalAdd > 63) {
                Toast.makeText(DaliAddressingActivity.this, "Dali devices are more than 64", Toast.LENGTH_SHORT).show();
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbAdd((byte) 0xFF));
                mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBleService.writeCharacteristic(mBegCharacteristic);
                viewHandler.post(runnableText);
            } else {
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbAdd((byte) finalAdd));
                mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBleService.writeCharacteristic(mBegCharacteristic);
                viewHandler.post(runnableText);
            }
            Log.e("finalAdd = ", String.valueOf(finalAdd));
        }
    }
    /**
     * Converts each shared item into a DeviceList record and replaces the stored list for this
     * bridge address. An empty shared list stores an empty list.
     */
    private void saveAddressingResults() {

        List<DeviceList> daliAddressingItems = new ArrayList<>();

        if (BaseApplication.mItems.size() > 0) {
            for (DaliAddressingItem item : BaseApplication.mItems) {
                DeviceList device = new DeviceList();
                device.SerialID = item.getSerialID();
                device.ShortAdd = item.getShortAddress();
                device.DeviceType = item.getDeviceType();
                device.Location = item.getDeviceLocation();
                device.Group = item.getGroup();
                device.flag = item.getFlag();
                device.typeId=item.getTypeId();
                daliAddressingItems.add(device);
            }

        }
        DataSet.removeDeviceDataResult(mBleDeviceAddress);
        DataSet.addDeviceDataResult(mBleDeviceAddress, daliAddressingItems);

    }

    /**
     * Rebuilds both the shared list and the adapter's list from the records stored for this bridge
     * address. The type text is translated again from typeId, so it follows the current language.
     */
    private void setDeviceLists() {
        BaseApplication.mItems.clear();
        List<DaliAddressingItem> mDividerItem = new ArrayList<>();
        List<DeviceList> daliAddressingItems = DataSet.getDeviceDataResult(mBleDeviceAddress);
        if (daliAddressingItems.size() > 0) {
            for (DeviceList list : daliAddressingItems) {
                DaliAddressingItem deviceItem = new DaliAddressingItem();
                deviceItem.setSerialID(list.SerialID);
                deviceItem.setShortAddress((byte) list.ShortAdd);
                deviceItem.setDeviceType(DataSet.Translate(list.typeId));
                deviceItem.setDeviceLocation(list.Location);
                deviceItem.setGroup(list.Group);
                deviceItem.setFlag(list.flag);
                deviceItem.setTypeId(list.typeId);
                BaseApplication.mItems.add(deviceItem);

                mDevices.add(deviceItem);
                if (Constants.getFlag(deviceItem.getFlag()).equals("Lamp")) {
                    lastLampAddress=deviceItem.getShortAddress();

                }
            }
        }


    }
    /**
     * Stores one record for each scene marked in scenes. A scene keeps the name stored earlier
     * under the same number, or else gets "Scene i". Scenes not marked in this visit are dropped
     * from storage.
     */
    private void saveUserData() {
        List<SceneData> userData = new ArrayList<>();
        userData = DataSet.getUserData(mBleDeviceAddress);
        List<SceneData> newUserData = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            if (scenes[i]) {
                SceneData scene = new SceneData();
                scene.Number = i;
                scene.Name = "Scene " + i;
                for (int j = 0; j < userData.size(); j++) {
                    if (userData.get(j).Number == i)
                        scene.Name = userData.get(j).Name;
                }
                newUserData.add(scene);
            }
        }
        Collections.sort(newUserData,new ScenesCompara());
        DataSet.removeUserData(mBleDeviceAddress);
        DataSet.addUserData(mBleDeviceAddress, newUserData);
    }

    @Override
    public void onCheckedAnimationFinished() {
        // Switch on: the addressing button then sends getCmdAddressingWithoutNewInit.
        this.mDaliInitAddress = true;
    }

    @Override
    public void onUncheckedAnimationFinished() {
        // Switch off: getCmdAddressingNewInit is used, and the push button is readdressed when the
        // run finishes.
        this.mDaliInitAddress = false;
        this.isAddConfused = true;
    }
}
