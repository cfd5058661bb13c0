/*
 * Shows and edits the stored settings of one lamp, reached by its short address over a BLE
 * characteristic: group membership, sixteen scene levels, level limits, fade time and rate, and a
 * colour value kept as a temperature. Reading sends a burst of query frames, and each reply comes
 * back as a broadcast that handelResult decodes into the Parameter rows in mChild, the lists the
 * expandable grid shows under four headers. Dialog edits mark rows Changed, and Transmit has
 * sendAllParameter write only those rows on a worker thread, between an opening and a closing
 * frame. The service and characteristic are first copied from DaliAddressingActivity.instance, and
 * LoadData, run from onResume, must build mGroup and mChild before any reply can be decoded. Each
 * command in this file is written by setting the one shared characteristic's value and then
 * writing it, with sleeps between frames.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.BLEProperty.Product;
import com.bridanix.ble.begble.Base.BaseActivity;
import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.DeviceDetailListAdapter;
import com.bridanix.ble.begble.adapter.FluorescentLampAdapter;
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

/**
 * Receives callbacks from the two list adapters, the DaliStackProcessTask, the edit, save and load
 * dialogs and the switch; the overrides below are where those objects hand results back to this
 * screen.
 */
public class ColorLampActivity extends BaseActivity implements DeviceDetailListAdapter.AnimationFinishedListener, DaliStackProcessTask.DaliStackProcessTaskListener, CustomDialog.OnDialogCloseListener, DialogSave.OnDialogSaveListener, DialogLoad.OnDialogLoadListener, SwitchAsIos.AnimationListener, FluorescentLampAdapter.AnimationFinishedListener {
    private static final String TAG = DeviceDeatilActivity.class.getSimpleName();
    private ValueAnimator mAnimator;
    protected Product mProduct;
    /**
     * Every row, headers included, as built by Combine in LoadData. The rows in mChild are the
     * same objects, so sendAllParameter can walk this list for Changed flags while reading values
     * through mChild.
     */
    private List<Parameter> mParameters;
    private FluorescentLampAdapter mAdapter;
    private List<String> mGroup;
    /**
     * Maps header text to its rows. LoadData fills it, and handelResult, onButtonOK and
     * sendAllParameter read and write its rows by position.
     */
    private HashMap<String, List<Parameter>> mChild;
    private boolean stopThread = false;
    private DeviceDetailListAdapter deviceDetailListAdapter;
    /**
     * One shared characteristic: each command sets its value and then writes it, whether from the
     * main thread, the transmit thread or the blink threads.
     */
    private BluetoothGattCharacteristic mBegCharacteristic;
    private Intent intent;
    private DaliAddressingItem item;
    private SwitchAsIos switchButton;
    private BleService mService;
    private Handler viewHandler;
    private DaliStackProcessTask mDaliStackProcessTask;
    private Timer timer = null;
    int count = 0;
    private TimerTask task = null;
    private Map<Integer, TransParameter> mReadParameterMap;
    private Boolean parseReadParameterMap = false;
    private ExpandableListView mGridView;
    private ImageButton mTransmitButton;
    private SquareProgress mTransmitProgress;
    private ImageButton mReceiveButton;
    private SquareProgress mReceiveProgress;
    private PlusFloatingActionButton mPlusButton;
    private FloatingActionMenu mActionMenu;
    private FloatingActionButton mSaveButton;
    private FloatingActionButton mLoadButton;
    /**
     * Lets onResume call LoadData just once per instance; onCreate and init both set it false
     * before the first onResume.
     */
    private volatile boolean isLoaded = false;
    /**
     * Set by every packet handelResult decodes and by the buttons; the progress bars pass it to
     * finishProgress, and the timers that re-enable the UI clear it.
     */
    private volatile boolean isTransmitting = false;
    /** True while sendAllParameter's thread still writes; the transmit timer waits for it. */
    private volatile boolean isSending = false;
    private static final int CLICK_TYPE_INVALID = -1;
    private static final int CLICK_TYPE_TRANSMIT = 0;
    private static final int CLICK_TYPE_RECEIVE = 1;
    private static final int CLICK_TYPE_GRID = 2;
    private volatile int mClickType = CLICK_TYPE_INVALID;
    private Handler mHandler = new Handler();
    /**
     * Sent in this order by onCreate, the reset dialog and sendReadAllParameter, one frame each 80
     * ms; the 26 frames sleep about 2.08 s in all.
     */
    byte[] queryCmds = {-105, -103, -95, -94, -93, -92, -102, -91, -80, -79, -78, -77, -76, -75, -74, -73, -72, -71,
            -70, -69, -68, -67, -66, -65, -64, -63
    };
    /**
     * Entry i tags a reply that carries scene row i; handelResult compares data[5] with every
     * entry, whatever data[0] holds.
     */
    byte[] getSceneCmds = {-80, -79, -78, -77, -76, -75, -74, -73, -72, -71, -70, -69, -68, -67, -66, -65
    };
    /**
     * Entry i, 96 + i, is sent when group row i holds 1; removeGroupCmds below, 112 + i, is sent
     * when it holds 0.
     */
    byte[] addGroupCmds = {96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111
    };
    byte[] removeGroupCmds = {112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127
    };
    /**
     * Entry i, 64 + i, follows a level frame to store scene row i; removeSceneAddress, 80 + i, is
     * sent alone when the row is 103 or more.
     */
    byte[] addSceneAddress = {64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79
    };
    byte[] removeSceneAddress = {80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95
    };
    private boolean mConnectedFlag = false;
    private int partNumber;
    private String mBleDeviceAddress;
    /**
     * Copied from DaliAddressingActivity in onCreate, replaced on binding and nulled in onDestroy;
     * the posted runnables check it for null, and sendAllParameter's thread takes its own copy.
     */
    private BleService mBleService;
    private byte[] data;
    private boolean mDaliInitAddress = false;
    private boolean groupChanged = false;
    private boolean sceneChanged = false;
    /**
     * Milliseconds slept after each colour-read frame: getValue sleeps it four times and
     * queryPowerOnValue five, so 150 gives 600 ms and 750 ms.
     */
    private int frameGap = 150;
    private List<Product> productList;
    private ProgressBar mProgress;
    private Animation mProgressAnimation;
    private String mBleDeviceName;
    private double softwareVersion;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Replaces the reference onCreate copied from DaliAddressingActivity with the one this
            // binder returns.
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // Connects to the paired device after initialization.
            mBleService.connect(mBleDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };
    /**
     * Registered only from onResume to onPause. It is also called directly with the launch intent,
     * and acts only when the action is one of the two it tests.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The payload is read three times: for the log, into the data field, and for
            // handelResult.
            if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e(TAG, "data available - " + bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")));
                System.out.println();
                data = intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA");
                handelResult(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
            }
            if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Stops the progress animator before asking whether to go back to the main screen.
                stopProgress();
                setDisconnectDialog();
            }
        }
    };

    /**
     * Reuses the activity_new_scene layout and fills its four text views with translated strings.
     */
    private void setDisconnectDialog() {
        final MostDialog mostDialog = new MostDialog(this);
        LayoutInflater inflater = LayoutInflater.from(ColorLampActivity.this);
        View dialogView = inflater.inflate(R.layout.activity_new_scene, null);
        mostDialog.setView(dialogView);
        mostDialog.show();
        TextView warning = (TextView) dialogView.findViewById(R.id.tv_no_device);
        warning.setText(DataSet.Translate("LNG_DLG_RECONNECT"));
        TextView warning2 = (TextView) dialogView.findViewById(R.id.no_avialable_device);
        warning2.setText(DataSet.Translate("LNG_DLG_RECONNECT_ALERT"));
        TextView mBtnConfirm = (TextView) dialogView.findViewById(R.id.btn_confirm);
        mBtnConfirm.setText(DataSet.Translate("LNG_DLG_OK"));
        final TextView mBtnCancel = (TextView) dialogView.findViewById(R.id.btn_cancel);
        mBtnCancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));

        // OK opens MainActivity and closes this screen; Cancel only dismisses the dialog, so this
        // screen stays open with the link down.
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mostDialog.dismiss();
                Intent intent = new Intent(ColorLampActivity.this, MainActivity.class);
                startActivity(intent);
                ColorLampActivity.this.finish();

            }
        });
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mostDialog.dismiss();
            }
        });


    }

    /**
     * Decodes one reply into the rows of mChild, choosing each branch by the command byte data[5],
     * with the value in data[3] and the address in data[4]. It reads indices 0 to 5, so a packet
     * must hold at least six bytes, and mChild must already be filled by LoadData. It changes row
     * values only; nothing here refreshes the list.
     */
    private void handelResult(byte[] data) {


        // Every packet decoded here sets the flag, including plain replies to a read burst.
        isTransmitting = true;
        // The group branches also need the feedback header in data[0] and data[2] == 2. −64
        // carries groups 0–7 in data[3]; hex2Byte puts bit 0 first, so 0x05 writes 1 to rows 0 and
        // 2 and 0 to the other six.
        if (data[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && data[2] == 2 && data[5] == -64) {
            byte[] groupBits = hex2Byte(data[3] & 0xff);
            for (int i = 0; i < groupBits.length; i++) {
                mChild.get(mGroup.get(0)).get(i).Value = groupBits[i];
            }
        }
        // −63 carries groups 8–15 the same way, written to rows i + 8.
        if (data[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && data[2] == 2 && data[5] == -63) {
            byte[] groupBits = hex2Byte(data[3] & 0xff);
            for (int i = 0; i < groupBits.length; i++) {
                mChild.get(mGroup.get(0)).get(i + 8).Value = groupBits[i];

            }
        }
        // Levels use round(10^((raw − 1) × 3 / 253 − 1)): raw 254 gives 10^2 = 100, raw 1 gives
        // 0.1, rounded to 0, and raw 255 gives about 102.8, rounded to 103, which sendAllParameter
        // sends as a removal from the scene.
        for (int i = 0; i < getSceneCmds.length; i++) {
            if (data[5] == getSceneCmds[i]) {
                mChild.get(mGroup.get(1)).get(i).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
                Log.e("scene ", i + "======" + mChild.get(mGroup.get(1)).get(i).Value);
            }
        }
        // −95 fills level row 0 by the same curve; raw 170 gives 169 × 3 / 253 − 1 ≈ 1.004, and
        // 10^1.004 ≈ 10.1 is stored as 10.
        if (data[5] == -95) {
            mChild.get(mGroup.get(2)).get(0).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
            Log.e("max===", String.valueOf(mChild.get(mGroup.get(2)).get(0).Value));
            Log.e("duoshao", String.valueOf(((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
            Log.e("data3", String.valueOf(data[3] & 0xff));
        }
        // −94 fills level row 1 by the same curve.
        if (data[5] == -94) {
            mChild.get(mGroup.get(2)).get(1).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
            Log.e("mim===", String.valueOf(mChild.get(mGroup.get(2)).get(1).Value));
        }
        // For −93 and −92 a raw 255 (data[3] == −1) is stored as 101, not the 103 the curve gives;
        // sendAllParameter sends 101 back as 0xFF. −93 fills level row 3 and −92 row 2, not in
        // command order.
        if (data[5] == -93) {
            if(data[3] == -1){
                mChild.get(mGroup.get(2)).get(3).Value = 101;
            }
            else{
                mChild.get(mGroup.get(2)).get(3).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
            }

            Log.e("pow===", String.valueOf(mChild.get(mGroup.get(2)).get(3).Value));
        }
        if (data[5] == -92) {
            if(data[3] == -1){
                mChild.get(mGroup.get(2)).get(2).Value = 101;
            }
            else{
                mChild.get(mGroup.get(2)).get(2).Value = (int) Math.round(Math.pow(10, ((data[3] & 0xff) - 1) * 3 / 253.0 - 1));
            }

            Log.e("sys===", String.valueOf(mChild.get(mGroup.get(2)).get(2).Value));
        }
        // The high nibble goes to level row 4 and the low nibble to row 5: 0x47 gives 4 and 7. The
        // & 0x0f after the shift drops the sign bits, so 0xFF gives 15 and 15.
        if (data[5] == -91) {
            mChild.get(mGroup.get(2)).get(4).Value = (data[3] >> 4) & 0x0f;
            mChild.get(mGroup.get(2)).get(5).Value = data[3] & 0x0f;
            Log.e("time===", String.valueOf(mChild.get(mGroup.get(2)).get(4).Value));
            Log.e("rate===", String.valueOf(mChild.get(mGroup.get(2)).get(5).Value));
        }

        // A −6 reply with 0xFF sets the colour row to 0, which makes sendAllParameter skip its
        // colour frames. This test is not part of the chain below, so when nextAdd matches, the
        // same packet also stores −1 in colors[0].
        if (data[5] == -6 && data[3] == -1) {
            mChild.get(mGroup.get(3)).get(0).Value = 0;
        }
        // (data[4] & 0x7e) / 2 takes bits 1–6 as an address from 0 to 63; for example, data[4] =
        // 0x0B gives 0x0A / 2 = 5. A −6 reply with data[3] == 32 from an address other than
        // nextAdd starts the two-byte read for that address. Later −6 and −104 replies from the
        // same address fill colors. getValue clears nextAdd, so every read starts the two-byte
        // read again, also for address 0.
        if (data[5] == -6 && data[3] == 32 && nextAdd != ((data[4] & 0x7e) / 2)) {
            AppToast.ShowToast("Finish reading!");
            // queryPowerOnValue sleeps five times frameGap, 750 ms with frameGap = 150, on whatever thread
            // delivered this packet.
            queryPowerOnValue((data[4] & 0x7e) / 2);
            Log.e(TAG, "data send===== - " + bytesToHex(data));
            nextAdd = ((data[4] & 0x7e) / 2);
        }
        else if (data[5] == -6 && nextAdd == ((data[4] & 0x7e) / 2)) {
            Log.e("data send===== - ", bytesToHex(data));

            // Kept as the high byte, since byte2int takes colors[0] as its first argument.
            colors[0] = data[3];

        }
        else if (data[5] == -104 && nextAdd == ((data[4] & 0x7e) / 2)) {
            Log.e("data send===== - ", bytesToHex(data));

            colors[1] = data[3];
            // The joined value is divided into 1 000 000, so 400 gives 2500. Values below 154 give
            // more than 6500 and values above 400 give less than 2500, so only 154 to 400 pass
            // unclamped; 153 gives 6535, stored as 6500.
            int colorTemperature = 1000000 / byte2int(colors[0], colors[1]);
            if(colorTemperature > 6500){
                colorTemperature = 6500;
            }
            if(colorTemperature<2500){
                colorTemperature=2500;
            }
            // Only the −104 reply writes the row, so a read that never gets one leaves the
            // previous value.
            mChild.get(mGroup.get(3)).get(0).Value = colorTemperature;
            Log.e("int ====", String.valueOf(colorTemperature));

        }


}



    /**
     * Lists five actions, but onReceive acts only on DATA_AVAILABLE and GATT_DISCONNECTED; the
     * other three are received and ignored.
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
     * Needs a DaliAddressingItem under the "mposition" extra and a live
     * DaliAddressingActivity.instance; setTop and the copies below read them before any binding.
     * init must run here, before onResume, because LoadData uses the views and lists it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fluorescentlamp);
        intent = getIntent();
        item = (DaliAddressingItem) intent.getParcelableExtra("mposition");
        setTop();
        switchButton = (SwitchAsIos) findViewById(R.id.switch_foo);
        switchButton.setAnimationListener(this);

        RelativeLayout switchLocation = (RelativeLayout) findViewById(R.id.fl_choose_location);
        TextView tx_unaddressed = (TextView) findViewById(R.id.tx_unaddressed);
        tx_unaddressed.setText(DataSet.Translate("LNG_SWITCH_LOCATION"));


        switchLocation.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  if (switchButton.isChecked()) {
                                                      switchButton.setChecked(false);
                                                  } else {
                                                      switchButton.setChecked(true);
                                                  }
                                              }
                                          }

        );
        // Made on the main thread, so the runnableUi that enableUi posts to it runs there.
        viewHandler =new Handler();
        mPlusButton = (PlusFloatingActionButton) findViewById(R.id.fab_expand_menu_button);
        isLoaded = false;
        Log.e("", DataSet.Translate("LNG_MENU_UPDATE_DATASET"));
        // These copies, not the binding below, serve the delayed burst and the calls after
        // bindService; onServiceConnected replaces mBleService later.
        mBleService = DaliAddressingActivity.instance.mBleService;
        mBegCharacteristic = DaliAddressingActivity.instance.mBegCharacteristic;
        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        // This Handler is on the main looper, so after 800 ms the 26 queries and their 80 ms
        // sleeps hold the main thread about 2.1 s, and replies queue behind them. getValue then
        // posts the colour read.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                // onDestroy nulls mBleService, so a screen closed within the 800 ms sends nothing.
                if (mBleService == null) return;
                try {
                    for (int i = 0; i < queryCmds.length; i++) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(item.getShortAddress(), queryCmds[i]));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }
                    getValue();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, 800);


        Intent gattServiceIntent = new Intent(ColorLampActivity.this, BleService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
        // The launch intent reaches the receiver directly and is then handed to
        // mBleService.sendBroadcast; the receiver decodes it only if its action is one of the two
        // it tests.
        mBroadcastReceiver.onReceive(this, intent);
        mBleService.sendBroadcast(intent);
        init();
        DataSet.CheckForUpdate(this);

    }

    /**
     * Builds the title bar: a back arrow, the lamp's device type as title, and a command icon that
     * opens the reset and delete dialog.
     */
    private void setTop() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));
        titleBar.setLeftImageResource(R.drawable.back_green);
        titleBar.setLeftTextColor(Color.WHITE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // groupChanged, raised by sendAllParameter when a group row is sent, goes back to
                // DaliAddressingActivity; the item is attached only when it is true.
                Intent topIntent = new Intent(ColorLampActivity.this, DaliAddressingActivity.class);
                topIntent.putExtra("groupChanged",groupChanged);
                if (groupChanged){
                    topIntent.putExtra("mposition",item);
                }
                startActivity(topIntent);
                finish();
            }
        });
        titleBar.setTitle(item.getDeviceType());
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);
        titleBar.setActionTextColor(Color.WHITE);
        ImageView des_button = (ImageView)titleBar.addAction(new TitleBar.ImageAction(R.drawable.cmd) {
            public void performAction(View view) {
                final MostDialog mostDialog = new MostDialog(ColorLampActivity.this);
                LayoutInflater inflater = LayoutInflater.from(ColorLampActivity.this);
                View dialogView = inflater.inflate( R.layout.activity_cmdresetdialog, null);
                mostDialog.setView(dialogView);
                mostDialog.show();
                TextView reset_parameter = (TextView)dialogView.findViewById(R.id.tv_reset_parameters);
                final TextView btn_cancel = (TextView)dialogView.findViewById(R.id.btn_cancel);

                TextView tv_delete_address = (TextView) dialogView.findViewById(R.id.tv_delete_address);
                // The intent built here carries neither groupChanged nor the item, unlike the two
                // back paths.
                tv_delete_address.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Constants.deleteLamp(mBleService, mBegCharacteristic, item);
                        Constants.deleteDeviceLists(mBleDeviceAddress, item);
                        Intent intent = new Intent(ColorLampActivity.this,DaliAddressingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                // Collapses the first three groups, sends the reset command, then after 300 ms
                // repeats the 26-frame query burst on the main thread. Unlike onCreate it does not
                // call getValue, so the colour row is not read again, and the dialog is left open.
                reset_parameter.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mGridView.collapseGroup(0);
                        mGridView.collapseGroup(1);
                        mGridView.collapseGroup(2);
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(),(byte) Constants.CMD_RESET,true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic,
                                true);
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                if (mBleService == null) return;
                                try {
                                    for (int i = 0; i < queryCmds.length; i++) {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(item.getShortAddress(), queryCmds[i]));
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
                    public void onClick(View v) {
                        mostDialog.dismiss();
                    }
                });
            }
        });

    }
    /**
     * Handles only the first back-key event, with the same intent as the title-bar arrow; repeated
     * events fall through to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(ColorLampActivity.this, DaliAddressingActivity.class);
            intent.putExtra("groupChanged", groupChanged);
            if (groupChanged) {
                intent.putExtra("mposition", item);
            }


            startActivity(intent);

            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Writes two upper-case hex digits per byte, high nibble first: {0x0B, −1} gives "0BFF".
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
     * Splits e into eight bits, least significant first: 0xA0 gives {0,0,0,0,0,1,0,1}. Callers
     * pass data[3] & 0xff, 0 to 255; for larger e the last element is e / 128 and can exceed 1.
     */
    public static byte[] hex2Byte(int e) {
        int[] b = new int[8];
        int[] l = {128, 64, 32, 16, 8, 4, 2, 1};
        for (int i = 0; i < l.length; i++) {
            b[0] = e / l[0];
            b[1] = e % l[0] / l[1];
            b[2] = e % l[1] / l[2];
            b[3] = e % l[2] / l[3];
            b[4] = e % l[3] / l[4];
            b[5] = e % l[4] / l[5];
            b[6] = e % l[5] / l[6];
            b[7] = e % l[6] / l[7];
        }
        return new byte[]{(byte) b[7], (byte) b[6], (byte) b[5], (byte) b[4], (byte) b[3], (byte) b[2], (byte) b[1], (byte) b[0]};
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    /**
     * Settings replaces this screen and finishes it; the home button goes through onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(ColorLampActivity.this, SettingsActivity.class);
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
    public void onAddressingResult(DaliAddressingItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Stops the progress animator and hides mProgress, through runOnUiThread so the views are
     * touched on the UI thread.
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
     * Nulling after cancel makes a second call, such as the receiver's on disconnect, do nothing.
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
     * Packets broadcast while the screen is paused are not decoded by it, because the receiver is
     * registered only until onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        if (mBleService != null) {
            final boolean result = mBleService.connect(mBleDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
        // LoadData appends to mGroup and to the list from DataSet, so the flag keeps it to one
        // run; a second run would add the headers again.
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
     * The posted query runnables check mBleService before writing, so nulling it here stops those
     * not yet run; sendAllParameter's thread holds its own copy.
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
     * Finds the views, creates the empty mGroup and mChild that LoadData fills, and wires the
     * Transmit, Receive, Save and Load buttons.
     */
    void init() {
        mProduct = DataSet.GetmProduct("LNG_COLOR_CONTROL");
        mGridView = (ExpandableListView) findViewById(R.id.grid_parameter);
        mGridView.setGroupIndicator(null);
        mGroup = new ArrayList<String>();
        mChild = new HashMap<String, List<Parameter>>();
        isLoaded = false;

        mProgressAnimation = AnimationUtils.loadAnimation(this, R.anim.square_progress_in);

        mTransmitButton = (ImageButton) findViewById(R.id.parameter_transmit);
        mTransmitProgress = (SquareProgress) findViewById(R.id.parameter_transmit_square_progress);
        // Progress finishes at 0.5 s on a fixed timer. The UI is enabled again at 1.5 s, or, as
        // each changed row adds at least 200 ms to sendAllParameter's thread, once that thread
        // has written its last frame.
        mTransmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTransmitting = true;
                disableUi();
                mTransmitProgress.reset();
                mTransmitProgress.setVisibility(View.VISIBLE);
                mTransmitProgress.startAnimation(mProgressAnimation);
                sendAllParameter();
                mGridView.collapseGroup(0);
                mGridView.collapseGroup(1);
                mGridView.collapseGroup(2);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mTransmitProgress.finishProgress(isTransmitting);
                    }
                }, 500);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (isSending) {
                            new Handler().postDelayed(this, 500);
                            return;
                        }
                        mTransmitProgress.setVisibility(View.INVISIBLE);
                        isTransmitting = false;
                        mLastClickedViewHolder = null;
                        enableUi();
                    }
                }, 500 + 1000);
            }
        });

        mReceiveButton = (ImageButton) findViewById(R.id.parameter_receive);
        mReceiveProgress = (SquareProgress) findViewById(R.id.parameter_receive_square_progress);
        mReceiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableUi();
                isTransmitting = true;
                mClickType = CLICK_TYPE_RECEIVE;
                mReceiveProgress.reset();
                mReceiveProgress.setVisibility(View.VISIBLE);
                mReceiveProgress.startAnimation(mProgressAnimation);
                sendReadAllParameter();

                // Changed is cleared at the click, before any reply, so edits not yet transmitted
                // are dropped from the next Transmit whatever the read returns.
                for (Parameter item : mParameters) {
                    item.Changed = false;
                }
                mGridView.collapseGroup(0);
                mGridView.collapseGroup(1);
                mGridView.collapseGroup(2);
                // These runnables share the main looper with the burst that sendReadAllParameter
                // posts at 0.5 s, so this one, due at 2.5 s, runs when the burst's sleeps end near
                // 2.58 s. getValue's frames then hold the looper about 0.6 s more, and the UI
                // returns at 4 s.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mReceiveProgress.finishProgress(isTransmitting);
                    }
                }, 500 + 2000);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mReceiveProgress.setVisibility(View.INVISIBLE);
                        isTransmitting = false;
                        mLastClickedViewHolder = null;
                        enableUi();
                    }
                }, 500 + 2000 + 1500);
            }
        });

        mActionMenu = (FloatingActionMenu) findViewById(R.id.parameter_multi_action);

        mSaveButton = (FloatingActionButton) findViewById(R.id.parameter_action_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is passed as listener, so the dialog's result arrives in onSave
                // below, which files it under mProduct.
                DialogSave dialogSave = new DialogSave(ColorLampActivity.this, mProduct, ColorLampActivity.this);
                dialogSave.show();
            }
        });

        mLoadButton = (FloatingActionButton) findViewById(R.id.parameter_action_load);
        mLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern: the chosen values come back through onLoad.
                DialogLoad dialogLoad = new DialogLoad(ColorLampActivity.this, mProduct, ColorLampActivity.this);
                dialogLoad.show();
            }
        });

    }

    /**
     * Does nothing until init has found both buttons. Collapses the action menu and blocks the
     * grid and every button; enableUi reverses all of it except the collapse.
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
     * The two buttons are re-enabled at once; the grid and the other three buttons follow when
     * viewHandler runs runnableUi.
     */
    private void enableUi() {
        if (mReceiveButton != null && mTransmitButton != null) {
            mReceiveButton.setClickable(true);
            mTransmitButton.setClickable(true);
            viewHandler.post(runnableUi);
        }
    }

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
     * Appends to and returns the first list itself, so any holder of that list sees the added rows
     * too.
     */
    protected List<Parameter> Combine(List<Parameter> main, List<Parameter> append) {
        main.addAll(append);
        return main;
    }


    /**
     * Builds the rows the rest of the class reads by position. Each row with id −1 is a header
     * whose translated Name goes into mGroup in list order, and mChild maps mGroup.get(0) to the
     * group rows, get(1) to the scenes, get(2) to the level rows and get(3) to the colour row, so
     * the headers must come in that order. Keys are translated text, so two headers translating
     * alike would share one entry.
     */
    private void LoadData() {
        mParameters = Combine(DataSet.GetParameterList(3), DataSet.GetParameterList(mProduct.id));
        mAdapter = new FluorescentLampAdapter(this, mParameters, this);

        for (Parameter item : mParameters) {
            // A stored −1 is replaced by the row's defaultValue.
            if (item.Value == -1) {
                item.Value = item.defaultValue;
            }
            if (item.id == -1) {
                mGroup.add(DataSet.Translate(item.Name));
            }
        }
        List<Parameter> groupParameter = new ArrayList<Parameter>();
        List<Parameter> sceneParameter = new ArrayList<Parameter>();
        List<Parameter> levelParameter = new ArrayList<Parameter>();
        List<Parameter> powerOnParameter = new ArrayList<>();
        // Rows enter each bucket in the order they appear in mParameters, not the order of these
        // tests; handelResult and sendAllParameter then index the buckets by position, for example
        // level row 0 as the row −95 fills and id 32 sends.
        for (Parameter item : mParameters) {
            if (item.Name.equals("LNG_PARAM_GROUP_0")) {
                groupParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_GROUP_1")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_2")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_3")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_4")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_5")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_6")) {
                groupParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_GROUP_7")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_8")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_9")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_10")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_11")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_12")) {
                groupParameter.add(item);

            }

            if (item.Name.equals("LNG_PARAM_GROUP_13")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_14")) {
                groupParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_GROUP_15")) {
                groupParameter.add(item);
                // Each bucket is put in the map when its last name is met; the map holds the list
                // itself, so the entry is complete once the loop ends.
                mChild.put(mGroup.get(0), groupParameter);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_0")) {
                sceneParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_1")) {
                sceneParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_SCENE_2")) {
                sceneParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_SCENE_3")) {
                sceneParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_SCENE_4")) {
                sceneParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_SCENE_5")) {
                sceneParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_6")) {
                sceneParameter.add(item);

            }
            if (item.Name.equals("LNG_PARAM_SCENE_7")) {
                sceneParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_8")) {
                sceneParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_9")) {
                sceneParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_10")) {
                sceneParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_11")) {
                sceneParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_12")) {
                sceneParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_13")) {
                sceneParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_14")) {
                sceneParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SCENE_15")) {
                sceneParameter.add(item);
                mChild.put(mGroup.get(1), sceneParameter);
            }
            if (item.Name.equals("LNG_PARAM_MAX_LEVEL")) {
                levelParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_MIN_LEVEL")) {
                levelParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_SYSFAIL_LEVEL")) {
                levelParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_POWERON_LEVEL")) {
                levelParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_FADE_TIME")) {
                levelParameter.add(item);
            }
            if (item.Name.equals("LNG_PARAM_FADE_RATE")) {
                levelParameter.add(item);
                mChild.put(mGroup.get(2), levelParameter);
            }
            if (item.Name.equals("LNG_PARAM_POWER_ON_TC")) {
                powerOnParameter.add(item);
                mChild.put(mGroup.get(3), powerOnParameter);
            }


        }

        mGridView.setAdapter(mAdapter);
        mAdapter.setmGroup(mGroup);
        mAdapter.setmChild(mChild);


    }


    /**
     * Saves each row not marked ReadOnly as its id and value. Passing an existing configuration
     * replaces it, since it is removed before the new one is added under name.
     */
    @Override
    public void onSave(String name, DataSet.SavedConfiguration savedConfiguration) {

        List<DataSet.SavedValue> savedValueList = new ArrayList<DataSet.SavedValue>();
        for (Parameter item : mParameters) {
            if (item.ReadWriteOptions != Parameter.eReadWriteOptions.ReadOnly) {
                DataSet.SavedValue savedValue = new DataSet.SavedValue();
                savedValue.parameterID = item.id;
                savedValue.parameterValue = item.Value;
                savedValueList.add(savedValue);
            }
        }
        if (savedConfiguration != null) {
            DataSet.removeSavedConfiguration(savedConfiguration);
        }
        DataSet.addSavedConfiguration(name, mProduct, savedValueList);
    }

    /**
     * Copies saved values onto writable rows with matching ids and marks them Changed, so the next
     * Transmit sends them. Saved ids with no row are skipped, and rows without a saved value keep
     * theirs.
     */
    @Override
    public void onLoad(List<DataSet.SavedValue> savedValueList) {

        for (Parameter item : mParameters) {
            if (item.ReadWriteOptions != Parameter.eReadWriteOptions.ReadOnly) {
                for (DataSet.SavedValue savedValue : savedValueList) {
                    // Both ids are boxed numbers compared through intValue(); == between two boxed
                    // objects would compare identity.
                    if (savedValue.parameterID.intValue() == item.id.intValue()) {
                        item.Value = savedValue.parameterValue;
                        item.Changed = true;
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
     * Clears the flags at once and refreshes the list on the UI thread.
     */
    @Override
    public void onAnimationFinished() {
        isTransmitting = false;
        mLastClickedViewHolder = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * The Handler is made on the calling thread, which needs a Looper. Each timer tick posts
     * message 1, and the handler then starts a thread that sends the command with 5 to this
     * address, waits one second and sends it with 6.
     */
    @Override
    public void onCheckedAnimationFinished() {
        final Handler handler = new Handler(){
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                if(msg.what==1){
                    final int i = count++ % 2;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setorgetNormalcmd(item.getShortAddress(),(byte) 5));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(1000);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setorgetNormalcmd(item.getShortAddress(),(byte) 6));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        };

        // Blink the lamp every two seconds while the switch is on.
        timer = new Timer(true);
        task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
        // The timer is a daemon; its thread only posts messages, and each tick's writes run on a
        // thread of their own.
        timer.schedule(task, 0, 2000);

    }

    /**
     * cancel stops later ticks only; a send thread already started still sends its second frame a
     * second later.
     */
    @Override
    public void onUncheckedAnimationFinished() {
        timer.cancel();
    }

    /**
     * Sets the edited row and marks it Changed, then, when the loop passes ids 32 and 33, keeps
     * level row 0 at or above level row 1. Only the list is refreshed; nothing is sent until
     * Transmit.
     */
    @Override
    public void onButtonOK(int id, int value) {
        for (Parameter item : mParameters) {
            if (item.id == id) {
                item.Value = value;
                item.Changed = true;
            }
            // keep the max level from dropping below the min level
            if (item.id == 32) {
                if (mChild.get(mGroup.get(2)).get(0).Value <= mChild.get(mGroup.get(2)).get(1).Value) {
                    mChild.get(mGroup.get(2)).get(0).Value = mChild.get(mGroup.get(2)).get(1).Value;
                }
            }
            // With id 32 before 33 in the list: editing 32 to 40 while 33 is 60 raises 32 back to
            // 60 at its own test. Editing 33 to 60 while 32 is 40 leaves the test at 32 false, as
            // 33 still holds its old value, and then pulls 33 down to 40.
            if (item.id == 33) {
                if (mChild.get(mGroup.get(2)).get(0).Value <= mChild.get(mGroup.get(2)).get(1).Value) {
                    mChild.get(mGroup.get(2)).get(1).Value = mChild.get(mGroup.get(2)).get(0).Value;
                }
            }
        }

        mAdapter.notifyDataSetChanged();

    }


    /**
     * Sets only the first row with the id and hands it to the adapter to send now; Changed is not
     * set, so Transmit does not send it again.
     */
    @Override
    public void onButtonSend(int id, int value) {
        for (Parameter item : mParameters) {
            if (item.id == id) {
                item.Value = value;
                mAdapter.SendParameter(id);
                break;
            }
        }
    }

    @Override
    public void onErrorOccurred(byte[] errorType) {
    }

    /**
     * Opens the edit dialog for one row with this activity as its close listener.
     */
    @Override
    public void onEditParameterValue(Parameter parameter) {
        CustomDialog customDialog = new CustomDialog(this, parameter, this);
        customDialog.show();
    }

    /**
     * Remembers the tapped view and row. A row of type CurrentDate or CurrentTime has its Value
     * overwritten with the current clock, one field per byte.
     */
    @Override
    public void onSendParameter(View view, Parameter parameter) {
        isTransmitting = true;
        mClickType = CLICK_TYPE_GRID;
        mLastClickedViewHolder = new ClickedViewHolder();
        mLastClickedViewHolder.view = view;
        mLastClickedViewHolder.parameter = parameter;

        List<TransParameter> transParameterList = new ArrayList<TransParameter>();
        TransParameter transParameter = new TransParameter();
        transParameter.index = 0;
        transParameter.indexLength = 2;
        transParameter.valueLength = 3;
        transParameterList.add(transParameter);
        transParameter = new TransParameter();

        transParameter.index = parameter.id;
        transParameter.indexLength = 2;
        if (parameter.ValueType == Parameter.eValueType.CurrentDate || parameter.ValueType == Parameter.eValueType.CurrentTime) {

            Calendar c = Calendar.getInstance();
            int value1 = 0;
            int value2 = 0;
            int value3 = 0;

            if (parameter.ValueType == Parameter.eValueType.CurrentDate) {
                // The top byte is the year less 2000, the middle byte the 1-based month, the low
                // byte the day.
                value1 = c.get(Calendar.YEAR) - 2000;
                value2 = c.get(Calendar.MONTH) + 1;
                value3 = c.get(Calendar.DAY_OF_MONTH);
            } else {
                // HOUR runs 0–11, so 12 is added after noon: at 14:05:09 Value becomes (14 << 16)
                // + (5 << 8) + 9 = 918793, and at 12:30 HOUR 0 plus 12 gives 12.
                value1 = c.get(Calendar.HOUR);
                if (c.get(Calendar.AM_PM) == Calendar.PM) {
                    value1 += 12;
                }
                value2 = c.get(Calendar.MINUTE);
                value3 = c.get(Calendar.SECOND);
            }

            parameter.Value = (value1 << 16) + (value2 << 8) + value3;
        }
        transParameter.value = parameter.Value;
        transParameter.valueLength = parameter.ValueLength;
        transParameterList.add(transParameter);

    }

    private void sendAllParameter() {
        // Set before the thread starts, so the transmit timer in init sees it at once; it is
        // cleared as the last step of run.
        isSending = true;
        new Thread(new Runnable() {
            public void run() {
                // Taken now: leaving the screen nulls the field while this thread still writes.
                final BleService mBleService = ColorLampActivity.this.mBleService;
                try {
                    {
                        // Opening frame with 2 to this address. The closing frame with 3 sits
                        // inside the same try after the loop, so an interruption skips it while
                        // the steps after the catch still run.
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(),(byte) 2));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        Thread.sleep(50);
                    }
                    // Only rows with Changed set send anything, and the cases below clear it after
                    // sending, except as noted for group rows. Ids 0–15 are group rows and 16–31
                    // scene rows, matched by the loop over i, so row i of each bucket must carry
                    // id i or i + 16; ids 32 to 38 are the fixed cases below.
                    for (Parameter parameter : mParameters) {
                        if (parameter.Changed) {
                            for (int i = 0; i <= 15; i++) {
                                if (parameter.id == i) {
                                    // Value 1 adds group i and 0 removes it, 150 ms each; any
                                    // other value sends nothing and leaves Changed set, though
                                    // groupChanged is raised either way.
                                    if (mChild.get(mGroup.get(0)).get(i).Value == 1) {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), addGroupCmds[i],true));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(150);
                                        parameter.Changed= false;
                                    } else if (mChild.get(mGroup.get(0)).get(i).Value == 0) {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), removeGroupCmds[i],true));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(150);
                                        parameter.Changed= false;
                                    }
                                    groupChanged = true;
                                }
                                if (parameter.id == i + 16) {
                                    // The inverse curve, round((log10(v) + 1) × 253 / 3 + 1): 100
                                    // gives 254, 1 gives 85 and 50 gives 229, which handelResult
                                    // reads back as 51. For 0, log10 is −Infinity, Math.round
                                    // returns Long.MIN_VALUE, and its low byte, 0, is sent.
                                    byte b = (byte) (Math.round((Math.log10(mChild.get(mGroup.get(1)).get(i).Value) + 1) * 253 / 3.0 + 1));
                                    // 103 is what a raw 255 scene reply decodes to, so such a row
                                    // is sent as a removal, 150 ms; other values send the level
                                    // frame, 50 ms, then the store frame, 150 ms. addNewScene runs
                                    // in both cases.
                                    if (mChild.get(mGroup.get(1)).get(i).Value >= 103) {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), removeSceneAddress[i],true));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(150);
                                        parameter.Changed= false;
                                    } else {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(50);
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), addSceneAddress[i],true));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(150);
                                        parameter.Changed= false;
                                    }
                                    Constants.addNewScene(i, mBleDeviceAddress);
                                }

                            }
                            //max light

                            if (parameter.id == 32) {
                                // Ids 32 to 35 each send a level frame for their level row, then
                                // an address frame with 42 to 45, 200 ms per row; 32 reads row 0
                                // and 33 row 1.
                                byte b = (byte) (Math.round((Math.log10(mChild.get(mGroup.get(2)).get(0).Value) + 1) * 253 / 3.0 + 1));
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 42,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            //min light
                            if (parameter.id == 33) {
                                byte b = (byte) (Math.round((Math.log10(mChild.get(mGroup.get(2)).get(1).Value) + 1) * 253 / 3.0 + 1));
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 43,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            //system fail light
                            if (parameter.id == 34) {
                                byte b ;
                                int level = mChild.get(mGroup.get(2)).get(2).Value;
                                // 101 is the value handelResult stores for a raw 255 and goes back
                                // as 0xFF; the curve alone would give 254 for 101.
                                if(level == 101){
                                    b= (byte) -1;
                                }else{
                                    b = (byte) (Math.round((Math.log10(mChild.get(mGroup.get(2)).get(2).Value) + 1) * 253 / 3.0 + 1));
                                }

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 44,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            //power on light
                            if (parameter.id == 35) {
                                byte b;
                                int level = mChild.get(mGroup.get(2)).get(3).Value;
                                if(level == 101){
                                    b= (byte) -1;
                                }else{
                                    b = (byte) (Math.round((Math.log10(mChild.get(mGroup.get(2)).get(3).Value) + 1) * 253 / 3.0 + 1));
                                }

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd(b));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 45,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            //fade time
                            if (parameter.id == 36) {
                                // Fade time and rate are sent unconverted, cast to a byte, just as
                                // handelResult read them from the nibbles of the −91 reply.
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd((byte) mChild.get(mGroup.get(2)).get(4).Value));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 46,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            //fade rate
                            if (parameter.id == 37) {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setSpecialCmd((byte) mChild.get(mGroup.get(2)).get(5).Value));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(50);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 47,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            //set color
                            if (parameter.id == 38) {
                                // Runs only for a positive value, as int2byteArray divides by it.
                                // 2700 gives 1 000 000 / 2700 = 370 = 0x0172: the low byte 0x72
                                // goes with −93 and the high byte 0x01 with −61, and the six
                                // frames take 900 ms. A value of 0 sends nothing but still clears
                                // Changed.
                                if (mChild.get(mGroup.get(3)).get(0).Value > 0) {
                                            // This local array shadows the colors field that
                                            // handelResult fills.
                                            byte[] colors;
                                            colors = int2byteArray(mChild.get(mGroup.get(3)).get(0).Value);
                                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) -93, colors[0]));
                                            mBleService.writeCharacteristic(mBegCharacteristic);
                                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                            Thread.sleep(150);
                                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) -61, colors[1]));
                                            mBleService.writeCharacteristic(mBegCharacteristic);
                                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                            Thread.sleep(150);
                                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) -63, (byte) 8));
                                            mBleService.writeCharacteristic(mBegCharacteristic);
                                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                            Thread.sleep(150);
                                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) -25,false));
                                            mBleService.writeCharacteristic(mBegCharacteristic);
                                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                            Thread.sleep(150);
                                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) -93, (byte) -1));
                                            mBleService.writeCharacteristic(mBegCharacteristic);
                                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                            Thread.sleep(150);
                                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) 45,true));
                                            mBleService.writeCharacteristic(mBegCharacteristic);
                                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                            Thread.sleep(150);
                                }
                                parameter.Changed=false;
                            }



                        }
                    }

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(),(byte) 3));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // These run even after an interruption: the receiver call and rebroadcast pass the
                // launch intent as in onCreate, and clearing isSending lets the transmit timer
                // re-enable the UI.
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                mBroadcastReceiver.onReceive(ColorLampActivity.this, intent);
                mBleService.sendBroadcast(intent);
                isSending = false;
            }
        }).start();
    }

    /**
     * Joins a high and a low byte into 0–65535, with b1 taken unsigned: 0x01 and 0x90 give 256 |
     * 144 = 400. When b0 is 0 the 0xff mask keeps only b1, so 0x00 and 0x99 give 153.
     */
    public static int byte2int(byte b0,byte b1){
        int c;
        if(b0 == 0){
            c = (((b0<<8)|b1)&0x00ff);
        }else{
            c = (((b0<<8)|(b1&0xff))&0xffff);
        }

        return c;
    }

    /**
     * Returns 1 000 000 / num as two bytes, low byte at index 0: 6500 gives 153, {0x99, 0x00}. num
     * must not be 0, and for num of 15 or less the quotient exceeds 65535 and its upper bits are
     * dropped.
     */
    public static byte[] int2byteArray(int num) {
        byte[] byteNum = new byte[2];
        num = 1000000/num;
        for (int ix = 1; ix >= 0; --ix) {
            int offset = ix * 8;
            byteNum[ix] = (byte) ((num >> offset) & 0xff);
        }

        return byteNum;
    }

    /**
     * After 50 ms, sends four frames frameGap ms apart on the posting thread. handelResult treats the
     * reply to the last frame, data[5] = −6, as the start of the colour read.
     */
    protected void getValue() {
        nextAdd = -1;
        // Both callers run on the main looper, so this Handler is on it too, and replies wait in
        // the queue while its sleeps run.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mBleService == null) return;
                try {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) -93,true));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(frameGap);
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) -93, (byte) -16));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(frameGap);
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) -63, (byte) 8));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(frameGap);
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(), (byte) -6,false));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(frameGap);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, 50);
    }

    /**
     * Address whose colour read is under way; the −1 set by getValue matches no reply, since (x &
     * 0x7e) / 2 lies in 0 to 63.
     */
    private int nextAdd =0;
    /**
     * handelResult fills index 0 from the −6 reply and index 1 from −104, then joins them with
     * byte2int.
     */
    private byte[] colors = new byte[2];
    /**
     * Reads the two colour bytes from shortAddress: −6 for the high byte, then −104 for the low
     * byte, in the order handelResult expects. The caller is blocked for 5 × frameGap ms.
     */
    private void queryPowerOnValue(int shortAddress) {
        // Targets the address taken from the reply, not item's short address, and waits one
        // frameGap before its first frame.
        try {
                Thread.sleep(frameGap);
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) -93, (byte) -30));
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                Thread.sleep(frameGap);
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) -63, (byte) 8));
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                Thread.sleep(frameGap);
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd((byte) shortAddress, (byte) -6, false));
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                Thread.sleep(frameGap);

                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd((byte) shortAddress, (byte) -104, false));
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                Thread.sleep(frameGap);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Pairs a tapped row's view with its Parameter; set by onSendParameter and cleared when a
     * transmit, a receive or an adapter animation ends.
     */
    private ClickedViewHolder mLastClickedViewHolder;

    private static class ClickedViewHolder {
        View view;
        Parameter parameter;
    }

    /**
     * After 500 ms, the 26 queries go out 80 ms apart, as in onCreate, and getValue follows. The
     * receiver call and rebroadcast below run before any of these queries.
     */
    private void sendReadAllParameter() {
        // Same null check as in onCreate's runnable: if onDestroy runs within the 500 ms, nothing
        // is sent.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mBleService == null) return;
                for (int i = 0; i < queryCmds.length; i++) {

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(item.getShortAddress(), queryCmds[i]));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                getValue();
            }
        }, 500);
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
        mBroadcastReceiver.onReceive(this, intent);
        mBleService.sendBroadcast(intent);


    }


}
