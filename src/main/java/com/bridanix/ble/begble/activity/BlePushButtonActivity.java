/*
 * Shows a push-button device's parameters in four expandable groups and copies them to and from
 * the device over one BLE characteristic, one numbered block at a time. A read sends a start frame
 * and command C. handleReadFrame then checks each incoming block's number and CRC, stores its
 * values through setValueOfParameter and acknowledges it. A write sends a start frame, and each
 * reply routed to handleWriteFrame makes writeValueOfParameter send the next of sixteen blocks,
 * then an end frame. sendOrRead and blockIndex are the shared state: the first decides which
 * handler gets frames, the second counts blocks in both directions. init must run before LoadData
 * fills mGroup and mChild, which both block handlers index by position.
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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.BLEProperty.Product;
import com.bridanix.ble.begble.Base.BaseActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.BLEPushButtonAdapter;
import com.bridanix.ble.begble.adapter.DeviceDetailListAdapter;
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
import com.bridanix.ble.begble.utils.XProtocol;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides showing the screen, the activity listens for adapter animations, DALI stack task
 * results, the edit, save and load dialogs and the locate switch; those callbacks are the
 * overridden methods further down.
 */
public class BlePushButtonActivity extends BaseActivity implements
        DeviceDetailListAdapter.AnimationFinishedListener,DaliStackProcessTask.DaliStackProcessTaskListener, CustomDialog.OnDialogCloseListener, DialogSave.OnDialogSaveListener, DialogLoad.OnDialogLoadListener
        ,SwitchAsIos.AnimationListener,BLEPushButtonAdapter.AnimationFinishedListener{
    private final static String TAG=BlePushButtonActivity.class.getSimpleName();
    /**
     * Taken first from DaliAddressingActivity.instance in onCreate, then replaced by the bound
     * service once binding completes. onDestroy sets it to null, and the delayed read runnables
     * test that before sending.
     */
    private BleService mBleService;
    /**
     * Every frame is written through this one characteristic object. Each send overwrites its
     * value, and a write type set by the reset or locate paths stays on the object for later
     * writes.
     */
    private BluetoothGattCharacteristic mBegCharacteristic;
    private String mDeviceAddress;
    /**
     * Device entry passed in as extra mposition. It goes back to DaliAddressingActivity when
     * groupChanged is set, and the delete action uses it.
     */
    private DaliAddressingItem item;
    private Handler viewHandler;
    private String mDeviceName;
    /**
     * Drives the repeated locate writes while the switch is on; cancelled in
     * onUncheckedAnimationFinished and in onDestroy.
     */
    private Timer timer = null;
    private TimerTask task = null;
    /**
     * Makes onResume call LoadData only once per instance. init sets it to false before the first
     * onResume, and it stays true afterwards.
     */
    private volatile boolean isLoading=false;
    private FloatingActionButton saveButton;
    private FloatingActionButton loadButton;
    private FloatingActionMenu actionMenu;
    private PlusFloatingActionButton plusButton;
    private ImageButton transmitButton;
    private ImageButton receiveButton;
    private SquareProgress transmitProgress;
    private SquareProgress receiveProgress;
    private Product mProduct;
    private List<Product> productList;
    private List<Parameter> mParameters;
    private List<String> mGroup;
    private HashMap<String, List<Parameter>> mChild;
    private ExpandableListView mGridView;
    private ValueAnimator mAnimator;//加载动画
    private ProgressBar mProgress;
    private Animation mProgressAnimation;
    private BLEPushButtonAdapter mAdapter;
    private ClickedViewHolder mLastClickedViewHolder;
    /**
     * True while a transfer or single send is in progress. Passed to SquareProgress.finishProgress
     * and cleared by the 4 s timers or by onAnimationFinished.
     */
    private volatile boolean isTransmitting = false;
    /**
     * Incremented once for each locate tick handled in onCheckedAnimationFinished.
     */
    private int count =0;
    private static final int CLICK_TYPE_INVALID = -1;
    private static final int CLICK_TYPE_TRANSMIT = 0;
    private static final int CLICK_TYPE_RECEIVE = 1;
    private static final int CLICK_TYPE_GRID = 2;
    private Handler mHandler = new Handler();
    /**
     * Generator polynomial for xCalculateCRC, the sixteen-bit polynomial x^16 + x^12 + x^5 + 1
     * with the top term implied.
     */
    private static final int PLOY = 0x1021;
    /**
     * Number of the next block expected when reading, or sent next when writing; readData,
     * writeData and the reset action set it back to 1. When reading it is compared with byte 2 of
     * each frame. When writing it runs from 1 to 17, and 17 sends the end frame.
     */
    private int blockIndex = 1;

    /**
     * True while writing, false while reading. handelResult routes every frame on it, so it must
     * be set before the first frame of a transfer goes out.
     */
    private boolean sendOrRead = false;

    /**
     * Set when any of blocks 1 to 4 is written. When it is true, leaving the screen also passes
     * item back with the intent.
     */
    private boolean groupChanged = false;

    /**
     * Binding replaces the service instance borrowed from DaliAddressingActivity with the bound
     * one and asks it to connect to the paired address read in onCreate.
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
            mBleService.connect(mDeviceAddress);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };

    /**
     * Only ACTION_DATA_AVAILABLE is acted on: the EXTRA_DATA bytes are logged as hex and then
     * routed by handelResult. The other actions in makeIntentFilter arrive here and are ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e(TAG,"data available - "+bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")));
                System.out.println();
                handelResult(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
            }
        }
    };

    /**
     * Drops any frame whose first byte is not BegProtocol.XPROTOCOL_HEADER and otherwise routes it
     * on sendOrRead. The array must hold at least one byte, and both handlers read further fixed
     * offsets.
     */
    private void handelResult(byte[] data){
        if(!sendOrRead && data[0]==BegProtocol.XPROTOCOL_HEADER){
            handleReadFrame(data);
        }else if(sendOrRead && data[0]==BegProtocol.XPROTOCOL_HEADER){
            handleWriteFrame(data);
        }
    }

    /**
     * A new filter is built for each registration, in onCreate and in onResume.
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
     * Order matters here. The service and characteristic are borrowed before anything uses them,
     * the delayed read is queued, and init builds the views so that LoadData in onResume finds
     * them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        Intent intent = getIntent();
        item = intent.getParcelableExtra("mposition");
        setTop();
        SwitchAsIos switchButton = (SwitchAsIos) findViewById(R.id.switch_foo);
        switchButton.setAnimationListener(this);
        viewHandler = new Handler();
        plusButton = (PlusFloatingActionButton) findViewById(R.id.fab_expand_menu_button);
        isLoading = false;
        Log.e("",DataSet.Translate("LNG_MENU_UPDATE_DATASET"));
        // DaliAddressingActivity.instance must already exist and hold the service and
        // characteristic, because both are used right away by the notification call further down.
        mBleService = DaliAddressingActivity.instance.mBleService;
        mBegCharacteristic = DaliAddressingActivity.instance.mBegCharacteristic;
        mDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        // Starts the initial read 800 ms after creation, after init() has created the buttons, so
        // disableUi() really disables them. sendOrRead is still false here, so the replies go to
        // handleReadFrame.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Leaving the screen first ran onDestroy, which nulled mBleService: nothing to read.
                if (mBleService == null) return;
                try {
                    disableUi();
                    // Start frame for reading, then command C after an 80 ms pause. Replies come
                    // back through the receiver to handleReadFrame, because sendOrRead is false.
                    mBegCharacteristic.setValue(XProtocol.readStartOfProtocol());
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic,true);
                    Log.e(TAG,"data send - "+bytesToHex(XProtocol.readStartOfProtocol()));
                    // This Handler was created on the main thread, so the pauses that space the
                    // two writes run there.
                    Thread.sleep(80);
                    mBegCharacteristic.setValue(XProtocol.getCommand(XProtocol.COMMAND_C));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic,true);
                    Thread.sleep(80);
                    Log.e(TAG,"data send - "+bytesToHex(XProtocol.getCommand(XProtocol.COMMAND_C)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, 800);

        Intent gattServiceIntent = new Intent(this, BleService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        // Turns notifications on for the borrowed characteristic at once, before the bound
        // connection arrives.
        mBleService.setCharacteristicNotification(mBegCharacteristic,true);
        mBroadcastReceiver.onReceive(this,intent);
        mBleService.sendBroadcast(intent);
        // init() must run before onResume, because LoadData uses mProduct, mGridView, mGroup and
        // mChild, which init() creates.
        init();
        DataSet.CheckForUpdate(this);
    }


    /**
     * Styles the title bar and wires the back arrow to return to DaliAddressingActivity. It also
     * adds a command action whose dialog offers delete, reset and cancel.
     */
    private void setTop() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));//通过调用setBackgroundColor,setDividerColor,setTitleColor,setSubTitleColor等一系列方法来进行样式定制
        titleBar.setLeftImageResource(R.drawable.back_green);
        titleBar.setLeftTextColor(Color.WHITE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BlePushButtonActivity.this, DaliAddressingActivity.class);
                // groupChanged tells DaliAddressingActivity whether any group block was written,
                // and item goes along only when it was.
                intent.putExtra("groupChanged",groupChanged);
                if(groupChanged){
                    intent.putExtra("mposition", item);
                }
                startActivity(intent);
                finish();
            }
        });
        titleBar.setTitle("Push Button(BLE)");
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);
        titleBar.setActionTextColor(Color.WHITE);
        ImageView imageView = (ImageView) titleBar.addAction(new TitleBar.ImageAction(R.drawable.cmd) {
            @Override
            public void performAction(View view) {
                final MostDialog dialog = new MostDialog(BlePushButtonActivity.this);
                LayoutInflater inflater = LayoutInflater.from(BlePushButtonActivity.this);


                View outerView = inflater.inflate(R.layout.activity_cmdresetdialog, null);
                dialog.setView(outerView);
                dialog.show();
                TextView tv_reset_parameters = (TextView) outerView.findViewById(R.id.tv_reset_parameters);
                TextView btn_cancel = (TextView) outerView.findViewById(R.id.btn_cancel);
                TextView tv_delete_address = (TextView) outerView.findViewById(R.id.tv_delete_address);
                tv_delete_address.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the service, characteristic and item to Constants.deleteLamp, and
                        // mDeviceAddress and item to Constants.deleteDeviceLists. It then returns
                        // to DaliAddressingActivity without the groupChanged extra.
                        Constants.deleteLamp(mBleService, mBegCharacteristic, item);
                        Constants.deleteDeviceLists(mDeviceAddress, item);
                        Intent intent = new Intent(BlePushButtonActivity.this, DaliAddressingActivity.class);
                        startActivity(intent);
                        finish();

                    }
                });
                tv_reset_parameters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the reset command with the no-response write type, which stays on
                        // the characteristic afterwards. It then sets the read state back to block
                        // 1 and collapses the four groups.
                        byte[] command = BegProtocol.ControlCommand.setBLEReset();
                        mBegCharacteristic.setValue(command);
                        mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        sendOrRead = false;
                        blockIndex = 1;
                        mGridView.collapseGroup(0);
                        mGridView.collapseGroup(1);
                        mGridView.collapseGroup(2);
                        mGridView.collapseGroup(3);
                        // 300 ms after the reset, the same start-frame and command-C sequence as
                        // readData runs, so the list is refreshed from the device.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBleService == null) return;
                                try {
                                    mBegCharacteristic.setValue(XProtocol.readStartOfProtocol());
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic,true);
                                    Log.e(TAG,"data send - "+bytesToHex(XProtocol.readStartOfProtocol()));
                                    Thread.sleep(80);
                                    mBegCharacteristic.setValue(XProtocol.getCommand(XProtocol.COMMAND_C));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic,true);
                                    Thread.sleep(80);
                                    Log.e(TAG,"data send - "+bytesToHex(XProtocol.getCommand(XProtocol.COMMAND_C)));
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
                        dialog.dismiss();
                    }
                });



            }
        });

    }
    /**
     * Back works like the title bar arrow: it starts DaliAddressingActivity with groupChanged and
     * finishes. Repeated back events and every other key go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, DaliAddressingActivity.class);
            intent.putExtra("groupChanged",groupChanged);
            if(groupChanged){
                intent.putExtra("mposition", item);
            }
            startActivity(intent);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    /**
     * Gives two uppercase hex digits per byte, high nibble first; for example {0x0A, (byte) 0xFF}
     * gives "0AFF".
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so the right shift brings in
            // no sign bits.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Begins a read. Clearing sendOrRead makes incoming 0xFF frames go to handleReadFrame. Block
     * numbering restarts at 1. The start frame and command 67 follow 800 ms later, 80 ms apart.
     */
    private void readData(){
        sendOrRead = false;
        blockIndex = 1;
        // Posted on the main looper. It returns without sending if onDestroy has already cleared
        // mBleService.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mBleService == null) return;
                try {
                    mBegCharacteristic.setValue(XProtocol.readStartOfProtocol());
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic,true);
                    Log.e(TAG,"data send - "+bytesToHex(XProtocol.readStartOfProtocol()));
                    Thread.sleep(80);
                    mBegCharacteristic.setValue(XProtocol.getCommand(XProtocol.COMMAND_C));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic,true);
                    Thread.sleep(80);
                    Log.e(TAG,"data send - "+bytesToHex(XProtocol.getCommand(XProtocol.COMMAND_C)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }
    /**
     * Handles one reply while reading. An end frame (command EOT followed by 0x40, 0x84) is
     * acknowledged and unlocks the UI. Any other frame counts as a data block only when byte 2
     * equals blockIndex, so repeated or out-of-order blocks are dropped without an ACK.
     */
    private void handleReadFrame(byte[] data){
        if(data[1]==XProtocol.COMMAND_EOT&&data[2]==0x40&&data[3]==(byte)0x84) {
            Log.e(TAG,"data send - "+bytesToHex(XProtocol.getCommand(XProtocol.COMMAND_ACK)));
            mBegCharacteristic.setValue(XProtocol.getCommand(XProtocol.COMMAND_ACK));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            AppToast.ShowToast("Finish reading!");
            enableUi();
        }
        else {
            // Frames are read at fixed offsets up to data[8], so a data frame needs at least nine
            // bytes. On a CRC mismatch nothing is sent and blockIndex stays put, so the same block
            // number is taken if it arrives again.
            if (data[2] == blockIndex) {
                byte[] payload = new byte[6];
                int i = 0;
                // Copies data[1..6] into payload. The left-hand index is evaluated before ++i, so
                // payload[0] = data[1] through payload[5] = data[6], and payload[1] is the block
                // number checked above.
                while (i < payload.length){
                    payload[i] =data[++i];
                }
                // The CRC covers those six payload bytes and comes back big-endian, to be compared
                // with data[7] and data[8].
                byte[] crc = xCalculateCRC(payload);
                // Only a block whose CRC matches is taken, acknowledged with command 0x06 and moves
                // blockIndex on.
                if (data[7] == crc[0] && data[8] == crc[1]){
                    setValueOfParameter(payload);
                    Log.e(TAG,"data send - "+bytesToHex(XProtocol.getCommand(XProtocol.COMMAND_ACK)));
                    mBegCharacteristic.setValue(XProtocol.getCommand(XProtocol.COMMAND_ACK));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    blockIndex++;
                }
            }
        }
    }
    /**
     * Stores one received block into child slots by position, chosen by payload[1], the block
     * number. Blocks 1 to 4 fill slots 0, 2, 3, 4 and 5 of groups 0 to 3. Blocks 5 to 8 fill slots
     * 7, 10 and 11, blocks 9 to 12 fill slots 8 and 9, and blocks 13 to 16 fill slots 6 and 1.
     * Only payload[3..5] carry values, and any other block number changes nothing.
     */
    private void setValueOfParameter(byte[] payload){
        switch (payload[1]){
            case 0x01:
                // Slots 2 and 4 both get payload[3], and slots 3 and 5 both get payload[4].
                // writeValueOfParameter later sends one of these pairs, chosen by slot 1.
                mChild.get(mGroup.get(0)).get(0).Value = payload[5];
                mChild.get(mGroup.get(0)).get(2).Value = payload[3];
                mChild.get(mGroup.get(0)).get(3).Value = payload[4];
                mChild.get(mGroup.get(0)).get(4).Value = payload[3];
                mChild.get(mGroup.get(0)).get(5).Value = payload[4];
                break;
            case 0x02:
                mChild.get(mGroup.get(1)).get(0).Value = payload[5];
                mChild.get(mGroup.get(1)).get(2).Value = payload[3];
                mChild.get(mGroup.get(1)).get(3).Value = payload[4];
                mChild.get(mGroup.get(1)).get(4).Value = payload[3];
                mChild.get(mGroup.get(1)).get(5).Value = payload[4];
                break;
            case 0x03:
                mChild.get(mGroup.get(2)).get(0).Value = payload[5];
                mChild.get(mGroup.get(2)).get(2).Value = payload[3];
                mChild.get(mGroup.get(2)).get(3).Value = payload[4];
                mChild.get(mGroup.get(2)).get(4).Value = payload[3];
                mChild.get(mGroup.get(2)).get(5).Value = payload[4];
                break;
            case 0x04:
                mChild.get(mGroup.get(3)).get(0).Value = payload[5];
                mChild.get(mGroup.get(3)).get(2).Value = payload[3];
                mChild.get(mGroup.get(3)).get(3).Value = payload[4];
                mChild.get(mGroup.get(3)).get(4).Value = payload[3];
                mChild.get(mGroup.get(3)).get(5).Value = payload[4];
                break;
            case 0x05:
                mChild.get(mGroup.get(0)).get(7).Value = payload[3];
                mChild.get(mGroup.get(0)).get(10).Value = payload[4];
                mChild.get(mGroup.get(0)).get(11).Value = payload[5];
                break;
            case 0x06:
                mChild.get(mGroup.get(1)).get(7).Value = payload[3];
                mChild.get(mGroup.get(1)).get(10).Value = payload[4];
                mChild.get(mGroup.get(1)).get(11).Value = payload[5];
                break;
            case 0x07:
                mChild.get(mGroup.get(2)).get(7).Value = payload[3];
                mChild.get(mGroup.get(2)).get(10).Value = payload[4];
                mChild.get(mGroup.get(2)).get(11).Value = payload[5];
                break;
            case 0x08:
                mChild.get(mGroup.get(3)).get(7).Value = payload[3];
                mChild.get(mGroup.get(3)).get(10).Value = payload[4];
                mChild.get(mGroup.get(3)).get(11).Value = payload[5];
                break;
            case 0x09:
                mChild.get(mGroup.get(0)).get(8).Value = payload[3];
                // The two bytes combine as payload[4] * 60 + payload[5], so 2 and 30 give 150.
                // Both are used as signed Java bytes.
                mChild.get(mGroup.get(0)).get(9).Value = payload[4]*60+payload[5];
                break;
            case 0x0A:
                mChild.get(mGroup.get(1)).get(8).Value = payload[3];
                mChild.get(mGroup.get(1)).get(9).Value = payload[4]*60+payload[5];
                break;
            case 0x0B:
                mChild.get(mGroup.get(2)).get(8).Value = payload[3];
                mChild.get(mGroup.get(2)).get(9).Value = payload[4]*60+payload[5];
                break;
            case 0x0C:
                mChild.get(mGroup.get(3)).get(8).Value = payload[3];
                mChild.get(mGroup.get(3)).get(9).Value = payload[4]*60+payload[5];
                break;
            case 0x0D:
                mChild.get(mGroup.get(0)).get(6).Value = payload[3];
                mChild.get(mGroup.get(0)).get(1).Value = payload[4];
                break;
            case 0x0E:
                mChild.get(mGroup.get(1)).get(6).Value = payload[3];
                mChild.get(mGroup.get(1)).get(1).Value = payload[4];
                break;
            case 0x0F:
                mChild.get(mGroup.get(2)).get(6).Value = payload[3];
                mChild.get(mGroup.get(2)).get(1).Value = payload[4];
                break;
            case 0x10:
                mChild.get(mGroup.get(3)).get(6).Value = payload[3];
                mChild.get(mGroup.get(3)).get(1).Value = payload[4];
                break;
            default:
                break;
        }
    }
    /**
     * Begins a write. Only the start frame is sent here. Each later block is sent by
     * handleWriteFrame when the device answers.
     */
    private void writeData(){
        // Set before the start frame goes out, so the device's first reply reaches
        // handleWriteFrame.
        sendOrRead = true;
        blockIndex = 1;
        mBegCharacteristic.setValue(XProtocol.sendStartOfProtocol());
        mBleService.writeCharacteristic(mBegCharacteristic);
        mBleService.setCharacteristicNotification(mBegCharacteristic,true);
        Log.e(TAG,"data send - "+bytesToHex(XProtocol.sendStartOfProtocol()));
    }
    /**
     * Moves a write forward. The first reply (command C followed by 0x78, 0xA7) sends block 1, but
     * only while blockIndex is still 1. Each ACK followed by 0x60, 0xC6 sends the next block, or
     * the end frame after block 16. The reply to the end frame shows a toast, and any other frame
     * sends nothing.
     */
    private void handleWriteFrame(byte[] data){
        if(blockIndex == 1 && data[1]==XProtocol.COMMAND_C&&data[2]==0x78&&data[3]== (byte) 0xA7) {// 0x 43 78
            writeValueOfParameter();
        }else if (data[1]==XProtocol.COMMAND_ACK&&data[2]==0x60&&data[3]==(byte)0xc6){
            writeValueOfParameter();
        }else if(data[1]==XProtocol.COMMAND_EOT&&data[2]==0x40&&data[3]==(byte)0x84){
            AppToast.ShowToast("Finished!");
        }
    }
    /**
     * Builds the block numbered blockIndex from the child lists, sends it and increments
     * blockIndex; at 17 it sends the end frame instead and leaves blockIndex at 17. Blocks 1 to 12
     * carry four data bytes and go out through getSendBlock, while blocks 13 to 16 carry three and
     * go out through getSendlastBlock. Each block's first data byte is blockIndex - 1, and its
     * values follow in the same order setValueOfParameter reads them.
     */
    private void writeValueOfParameter(){
        // Both arrays start as zeros: data is filled for blocks 1 to 12 and data2 for blocks 13 to
        // 16. For a blockIndex above 17 no branch below sends anything.
        byte[] data={0x00,0x00,0x00,0x00};
        byte[] data2={0x00,0x00,0x00};
        switch (blockIndex){
            case 1:
                // Slot 1 picks the pair to send. When it is 0, slots 2 and 3 are sent and copied
                // into 4 and 5; otherwise slots 4 and 5 are sent and copied into 2 and 3. Either
                // way both pairs end up equal to what was sent, and slot 0 goes last.
                if(mChild.get(mGroup.get(0)).get(1).Value==0) {
                    data=new byte[]{(byte) 0x00, (byte) mChild.get(mGroup.get(0)).get(2).Value, (byte) mChild.get(mGroup.get(0)).get(3).Value, (byte) mChild.get(mGroup.get(0)).get(0).Value};
                    mChild.get(mGroup.get(0)).get(4).Value = mChild.get(mGroup.get(0)).get(2).Value;
                    mChild.get(mGroup.get(0)).get(5).Value = mChild.get(mGroup.get(0)).get(3).Value;
                }else {
                    data=new byte[]{(byte) 0x00, (byte) mChild.get(mGroup.get(0)).get(4).Value, (byte) mChild.get(mGroup.get(0)).get(5).Value, (byte) mChild.get(mGroup.get(0)).get(0).Value};
                    mChild.get(mGroup.get(0)).get(2).Value = mChild.get(mGroup.get(0)).get(4).Value;
                    mChild.get(mGroup.get(0)).get(3).Value = mChild.get(mGroup.get(0)).get(5).Value;
                }
                // Records that a group block was written; the flag goes back with the intent when
                // the screen is left.
                groupChanged = true;
                break;
            case 2:
                if(mChild.get(mGroup.get(1)).get(1).Value==0) {
                    data=new byte[]{(byte) 0x01, (byte) mChild.get(mGroup.get(1)).get(2).Value, (byte) mChild.get(mGroup.get(1)).get(3).Value, (byte) mChild.get(mGroup.get(1)).get(0).Value};
                    mChild.get(mGroup.get(1)).get(4).Value = mChild.get(mGroup.get(1)).get(2).Value;
                    mChild.get(mGroup.get(1)).get(5).Value = mChild.get(mGroup.get(1)).get(3).Value;
                }else {
                    data=new byte[]{(byte) 0x01, (byte) mChild.get(mGroup.get(1)).get(4).Value, (byte) mChild.get(mGroup.get(1)).get(5).Value, (byte) mChild.get(mGroup.get(1)).get(0).Value};
                    mChild.get(mGroup.get(1)).get(2).Value = mChild.get(mGroup.get(1)).get(4).Value;
                    mChild.get(mGroup.get(1)).get(3).Value = mChild.get(mGroup.get(1)).get(5).Value;
                }
                groupChanged = true;
                break;
            case 3:
                if(mChild.get(mGroup.get(2)).get(1).Value==0) {
                    data=new byte[]{(byte) 0x02, (byte) mChild.get(mGroup.get(2)).get(2).Value, (byte) mChild.get(mGroup.get(2)).get(3).Value, (byte) mChild.get(mGroup.get(2)).get(0).Value};
                    mChild.get(mGroup.get(2)).get(4).Value = mChild.get(mGroup.get(2)).get(2).Value;
                    mChild.get(mGroup.get(2)).get(5).Value = mChild.get(mGroup.get(2)).get(3).Value;
                }else {
                    data=new byte[]{(byte) 0x02, (byte) mChild.get(mGroup.get(2)).get(4).Value, (byte) mChild.get(mGroup.get(2)).get(5).Value, (byte) mChild.get(mGroup.get(2)).get(0).Value};
                    mChild.get(mGroup.get(2)).get(2).Value = mChild.get(mGroup.get(2)).get(4).Value;
                    mChild.get(mGroup.get(2)).get(3).Value = mChild.get(mGroup.get(2)).get(5).Value;
                }
                groupChanged = true;
                break;
            case 4:
                if(mChild.get(mGroup.get(3)).get(1).Value==0) {
                    data=new byte[]{(byte) 0x03, (byte) mChild.get(mGroup.get(3)).get(2).Value, (byte) mChild.get(mGroup.get(3)).get(3).Value, (byte) mChild.get(mGroup.get(3)).get(0).Value};
                    mChild.get(mGroup.get(3)).get(4).Value = mChild.get(mGroup.get(3)).get(2).Value;
                    mChild.get(mGroup.get(3)).get(5).Value = mChild.get(mGroup.get(3)).get(3).Value;
                }else {
                    data=new byte[]{(byte) 0x03, (byte) mChild.get(mGroup.get(3)).get(4).Value, (byte) mChild.get(mGroup.get(3)).get(5).Value, (byte) mChild.get(mGroup.get(3)).get(0).Value};
                    mChild.get(mGroup.get(3)).get(2).Value = mChild.get(mGroup.get(3)).get(4).Value;
                    mChild.get(mGroup.get(3)).get(3).Value = mChild.get(mGroup.get(3)).get(5).Value;
                }
                groupChanged = true;
                break;
            case 5:
                data=new byte[]{(byte) 0x04, (byte) mChild.get(mGroup.get(0)).get(7).Value, (byte) mChild.get(mGroup.get(0)).get(10).Value, (byte) mChild.get(mGroup.get(0)).get(11).Value};
                break;
            case 6:
                data=new byte[]{(byte) 0x05, (byte) mChild.get(mGroup.get(1)).get(7).Value, (byte) mChild.get(mGroup.get(1)).get(10).Value, (byte) mChild.get(mGroup.get(1)).get(11).Value};
                break;
            case 7:
                data=new byte[]{(byte) 0x06, (byte) mChild.get(mGroup.get(2)).get(7).Value, (byte) mChild.get(mGroup.get(2)).get(10).Value, (byte) mChild.get(mGroup.get(2)).get(11).Value};
                break;
            case 8:
                data=new byte[]{(byte) 0x07, (byte) mChild.get(mGroup.get(3)).get(7).Value, (byte) mChild.get(mGroup.get(3)).get(10).Value, (byte) mChild.get(mGroup.get(3)).get(11).Value};
                break;
            case 9:
                // Splits slot 9 into its quotient and remainder by 60, the inverse of the read:
                // 150 gives 2 and 30. Each cast keeps only the low eight bits of its part.
                data=new byte[]{(byte) 0x08, (byte) mChild.get(mGroup.get(0)).get(8).Value, (byte) (mChild.get(mGroup.get(0)).get(9).Value/60),(byte) (mChild.get(mGroup.get(0)).get(9).Value%60)};
                break;
            case 10:
                data=new byte[]{(byte) 0x09, (byte) mChild.get(mGroup.get(1)).get(8).Value, (byte) (mChild.get(mGroup.get(1)).get(9).Value/60),(byte) (mChild.get(mGroup.get(1)).get(9).Value%60)};
                break;
            case 11:
                data=new byte[]{(byte) 0x0A, (byte) mChild.get(mGroup.get(2)).get(8).Value, (byte) (mChild.get(mGroup.get(2)).get(9).Value/60),(byte) (mChild.get(mGroup.get(2)).get(9).Value%60)};
                break;
            case 12:
                data=new byte[]{(byte) 0x0B, (byte) mChild.get(mGroup.get(3)).get(8).Value, (byte) (mChild.get(mGroup.get(3)).get(9).Value/60),(byte) (mChild.get(mGroup.get(3)).get(9).Value%60)};
                break;
            case 13:
                data2=new byte[]{(byte) 0x0C, (byte) mChild.get(mGroup.get(0)).get(6).Value, (byte) mChild.get(mGroup.get(0)).get(1).Value};
                break;
            case 14:
                data2=new byte[]{(byte) 0x0D, (byte) mChild.get(mGroup.get(1)).get(6).Value, (byte) mChild.get(mGroup.get(1)).get(1).Value};
                break;
            case 15:
                data2=new byte[]{(byte) 0x0E, (byte) mChild.get(mGroup.get(2)).get(6).Value, (byte) mChild.get(mGroup.get(2)).get(1).Value};
                break;
            case 16:
                data2=new byte[]{(byte) 0x0F, (byte) mChild.get(mGroup.get(3)).get(6).Value, (byte) mChild.get(mGroup.get(3)).get(1).Value};
                break;
            default:
                break;
        }

        // After block 16 the next ACK lands here. blockIndex is not advanced, so any later ACK
        // sends the end frame again.
        if (blockIndex ==17){
            mBegCharacteristic.setValue(XProtocol.getCommand(XProtocol.COMMAND_EOT));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            Log.e(TAG,"data send - "+bytesToHex(XProtocol.getCommand(XProtocol.COMMAND_EOT)));
        }else {
            // Blocks 13 to 16 use the shorter frame. On booleans the | operator evaluates every
            // test but gives the same result as ||.
            boolean isLastBlock = blockIndex==15|blockIndex==14|blockIndex==13|blockIndex==16;
            if(isLastBlock){
                byte[] dataSend = new byte[4];
                dataSend[0] = (byte) blockIndex;
                int index = 0;
                // Copies data2[0..2] into dataSend[1..3], giving [blockIndex, prefix, slot 6, slot
                // 1]. The left-hand index is taken before index++ runs on the right.
                while (index <3){
                    dataSend[index + 1] = data2[index++];
                }
                mBegCharacteristic.setValue(XProtocol.getSendlastBlock(dataSend));
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                Log.e(TAG,"data send - "+bytesToHex(XProtocol.getSendlastBlock(dataSend)));
                blockIndex++;
            }else {
                // data always holds four bytes here, so blockIndex alone decides. The frame is
                // [blockIndex, prefix, three values], copied the same way as above.
                if (data.length>0&&blockIndex<13) {
                    byte[] dataSend = new byte[5];
                    dataSend[0] = (byte) blockIndex;
                    int index = 0;
                    while (index <4){
                        dataSend[index + 1]= data[index++];
                    }
                    mBegCharacteristic.setValue(XProtocol.getSendBlock(dataSend));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic,true);
                    Log.e(TAG,"data send - "+bytesToHex(XProtocol.getSendBlock(dataSend)));
                    blockIndex++;
                }
            }
        }
    }
    // Big-endian: targets[0] is the high byte, targets[1] the low byte
    private static byte[] short2Bytes(short s) {
        byte[] targets = new byte[2];
        for (int i = 1; i >=0 ; i --) {
            // For a negative s the remainder is negative, but the byte cast keeps the same low
            // eight bits, so (short) 0xABCD gives {0xAB, 0xCD}. The shift on the short is
            // arithmetic, and the cast makes that harmless.
            targets[i] = (byte) (s % 256);
            s >>= 8;
        }
        return targets;
    }

    /**
     * Computes a CRC-16 over the bytes, most significant bit first, with polynomial PLOY, start
     * value 0 and no final XOR, and returns it big-endian. For the single byte 0x01, seven shifts
     * give 0x8000; the eighth drops the top bit and XORs in 0x1021, so the result is {0x10, 0x21}.
     */
    private static byte[] xCalculateCRC(byte[] data)
    {
        short crc=0x0000;
        for(byte bt:data)
        {
            // Moves the byte into the high half of the register. For a negative byte the
            // sign-extended upper bits fall away in the short cast, so (byte) 0x80 becomes 0x8000.
            short byteTmp = (short) (crc ^ (bt << 8));
            for (int j = 0; j < 8; j++)
            {
                short tmpIty = byteTmp;
                // When the top bit is set, the shift drops it and the polynomial is XORed in;
                // otherwise the register is only shifted.
                if ((0x8000 & tmpIty) != 0)
                {
                    tmpIty = (short) (tmpIty << 1);
                    byteTmp = (short) (tmpIty ^ PLOY);
                }
                else
                {
                    byteTmp = (short) (tmpIty << 1);
                }
            }
            crc = (short) (0xFFFF & byteTmp);
        }
        return short2Bytes(crc);
    }
    public void onAddressingResult(DaliAddressingItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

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
     * Cancels mAnimator and drops the reference, so a second call does nothing.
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
     * Registers the receiver while the screen is in front (onPause removes it), asks a held
     * service to reconnect and fills the parameter lists the first time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        if (mBleService != null) {
            final boolean result = mBleService.connect(mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
        //加载数据
        if(!isLoading){
            // LoadData needs the views and the empty mGroup and mChild that init created in
            // onCreate; it fills the lists that the block handlers index.
            LoadData();
            isLoading = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Stops the locate timer, unbinds the service and clears mBleService, which the delayed read
     * runnables check before they send.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timer!=null) {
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
     * Looks up the push-button product, finds the expandable list and creates empty group
     * containers. It then wires the transmit, receive, save and load buttons, and the groups stay
     * empty until LoadData runs.
     */
    void init(){

        mProduct =DataSet.GetmProduct("LNG_BEG_PUSH_BUTTON");
        this.mGridView = (ExpandableListView) findViewById(R.id.grid_parameter);
        mGridView.setGroupIndicator(null);
        mGroup = new ArrayList<>();
        mChild = new HashMap<>();

        Log.v("ParameterFragment", "onCreateView");
        isLoading = false;
        mProgressAnimation = AnimationUtils.loadAnimation(this, R.anim.square_progress_in);
        transmitButton = (ImageButton) findViewById(R.id.parameter_transmit);
        transmitProgress = (SquareProgress) findViewById(R.id.parameter_transmit_square_progress);
        transmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Transmit locks the UI, starts the write, clears the Changed flags and collapses
                // the four groups. The progress square finishes after 2.5 s and the UI is unlocked
                // after 4 s; these timers run separately from the block exchange.
                isTransmitting=true;
                disableUi();
                transmitProgress.reset();
                transmitProgress.setVisibility(View.VISIBLE);
                transmitProgress.startAnimation(mProgressAnimation);
                writeData();
                for (Parameter item: mParameters) {
                    item.Changed = false;
                }
                mGridView.collapseGroup(0);
                mGridView.collapseGroup(1);
                mGridView.collapseGroup(2);
                mGridView.collapseGroup(3);
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        transmitProgress.finishProgress(isTransmitting);
                    }
                }, 2500);

                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        transmitProgress.setVisibility(View.INVISIBLE);
                        isTransmitting=false;
                        mLastClickedViewHolder = null;
                        enableUi();
                    }
                }, 4000);
            }
        });

        receiveButton = (ImageButton) findViewById(R.id.parameter_receive);
        receiveProgress = (SquareProgress) findViewById(R.id.parameter_receive_square_progress);
        receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receive works like transmit but calls readData, whose first frame goes out 800
                // ms later. handleReadFrame also unlocks the UI when it sees the end frame.
                disableUi();
                for (Parameter item: mParameters) {
                    item.Changed = false;
                }
                isTransmitting=true;
                receiveProgress.reset();
                receiveProgress.setVisibility(View.VISIBLE);
                receiveProgress.startAnimation(mProgressAnimation);
                readData();
                mGridView.collapseGroup(0);
                mGridView.collapseGroup(1);
                mGridView.collapseGroup(2);
                mGridView.collapseGroup(3);
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        receiveProgress.finishProgress(isTransmitting);
                    }
                }, 2500);
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        receiveProgress.setVisibility(View.INVISIBLE);
                        isTransmitting=false;
                        mLastClickedViewHolder = null;
                        enableUi();
                    }
                }, 4000);
            }
        });
        actionMenu  = (FloatingActionMenu)findViewById(R.id.parameter_multi_action);

        saveButton = (FloatingActionButton) findViewById(R.id.parameter_action_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is passed as the dialogs' listener, so they report back through
                // onSave and onLoad.
                new DialogSave(BlePushButtonActivity.this, mProduct, BlePushButtonActivity.this).show();
            }
        });

        loadButton = (FloatingActionButton) findViewById(R.id.parameter_action_load);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogLoad(BlePushButtonActivity.this, mProduct, BlePushButtonActivity.this)
                        .show();
            }
        });

    }

    /**
     * Fetches the product's parameters and replaces unset values (-1) with defaults. Every entry
     * with id -1 becomes a group header name, in list order. Entries with ids 0-11, 12-23, 24-35
     * and 36-47 go to groups 0 to 3, so a non-empty list needs at least four headers for
     * mGroup.get(3).
     */
    private void LoadData(){
        mParameters = DataSet.GetParameterList(mProduct.id);
        mAdapter = new BLEPushButtonAdapter(this, mParameters, this);
        for (Parameter item: mParameters) {
            if(item.Value ==-1)
                item.Value = item.defaultValue;
            if(item.id == -1){
                mGroup.add(DataSet.Translate(item.Name));
            }
        }
        List<Parameter> list1 = new ArrayList<>();
        List<Parameter> list2 = new ArrayList<>();
        List<Parameter> list3 = new ArrayList<>();
        List<Parameter> list4 = new ArrayList<>();
        // Each child list keeps list order. When a range's ids are all present and sorted, child k
        // of group g has id 12 * g + k; for example, group 1 child 9 is id 21. The block handlers
        // rely on these positions.
        for (Parameter item: mParameters) {
            for (int i=0;i<12;i++){
                if(item.id == (i)){
                    list1.add(item);
                }
            }
            // put runs again for every entry with the same list objects, so the map ends up
            // holding the four complete lists.
            mChild.put(mGroup.get(0),list1);

            for (int i=12;i<24;i++){
                if(item.id == (i)){
                    list2.add(item);
                }
            }
            mChild.put(mGroup.get(1),list2);

            for (int i=24;i<36;i++){
                if(item.id == (i)){
                    list3.add(item);
                }
            }
            mChild.put(mGroup.get(2),list3);

            for (int i=36;i<48;i++){
                if(item.id == (i)){
                    list4.add(item);
                }
            }
            mChild.put(mGroup.get(3),list4);
        }

        mGridView.setAdapter(mAdapter);

        mAdapter.setmGroup(mGroup);
        mAdapter.setmChild(mChild);
    }



    @Override
    public void onSave(String name, DataSet.SavedConfiguration config) {
        List<DataSet.SavedValue> values = new ArrayList<>();
        for (Parameter p : mParameters) {
            if(p.ReadWriteOptions == Parameter.eReadWriteOptions.ReadOnly)
                continue;

            DataSet.SavedValue sv = new DataSet.SavedValue();
            sv.parameterID = p.id;
            sv.parameterValue = p.Value;
            values.add(sv);
        }
        if(config != null)
            DataSet.removeSavedConfiguration(config);

        DataSet.addSavedConfiguration(name,mProduct,values);
    }

    @Override
    public void onLoad(List<DataSet.SavedValue> values) {
        for (Parameter p : mParameters) {
            if(p.ReadWriteOptions == Parameter.eReadWriteOptions.ReadOnly)
                continue;

            for (DataSet.SavedValue sv : values) {
                if(sv.parameterID.intValue() == p.id.intValue())
                {
                    p.Value = sv.parameterValue;
                    p.Changed = true;
                    break;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        if(actionMenu.isExpanded())
            actionMenu.collapse();
    }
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

    @Override
    public void onCheckedAnimationFinished() {
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0x01) {
                    count++;
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setLocationStart());
                                mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                Thread.sleep(1000);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setLocationStop());
                                mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                mBleService.writeCharacteristic(mBegCharacteristic);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                }
            }

        };
        timer = new Timer(true);
        task = new TimerTask() {
            public void run() {
                // 需要做的事:发送消息
                Message message = new Message();
                message.what = 0x01;
                handler.sendMessage(message);
            }
        };
        timer.schedule(task, 0L, 2000);
    }

    /**
     * Switch turned off: cancelling the timer stops new ticks, but a locate thread that has
     * already started still sends its stop command.
     */
    @Override
    public void onUncheckedAnimationFinished() {
        timer.cancel();
    }

    /**
     * The edit dialog was confirmed: the value goes on the first parameter with that id, which is
     * marked Changed, and the list is redrawn. Nothing is sent to the device here.
     */
    @Override
    public void onButtonOK(int id, int value) {
        for (final Parameter item: mParameters) {
            if(item.id==id){
                item.Value = value;
                item.Changed = true;
                break;
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the value and asks the adapter to send that one parameter at once. Unlike onButtonOK,
     * it leaves Changed untouched.
     */
    @Override
    public void onButtonSend(final int id, int value) {
        for (final Parameter item : mParameters) {
            if (item.id == id) {
                item.Value = value;
                mAdapter.SendParameter(id);
                break;
            }
        }
    }

    /**
     * Returns early until init has created the buttons. Otherwise it locks the transfer buttons,
     * the floating menu, the list and the save and load buttons while an exchange runs.
     */
    private void disableUi() {
        if (receiveButton == null || transmitButton == null)
            return;
        receiveButton.setClickable(false);
        transmitButton.setClickable(false);
        actionMenu.collapse();
        mGridView.setEnabled(false);
        plusButton.setClickable(false);
        saveButton.setClickable(false);
        loadButton.setClickable(false);
    }
    /**
     * Second half of enableUi, posted to viewHandler so it runs on the main looper.
     */
    final Runnable runnableUi=new  Runnable(){
        @Override
        public void run() {
            mGridView.setEnabled(true);
            plusButton.setClickable(true);
            saveButton.setClickable(true);
            loadButton.setClickable(true);
        }
    };
    private void enableUi() {

        if (receiveButton == null || transmitButton == null)
            return;
        receiveButton.setClickable(true);
        transmitButton.setClickable(true);
        viewHandler.post(runnableUi);
    }
    @Override
    public void onEditParameterValue(Parameter item) {
        new CustomDialog(BlePushButtonActivity.this, item, BlePushButtonActivity.this).show();
    }
    /**
     * Records the row and parameter for the pending send, then builds a transfer list: a header
     * entry with index 0, then one entry for the parameter. For time and date types the value is
     * first taken from the clock.
     */
    @Override
    public void onSendParameter(View view, Parameter item) {
        isTransmitting = true;
        mLastClickedViewHolder = new ClickedViewHolder();
        mLastClickedViewHolder.view = view;
        mLastClickedViewHolder.parameter = item;

        final List<TransParameter> transParameters = new ArrayList<>();
        TransParameter header = new TransParameter();
        header.index = 0;
        header.indexLength = 2;
        header.valueLength = 3;
        transParameters.add(header);


        TransParameter transParameter = new TransParameter();
        transParameter.index = item.id;
        transParameter.indexLength = 2;
        if(item.ValueType == Parameter.eValueType.CurrentTime
                ||item.ValueType == Parameter.eValueType.CurrentDate){
            Calendar rightNow = Calendar.getInstance();
            int time = 0;
            if (item.ValueType == Parameter.eValueType.CurrentDate){
                int year = rightNow.get(Calendar.YEAR)-2000;
                int month = rightNow.get(Calendar.MONTH)+1;
                int date = rightNow.get(Calendar.DATE);
                // Packs the year since 2000, the month (1 to 12) and the day into three bytes,
                // from high to low.
                time = (year<<16)+(month<<8)+date;
            }else {
                // HOUR runs from 0 to 11, so 12 is added for PM to get 0 to 23. For example,
                // 14:05:09 packs to (14 << 16) + (5 << 8) + 9 = 918793.
                int hour = rightNow.get(Calendar.HOUR);
                if(rightNow.get(Calendar.AM_PM)== Calendar.PM){
                    hour = hour +12;
                }
                int minute = rightNow.get(Calendar.MINUTE);
                int second = rightNow.get(Calendar.SECOND);
                time = (hour<<16)+(minute<<8)+second;
            }
            item.Value = time;
        }
        transParameter.value = item.Value;
        transParameter.valueLength = item.ValueLength;
        transParameters.add(transParameter);
    }

    /**
     * Remembers which row started the current send; cleared when the send animation or the
     * transfer timers end.
     */
    private static class ClickedViewHolder {
        View          view;
        Parameter parameter;
    }

    @Override
    public void onErrorOccurred(byte[] command) {

    }

}
