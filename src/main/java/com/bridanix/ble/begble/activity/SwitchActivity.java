/*
 * Shows and edits the settings of one device over a BLE characteristic borrowed from
 * DaliAddressingActivity; the device is identified by the short address of the DaliAddressingItem
 * passed in the launching intent. onCreate builds the widgets through init and sends a delayed
 * burst of query frames, and onResume fills mGroup and mChild through LoadData. Each reply arrives
 * as a broadcast, and handelResult writes the decoded number into a Parameter object; the same
 * object sits in both a section list of mChild and the flat mParameters list. Replies, dialog
 * edits and loaded configurations all change those shared objects, and the transmit button's
 * sendAllParameter thread writes frames only for parameters marked Changed. The volatile flags
 * isTransmitting and isSending tie the background writes to the timed re-enabling of the UI, and
 * the on/off switch drives a repeating timer that sends two level commands one second apart.
 */
package com.bridanix.ble.begble.activity;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothGattCharacteristic;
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
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.BLEProperty.Product;
import com.bridanix.ble.begble.Base.BaseActivity;
import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.DeviceDetailListAdapter;
import com.bridanix.ble.begble.adapter.SwitchAdapter;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.service.BleService;
import com.bridanix.ble.begble.service.DaliStackProcessTask;
import com.bridanix.ble.begble.storage.DialogLoad;
import com.bridanix.ble.begble.storage.DialogSave;
import com.bridanix.ble.begble.utils.BegProtocol;
import com.bridanix.ble.begble.utils.Constants;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.utils.TransParameter;
import com.bridanix.ble.begble.views.AppToast;
import com.bridanix.ble.begble.views.CustomDialog;
import com.bridanix.ble.begble.views.MostDialog;
import com.bridanix.ble.begble.views.SwitchAsIos;
import com.bridanix.ble.begble.views.TitleBar;
import com.bridanix.ble.begble.views.fab.FloatingActionButton;
import com.bridanix.ble.begble.views.fab.FloatingActionMenu;
import com.bridanix.ble.begble.views.fab.PlusFloatingActionButton;
import com.bridanix.ble.begble.views.parmarUtil.SquareProgress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SwitchActivity extends BaseActivity implements
        DeviceDetailListAdapter.AnimationFinishedListener,
        DaliStackProcessTask.DaliStackProcessTaskListener,
        CustomDialog.OnDialogCloseListener,
        DialogSave.OnDialogSaveListener,
        DialogLoad.OnDialogLoadListener, SwitchAsIos.AnimationListener, SwitchAdapter.AnimationFinishedListener {

    private final static String TAG = DeviceDeatilActivity.class.getSimpleName();

    /**
     * Values stored in mClickType to record what started the current exchange: the receive button
     * sets CLICK_TYPE_RECEIVE and onSendParameter sets CLICK_TYPE_GRID.
     */
    private final static int CLICK_TYPE_INVALID = -1;
    private final static int CLICK_TYPE_TRANSMIT = 0;
    private final static int CLICK_TYPE_RECEIVE = 1;
    private final static int CLICK_TYPE_GRID = 2;
    /**
     * Last raw frame taken from an ACTION_DATA_AVAILABLE broadcast; handelResult is given the
     * extra read again from the intent, not this field.
     */
    private byte[] data;
    private BleService mService;
    private BluetoothGattCharacteristic mBegCharacteristic;
    private DeviceDetailListAdapter deviceDetailListAdapter;
    private DaliStackProcessTask mDaliStackProcessTask;
    private int partNumber;
    private double softwareVersion;
    private boolean stopThread = false;
    /**
     * Repeating timer created by onCheckedAnimationFinished; it is cancelled when the switch
     * finishes turning off and again in onDestroy.
     */
    private Timer timer = null;
    int count = 0;
    private TimerTask task = null;

    private Animation mProgressAnimation;

    private List<Product> productList;

    private Product mProduct;

    private ExpandableListView mGridView;
    private List<Parameter> mParameters;

    private FloatingActionButton mSaveButton;
    private FloatingActionButton mLoadButton;
    private FloatingActionMenu mActionMenu;
    private Map<Integer, TransParameter> mReadParameterMap;

    /**
     * Translated section titles, one per parameter whose id is -1, in list order; every method
     * here assumes indexes 0 to 4 are groups, scenes, levels, extended values and device values.
     */
    private List<String> mGroup;
    /**
     * Maps each section title to its Parameter list. The lists hold the same objects as
     * mParameters, so a value written through mChild, as handelResult does, is what onSave,
     * onButtonOK and sendAllParameter read; positions inside each list follow the order the names
     * appear in mParameters.
     */
    private HashMap<String, List<Parameter>> mChild;
    private SwitchAdapter mAdapter;

    private Boolean parseReadParameterMap = false;
    private BleService mBleService;

    /**
     * Widget
     */
    private ImageButton mReceiveButton;
    private ImageButton mTransmitButton;
    private PlusFloatingActionButton mPlusButton;
    private SquareProgress mReceiveProgress;
    private SquareProgress mTransmitProgress;
    private ProgressBar mProgress;
    private ValueAnimator mAnimator;
    private SwitchAsIos switchButton;
    private DaliAddressingItem item;

    /**
     * Guards the single LoadData call in onResume; init resets it to false.
     */
    private volatile boolean isLoaded = false;
    /**
     * Raised while an exchange with the device is under way (either button, a grid send, or any
     * incoming reply) and cleared by the button timers or onAnimationFinished; its value is passed
     * to SquareProgress.finishProgress when a progress square ends.
     */
    private volatile boolean isTransmitting = false;
    /** True while sendAllParameter's thread still writes; the transmit timer waits for it. */
    private volatile boolean isSending = false;
    private volatile int mClickType = CLICK_TYPE_INVALID;
    private Handler mHandler = new Handler();
    /**
     * Remembers the row and Parameter of the last single-parameter send; every path that ends an
     * exchange sets it back to null.
     */
    private ClickedViewHolder mLastClickedViewHolder;
    /**
     * Handler created in onCreate on the main thread; enableUi posts runnableUi through it to
     * re-enable the list and the floating buttons.
     */
    private Handler viewHandler;


    private String mBleDeviceName;
    private String mBleDeviceAddress;
    private boolean mConnectedFlag = false;
    private boolean mDaliInitAddress = false;
   /**
    * Set by sendAllParameter when it writes a group-membership change; the back arrow and back key
    * pass it to DaliAddressingActivity and, only when true, also pass the item back under
    * mposition.
    */
   private boolean groupChanged = false;
    /**
     * The intent that started this activity; after each read or write batch it is handed straight
     * to mBroadcastReceiver.onReceive and to the service's sendBroadcast.
     */
    private Intent intent;


    /**
     * Short-address query codes sent in this order on every full read: 26 codes, including all 16
     * of getSceneCmds, whose replies handelResult matches on byte 5.
     */
    byte[] queryCmds = {(byte) 0x97, (byte) 0x99, (byte) 0xa1, (byte) 0xa2, (byte) 0xa3,
            (byte) 0xa4, (byte) 0x9a, (byte) 0xa5, (byte) 0xb0, (byte) 0xb1, (byte) 0xb2,
            (byte) 0xb3, (byte) 0xb4, (byte) 0xb5, (byte) 0xb6, (byte) 0xb7, (byte) 0xb8,
            (byte) 0xb9, (byte) 0xba, (byte) 0xbb, (byte) 0xbc, (byte) 0xbd, (byte) 0xbe,
            (byte) 0xbf, (byte) 0xc0, (byte) 0xc1};
    /**
     * Position i of this array is scene i: handelResult writes a reply whose byte 5 equals
     * getSceneCmds[i] into entry i of the scene section.
     */
    byte[] getSceneCmds = {(byte) 0xb0, (byte) 0xb1, (byte) 0xb2, (byte) 0xb3, (byte) 0xb4,
            (byte) 0xb5, (byte) 0xb6, (byte) 0xb7, (byte) 0xb8, (byte) 0xb9,
            (byte) 0xba, (byte) 0xbb, (byte) 0xbc, (byte) 0xbd, (byte) 0xbe, (byte) 0xbf};
    /**
     * Indexed by group number: sendAllParameter sends addGroupCmds[i] when group entry i is 1 and
     * removeGroupCmds[i] when it is 0.
     */
    byte[] addGroupCmds = {(byte) 0x60, (byte) 0x61, (byte) 0x62, (byte) 0x63, (byte) 0x64,
            (byte) 0x65, (byte) 0x66, (byte) 0x67, (byte) 0x68, (byte) 0x69,
            (byte) 0x6a, (byte) 0x6b, (byte) 0x6c, (byte) 0x6d, (byte) 0x6e, (byte) 0x6f};
    /**
     * Read codes for the five extended values; during a full read each one is preceded by a
     * getSpecialCmd(0xc1, 0x07) frame, and replies 0xf2 to 0xf6 fill extended entries 0 to 4.
     */
    byte[] getExtraCmds = {(byte) 0xf2, (byte) 0xf3, (byte) 0xf4, (byte) 0xf5, (byte) 0xf6};
    byte[] setExtraCmds = {(byte) 0xe1, (byte) 0xe2, (byte) 0xe3, (byte) 0xe4, (byte) 0xe5};
    /**
     * Codes sent through getPbShortAddressCmd at the end of each full read; resultData tells their
     * replies apart, and the 0x25 reply ends the read with a toast.
     */
    byte[] getParametersCmds = {(byte) 0x20, (byte) 0x21, (byte) 0x22, (byte) 0x23, (byte) 0x24,
            (byte) 0x25};
    byte[] removeGroupCmds = {(byte) 0x70, (byte) 0x71, (byte) 0x72, (byte) 0x73, (byte) 0x74, (byte) 0x75,
            (byte) 0x76, (byte) 0x77, (byte) 0x78, (byte) 0x79,
            (byte) 0x7a, (byte) 0x7b, (byte) 0x7c, (byte) 0x7d, (byte) 0x7e, (byte) 0x7f};
    /**
     * Indexed by scene number: sendAllParameter sends addSceneAddress[i] after writing the scene
     * level, or removeSceneAddress[i] when the scene value is 103 or more.
     */
    byte[] addSceneAddress = {(byte) 0x40, (byte) 0x41, (byte) 0x42,
            (byte) 0x43, (byte) 0x44, (byte) 0x45, (byte) 0x46, (byte) 0x47, (byte) 0x48,
            (byte) 0x49, (byte) 0x4a, (byte) 0x4b, (byte) 0x4c, (byte) 0x4d, (byte) 0x4e, (byte) 0x4f};
    byte[] removeSceneAddress = {(byte) 0x50, (byte) 0x51,
            (byte) 0x52, (byte) 0x53, (byte) 0x54, (byte) 0x55, (byte) 0x56, (byte) 0x57,
            (byte) 0x58, (byte) 0x59, (byte) 0x5a, (byte) 0x5b, (byte) 0x5c, (byte) 0x5d,
            (byte) 0x5e, (byte) 0x5f};


    /**
     * Shown when the service reports a GATT disconnect. OK leaves for MainActivity and finishes
     * this screen; Cancel only closes the dialog, so the user stays here without a link.
     */
    private void setDisconnectDialog() {
        final MostDialog mostdialog = new MostDialog(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.activity_new_scene, null);
        mostdialog.setView(view);
        mostdialog.show();
        TextView tv_no_device = (TextView) view.findViewById(R.id.tv_no_device);
        tv_no_device.setText(DataSet.Translate("LNG_DLG_RECONNECT"));
        TextView no_avialable_device = (TextView) view.findViewById(R.id.no_avialable_device);
        no_avialable_device.setText(DataSet.Translate("LNG_DLG_RECONNECT_ALERT"));
        TextView btn_confirm = (TextView) view.findViewById(R.id.btn_confirm);
        btn_confirm.setText(DataSet.Translate("LNG_DLG_OK"));
        final TextView btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
        btn_cancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostdialog.dismiss();
                Intent intent = new Intent(SwitchActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostdialog.dismiss();
            }
        });
    }

    /**
     * Decodes one notification frame into the shared Parameter values. Byte 5 selects the target
     * and byte 3 carries the value. The group and extended branches also require the feedback
     * header in byte 0 and 0x02 in byte 2, while the scene and level branches test byte 5 alone.
     * The tests are independent ifs, so one frame can hit more than one branch. This method does
     * not call notifyDataSetChanged.
     */
    private void handelResult(byte[] data) {
        // Every incoming frame marks an exchange as in progress; only the button timers and
        // onAnimationFinished clear the flag again.
        isTransmitting = true;
        if (data[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && data[2] == (byte) 0x02 && data[5] == (byte) 0xc0) {// 查寻0-7灯组
            // hex2Byte returns the eight bits least significant first, so bit k of byte 3 becomes
            // group entry k here and entry k + 8 for the 0xc1 reply; for example, 0x05 sets groups
            // 0 and 2 to 1 and the other six to 0.
            byte[] groupBits = hex2Byte(data[3] & 0xff);
            for (int i = 0; i < groupBits.length; i++) {
                mChild.get(mGroup.get(0)).get(i).Value = groupBits[i];
            }
        }
        if (data[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && data[2] == (byte) 0x02 && data[5] == (byte) 0xc1) { // 查寻8-15灯组
            byte[] groupBits = hex2Byte(data[3] & 0xff);
            for (int i = 0; i < groupBits.length; i++) {
                mChild.get(mGroup.get(0)).get(i + 8).Value = groupBits[i];
            }
        }
        for (int i = 0; i < getSceneCmds.length; i++) {//查询0-15场景地址
            if (data[5] == getSceneCmds[i]) {
                // Converts a raw level d (1 to 254) to a percentage with round(10^((d - 1) * 3 /
                // 253 - 1)). For d = 254 this gives 10^2 = 100; d = 170 gives about 10^1.004,
                // which rounds to 10; d = 1 gives 0.1, which rounds to 0. sendAllParameter applies
                // the inverse formula.
                mChild.get(mGroup.get(1)).get(i).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));//查询scene亮度
                Log.e("scene ", i + "======" + mChild.get(mGroup.get(1)).get(i).Value);
            }

        }
        // The maximum level goes to level entry 0, using the same conversion as the scene values.
        if (data[5] == (byte) 0xa1) {// 查询最大亮度
            mChild.get(mGroup.get(2)).get(0).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
            Log.e("max===", String.valueOf(mChild.get(mGroup.get(2)).get(0).Value));
            Log.e("duoshao", String.valueOf((((data[3] & 0xff) - 1) * 3 / 253.0) - 1));
            Log.e("data3", String.valueOf(data[3] & 0xff));
        }

        if (data[5] == (byte) 0xa2) {//查询最小亮度
            // A raw level that rounds to 0 (d = 1 gives 0.1) is stored as 1, so the minimum never
            // reads back as 0.
            if ((int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1)) == 0) {
                mChild.get(mGroup.get(2)).get(1).Value = 1;
            } else {
                mChild.get(mGroup.get(2)).get(1).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
            }

            Log.e("mim===", String.valueOf(mChild.get(mGroup.get(2)).get(1).Value));
        }
        if (data[5] == (byte) 0xa3) {//查询power on level
            // A raw 0xff is stored as the marker value 101 instead of being converted. The
            // power-on level lives in level entry 3 and the 0xa4 level in entry 2, the same
            // entries sendAllParameter reads for ids 35 and 34.
            if (data[3] == (byte) 0xff) {
                mChild.get(mGroup.get(2)).get(3).Value = 101;//灭灯
            } else {
                mChild.get(mGroup.get(2)).get(3).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));//查询power on level
            }
            Log.e("pow===", String.valueOf(mChild.get(mGroup.get(2)).get(3).Value));
        }
        if (data[5] == (byte) 0xa4) {//查询system failure level
            if (data[3] == (byte) 0xff) {
                mChild.get(mGroup.get(2)).get(2).Value = 101;//灭灯
            } else {
                mChild.get(mGroup.get(2)).get(2).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
            }
            Log.e("sys===", String.valueOf(mChild.get(mGroup.get(2)).get(2).Value));
        }
        if (data[5] == (byte) 0xa5) {//查询渐变时间和渐变速率

            // Byte 3 packs two nibbles: the high one is fade time (entry 4) and the low one is
            // fade rate (entry 5), so 0x37 gives 3 and 7. The & 0x0f after the shift drops the
            // sign bits Java extends into a negative byte.
            mChild.get(mGroup.get(2)).get(4).Value = (data[3] >> 4) & 0x0f;
            mChild.get(mGroup.get(2)).get(5).Value = ((data[3]) & 0x0f);
            Log.e("time===", String.valueOf(mChild.get(mGroup.get(2)).get(4).Value));
            Log.e("rate===", String.valueOf(mChild.get(mGroup.get(2)).get(5).Value));
        }
        // Replies for the five extended values. They use the same 0xff to 101 marker and level
        // conversion as the level section, except ErrorHold, which keeps the unsigned byte.
        if (data[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && data[2] == (byte) 0x02) {
            if (data[5] == (byte) 0xf2) { // 查询UpOn
                if (data[3] == (byte) 0xff) {
                    mChild.get(mGroup.get(3)).get(0).Value = 101;//灭灯
                } else {
                    mChild.get(mGroup.get(3)).get(0).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
                }
            }
            if (data[5] == (byte) 0xf3) { // 查询UpOff
                if (data[3] == (byte) 0xff) {
                    mChild.get(mGroup.get(3)).get(1).Value = 101;//灭灯
                } else {
                    mChild.get(mGroup.get(3)).get(1).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
                }
            }
            if (data[5] == (byte) 0xf4) { // 查询DownOn
                if (data[3] == (byte) 0xff) {
                    mChild.get(mGroup.get(3)).get(2).Value = 101;//灭灯
                } else {
                    mChild.get(mGroup.get(3)).get(2).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
                }
            }
            if (data[5] == (byte) 0xf5) { // 查询DownOff
                if (data[3] == (byte) 0xff) {
                    mChild.get(mGroup.get(3)).get(3).Value = 101;//灭灯
                } else {
                    mChild.get(mGroup.get(3)).get(3).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
                }
            }
            if (data[5] == (byte) 0xf6) { // 查询ErrorHold
                if (data[3] == (byte) 0xff) {
                    mChild.get(mGroup.get(3)).get(4).Value = 255;
                } else {
                    mChild.get(mGroup.get(3)).get(4).Value = (data[3] & 0xff);
                }
            }
        }
        // Device-section replies are recognised by resultData (the byte just before the last
        // non-zero byte) rather than byte 5, and entries here take data[3] and data[4] as signed
        // bytes.
        if (resultData(data) == (byte) 0x20) {
            mChild.get(mGroup.get(4)).get(0).Value = data[3];
        }

        if (resultData(data) == (byte) 0x21) {
            mChild.get(mGroup.get(4)).get(1).Value = data[3];
            mChild.get(mGroup.get(4)).get(2).Value = data[4];

        }
        if (resultData(data) == (byte) 0x22) {
            // Entry 3 of the device section is rebuilt as a big-endian 16-bit value: bytes 0x01,
            // 0x2C give 256 + 44 = 300, the same pair sendAllParameter produces for id 47.
            mChild.get(mGroup.get(4)).get(3).Value = data[3] * 256 + (data[4] & 0xff);

        }
        if (resultData(data) == (byte) 0x23) {///获取扩展信息（暂未用到）

        }
        // Only logged: shortData gives the byte two places before the last non-zero byte.
        if (resultData(data) == (byte) 0x24) {
            Log.e("last.data===", String.valueOf(shortData(data)));
        }
        if (resultData(data) == (byte) 0x25) {//收到该帧表示本次读取结束

            AppToast.ShowToast("Finish reading!");
        }


    }

    /**
     * Scans from the end for the last non-zero byte and returns the byte just before it, treating
     * trailing zeros as padding: for a frame ending 0x21, 0x64, 0x00, 0x00 it returns 0x21. A
     * frame of only zeros yields 0.
     */
    private byte resultData(byte[] data) {
        byte b = 0x00;
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] != 0) {
                b = data[i - 1];
                return b;
            }
        }

        return b;
    }

    /**
     * Same scan as resultData, but it returns the byte two places before the last non-zero one;
     * for a frame ending 0x7F, 0x24, 0x01, 0x00 that is 0x7F.
     */
    private byte shortData(byte[] data) {
        byte b = 0x00;
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] != 0) {
                b = data[i - 2];
                return b;
            }
        }

        return b;
    }
    /**
     * Bound in onCreate. Once connected, it replaces the mBleService borrowed from
     * DaliAddressingActivity with the instance from this binding, so later writes go through it;
     * on disconnect the field becomes null, which the delayed read runnables check before writing.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBleService.connect(mBleDeviceAddress);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };

    // Handles data and disconnect events fired by the Service.
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // The receiver is registered only between onResume and onPause, so replies arriving while
        // the screen is paused are not decoded. Of the five actions in makeIntentFilter, only
        // data-available and disconnected are acted on here.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e(TAG, "data available - " + bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")));

                System.out.println();
                data = intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA");
                handelResult(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
            }
            if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {

                // Stops any running progress animator before the reconnect dialog opens.
                stopProgress();
                setDisconnectDialog();
            }
        }
    };


    /**
     * Builds the filter used in onResume; only broadcasts whose action equals one of these strings
     * reach mBroadcastReceiver.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_CONNECT_FAILED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Second half of enableUi, posted on viewHandler: it re-enables the list and the plus, save
     * and load buttons that disableUi turned off.
     */
    final Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            //更新界面
            mGridView.setEnabled(true);
            mPlusButton.setClickable(true);
            mSaveButton.setClickable(true);
            mLoadButton.setClickable(true);
        }
    };


    /**
     * Order matters. item must be read before setTop, which titles the bar with its device type.
     * init must run before onResume calls LoadData, which uses the mGridView, mGroup and mChild
     * created there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fluorescentlamp);
        intent = getIntent();
        // The device being edited; its short address goes into every frame sent from this screen.
        item = (DaliAddressingItem) intent.getParcelableExtra("mposition");
        setTop();

       /*
        * 开关变色
        * */
        switchButton = (SwitchAsIos) findViewById(R.id.switch_foo);
        switchButton.setAnimationListener(this);
        final RelativeLayout fl_choose_location = (RelativeLayout) findViewById(R.id.fl_choose_location);
        TextView tx_unaddressed = (TextView) findViewById(R.id.tx_unaddressed) ;
        tx_unaddressed.setText(DataSet.Translate("LNG_SWITCH_LOCATION"));
        // Tapping the surrounding row toggles the switch's checked state.
        fl_choose_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (switchButton.isChecked()) {
                    switchButton.setChecked(false);
                } else {
                    switchButton.setChecked(true);
                }
            }
        });
        viewHandler = new Handler();

        mPlusButton = (PlusFloatingActionButton) findViewById(R.id.fab_expand_menu_button);
        isLoaded = false;
        Log.e("", DataSet.Translate("LNG_MENU_UPDATE_DATASET"));

        // The service and characteristic are borrowed from the static
        // DaliAddressingActivity.instance, so that activity must exist with its link set up before
        // this one starts; the first writes below use them before bindService delivers its own
        // connection.
        mBleService = DaliAddressingActivity.instance.mBleService;
        mBegCharacteristic = DaliAddressingActivity.instance.mBegCharacteristic;
        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        // Initial full read, 800 ms after creation. This Handler belongs to the main looper, so
        // the 37 writes and their 80 ms pauses (26 + 5 + 6 frames, about 2960 ms) run on the UI
        // thread in one go. The reset action and sendReadAllParameter send the same sequence.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mBleService == null) return;
                try {
                    for (byte cmd : queryCmds) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(item.getShortAddress(), cmd));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }
                    // Each extended query goes out as a pair, the getSpecialCmd(0xc1, 0x07) frame
                    // and then the query itself, with the 80 ms pause only after the pair.
                    for (byte cmd : getExtraCmds) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x07));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(item.getShortAddress(), cmd));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }

                    // Device-section reads use getPbShortAddressCmd instead of
                    // getFlShortAddressCmd; handelResult matches their replies through resultData.
                    for (byte cmd : getParametersCmds) {

                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(item.getShortAddress(), cmd));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, 800);

        // bindService is asynchronous, so until onServiceConnected fires, mBleService is still the
        // borrowed instance that the next lines use.
        bindService(new Intent(this, BleService.class), mServiceConnection, BIND_AUTO_CREATE);
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
        // The launching intent is passed straight to the receiver and then broadcast through the
        // service; onReceive acts on it only if its action is data-available or disconnected.
        mBroadcastReceiver.onReceive(this, intent);
        mBleService.sendBroadcast(intent);
        init();
        DataSet.CheckForUpdate(this);
    }

    /**
     * Sets up the title bar. The left arrow returns to DaliAddressingActivity the same way the
     * back key does. The right image opens a dialog that can delete the device's address or reset
     * its parameters.
     */
    private void setTop() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));
        titleBar.setLeftImageResource(R.drawable.back_green);
        titleBar.setLeftTextColor(Color.WHITE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SwitchActivity.this,DaliAddressingActivity.class);
                intent.putExtra("groupChanged",groupChanged);
                if(groupChanged){
                    intent.putExtra("mposition", item);
                }
                startActivity(intent);
                finish();
            }
        });
        titleBar.setTitle(item.getDeviceType());
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);
        titleBar.setActionTextColor(Color.WHITE);
        View rightViewAction = titleBar.addAction(new TitleBar.ImageAction(R.drawable.cmd) {
            @Override
            public void performAction(View view) {
                final MostDialog mostDialog = new MostDialog(SwitchActivity.this);
                final View dialog_view = LayoutInflater.from(SwitchActivity.this).inflate(R.layout.activity_cmdresetdialog, null);
                mostDialog.setView(dialog_view);
                mostDialog.show();
                final TextView tv_reset_parameters = (TextView) dialog_view.findViewById(R.id.tv_reset_parameters);
               TextView btn_cancel = (TextView) dialog_view.findViewById(R.id.btn_cancel);
                TextView tv_delete_address= (TextView) dialog_view.findViewById(R.id.tv_delete_address);
                // Delete calls Constants.deleteLamp on the link and Constants.deleteDeviceLists
                // for the paired address, then returns to DaliAddressingActivity without the
                // groupChanged extra.
                tv_delete_address.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Constants.deleteLamp(mBleService,mBegCharacteristic,item);
                        Constants.deleteDeviceLists(mBleDeviceAddress,item);
                        Intent intent = new Intent(SwitchActivity.this,DaliAddressingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                // Reset collapses all five sections, sends CMD_RESET to the short address, and 300
                // ms later runs the same full read as onCreate so the list picks up what the
                // device reports afterwards. The dialog stays open.
                tv_reset_parameters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      mGridView.collapseGroup(0);
                        mGridView.collapseGroup(1);
                        mGridView.collapseGroup(2);
                        mGridView.collapseGroup(3);
                        mGridView.collapseGroup(4);
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) Constants.CMD_RESET, true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (mBleService == null) return;
                                try {
                                    for (byte cmd : queryCmds) {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(item.getShortAddress(), cmd));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(80);
                                    }
                                    for (byte cmd : getExtraCmds) {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x07));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(item.getShortAddress(), cmd));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(80);
                                    }

                                    for (byte cmd : getParametersCmds) {

                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(item.getShortAddress(), cmd));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(80);
                                    }

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 300);
                    }
                });
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mostDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * The back key does the same as the title bar's arrow; checking getRepeatCount() == 0 keeps a
     * held key from starting the activity once per repeat.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            Intent intent = new Intent(SwitchActivity.this,DaliAddressingActivity.class);
            intent.putExtra("groupChanged",groupChanged);
            if(groupChanged){
                intent.putExtra("mposition", item);
            }
            startActivity(intent);
            finish();
            return true;
        }
       else{
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Turns each byte into two upper-case hex digits, high nibble first; masking with 0xFF lets
     * negative bytes index the table, so {0x0A, (byte) 0xFF} gives "0AFF".
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Splits result into eight 0/1 values by repeated division and remainder, with the least
     * significant bit at index 0: 193 (0xC1) gives 1 at indexes 7, 6 and 0 and 0 elsewhere. Inputs
     * are expected in 0 to 255; from 256 up, index 7 would hold result / 128, a value above 1.
     */
    public static byte[] hex2Byte(int result) {

        byte[] status = new byte[8];

        status[7] = (byte) (result / 128);//获取最高位
        int bit6 = (result % 128);
        status[6] = (byte) (bit6 / 64);//获取次高位
        int bit5 = (bit6 % 64);//剩下的数转为2进制获取高位
        status[5] = (byte) (bit5 / 32);
        int bit4 = bit5 % 32;
        status[4] = (byte) (bit4 / 16);
        int bit3 = bit4 % 16;
        status[3] = (byte) (bit3 / 8);
        int bit2 = bit3 % 8;
        status[2] = (byte) (bit2 / 4);
        int bit1 = bit2 % 4;
        status[1] = (byte) (bit1 / 2);
        int bit0 = bit1 % 2;
        status[0] = (byte) (bit0);
        return status;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opening settings also finishes this screen, so leaving settings does not return here.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(SwitchActivity.this, SettingsActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAddressingResult(DaliAddressingItem deviceDetailItem) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Stops the progress animation and hides mProgress, doing both through runOnUiThread since
     * they touch views.
     */
    @Override
    public void onAddressingFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopProgress();
                mProgress.setVisibility(View.INVISIBLE);

            }
        });
    }

    /**
     * Cancels and drops the running animator; does nothing when mAnimator is null.
     */
    private void stopProgress() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Re-registers the receiver (paired with the unregister in onPause) and asks the service, when
     * one is held, to reconnect to the paired address. The isLoaded check keeps later resumes from
     * running LoadData again and appending the section titles a second time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        if (mBleService != null) {
            final boolean result = mBleService.connect(mBleDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
        if (!isLoaded) {
            LoadData();
            isLoaded = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Cancels the pulse timer before unbinding, so no further pulse threads start once the screen
     * is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        unbindService(mServiceConnection);
        mBleService = null;

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Finds the widgets and wires the transmit, receive, save and load buttons. The product from
     * DataSet.GetmProduct("LNG_SWITCH") is what the save and load dialogs and onSave file
     * configurations under.
     */
    void init() {
        mProduct = DataSet.GetmProduct("LNG_SWITCH");
        mGridView = (ExpandableListView) findViewById(R.id.grid_parameter);
        mGridView.setGroupIndicator(null);//不要轮廓线
        mGroup = new ArrayList<String>();
        mChild = new HashMap<String, List<Parameter>>();
        isLoaded = false;
        mProgressAnimation = AnimationUtils.loadAnimation(this, R.anim.square_progress_in);
        mTransmitButton = (ImageButton) findViewById(R.id.parameter_transmit);
        mTransmitProgress = (SquareProgress) findViewById(R.id.parameter_transmit_square_progress);
        mTransmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Transmit blocks further input, shows the progress square and starts the send
                // thread, then collapses all five sections so no row is edited while changes go
                // out.
                isTransmitting = true;
                disableUi();
                mTransmitProgress.reset();
                mTransmitProgress.setVisibility(View.VISIBLE);
                mTransmitProgress.startAnimation(mProgressAnimation);
                sendAllParameter();
                mGridView.collapseGroup(0);
                mGridView.collapseGroup(1);
                mGridView.collapseGroup(2);
                mGridView.collapseGroup(3);
                mGridView.collapseGroup(4);
                // The progress finishes at 500 ms. The UI returns at 1500 ms, or later once the
                // send thread has written its last frame.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mTransmitProgress.finishProgress(isTransmitting);
                    }
                }, 500);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // While the send thread is still writing, this runnable posts itself again
                        // 500 ms later, so the UI comes back only once isSending is false. Ten
                        // changed max-level values at 200 ms each, plus 100 ms of framing, take
                        // about 2100 ms, so the third check at 2500 ms passes.
                        if (isSending) {
                            new Handler().postDelayed(this, 500);
                            return;
                        }
                        mTransmitProgress.setVisibility(View.INVISIBLE);
                        isTransmitting = false;
                        mLastClickedViewHolder = null;
                        enableUi();
                    }
                }, 1500);
            }
        });

        mReceiveButton = (ImageButton) findViewById(R.id.parameter_receive);
        mReceiveProgress = (SquareProgress) findViewById(R.id.parameter_receive_square_progress);
        // Receive clears every Changed flag, so after a read, a transmit sends only what is edited
        // afterwards. The read starts 500 ms later and lasts about 500 + 37 × 80 = 3460 ms, which
        // is inside the 4000 ms after which the UI is re-enabled.
        mReceiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableUi();
                isTransmitting = true;
                mClickType = CLICK_TYPE_RECEIVE;
                mReceiveProgress.reset();
                mReceiveProgress.setVisibility(View.VISIBLE);
                mReceiveProgress.startAnimation(mProgressAnimation);
                sendReadAllParameter();
                for (Parameter parameter : mParameters) {
                    parameter.Changed = false;
                }
                mGridView.collapseGroup(0);
                mGridView.collapseGroup(1);
                mGridView.collapseGroup(2);
                mGridView.collapseGroup(3);
                mGridView.collapseGroup(4);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mReceiveProgress.finishProgress(isTransmitting);
                    }
                }, 2500);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mReceiveProgress.setVisibility(View.INVISIBLE);
                        isTransmitting = false;
                        mLastClickedViewHolder = null;
                        enableUi();
                    }
                }, 4000);
            }
        });

        mActionMenu = (FloatingActionMenu) findViewById(R.id.parameter_multi_action);
        mSaveButton = (FloatingActionButton) findViewById(R.id.parameter_action_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save and load open dialogs bound to mProduct; they report back through onSave
                // and onLoad.
                new DialogSave(SwitchActivity.this, mProduct, SwitchActivity.this).show();
            }
        });
        mLoadButton = (FloatingActionButton) findViewById(R.id.parameter_action_load);
        mLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DialogLoad(SwitchActivity.this, mProduct, SwitchActivity.this).show();
            }
        });
    }

    /**
     * Turns off every control that could start a second exchange; the null check on the two
     * buttons skips it all if init has not run yet.
     */
    private void disableUi() {
        if (mReceiveButton != null && mTransmitButton != null) {
            mReceiveButton.setClickable(false);
            mTransmitButton.setClickable(false);
            mActionMenu.collapse();
            mGridView.setEnabled(false);
            mPlusButton.setClickable(false);
            mSaveButton.setClickable(false);
            mLoadButton.setClickable(false);
        }
    }

    /**
     * Re-enables the two buttons directly and the rest by posting runnableUi to viewHandler.
     */
    private void enableUi() {
        if (mReceiveButton != null && mTransmitButton != null) {            //更新界面
            mReceiveButton.setClickable(true);
            mTransmitButton.setClickable(true);
            viewHandler.post(runnableUi);
        }
    }

    /**
     * Builds the expandable list from DataSet parameter lists 3 and 4. Each parameter with id -1
     * becomes a section title, so at least five such titles must exist. Each of the five named
     * sets is filed under mGroup index 0 to 4 when its last name (GROUP_15, SCENE_15, FADE_RATE,
     * ERRORHOLD, CURRENTFEEDBACK) is reached. handelResult and sendAllParameter index each set by
     * position.
     */
    private void LoadData() {
        mParameters = Combine(DataSet.GetParameterList(3), DataSet.GetParameterList(4));
        mAdapter = new SwitchAdapter(this, mParameters, this);
        for (Parameter parameter : mParameters) {
            // A Value of -1 means unset and is replaced by the parameter's default before anything
            // reads it.
            if (parameter.Value == -1) {
                parameter.Value = parameter.defaultValue;
            }
            if (parameter.id == -1) {
                mGroup.add(DataSet.Translate(parameter.Name));
            }
        }
        List<Parameter> groupParameter = new ArrayList<Parameter>();
        List<Parameter> sceneParameter = new ArrayList<Parameter>();
        List<Parameter> levelParameter = new ArrayList<Parameter>();
        List<Parameter> extendedParameter = new ArrayList<Parameter>();
        List<Parameter> deviceParameter = new ArrayList<Parameter>();
        for (Parameter parameter : mParameters) {
            if (parameter.Name.equals("LNG_PARAM_GROUP_0"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_1"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_2"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_3"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_4"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_5"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_6"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_7"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_8"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_9"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_10"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_11"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_12"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_13"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_14"))
                groupParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_GROUP_15")) {
                groupParameter.add(parameter);
                mChild.put(mGroup.get(0), groupParameter);
            }

            if (parameter.Name.equals("LNG_PARAM_SCENE_0"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_1"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_2"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_3"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_4"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_5"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_6"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_7"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_8"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_9"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_10"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_11"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_12"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_13"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_14"))
                sceneParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SCENE_15")) {
                sceneParameter.add(parameter);
                mChild.put(mGroup.get(1), sceneParameter);
            }

            if (parameter.Name.equals("LNG_PARAM_MAX_LEVEL"))
                levelParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_MIN_LEVEL"))
                levelParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_SYSFAIL_LEVEL"))
                levelParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_POWERON_LEVEL"))
                levelParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_FADE_TIME"))
                levelParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_FADE_RATE")) {
                levelParameter.add(parameter);
                mChild.put(mGroup.get(2), levelParameter);
            }

            if (parameter.Name.equals("LNG_PARAM_UPON"))
                extendedParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_UPOFF"))
                extendedParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_DOWNON"))
                extendedParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_DOWNOFF"))
                extendedParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_ERRORHOLD")) {
                extendedParameter.add(parameter);
                mChild.put(mGroup.get(3), extendedParameter);
            }

            if (parameter.Name.equals("LNG_PARAM_OPERATIONM"))
                deviceParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_REPEATERF"))
                deviceParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_DELAYEDON"))
                deviceParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_DELAYEDOFF"))
                deviceParameter.add(parameter);
            if (parameter.Name.equals("LNG_PARAM_CURRENTFEEDBACK")) {
                deviceParameter.add(parameter);
                mChild.put(mGroup.get(4), deviceParameter);
            }
        }

        mGridView.setAdapter(mAdapter);
        mAdapter.setmGroup(mGroup);
        mAdapter.setmChild(mChild);


    }

    /**
     * Saves the id and value of each parameter that is not ReadOnly. Passing an existing
     * configuration overwrites it: the old entry is removed first, then the new one is added under
     * name.
     */
    @Override
    public void onSave(String name, DataSet.SavedConfiguration configuration) {
        List<DataSet.SavedValue> values = new ArrayList<DataSet.SavedValue>();
        for (Parameter parameter : mParameters) {
            if (parameter.ReadWriteOptions != Parameter.eReadWriteOptions.ReadOnly) {
                DataSet.SavedValue value = new DataSet.SavedValue();
                value.parameterID = parameter.id;
                value.parameterValue = parameter.Value;
                values.add(value);
            }
        }
        if (configuration != null) {
            DataSet.removeSavedConfiguration(configuration);
        }
        DataSet.addSavedConfiguration(name, mProduct, values);
    }

    /**
     * Applies saved values by id to each writable parameter and marks it Changed, so the next
     * transmit sends it to the device. Values whose id matches no parameter are ignored, and with
     * duplicate ids the first match wins.
     */
    @Override
    public void onLoad(List<DataSet.SavedValue> values) {
        for (Parameter parameter : mParameters) {
            if (parameter.ReadWriteOptions != Parameter.eReadWriteOptions.ReadOnly) {
                for (DataSet.SavedValue value : values) {
                    // Both ids are compared through intValue(), since == between two Integer
                    // objects would compare references.
                    if (value.parameterID.intValue() == parameter.id.intValue()) {
                        parameter.Value = value.parameterValue;
                        parameter.Changed = true;
                        break;
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        if (mActionMenu.isExpanded()) {
            mActionMenu.collapse();
        }
    }

    /**
     * Called by the adapter when a row's send animation ends; it closes the exchange and refreshes
     * the list on the UI thread.
     */
    @Override
    public void onAnimationFinished() {
        isTransmitting = false;
        mLastClickedViewHolder = null;
        SwitchActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs when the switch finishes turning on. The TimerTask runs on the timer's own thread and
     * only posts message 1. The Handler, built on the calling thread's looper, receives it there
     * and starts a short thread for the two writes, so the one-second sleep never holds that
     * looper.
     */
    @Override
    public void onCheckedAnimationFinished() {
        // every 2 seconds: switch the lamp on, then off again after one second
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {

                    count++;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setorgetNormalcmd(item.getShortAddress(), (byte) 5));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(1000);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setorgetNormalcmd(item.getShortAddress(), (byte) 0x00));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        };
        // A daemon timer, so its thread alone does not keep the process running.
        timer = new Timer(true);
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer.schedule(task, 0, 2000);
    }

    /**
     * Stops the pulses when the switch finishes turning off. A cancelled Timer cannot be scheduled
     * again, which is why onCheckedAnimationFinished builds a new one each time.
     */
    @Override
    public void onUncheckedAnimationFinished() {
        timer.cancel();
    }


    /**
     * Appends list2 into list1 itself and returns that same object, not a new list.
     */
    private List<Parameter> Combine(List<Parameter> list1, List<Parameter> list2) {

        List<Parameter> list = list1;
        list.addAll(list2);
        return list;
    }

    /**
     * Stores an edited value from CustomDialog without sending it, and keeps maximum at or above
     * minimum. The id 32 and 33 checks run when the loop reaches those parameters, whatever id was
     * edited. If 32 comes before 33 in mParameters, setting min to 80 with max 50 ends with min
     * lowered to 50, and setting max to 30 with min 40 ends with max raised back to 40.
     */
    @Override
    public void onButtonOK(int id, int value) {
        for (Parameter parameter : mParameters) {
            if (parameter.id == id) {
                parameter.Value = value;
                parameter.Changed = true;
            }
            if (parameter.id == 32) {
                if (mChild.get(mGroup.get(2)).get(0).Value <= mChild.get(mGroup.get(2)).get(1).Value) {
                    mChild.get(mGroup.get(2)).get(0).Value = mChild.get(mGroup.get(2)).get(1).Value;
                }
            }
            if (parameter.id == 33) {
                if (mChild.get(mGroup.get(2)).get(0).Value <= mChild.get(mGroup.get(2)).get(1).Value) {
                    mChild.get(mGroup.get(2)).get(1).Value = mChild.get(mGroup.get(2)).get(0).Value;
                }

            }
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the value and asks the adapter to send that one parameter; the loop stops at the first
     * matching id.
     */
    @Override
    public void onButtonSend(int id, int value) {
        for (Parameter parameter : mParameters) {
            if (parameter.id == id) {
                parameter.Value = value;
                mAdapter.SendParameter(id);
                break;
            }
        }

    }

    @Override
    public void onEditParameterValue(Parameter parameter) {
        new CustomDialog(this, parameter, this).show();
    }

    /**
     * Records the clicked row and builds a two-entry TransParameter list: a header entry with
     * index 0 and value length 3, then this parameter's id, value and value length.
     */
    @Override
    public void onSendParameter(View view, final Parameter parameter) {
        isTransmitting = true;
        mClickType = CLICK_TYPE_GRID;
        mLastClickedViewHolder = new ClickedViewHolder();
        mLastClickedViewHolder.view = view;
        mLastClickedViewHolder.parameter = parameter;
        List<TransParameter> parameters = new ArrayList<>();
        TransParameter transParameter = new TransParameter();
        transParameter.index = 0;
        transParameter.indexLength = 2;
        transParameter.valueLength = 3;
        parameters.add(transParameter);
        transParameter = new TransParameter();
        transParameter.index = parameter.id;
        transParameter.indexLength = 2;
        // Date and time parameters take the phone's clock instead of the edited value, packed as
        // (value1 << 16) + (value2 << 8) + value3. At 3:30:45 PM, HOUR is 3 and AM_PM is PM, so
        // value1 = 15 and the result is 983040 + 7680 + 45 = 990765. Dates use the year minus 2000
        // and the month plus one, since Calendar months start at 0.
        if (parameter.ValueType == Parameter.eValueType.CurrentDate
                || parameter.ValueType == Parameter.eValueType.CurrentTime) {
            final Calendar calendar = Calendar.getInstance();
            int value1, value2, value3;
            if (parameter.ValueType == Parameter.eValueType.CurrentDate) {
                value1 = calendar.get(Calendar.YEAR) - 2000;
                value2 = calendar.get(Calendar.MONTH) + 1;
                value3 = calendar.get(Calendar.DATE);
            } else {
                value1 = calendar.get(Calendar.HOUR);
                if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
                    value1 += 12;
                }
                value2 = calendar.get(Calendar.MINUTE);
                value3 = calendar.get(Calendar.SECOND);
            }

            parameter.Value = (value1 << 16) + (value2 << 8) + value3;
        }
        transParameter.value = parameter.Value;
        transParameter.valueLength = parameter.ValueLength;
        parameters.add(transParameter);


    }


    /**
     * Writes every Changed parameter to the device on a background thread, between a
     * setStartorStop 0x02 frame and a 0x03 frame. Ids 0 to 15 are groups, 16 to 31 scenes, 32 to
     * 37 level settings, 38 to 42 extended values, and 43, 44/46 and 47 device values. A
     * parameter's Changed flag is cleared only after its frames are written, so a value that
     * matches no branch keeps its flag for the next transmit.
     */
    private void sendAllParameter() {
        // Set on the calling thread before the new thread exists, so the transmit button's polling
        // timer cannot see a stale false.
        isSending = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken now: leaving the screen nulls the field while this thread still writes.
                final BleService mBleService = SwitchActivity.this.mBleService;
                try {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(), (byte) (0x02)));
                    mBleService.writeCharacteristic(mBegCharacteristic);

                    Thread.sleep(50);
                    for (final Parameter parameter : mParameters) {

                        if (parameter.Changed) {
                            // The i loop maps id i to group i and id i + 16 to scene i, reading
                            // the value from that section's entry i; for example, id 18 is scene
                            // 2.
                            for (int i = 0; i <= 15; i++) {
                                // A group value of 1 adds the device to group i and 0 removes it,
                                // each command followed by 150 ms; groupChanged is set for any
                                // changed group entry.
                                if (parameter.id == i) {
/** group address index 0 */

                                    if (mChild.get(mGroup.get(0)).get(i).Value == 1) {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), addGroupCmds[i], true));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(150);
                                        parameter.Changed = false;
                                    } else if (mChild.get(mGroup.get(0)).get(i).Value == 0) {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), removeGroupCmds[i], true));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(150);


                                        parameter.Changed = false;
                                    }//移除组
                                    groupChanged = true;
                                }
                                if (parameter.id == i + 16) {
                                    // Inverse of handelResult's conversion: b = round((log10(v) +
                                    // 1) * 253 / 3 + 1). v = 100 gives 254 (sent as byte 0xFE), v
                                    // = 10 gives 169.67, which rounds to 170, and v = 1 gives
                                    // 85.33, which rounds to 85.
                                    byte b = (byte) (int) Math.round(((Math.log10(mChild.get(mGroup.get(1)).get(i).Value) + 1) * 253) / 3 + 1);//添加场景
                                    // Scene values of 103 or more remove the device from scene i.
                                    // Smaller values first send level b through setSpecialCmd,
                                    // wait 50 ms, then send addSceneAddress[i].
                                    if (mChild.get(mGroup.get(1)).get(i).Value >= 103) {

                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), removeSceneAddress[i], true));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(150);
                                        parameter.Changed = false;
                                    } else {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(50);


                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), addSceneAddress[i], true));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(150);
                                        parameter.Changed = false;

                                    }
                                    // Runs after either branch, so Constants.addNewScene is called
                                    // for removals as well as additions.
                                    Constants.addNewScene(i, mBleDeviceAddress);
                                }
                            }

                            // Max and min level (ids 32 and 33) share a two-frame pattern, 200 ms
                            // in all: the level byte through setSpecialCmd, 50 ms, then the store
                            // command for the short address, 150 ms.
                            if (parameter.id == 32) {

                                byte b = (byte) (int) Math.round(((Math.log10(mChild.get(mGroup.get(2)).get(0).Value) + 1) * 253) / 3 + 1);//获取max亮度

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0x2a, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }//设置max亮度
                            if (parameter.id == 33) {

                                byte b = (byte) (int) Math.round(((Math.log10(mChild.get(mGroup.get(2)).get(1).Value) + 1) * 253) / 3 + 1);//获取min亮度
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0x2b, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }//设置min亮度

                            if (parameter.id == 34) {

                                int level = mChild.get(mGroup.get(2)).get(2).Value;
                                byte b;
                                // 101 is the marker handelResult uses for a raw 0xff reply, so it
                                // is written back as 0xff rather than going through the log
                                // conversion; ids 35 and 38 to 41 do the same.
                                if (level == 101) {
                                    b = (byte) 0xff;
                                } else {
                                    b = (byte) (int) Math.round(((Math.log10(level) + 1) * 253) / 3 + 1);//系统故障等级
                                }
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0x2c, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }//系统故障等级

                            if (parameter.id == 35) {

                                int level = mChild.get(mGroup.get(2)).get(3).Value;
                                byte b;
                                if (level == 101) {
                                    b = (byte) 0xff;
                                } else {
                                    b = (byte) (int) Math.round(((Math.log10(level) + 1) * 253) / 3 + 1);//Power on等级
                                }
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0x2d, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }//上电等级

                            // Fade time and fade rate are sent as their raw values, the same
                            // nibbles handelResult unpacks, with no level conversion.
                            if (parameter.id == 36) {

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(((byte) mChild.get(mGroup.get(2)).get(4).Value)));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);

                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0x2e, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }//渐变时间

                            if (parameter.id == 37) {

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(((byte) mChild.get(mGroup.get(2)).get(5).Value)));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);

                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0x2f, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }//渐变速率

                            // Extended values (ids 38 to 42) put a getSpecialCmd(0xc1, 0x07) frame
                            // between the value frame and the store command, the same prefix the
                            // full read sends before each extended query, so each takes 250 ms.
                            if (parameter.id == 38) {
                                int level = mChild.get(mGroup.get(3)).get(0).Value;
                                byte b;
                                if (level == 101) {
                                    b = (byte) 0xff;
                                } else {
                                    b = (byte) (int) Math.round(((Math.log10(level) + 1) * 253) / 3 + 1);
                                }
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x07));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0xe1, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;

                            }//UpOn

                            if (parameter.id == 39) {
                                int level = mChild.get(mGroup.get(3)).get(1).Value;
                                byte b;
                                if (level == 101) {
                                    b = (byte) 0xff;
                                } else {
                                    b = (byte) (int) Math.round(((Math.log10(level) + 1) * 253) / 3 + 1);
                                }

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x07));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0xe2, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;

                            }//UpOff

                            if (parameter.id == 40) {
                                int level = mChild.get(mGroup.get(3)).get(2).Value;
                                byte b;
                                if (level == 101) {
                                    b = (byte) 0xff;
                                } else {
                                    b = (byte) (int) Math.round(((Math.log10(level) + 1) * 253) / 3 + 1);
                                }
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x07));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0xe3, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }//DownOn

                            if (parameter.id == 41) {
                                int level = mChild.get(mGroup.get(3)).get(3).Value;
                                byte b;
                                if (level == 101) {
                                    b = (byte) 0xff;
                                } else {
                                    b = (byte) (int) Math.round(((Math.log10(level) + 1) * 253) / 3 + 1);
                                }
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x07));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0xe4, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;

                            }//DownOff

                            // ErrorHold is sent as the raw byte that handelResult stores unsigned;
                            // values above 127 become negative Java bytes but keep the same eight
                            // bits.
                            if (parameter.id == 42) {
                                int errorHold = mChild.get(mGroup.get(3)).get(4).Value;
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd((byte) errorHold));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x07));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 0xe5, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;

                            }//ErrorHold

                            // Device values go out as one setPbShortAddressCmd frame each.
                            // Sub-command 0x03 carries entry 0, and 0x04 carries entries 1 and 2
                            // together, sent when either id 44 or id 46 changed.
                            if (parameter.id == 43) {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x03, (byte) mChild.get(mGroup.get(4)).get(0).Value, (byte) 0x00, (byte) 0x00, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;

                            }
                            if (parameter.id == 44 || parameter.id == 46) {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x04, (byte) mChild.get(mGroup.get(4)).get(1).Value, (byte) mChild.get(mGroup.get(4)).get(2).Value, (byte) 0x00, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;

                            }

                            if (parameter.id == 47) {
                                // 16-bit value split into high and low byte
                                byte highByte = (byte) (parameter.Value / 256);

                                // For 300 this gives high byte 1 and low byte 44, which
                                // handelResult rebuilds as 1 × 256 + 44 from the 0x22 reply.
                                byte lowByte = (byte) (parameter.Value % 256);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x05, highByte, lowByte, (byte) 0x00, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;

                            }

                        }

                    }
                    // Closing frame of the batch; it is written even when nothing was Changed, so
                    // an empty transmit still sends both framing commands.
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(), (byte) (0x03)));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(50);


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // These lines come after the catch, so they run even if a sleep is interrupted.
                // isSending is cleared last, so the transmit timer re-enables the UI only after
                // the final write.
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                mBroadcastReceiver.onReceive(SwitchActivity.this, intent);
                mBleService.sendBroadcast(intent);
                isSending = false;
            }
        }).start();

    }



    /**
     * Same full read as onCreate, started 500 ms later on the main looper; the three lines after
     * the post run at once, before any query is written.
     */
    private void sendReadAllParameter() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mBleService == null) return;
                try {
                    for (byte cmd : queryCmds) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(item.getShortAddress(), cmd));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }
                    for (byte cmd : getExtraCmds) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xc1, (byte) 0x07));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(item.getShortAddress(), cmd));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }

                    for (byte cmd : getParametersCmds) {

                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(item.getShortAddress(), cmd));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, 500);
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
        mBroadcastReceiver.onReceive(this, intent);
        mBleService.sendBroadcast(intent);
    }

    /**
     * Pairs the row view and the Parameter of the last grid send.
     */
    private static class ClickedViewHolder {
        Parameter parameter;
        View view;
    }


    /**
     * Error codes from the addressing task are ignored on this screen.
     */
    @Override
    public void onErrorOccurred(byte[] errorCode) {
    }
}
