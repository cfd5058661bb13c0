/*
 * Edits one numbered lighting scene (0 to 15) on a paired BLE controller. Lamps and sensors are
 * loaded from stored device data, and each device is asked over one shared GATT characteristic for
 * its current value in this scene. The lamps appear in a list, and tapping one opens a dialog with
 * a level control, plus a colour-temperature control for flag-8 lamps. Replies arrive as
 * broadcasts and handelResult parses them into mDevices, mSensors and the colour fields. The
 * title-bar OK action saves the scene name, updates sensor scene bytes and stores each lamp's
 * level into the scene.
 */
package com.bridanix.ble.begble.activity.UserMode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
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
import android.support.v7.internal.widget.TintEditText;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.ble.begble.BLEProperty.Addresult;
import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.BLEProperty.SceneData;
import com.bridanix.ble.begble.Base.BaseActivity;
import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.activity.SceneModeActivity;
import com.bridanix.ble.begble.adapter.SceneListAdapter;
import com.bridanix.ble.begble.adapter.comparator.SceneCompara;
import com.bridanix.ble.begble.adapter.comparator.ScenesCompara;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.adapter.internal.SceneEditItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.service.BleService;
import com.bridanix.ble.begble.utils.BegProtocol;
import com.bridanix.ble.begble.utils.Constants;
import com.bridanix.ble.begble.utils.RotateLoading;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.InputFilterMinMax;
import com.bridanix.ble.begble.views.MostDialog;
import com.bridanix.ble.begble.views.TitleBar;
import com.bridanix.ble.begble.views.slider.DiscreteSlider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Several threads of work share this state: the broadcast receiver, the posted Handler runnables
 * and the dialog listeners all read and write these fields. Each device tap reassigns the dialog
 * widgets and the lampOn and tcOn flags, so only the most recently opened dialog's controls are
 * live. The static isSelected, colorValue and mLamps belong to the class, not the instance, so any
 * other instance of this activity sees the same maps and list.
 */
public class SceneEditActivity extends BaseActivity {

    private static final String TAG = "";
    private EditText sceneNameEdit;
    private String sceneName = "";
    private String sceneNum = "";
    private boolean isNew = false;
    private boolean change = true;

    private TextView cancel;
    private TextView ok;

    private TextView replace;
    private TextView not_replace;

    private ListView mListView;
    private SceneListAdapter mAdapter;
    private DiscreteSlider brightness;

    private DiscreteSlider brightness_color;
    private TintEditText perBright;
    private TintEditText perBright_color;
    /**
     * Recreated on every list tap. The OK and Cancel listeners of the open dialog dismiss this
     * current instance.
     */
    private MostDialog mostDialog;
    private List<Addresult> mAddresults;
    private String mBleDeviceName;
    private String mBleDeviceAddress;

    public BleService mBleService;

    private ImageView iv_switch;
    private ImageView iv_switch_color;
    private TextView lampName;

    private List<SceneData> oldDevices;
    private List<SceneData> newDevices;
    public BluetoothGattCharacteristic mBegCharacteristic;
    private RotateLoading rotateLoading;
    private TitleBar titleBar;

    private List<DaliAddressingItem> mDevices;
    /**
     * Filled by setDeviceLists, which appends to it and never clears it. handelResult writes the
     * scene bytes read back from each sensor here, and setGoToScene reads them back when the scene
     * is saved.
     */
    private List<DaliAddressingItem> mSensors = new ArrayList<>();
    /**
     * Keyed by a lamp's position among lamps only, because lampIndex skips sensors. setDeviceLists
     * puts false for every lamp, and the map is handed to SceneListAdapter.
     */
    private static HashMap<Integer, Boolean> isSelected = new HashMap<>();
    private static HashMap<Integer, Integer> colorValue = new HashMap<>();
    /**
     * One entry per lamp level reply received while the scene loads. A lamp that replies more than
     * once gets more than one entry. The OK action compares these read-back levels with the
     * current levels in mDevices.
     */
    private List<SceneEditItem> mEarlyLists = new ArrayList<>();
    /**
     * Lamps chosen for the scene when OK is pressed. setGoToScene uses their groups to pick
     * sensors, and the OK action clears the list again at its end.
     */
    public static List<DaliAddressingItem> mLamps = new ArrayList<>();
    private boolean lampOn = false;
    private boolean tcOn = false;

    private int sceneId = 0;
    private int brightValue;

    /**
     * Sixteen command bytes indexed by the number parsed from sceneNum. getScene and setColorTc
     * send the entry to ask a lamp for its value in this scene. handelResult recognises the reply
     * by comparing bytes[5] with the same entry. A sceneNum outside 0..15 throws
     * ArrayIndexOutOfBoundsException wherever one of these tables is indexed.
     */
    byte getSceneCmds[] = {(byte) 0xb0, (byte) 0xb1, (byte) 0xb2, (byte) 0xb3,
            (byte) 0xb4, (byte) 0xb5, (byte) 0xb6, (byte) 0xb7,
            (byte) 0xb8, (byte) 0xb9, (byte) 0xba, (byte) 0xbb,
            (byte) 0xbc, (byte) 0xbd, (byte) 0xbe, (byte) 0xbf};

    /**
     * Indexed by scene number like getSceneCmds. setScene, setColorTc and removeColorTc each send
     * this entry through setFlShortAddressCmd after the level or colour bytes have been sent.
     */
    byte addSceneAddress[] = {(byte) 0x40, (byte) 0x41, (byte) 0x42, (byte) 0x43,
            (byte) 0x44, (byte) 0x45, (byte) 0x46, (byte) 0x47,
            (byte) 0x48, (byte) 0x49, (byte) 0x4a, (byte) 0x4b,
            (byte) 0x4c, (byte) 0x4d, (byte) 0x4e, (byte) 0x4f};

    /**
     * Read only by removeColorTc, which sends this entry before the 0xff special command and the
     * addSceneAddress entry.
     */
    byte removeSceneAddress[] = {(byte) 0x50, (byte) 0x51, (byte) 0x52, (byte) 0x53,
            (byte) 0x54, (byte) 0x55, (byte) 0x56, (byte) 0x57,
            (byte) 0x58, (byte) 0x59, (byte) 0x5a, (byte) 0x5b,
            (byte) 0x5c, (byte) 0x5d, (byte) 0x5e, (byte) 0x5f};
    int[] scenes = new int[16];

    /**
     * Milliseconds slept after each characteristic write in every command sequence. Every sequence
     * reuses the single mBegCharacteristic object, so each setValue overwrites the previous
     * command, and the sleeps space the writes apart.
     */
    private int writePause = 200;

    private int maxId=0;

    /**
     * Binding callbacks for BleService. onCreate binds after copying a service reference from
     * SceneModeActivity.instance, and this callback later replaces that reference with the bound
     * one.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Delivered on the main thread after onCreate has returned. By then mBleDeviceAddress has
        // been read from preferences, so connect receives the paired address.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // 自动连接BLE设备
            mBleService.connect(mBleDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the later null checks skip their writes and skip the
            // receiver and binding cleanup.
            mBleService = null;
        }
    };


    /**
     * Registered without a Handler, so onReceive runs on the main thread. That is the same thread
     * that runs the runnables posted with new Handler() in this activity.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bridanix.ble.begble.ACTION_GATT_CONNECTED".equals(action)) {
                // 已连接为设备建立GATT通道，发现GATT服务
                mBleService.discoverServices();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // 已断开与设备的GATT通道
                unregisterReceiver(mBroadcastReceiver);
                unbindService(mServiceConnection);
                // The disconnect branch has already unregistered the receiver and unbound the
                // service. Setting the field to null tells onPause, onDestroy and onResume not to
                // do either again, since the framework rejects a second unregister or unbind with
                // IllegalArgumentException.
                mBleService = null;
                setDisconnectDialog();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED".equals(action)) {
                // 已发现GATT服务，获取BEG服务中的通信特征
                Constants.getCustomCharacteristic(mBleService, mBegCharacteristic);
            } else if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                // 接收从设备返回的数据
                Log.e(TAG, "data available - " + bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")));
                System.out.println();
                // Raw reply bytes from the device. handelResult ignores payloads that are null or
                // shorter than nine bytes.
                handelResult(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
            }
        }
    };

    /**
     * Shows the reconnect prompt in the activity_new_scene layout. Confirm goes to MainActivity
     * and finishes this screen. Cancel only dismisses the prompt and leaves this screen with
     * mBleService null, so the sends guarded by null checks are skipped from then on.
     */
    private void setDisconnectDialog() {
        final MostDialog mostDialog = new MostDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_new_scene, null);
        mostDialog.setView(view);
        mostDialog.show();
        TextView no_device = (TextView) view.findViewById(R.id.tv_no_device);
        no_device.setText(DataSet.Translate("LNG_DLG_RECONNECT"));
        TextView avialable_device = (TextView) view.findViewById(R.id.no_avialable_device);
        avialable_device.setText(DataSet.Translate("LNG_DLG_RECONNECT_ALERT"));
        TextView confirm = (TextView) view.findViewById(R.id.btn_confirm);
        confirm.setText(DataSet.Translate("LNG_DLG_OK"));
        TextView cancel = (TextView) view.findViewById(R.id.btn_cancel);
        cancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostDialog.dismiss();
                Intent intent = new Intent(SceneEditActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostDialog.dismiss();
            }
        });
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first, and is used only to build
     * log text. For example, {0x0A, (byte) 0xFF} gives "0AFF". A null array gives an empty string.
     */
    private String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension, so v >>> 4 and v & 0x0F both fall in 0..15.
            // For example, (byte) 0xFF is -1, masks to 255, and gives index 15 twice.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Parses only replies whose byte 0 equals DALI_CMD_FEEDBACK_HEADER and whose byte 2 is 0x02.
     * The checks after that are independent ifs on the same payload, so one reply can match more
     * than one branch. The branches cover sensor scene bytes, this scene's lamp level, and a
     * two-reply colour-temperature read. Reads and writes of mDevices, mSensors, colors and
     * colorReplyAddress happen here on the receiver's main thread.
     */
    private void handelResult(byte[] bytes) {

        // The checks below read up to index 8, so shorter payloads are dropped before any index is
        // touched.
        if (bytes == null || bytes.length < 9) {
            return;
        }
        if (Integer.parseInt(sceneNum) > 11 && bytes[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && bytes[2] == 0x02) {
        }
        if (bytes[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && bytes[2] == 0x02) {
            // -1 is the byte 0xFF. In this reply form the sensor address is in byte 6, the echoed
            // command in byte 7, and three scene bytes in bytes 3 to 5.
            if (bytes[8] == -1){
                Log.e("set data ms===",bytesToHex(bytes));
                // (b & 0x7E) / 2 keeps bits 1 to 6 and shifts them down, giving an address from 0
                // to 63. For example, 0x0B gives 0x0A / 2 = 5, and 0x85 gives 0x04 / 2 = 2. The
                // other branches decode their address byte the same way.
                int add = (bytes[6] & 0x7E) / 2;
                // 0x36 and 0x37 are the bytes that getScene and getMS send for scene numbers 0 to
                // 5 and 6 to 11. Both reply forms carry three scene bytes, and the bytes go to
                // every sensor in mSensors with the matching short address.
                if ((bytes[7] & 0xFF) == 0x36) {
                    for (DaliAddressingItem sensor : mSensors) {
                        if (sensor.getShortAddress() == add) {
                            sensor.setScene1(bytes[3]);
                            sensor.setScene2(bytes[4]);
                            sensor.setScene3(bytes[5]);
                        }
                    }

                } else if ((bytes[7] & 0xFF) == 0x37){
                    for (DaliAddressingItem sensor : mSensors) {
                        if (sensor.getShortAddress() == add) {
                            sensor.setScene1(bytes[3]);
                            sensor.setScene2(bytes[4]);
                            sensor.setScene3(bytes[5]);
                        }
                    }
                }
            }
            // The 0x38 form is what getScene and getMS send for scene numbers 12 and up. It has
            // the address in byte 5, the command in byte 6 and 0xFF in byte 7, and carries only
            // two scene bytes. This matches setGoToScene cases 12 to 15, which send 0x00 as the
            // third byte.
            if ((bytes[7] & 0xFF) == 0xFF) {
                int add = (bytes[5] & 0x7E) / 2;
                if ((bytes[6] & 0xFF) == 0x38) {
                    for (DaliAddressingItem sensor : mSensors) {
                        if (sensor.getShortAddress() == add) {
                            sensor.setScene1(bytes[3]);
                            sensor.setScene2(bytes[4]);
                        }
                    }

                }
            }
            // This is a reply to the getSceneCmds query for the current scene. Byte 3 is the raw
            // value and byte 4 the lamp address.
            if (bytes[5] == getSceneCmds[Integer.parseInt(sceneNum)]) {
                int value = bytes[3] & 0xFF;
                // Converts the raw byte to a percentage on a logarithmic curve, the inverse of the
                // rawLevel formula used when sending. For example, 254 gives 10^(253·3/253 − 1) =
                // 100, 170 gives about 10.1 and rounds to 10, and 1 gives 0.1 and rounds to 0. A
                // raw 255 (reply 0xFF) gives 10^2.012 ≈ 102.8, which rounds to 103; the OK action
                // tests for that value.
                int bright = (int) Math.round(Math.pow(10, ((value - 1) * 3.0) / 253 - 1));
                int add = (bytes[4] & 0x7E) / 2;
                // The lamp with the matching address gets the level, and a new mEarlyLists entry
                // records it. Once the reply comes from the last lamp in mDevices, the spinner
                // stops and the list refreshes. If that lamp never replies, the spinner keeps
                // turning.
                for (int i = 0; i < mDevices.size(); i++) {
                    if (add == mDevices.get(i).getShortAddress()) {
                        mDevices.get(i).setPerLight(bright);
                        SceneEditItem item = new SceneEditItem();
                        item.setPerLight(bright);
                        item.setShortAddress(mDevices.get(i).getShortAddress());
                        mEarlyLists.add(item);

                        if (add == mDevices.get(mDevices.size() - 1).getShortAddress()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rotateLoading.stop();
                                }
                            });

                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }

                }
                Log.e("bright",String.valueOf(bright));
            }
            // -6 is the byte 0xFA, which getScene sends to flag-8 lamps and queryColorTCValue also
            // sends. The first such reply from an address whose value byte is not 0xFF adds the
            // address to tcAsked and starts queryColorTCValue. Set.add returns false for an
            // address already present, so each address is queried at most once per activity
            // instance.
            if (bytes[5] == -6 && bytes[3] != -1 && tcAsked.add((bytes[4] & 0x7E) / 2)){
                int addr = (bytes[4] & 0x7E) / 2;
                // queryColorTCValue sleeps five times writePause, one second at 200 ms, on this
                // receiver thread before it returns.
                queryColorTCValue(addr);
                Log.e("","data send===== - "+bytesToHex(bytes));
                colorReplyAddress = (bytes[4] & 0x7E) / 2;

            }
            // Runs in the same call straight after the block above, because that block has just
            // added the address. So the reply that triggered the query also has its byte 3 stored
            // in colors[0]. Later 0xFA replies from an address already asked overwrite colors[0].
            if (bytes[5] == -6 && tcAsked.contains((bytes[4] & 0x7E) / 2)){
                Log.e("data send===== - ",bytesToHex(bytes));
                colorReplyAddress = (bytes[4] & 0x7E) / 2;
                colors[0] = bytes[3];
            }
            // -104 is the byte 0x98, the last command queryColorTCValue sends. Only a reply from
            // the address held in colorReplyAddress is accepted, and its byte 3 completes the pair
            // in colors[1].
            if (bytes[5] == -104 && colorReplyAddress == (bytes[4] & 0x7E) / 2){
                Log.e("data send===== - ",bytesToHex(bytes));
                colors[1] = bytes[3];
                // For example, colors 0x01 and 0x72 give 0x0172 = 370 from byte2int, and 1000000 /
                // 370 = 2702 is stored as the lamp's TC value. A combined value of 0 is skipped,
                // so the division below never divides by zero.
                int result = byte2int(colors[0], colors[1]);
                if (result != 0) {
                    for (int j = 0; j<mDevices.size();j++){
                        if (mDevices.get(j).getShortAddress()==colorReplyAddress){
                            mDevices.get(j).setTcValue(1000000/result);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    Log.e("int ====",String.valueOf(result));
                    Log.e("byte====",Arrays.toString(int2byteArray(result)));
                }
            }


        }

    }

    private byte resultData(byte[] bytes) {
        for (int i = bytes.length-1; i >= 0; i--) {
            if (bytes[i] != 0x00) {
                return bytes[i-1];
            }
        }
        return 0x00;
    }

    private byte shortData(byte[] bytes) {
        for (int i = bytes.length-1; i >= 0; i--) {
            if (bytes[i] != 0x00) {
                return bytes[i-2];
            }
        }
        return 0x00;
    }

    /**
     * Puts the first argument in the upper eight bits and the second in the lower eight. For
     * example, (0x01, 0x72) gives 370. When the first argument is 0, only the second byte is kept
     * as 0..255, so (0, (byte) 0x99) gives 153. Otherwise the result is masked to 16 bits.
     */
    public static int byte2int(byte valueLow, byte valueHigh) {
        int value = 0x00;
        if (valueLow == 0)
            value = (valueLow << 8 | valueHigh) & 0xFF;
        else
            value = (valueLow << 8 | valueHigh & 0xFF) & 0xFFFF;

        return value;
    }

    /**
     * Divides 1,000,000 by the value first, then splits the quotient into two bytes, low byte
     * first. For example, 6500 gives 153 and {0x99, 0x00}, and 2500 gives 400 and {0x90, 0x01}. A
     * value of 0 throws ArithmeticException. Values from 1 to 15 give quotients above 65535, whose
     * upper bits are dropped.
     */
    public static byte[] int2byteArray(int value) {
        byte[] dest = new byte[2];
        value = 1000000 / value;
        dest[1] = (byte) (value >> 8 & 0xFF);
        dest[0] = (byte) (value & 0xFF);
        return dest;
    }

    /**
     * Holds the two bytes of one colour-temperature read, filled by the 0xFA reply and then the
     * 0x98 reply. The same array serves every address, so reads from different lamps that overlap
     * write into it.
     */
    private byte[] colors = new byte[2];


    /**
     * onCreate and onResume both register with this filter. The receiver has a branch for every
     * action listed except CONNECT_FAILED.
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

    /**
     * The order of steps matters here. The paired address must be read before setDeviceLists, init
     * and getScene look up DataSet with it. setDeviceLists must run before the adapter is built,
     * because the adapter receives mDevices. sceneNum must be read from the intent before init,
     * getScene or getMS parse it. This method depends on SceneModeActivity.instance being set when
     * it runs.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sceneeditfragment);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        rotateLoading = (RotateLoading) findViewById(R.id.scene_rotateloading);
        setTop();
        // BLE 设备信息
        mBleService = SceneModeActivity.instance.mBleService;
        // The service and characteristic are copied from SceneModeActivity.instance so that
        // getScene and getMS, called below, can write before the binding callback arrives.
        mBegCharacteristic = SceneModeActivity.instance.mBegCharacteristic;
        Intent gattServiceIntent = new Intent(SceneEditActivity.this, BleService.class);
        // Binding completes asynchronously, and onServiceConnected later replaces mBleService with
        // the bound instance.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // 注册广播接收器
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        // Used as the key for every DataSet lookup in this activity and as the connect target in
        // onServiceConnected and onResume.
        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        mListView = (ListView) findViewById(R.id.scan_scene_list);
        sceneNameEdit = (EditText) findViewById(R.id.et_scene_name);
        sceneNameEdit.setText(DataSet.Translate("LNG_DLG_NAME"));
        // Scene names are capped at 20 characters.
        sceneNameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        sceneNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and consumes the action. Any other editor action returns
                // false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    //隐藏软键盘
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    Toast.makeText(SceneEditActivity.this, "name done", Toast.LENGTH_SHORT);
                    return true;
                }
                return false;
            }
        });
        setDeviceLists();
        mAdapter = new SceneListAdapter(this, mDevices, isSelected);
        Intent intent = getIntent();
        sceneName = intent.getStringExtra("name");
        // Every use parses this value with Integer.parseInt, so it must be a decimal string. It
        // picks the table entries, so it must lie in 0..15.
        sceneNum = intent.getStringExtra("number");
        Log.e("number--------------", sceneNum);
        // An existing scene shows its saved name and runs getScene, which queries lamps and
        // sensors. A new scene starts with an empty name and runs getMS, which queries only the
        // sensors, so lamps keep their default levels.
        isNew = intent.getBooleanExtra("isNew",false);
        if (!isNew){
            mAdapter.clearAllItem();
            sceneNameEdit.setText(sceneName);
            change = true;
            init();
            getScene();
            Log.e("scene name ++++++++++", sceneName);
        } else {
            mAdapter.clearAllItem();
            sceneNameEdit.setText("");
            init();
            getMS();
        }
        // Builds a fresh dialog on every tap. Lamps with flag 8 get the layout with a
        // colour-temperature row; all other lamps get the level-only layout.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The item at this position in the adapter, which init filled.
                final DaliAddressingItem item = (DaliAddressingItem) mAdapter.getItem(position);
                SceneListAdapter.ViewHolder viewHolder = (SceneListAdapter.ViewHolder) view.getTag();
                mostDialog = new MostDialog(SceneEditActivity.this);

                if (item.getFlag() == 8) {
                    View view_color = LayoutInflater.from(SceneEditActivity.this).inflate(R.layout.activity_scene_detail_color, null);
                    mostDialog.setView(view_color);
                    mostDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getDeviceBrightness(item.getShortAddress(), (byte) 0xa0));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }
                    });
                    brightness = (DiscreteSlider) view_color.findViewById(R.id.item_slider);
                    lampName = (TextView) view_color.findViewById(R.id.tv_lamp_title);
                    lampName.setText(item.getDeviceType());
                    cancel = (TextView) view_color.findViewById(R.id.btn_cancel);
                    cancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));
                    ok = (TextView) view_color.findViewById(R.id.btn_confirm);
                    ok.setText(DataSet.Translate("LNG_DLG_OK"));
                    iv_switch = (ImageView) view_color.findViewById(R.id.iv_switch);
                    iv_switch_color = (ImageView) view_color.findViewById(R.id.iv_switch_color);
                    final LinearLayout color_liner = (LinearLayout) view_color.findViewById(R.id.item_tc_value_color);
                    perBright = (TintEditText) view_color.findViewById(R.id.device_text_field);
                    // Both switch icons start off. The checks further down then set them from the
                    // item's stored level and TC value.
                    iv_switch.setImageResource(R.drawable.off_rule_select);
                    iv_switch_color.setImageResource(R.drawable.off_rule_select);
                    brightness_color = (DiscreteSlider) view_color.findViewById(R.id.item_slider_color);
                    perBright_color = (TintEditText) view_color.findViewById(R.id.device_text_field_color);

                    // Toggles from the lampOn flag, which the slider listener also updates, so a
                    // tap acts on the last shown state. Switching on sends a level byte of 5 with
                    // both flags true and shows 100 on the slider. Switching off sends 0 and shows
                    // 0.
                    iv_switch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After a disconnect the service is released, and the lamp is not switched.
                            if (mBleService == null) {
                                return;
                            }
                            if (!lampOn) {
                                iv_switch.setImageResource(R.drawable.open_rule_select);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item.getShortAddress(), (byte) 5, true, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                lampOn = true;
                                brightness.setCurrentValue(100);
                                perBright.setText("100");
                            } else {
                                iv_switch.setImageResource(R.drawable.off_rule_select);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item.getShortAddress(), (byte) 0, true, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                lampOn = false;
                                brightness.setCurrentValue(0);
                                perBright.setText("0");
                            }

                        }
                    });

                    // Switching on stores 6500, which int2byteArray turns into {0x99, 0x00}, runs
                    // setColorTc and shows the colour row. Switching off runs removeColorTc,
                    // stores 0 and hides the row with GONE. There is no null check here, but both
                    // helpers check mBleService inside their runnables.
                    iv_switch_color.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!tcOn) {
                                iv_switch_color.setImageResource(R.drawable.open_rule_select);
                                byte[] tcValue = int2byteArray(6500);
                                setColorTc(item.getShortAddress(), tcValue);
                                tcOn = true;
                                item.setTcValue(6500);
                                color_liner.setVisibility(View.VISIBLE);
                                brightness_color.setCurrentValue(6500);
                                perBright_color.setText("6500");
                            } else {
                                iv_switch_color.setImageResource(R.drawable.off_rule_select);
                                removeColorTc(item.getShortAddress());
                                tcOn = false;
                                item.setTcValue(0);
                                color_liner.setVisibility(View.GONE);
                                brightness_color.setCurrentValue(0);
                                perBright_color.setText("0");
                            }

                        }
                    });

                    // InputFilterMinMax constrains what can be typed, to 0..100 for the level and
                    // 2500..6500 for the colour temperature.
                    perBright.setFilters(new InputFilter[]{new InputFilterMinMax(0, 100)});
                    perBright.setMaxLines(3);
                    perBright.setText(Integer.toString(item.getPerLight()));

                    perBright_color.setFilters(new InputFilter[]{new InputFilterMinMax(2500, 6500)});
                    perBright_color.setMaxLines(3);
                    perBright_color.setText(Integer.toString(item.getTcValue()));

                    // Any level above 0 shows the lamp as on.
                    if (item.getPerLight() > 0) {
                        iv_switch.setImageResource(R.drawable.open_rule_select);
                        lampOn = true;
                    } else {
                        iv_switch.setImageResource(R.drawable.off_rule_select);
                        lampOn = false;
                    }

                    // A TC value inside 2500..6500 shows the colour switch as on. Otherwise the
                    // row is hidden with INVISIBLE, which keeps its space, unlike the GONE used by
                    // the switch.
                    if (item.getTcValue() >= 2500 && item.getTcValue() <= 6500) {
                        iv_switch_color.setImageResource(R.drawable.open_rule_select);
                        tcOn = true;
                    } else {
                        iv_switch_color.setImageResource(R.drawable.off_rule_select);
                        tcOn = false;
                        color_liner.setVisibility(View.INVISIBLE);
                    }

                    // On Done an empty field becomes "0". A value from 1 to 100 moves the slider
                    // and shows the icon on, and 0 shows it off. Returning false leaves the
                    // default Done handling in place.
                    perBright.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                String text = perBright.getText().toString();
                                if (text.equals("")){
                                    perBright.setText("0");
                                    text = "0";
                                }
                                int percent = Integer.parseInt(text);
                                if (!TextUtils.isEmpty(text) ){
                                    if (percent > 0 && percent <= 100) {
                                        iv_switch.setImageResource(R.drawable.open_rule_select);
                                        brightness.setCurrentValue(percent);
                                    } else if (percent == 0) {
                                        iv_switch.setImageResource(R.drawable.off_rule_select);
                                        brightness.setCurrentValue(percent);
                                    }
                                }

                            }

                            return false;
                        }
                    });

                    // On Done an empty field becomes 2500. A value inside 2500..6500 moves the
                    // slider, and a lower value clamps the slider to 2500. A higher value leaves
                    // the slider unchanged. setColorTc always sends the slider's value, so the
                    // sent value can differ from the typed text.
                    perBright_color.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                String text = perBright_color.getText().toString();
                                if (text.equals("")){
                                    perBright_color.setText("2500");
                                    text = "2500";
                                }
                                int kelvin = Integer.parseInt(text);
                                if (!TextUtils.isEmpty(text)){
                                    if (kelvin >= 2500 && kelvin <= 6500) {
                                        brightness_color.setCurrentValue(kelvin);
                                    } else if (kelvin < 2500) {
                                        brightness_color.setCurrentValue(2500);
                                    }
                                    setColorTc(item.getShortAddress(), int2byteArray(brightness_color.getCurrentValue()));
                                }

                            }
                            return false;
                        }

                    });

                    // Arguments are minimum, maximum and starting value. The slider opens at the
                    // item's stored level.
                    brightness.setValues(0, 100, item.getPerLight());
                    // Each change updates the text, the icon and lampOn, then writes the level to
                    // the lamp at once. These live writes use flags false and true, while the
                    // switch uses true and true. Once mBleService is null, changes are only shown.
                    brightness.setListener(new DiscreteSlider.DiscreteSliderValueListener() {
                        @Override
                        public void onValueChanged(int value) {
                            if (perBright != null) perBright.setText(Integer.toString(value));
                            if (value > 0) {
                                iv_switch.setImageResource(R.drawable.open_rule_select);
                                lampOn = true;
                            } else {
                                iv_switch.setImageResource(R.drawable.off_rule_select);
                                lampOn = false;
                            }

                            // For example, 100 gives (2+1)·253/3 + 1 = 254, which is the byte -2.
                            // 10 gives 169.67 and rounds to 170, and 1 gives 85. For 0, log10
                            // returns negative infinity, Math.round returns Long.MIN_VALUE, and
                            // its low byte is 0.
                            byte rawLevel = (byte) Math.round((Math.log10(value) + 1) * 253 / 3 + 1);
                            // After a disconnect the service is released, and the change is only shown.
                            if (mBleService == null) {
                                return;
                            }
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item.getShortAddress(), rawLevel, false, true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);

                        }
                    });

                    // Each change converts the Kelvin value with int2byteArray and schedules a
                    // full nine-write setColorTc sequence. Dragging therefore queues one sequence
                    // per reported value on the main looper.
                    brightness_color.setValues(2500, 6500, item.getTcValue());
                    brightness_color.setListener(new DiscreteSlider.DiscreteSliderValueListener() {
                        @Override
                        public void onValueChanged(int value) {
                            if (perBright_color != null)
                                perBright_color.setText(Integer.toString(value));

                            byte[] tcValue = int2byteArray(value);
                            setColorTc(item.getShortAddress(), tcValue);
                        }
                    });

                    // Copies both slider values into the item and hands it back to the adapter.
                    // Nothing is written to the device here.
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.setPerLight(brightness.getCurrentValue());
                            item.setTcValue(brightness_color.getCurrentValue());
                            mAdapter.addNewItem(item);
                            mAdapter.notifyDataSetChanged();
                            mostDialog.dismiss();

                        }
                    });

                    // Dismisses without undoing anything. Level and colour writes the sliders
                    // already sent stay in effect on the lamp.
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mostDialog.dismiss();

                        }
                    });

                } else {
                    // The level-only dialog for lamps without flag 8. Its controls behave like the
                    // level half of the colour dialog.
                    View view_bj = LayoutInflater.from(SceneEditActivity.this).inflate(R.layout.activity_scene_detail, null);
                    mostDialog.setView(view_bj);
                    mostDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getDeviceBrightness(item.getShortAddress(), (byte) 0xa0));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }
                    });
                    brightness = (DiscreteSlider) view_bj.findViewById(R.id.item_slider);
                    lampName = (TextView) view_bj.findViewById(R.id.tv_lamp_title);
                    lampName.setText(item.getDeviceType());
                    cancel = (TextView) view_bj.findViewById(R.id.btn_cancel);
                    cancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));
                    ok = (TextView) view_bj.findViewById(R.id.btn_confirm);
                    ok.setText(DataSet.Translate("LNG_DLG_OK"));

                    iv_switch = (ImageView) view_bj.findViewById(R.id.iv_switch);
                    perBright = (TintEditText) view_bj.findViewById(R.id.device_text_field);
                    iv_switch.setImageResource(R.drawable.off_rule_select);
                    // Same toggle as in the colour dialog: byte 5 for on, 0 for off, driven by the
                    // shared lampOn flag.
                    iv_switch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After a disconnect the service is released, and the lamp is not switched.
                            if (mBleService == null) {
                                return;
                            }
                            if (!lampOn) {
                                iv_switch.setImageResource(R.drawable.open_rule_select);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item.getShortAddress(), (byte) 5, true, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                lampOn = true;
                                brightness.setCurrentValue(100);
                                perBright.setText("100");
                            } else {
                                iv_switch.setImageResource(R.drawable.off_rule_select);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item.getShortAddress(), (byte) 0, true, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                lampOn = false;
                                brightness.setCurrentValue(0);
                                perBright.setText("0");
                            }

                        }
                    });
                    perBright.setFilters(new InputFilter[]{new InputFilterMinMax(0, 100)});
                    perBright.setMaxLines(3);
                    perBright.setText(Integer.toString(item.getPerLight()));
                    if (item.getPerLight() > 0) {
                        iv_switch.setImageResource(R.drawable.open_rule_select);
                        lampOn = true;
                    } else {
                        iv_switch.setImageResource(R.drawable.off_rule_select);
                        lampOn = false;
                    }

                    // Same Done handling as in the colour dialog: empty text becomes 0, and 0..100
                    // moves the slider.
                    perBright.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                String text = perBright.getText().toString();
                                if (text.equals("")){
                                    perBright.setText("0");
                                    text = "0";
                                }
                                int percent = Integer.parseInt(text);
                                if (!TextUtils.isEmpty(text)) {
                                    if (percent > 0 && percent <= 100) {
                                        iv_switch.setImageResource(R.drawable.open_rule_select);
                                        brightness.setCurrentValue(percent);
                                    } else if (percent == 0) {
                                        iv_switch.setImageResource(R.drawable.off_rule_select);
                                        brightness.setCurrentValue(percent);
                                    }
                                }

                            }

                            return false;
                        }
                    });

                    brightness.setValues(0, 100, item.getPerLight());
                    // Same live-write listener as in the colour dialog, using the same rawLevel
                    // formula and skipping the write when the service is gone.
                    brightness.setListener(new DiscreteSlider.DiscreteSliderValueListener() {
                        @Override
                        public void onValueChanged(int value) {

                            if (perBright != null) perBright.setText(Integer.toString(value));
                            if (value > 0) {
                                iv_switch.setImageResource(R.drawable.open_rule_select);
                                lampOn = true;
                            } else {
                                iv_switch.setImageResource(R.drawable.off_rule_select);
                                lampOn = false;
                            }

                            byte rawLevel = (byte) Math.round((Math.log10(value) + 1) * 253 / 3 + 1);
                            // After a disconnect the service is released, and the change is only shown.
                            if (mBleService == null) {
                                return;
                            }
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item.getShortAddress(), rawLevel, false, true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }
                    });

                    // Stores only the level back into the item. This layout has no
                    // colour-temperature value.
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.setPerLight(brightness.getCurrentValue());
                            mAdapter.addNewItem(item);
                            mAdapter.notifyDataSetChanged();
                            mostDialog.dismiss();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mostDialog.dismiss();
                        }
                    });
                }

            }
        });
    }

    /**
     * Adds the lamp only when hasLamp finds no entry with the same short address and flag, which
     * keeps mLamps free of duplicates across both loops of the OK action.
     */
    public void addNewLamp(DaliAddressingItem item){
        if (!hasLamp(item)) {
                mLamps.add(item);
        }
    }

    /**
     * Linear scan. Entries match only when both the short address and the flag are equal.
     */
    private boolean hasLamp(DaliAddressingItem item) {
        if (mLamps.size() > 0) {
            for (DaliAddressingItem daliAddressingItem : mLamps) {
                if (daliAddressingItem.getShortAddress() == item.getShortAddress()&& daliAddressingItem.getFlag() == item.getFlag()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts one runnable to the main looper that runs after 200 ms and makes nine writes, each
     * followed by a writePause sleep, about 1.8 s in all at 200. The writes are: the scene query,
     * start code 0x02, the two TC bytes, 0xc1/0x08, address command 0xe7, 0xa3/0xff, this scene's
     * addSceneAddress entry, and end code 0x03. An interrupt skips every write after the one in
     * progress.
     */
    private void setColorTc(final byte shortAdd, final byte[] tc) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a disconnect the service is released, and nothing is sent.
                if (mBleService == null) {
                    return;
                }
                try {
                    // Repeats the scene query for this lamp. If the lamp answers, handelResult's
                    // level branch adds another mEarlyLists entry for it.
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(shortAdd, getSceneCmds[Integer.parseInt(sceneNum)]));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(shortAdd, (byte) 0x02));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    // tc[0] is the low byte from int2byteArray and is sent with 0xa3. tc[1], the
                    // high byte, follows with 0xc3.
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xa3, tc[0]));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc3, tc[1]));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x08));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(shortAdd, (byte) 0xe7, false));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xa3, (byte) 0xff));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(shortAdd, addSceneAddress[Integer.parseInt(sceneNum)], true));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(shortAdd, (byte) 0x03));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


        }, 200);

    }

    /**
     * Posts five writes to run after 200 ms, each followed by a writePause sleep: start code 0x02,
     * this scene's removeSceneAddress entry, 0xa3/0xff, the addSceneAddress entry, and end code
     * 0x03.
     */
    private void removeColorTc(final byte shortAdd) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a disconnect the service is released, and nothing is sent.
                if (mBleService == null) {
                    return;
                }
                try {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(shortAdd, (byte) 0x02));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);


                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(shortAdd, removeSceneAddress[Integer.parseInt(sceneNum)], true));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xa3, (byte) 0xff));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(shortAdd, addSceneAddress[Integer.parseInt(sceneNum)], true));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);



                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(shortAdd, (byte) 0x03));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


        }, 200);

    }


    /**
     * Converts the percentage with the same formula as the sliders, then posts four writes after
     * 200 ms: 0x02, 0xa3 with the raw level, this scene's addSceneAddress entry, and 0x03. The OK
     * action calls it once per lamp. All calls use the same delay, so the runnables run one after
     * another in call order on the main looper.
     */
    private void setScene(final byte shortAdd, int brightness) {
        // For example, 100 gives 254 and 0 gives 0. 103 gives log10(103) ≈ 2.0128, so
        // (3.0128)·253/3 + 1 ≈ 255.08, which rounds to 255, the byte 0xFF. A lamp that
        // handelResult read as 103 from a 0xFF reply is therefore written back as 0xFF.
        final byte rawLevel = (byte) Math.round((Math.log10(brightness) + 1) * 253 / 3 + 1);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a disconnect the service is released, and nothing is sent.
                if (mBleService == null) {
                    return;
                }
                try {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(shortAdd, (byte) 0x02));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xa3, rawLevel));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(shortAdd, addSceneAddress[Integer.parseInt(sceneNum)], true));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(shortAdd, (byte) 0x03));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, 200);

    }

    /**
     * Queries the current scene value of every stored lamp, and the scene bytes of every stored
     * sensor, for this scene number. Each device gets its own runnable with the same 200 ms delay,
     * so they run in posting order on the main looper, each sleeping writePause after every write.
     * There is no null check on mBleService.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void getScene() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts the spinner. handelResult stops it when the last lamp in mDevices
                // replies.
                rotateLoading.start();
            }
        });
        List<DeviceList> devices = DataSet.getDeviceDataResult(mBleDeviceAddress);
        // Uses the same comparator as setDeviceLists, so the last lamp queried here is the last
        // entry of mDevices, the one whose reply stops the spinner.
        Collections.sort(devices, new SceneCompara());
        for (final DeviceList device : devices) {
            if (Constants.getFlag(device.flag).equals("Lamp")) {
                if (device.flag == 8) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The first write for a flag-8 lamp is the same scene query every
                                // lamp gets.
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd((byte) device.ShortAdd, getSceneCmds[Integer.parseInt(sceneNum)]));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(writePause);

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xa3, (byte) 0xF0));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(writePause);

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x08));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(writePause);

                                // Ends with the address command 0xFA. The lamp's reply to it is
                                // the -6 reply that starts the colour-temperature read in
                                // handelResult.
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd((byte) device.ShortAdd, (byte) 0xFA, false));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(writePause);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 200);

                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd((byte) device.ShortAdd, getSceneCmds[Integer.parseInt(sceneNum)]));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(writePause);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 200);
                }
            }
            // Scene numbers 0 to 5 use 0x36 and 6 to 11 use 0x37. Every other number, normally 12
            // to 15, uses 0x38. This grouping matches the reply forms in handelResult and the
            // command bytes in setGoToScene.
            if(Constants.getFlag(device.flag).equals("Sensor")){
                int n = Integer.parseInt(sceneNum);
                if (n >= 0 && n < 6  ){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd((byte)device.ShortAdd,(byte)0x36));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(writePause);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }
                        }
                    },200);
                }else if (n > 5 && n < 12 ){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd((byte)device.ShortAdd,(byte)0x37));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(writePause);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }
                        }
                    },200);
                }else{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd((byte)device.ShortAdd,(byte)0x38));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(writePause);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }
                        }
                    },200);
                }
            }

        }
    }

    /**
     * The new-scene path queries only the sensors, using the same 0x36, 0x37 or 0x38 split as
     * getScene. The replies fill mSensors' scene bytes before setGoToScene edits them on OK.
     * Runnables are posted with an 800 ms delay and, like getScene, have no null check on
     * mBleService.
     */
    private void getMS(){
        for (final DaliAddressingItem sensor : mSensors){
            int n = Integer.parseInt(sceneNum);
            if (n >= 0 && n < 6  ){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(sensor.getShortAddress(), (byte) 0x36));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            Thread.sleep(writePause);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, 800);
            }else if (n > 5 && n < 12 ){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(sensor.getShortAddress(), (byte) 0x37));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            Thread.sleep(writePause);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, 800);
            }else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(sensor.getShortAddress(), (byte) 0x38));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            Thread.sleep(writePause);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, 800);
            }
        }
    }

    /**
     * The address whose 0x98 reply handelResult accepts. It stays -1 until the first 0xFA reply,
     * and since decoded addresses are 0 to 63, nothing matches before that.
     */
    private int colorReplyAddress = -1;
    /**
     * Addresses that already had queryColorTCValue sent. Nothing in this class removes entries.
     */
    private Set<Integer> tcAsked = new HashSet<>();

    /**
     * Empties the adapter and adds one new item per stored device whose flag maps to "Lamp", then
     * attaches the adapter to the list. The type text comes from DeviceType as stored, whereas
     * setDeviceLists translates typeId.
     */
    private void init() {
        mAdapter.clearAllItem();
        mAddresults = DataSet.getSavedScene(sceneName, mBleDeviceAddress);
        List<DeviceList> devicesResult = DataSet.getDeviceDataResult(mBleDeviceAddress);
        if (devicesResult.size() > 0) {
            for (DeviceList deviceList : devicesResult) {
                DaliAddressingItem item = null;
                if (Constants.getFlag(deviceList.flag).equals("Lamp")) {
                    item = new DaliAddressingItem();
                    item.setSerialID(deviceList.SerialID);
                    item.setShortAddress((byte) deviceList.ShortAdd);
                    item.setDeviceType(deviceList.DeviceType);
                    item.setDeviceLocation(deviceList.Location);
                    item.setGroup(deviceList.Group);
                    item.setFlag(deviceList.flag);
                    mAdapter.addNewItem(item);
                }

            }
        }
        mListView.setAdapter(mAdapter);
    }

    private void queryIsColorTC(int add) {
        try {
            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xa3, (byte) 0xF0));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            Thread.sleep(50);

            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x08));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            Thread.sleep(50);

            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd((byte) add, (byte) 0xFA, false));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps first, then sends 0xa3/0xe2, 0xc1/0x08, address command 0xFA and address command
     * 0x98, sleeping writePause after each. The replies to the last two fill colors[0] and
     * colors[1] in handelResult. It runs on the calling thread, which is the receiver's main
     * thread when handelResult calls it.
     */
    private void queryColorTCValue(int add) {
        try {
            Thread.sleep(writePause);
            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xa3, (byte) 0xe2));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            Thread.sleep(writePause);

            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x08));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            Thread.sleep(writePause);

            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd((byte) add, (byte) 0xFA, false));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            Thread.sleep(writePause);

            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd((byte) add, (byte) 0x98, false));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            Thread.sleep(writePause);


        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the title bar. Cancel returns to SceneModeActivity with status "0" and finishes
     * without saving or sending anything. The OK text action does all of the saving.
     */
    private void setTop() {
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));
        titleBar.setLeftText("Cancel");
        titleBar.setLeftTextColor(Color.WHITE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SceneEditActivity.this, SceneModeActivity.class);
                i.putExtra("status", "0");
                startActivity(i);
                finish();
            }
        });
        titleBar.setTitle("Scene Editor");
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);
        titleBar.setActionTextColor(Color.WHITE);
        TitleBar.TextAction textAction = new TitleBar.TextAction("OK") {
            @Override
            public void performAction(View view) {

                // Adds a lamp to mLamps when its level read back as 103 and its current level is
                // no longer 103. As traced in handelResult, 103 is the level a 0xFF reply converts
                // to.
                for (int i = 0; i < mDevices.size(); i++){
                    for (int j = 0; j < mEarlyLists.size(); j++){
                        if (mDevices.get(i).getShortAddress() == mEarlyLists.get(j).getShortAddress()
                                && mDevices.get(i).getPerLight() != 103 && mEarlyLists.get(j).getPerLight() == 103){
                            addNewLamp(mDevices.get(i));
                        }
                    }
                }
                Log.e("mLamps==", String.valueOf(mLamps));
                // An empty name, "ALL ON" or "ALL OFF" only brings up the warning dialog. Nothing
                // is stored and nothing is sent.
                if (sceneNameEdit.getText().toString().equals("") |
                        sceneNameEdit.getText().toString().equals("ALL ON") |
                        sceneNameEdit.getText().toString().equals("ALL OFF")) {
                    final MostDialog mostDialog = new MostDialog(SceneEditActivity.this);
                    View warn_view = LayoutInflater.from(SceneEditActivity.this).inflate(R.layout.activity_warn_notify, null);
                    mostDialog.setView(warn_view);
                    mostDialog.show();
                    TextView warn_text = (TextView) warn_view.findViewById(R.id.tv_warn_text);
                    warn_text.setText(DataSet.Translate("LNG_DLG_NAME_REPEAT"));
                    TextView know_text = (TextView) warn_view.findViewById(R.id.btn_know_warn);
                    know_text.setText(DataSet.Translate("LNG_DLG_OK"));
                    know_text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mostDialog.dismiss();

                        }
                    });
                } else {
                    // For a new scene, mLamps is rebuilt from every lamp whose level is not 103,
                    // and then initExistData appends the scene to the stored list. For an existing
                    // scene, initData renames the stored entry instead. Both paths then run
                    // setGoToScene before navigating away.
                    if (isNew){
                        mLamps.clear();
                        for (int i = 0; i < mDevices.size(); i++){
                            if (mDevices.get(i).getPerLight() != 103){
                                addNewLamp(mDevices.get(i));
                            }
                        }

                        initExistData();
                        setGoToScene();

                        // startActivity and finish only schedule the switch. The code after them
                        // in this method still runs during this call.
                        Intent intent1 = new Intent(SceneEditActivity.this, SceneModeActivity.class);
                        intent1.putExtra("status", "0");
                        startActivity(intent1);
                        finish();
                    }else {
                        initData();
                        setGoToScene();

                        Intent intent2 = new Intent(SceneEditActivity.this, SceneModeActivity.class);
                        intent2.putExtra("status", "0");
                        startActivity(intent2);
                        finish();
                    }

                    // Each lamp in mDevices gets a setScene call, including lamps at 0 and lamps
                    // at 103, which setScene writes as raw 0 and 0xFF.
                    for (int i = 0; i < mDevices.size(); i++) {
                        setScene(mDevices.get(i).getShortAddress(), mDevices.get(i).getPerLight());
                    }
                    // Safe to clear here because setGoToScene matched groups synchronously. The
                    // runnables it posted read only mSensors.
                    mLamps.clear();
                }


            }
        };
        TextView view = (TextView) titleBar.addAction(textAction);
    }

    /**
     * For each sensor, checks whether any lamp in mLamps lists the sensor's group among its
     * comma-separated groups. If so, it posts one write that rewrites the sensor's scene byte for
     * this scene. A sceneNum other than "0" to "15" matches no case, and nothing is sent.
     */
    private void setGoToScene(){
        // After a disconnect the service is released, and nothing is sent.
        if (mBleService == null) {
            return;
        }

        for (int i = 0; i< mSensors.size(); i++){
            boolean isHave = false;
            for (int j = 0; j < mLamps.size(); j++){
                // Lamps with an empty group string are skipped. The break leaves only the group
                // loop, so the remaining lamps are still scanned, but isHave stays true.
                if (mLamps.get(j).getGroup().length() > 0){
                    String[] groups = mLamps.get(j).getGroup().split(",");
                    for (int k = 0; k<groups.length; k++){
                        if (mSensors.get(i).getGroup().equals(groups[k])){
                            isHave = true;
                            break;
                        }
                    }
                }
            }
            if (isHave){
                // Scenes 0 to 5 use command 0x19, 6 to 11 use 0x1a, and 12 to 15 use 0x1b. Within
                // each range, pairs of scenes share one byte: 0 and 1 use scene1, 2 and 3 use
                // scene2, 4 and 5 use scene3, and so on. An even scene keeps the high nibble and
                // sets the low nibble to 2. An odd scene keeps the low nibble and sets the high
                // nibble to 2. For a stored 0x57, case "0" sends 0x52 and case "1" sends 0x27.
                switch (sceneNum){
                    case "0":
                        int aa1 = mSensors.get(i).getScene1()/16;
                        int bb1 = mSensors.get(i).getScene1()%16;
                        final int p1 = (aa1*16+2);
                        // The loop variable is copied into a local the runnable can capture. The
                        // runnable looks the sensor up by this index when it runs.
                        final int index = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index).getShortAddress(),(byte)0x19,(byte)p1,mSensors.get(index).getScene2(),mSensors.get(index).getScene3(),true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case "1":
                        int aa2 = mSensors.get(i).getScene1()/16;
                        int bb2 = mSensors.get(i).getScene1()%16;
                        // bb2 + 32 puts 2 in the high nibble over the kept low nibble. For
                        // example, a low nibble of 7 gives 0x27.
                        final int p2 = bb2+32;
                        int index2 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index2).getShortAddress(),(byte)0x19,(byte)p2,mSensors.get(index2).getScene2(),mSensors.get(index2).getScene3(),true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case "2":
                        int aa3 = mSensors.get(i).getScene2()/16;
                        int bb3 = mSensors.get(i).getScene2()%16;
                        final int p3 = (aa3*16+2);
                        int index3 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index3).getShortAddress(),(byte)0x19,mSensors.get(index3).getScene1(),(byte)p3,mSensors.get(index3).getScene3(),true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case "3":
                        int aa4 = mSensors.get(i).getScene2()/16;
                        int bb4 = mSensors.get(i).getScene2()%16;
                        final int p4 = bb4+32;
                        int index4 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index4).getShortAddress(),(byte)0x19,mSensors.get(index4).getScene1(),(byte)p4,mSensors.get(index4).getScene3(),true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case"4":
                        int aa5 = mSensors.get(i).getScene3()/16;
                        int bb5 = mSensors.get(i).getScene3()%16;
                        final int p5 = aa5*16+2;
                        int index5 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index5).getShortAddress(),(byte)0x19,mSensors.get(index5).getScene1(),mSensors.get(index5).getScene2(),(byte)p5,true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case "5":
                        int aa6 = mSensors.get(i).getScene3()/16;
                        int bb6 = mSensors.get(i).getScene3()%16;
                        final int p6 = bb6+32;
                        int index6 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index6).getShortAddress(),(byte)0x19,mSensors.get(index6).getScene1(),mSensors.get(index6).getScene2(),(byte)p6,true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case "6":
                        int aa7 = mSensors.get(i).getScene1()/16;
                        int bb7 = mSensors.get(i).getScene1()%16;
                        final int p7 = aa7*16+2;
                        int index7 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index7).getShortAddress(),(byte)0x1a,(byte)p7,mSensors.get(index7).getScene2(),mSensors.get(index7).getScene3(),true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case"7":
                        int aa8 = mSensors.get(i).getScene1()/16;
                        int bb8 = mSensors.get(i).getScene1()%16;
                        final int p8 = bb8+32;
                        int index8 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index8).getShortAddress(),(byte)0x1a,(byte)p8,mSensors.get(index8).getScene2(),mSensors.get(index8).getScene3(),true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case "8":
                        int aa9 = mSensors.get(i).getScene2()/16;
                        int bb9 = mSensors.get(i).getScene2()%16;
                        final int p9 = aa9*16+2;
                        int index9 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index9).getShortAddress(),(byte)0x1a,mSensors.get(index9).getScene1(),(byte)p9,mSensors.get(index9).getScene3(),true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case"9":
                        int aa10 = mSensors.get(i).getScene2()/16;
                        int bb10 = mSensors.get(i).getScene2()%16;
                        final int p10 = bb10+32;
                        int index10 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index10).getShortAddress(),(byte)0x1a,mSensors.get(index10).getScene1(),(byte)p10,mSensors.get(index10).getScene3(),true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case "10":
                        int aa11 = mSensors.get(i).getScene3()/16;
                        int bb11 = mSensors.get(i).getScene3()%16;
                        final int p11 = aa11*16+2;
                        int index11 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index11).getShortAddress(),(byte)0x1a,mSensors.get(index11).getScene1(),mSensors.get(index11).getScene2(),(byte)p11,true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case"11":
                        int aa12 = mSensors.get(i).getScene3()/16;
                        int bb12 = mSensors.get(i).getScene3()%16;
                        final int p12 = bb12+32;
                        int index12 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index12).getShortAddress(),(byte)0x1a,mSensors.get(index12).getScene1(),mSensors.get(index12).getScene2(),(byte)p12,true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case "12":
                        int a13 = mSensors.get(i).getScene1()/16;
                        int b13 = mSensors.get(i).getScene1()%16;
                        final int p13 = a13*16+2;
                        int index13 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The 0x1b cases send 0x00 as the third byte. This matches the
                                    // 0x38 reply, which fills only scene1 and scene2.
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index13).getShortAddress(),(byte)0x1b,(byte)p13,mSensors.get(index13).getScene2(),(byte)0x00,true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case"13":
                        int a14 = mSensors.get(i).getScene1()/16;
                        int b14 = mSensors.get(i).getScene1()%16;
                        final int p14 = b14+32;
                        int index14 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index14).getShortAddress(),(byte)0x1b,(byte)p14,mSensors.get(index14).getScene2(),(byte)0x00,true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case "14":
                        int a15 = mSensors.get(i).getScene2()/16;
                        int b15 = mSensors.get(i).getScene2()%16;
                        final int p15 = a15*16+2;
                        int index15 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index15).getShortAddress(),(byte)0x1b,mSensors.get(index15).getScene1(),(byte)p15,(byte)0x00,true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                    case"15":
                        int aa16 = mSensors.get(i).getScene2()/16;
                        int bb16 = mSensors.get(i).getScene2()%16;
                        final int p16 = bb16+32;
                        int index16 = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(mSensors.get(index16).getShortAddress(),(byte)0x1b,mSensors.get(index16).getScene1(),(byte)p16,(byte)0x00,true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(writePause);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds the stored scene list for this device address. The entry whose Number equals
     * sceneNum takes the typed name, and every other entry is copied with only its number and
     * name. The list is sorted with ScenesCompara, the old list removed and the new one stored. If
     * no entry has this number, nothing is renamed or added.
     */
    private void initData() {
        oldDevices = new ArrayList<>();
        oldDevices = DataSet.getUserData(mBleDeviceAddress);
        List<SceneData> newDevices = new ArrayList<SceneData>();
        for (int i = 0; i < oldDevices.size(); i++) {
            if (oldDevices.get(i).Number == Integer.parseInt(sceneNum)) {
                SceneData scene = new SceneData();
                scene.Number = oldDevices.get(i).Number;
                scene.Name = sceneNameEdit.getText().toString();
                newDevices.add(scene);
            } else {
                SceneData scene = new SceneData();
                scene.Number = oldDevices.get(i).Number;
                scene.Name = oldDevices.get(i).Name;
                newDevices.add(scene);
            }
        }
        Collections.sort(newDevices,new ScenesCompara());
        DataSet.removeUserData(mBleDeviceAddress);
        DataSet.addUserData(mBleDeviceAddress, newDevices);
    }

    /**
     * Appends a new entry for sceneNum with the typed name to the stored list, sorts it and stores
     * it in place of the old one. If an entry with this number already exists, both are kept.
     */
    private void initExistData(){
        oldDevices = new ArrayList<>();
        oldDevices = DataSet.getUserData(mBleDeviceAddress);

        SceneData scene = new SceneData();
        scene.Number = Integer.parseInt(sceneNum);
        scene.Name = sceneNameEdit.getText().toString();
        oldDevices.add(scene);
        Collections.sort(oldDevices,new ScenesCompara());
        DataSet.removeUserData(mBleDeviceAddress);
        DataSet.addUserData(mBleDeviceAddress, oldDevices);
    }



    /**
     * Splits the stored devices, sorted with SceneCompara, into lamps and sensors. Lamps go into a
     * freshly created mDevices with their type name translated from typeId, and isSelected gets
     * false for each lamp's position. Sensors are appended to mSensors. Devices whose flag maps to
     * neither are left out.
     */
    private void setDeviceLists() {

        List<DaliAddressingItem> items = new ArrayList<>();
        mDevices = new ArrayList<>();
        List<DeviceList> devicesResult = DataSet.getDeviceDataResult(mBleDeviceAddress);
        Collections.sort(devicesResult, new SceneCompara());
        if (devicesResult.size() > 0) {
            int lampIndex = 0;
            for (DeviceList deviceList : devicesResult) {
                DaliAddressingItem item = null;
                if (Constants.getFlag(deviceList.flag).equals("Lamp")) {
                    item = new DaliAddressingItem();
                    item.setSerialID(deviceList.SerialID);
                    item.setShortAddress((byte) deviceList.ShortAdd);
                    item.setDeviceType(DataSet.Translate(deviceList.typeId));
                    item.setDeviceLocation(deviceList.Location);
                    item.setGroup(deviceList.Group);
                    item.setFlag(deviceList.flag);
                    item.setTypeId(deviceList.typeId);
                    mDevices.add(item);
                    // lampIndex counts only lamps, so keys run from 0 to the lamp count minus one,
                    // matching positions in mDevices.
                    isSelected.put(lampIndex,false);
                    lampIndex++;
                }
                if (Constants.getFlag(deviceList.flag).equals("Sensor")){
                    item = new DaliAddressingItem();
                    item.setSerialID(deviceList.SerialID);
                    item.setShortAddress((byte) deviceList.ShortAdd);
                    item.setDeviceType(DataSet.Translate(deviceList.typeId));
                    item.setDeviceLocation(deviceList.Location);
                    item.setGroup(deviceList.Group);
                    item.setFlag(deviceList.flag);
                    item.setTypeId(deviceList.typeId);
                    mSensors.add(item);
                }
            }
        }
    }


    /**
     * Only the first back press is handled, not key repeats. It returns to SceneModeActivity
     * without the status extra that Cancel passes, and saves nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            startActivity(new Intent(SceneEditActivity.this, SceneModeActivity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reconnects and registers the receiver again only while the service reference is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // After a disconnect (mBleService null) the receiver and the binding stay released.
        if (mBleService != null) {
            mBleService.connect(mBleDeviceAddress);
            registerReceiver(mBroadcastReceiver, makeIntentFilter());
        }
    }

    /**
     * Unregisters only while the service is set, pairing with onResume. After a disconnect the
     * receiver branch has already unregistered it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mBleService != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Unbinds only while the service is set. After a disconnect the receiver branch has already
     * unbound it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBleService != null) {
            unbindService(mServiceConnection);
        }
    }

}
