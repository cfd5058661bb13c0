/*
 * Edits the parameters of one push-button device over Bluetooth LE, shown as four expandable
 * groups of twelve entries each. On creation it reuses the service and characteristic held by
 * DaliAddressingActivity.instance, binds BleService, and 800 ms later sends every query byte in
 * queryCmds to the device's short address. Replies arrive as ACTION_DATA_AVAILABLE broadcasts, and
 * handelResult copies their bytes into the Parameter objects that LoadData grouped into mGroup and
 * mChild. Transmit sends each changed parameter's command from a background thread between start
 * and stop frames. Receive repeats the queries, and the save and load dialogs copy writable values
 * to and from DataSet. The switch starts an 8-second timer that keeps writing a control command
 * until it is turned off.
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
import com.bridanix.ble.begble.adapter.PushButtonCDAdapter;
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
 * Listens to the DALI task, the parameter dialogs, both list adapters and the switch animation, so
 * most interaction reaches the activity through these callbacks rather than its own buttons.
 */
public class PushButtonCDActivity extends BaseActivity
        implements DeviceDetailListAdapter.AnimationFinishedListener,DaliStackProcessTask.DaliStackProcessTaskListener, CustomDialog.OnDialogCloseListener, DialogSave.OnDialogSaveListener, DialogLoad.OnDialogLoadListener,SwitchAsIos.AnimationListener ,PushButtonCDAdapter.AnimationFinishedListener {
    private static final String TAG = "PushButtonCDActivity";
    /**
     * Values for mClickType, which records what started the current exchange: CLICK_TYPE_RECEIVE
     * from the receive button and CLICK_TYPE_GRID from a single-row send.
     */
    private static final int CLICK_TYPE_INVALID = -1;
    private static final int CLICK_TYPE_TRANSMIT = 0;
    private static final int CLICK_TYPE_RECEIVE = 1;
    private static final int CLICK_TYPE_GRID = 2;
    private String mBleDeviceName;
    private String mBleDeviceAddress;
    private BluetoothGattCharacteristic mBegCharacteristic;
    private DeviceDetailListAdapter  deviceDetailListAdapter;
    private Product mProduct;
    private SquareProgress mTransmitProgress;
    private SquareProgress mReceiveProgress;
    private ImageButton mTransmitButton;
    private ImageButton mReceiveButton;
    private ProgressBar mProgress;
    private Animation mProgressAnimation;
    private List<Parameter> mParameters;
    private BleService mService;
    private DaliAddressingItem item;
    private int partNumber;
    private List<Product> productList;
    private double softwareVersion;
    private Intent intent;
    private ExpandableListView mGridView;
    private PushButtonCDAdapter mAdapter;
    private FloatingActionMenu mActionMenu;
    private PlusFloatingActionButton mPlusButton;
    private FloatingActionButton mSaveButton, mLoadButton;
    /**
     * Lets onResume call LoadData only once. onCreate and init both reset it to false, and
     * onResume sets it to true after the first load.
     */
    private volatile boolean isLoaded = false;
    /**
     * Read when each progress animation finishes: true shows success. Buttons and incoming
     * broadcasts set it, and it is cleared 4 s after a button press or when an adapter animation
     * ends.
     */
    private volatile boolean isTransmitting = false;
    private volatile int mClickType = CLICK_TYPE_INVALID;
    private ValueAnimator mAnimator;
    private DaliStackProcessTask mDaliStackProcessTask;
    /**
     * Row and parameter of the last single-row send. It is cleared when the transmit or receive
     * cycle ends and when an adapter animation finishes.
     */
    private ClickedViewHolder mLastClickedViewHolder;
    private Map<Integer, TransParameter> mReadParameterMap;
    private BleService mBleService;
    /**
     * Maps each group name to its list of parameters. handelResult and sendAllParameter reach
     * entries only by list position 0 to 11, so position k must hold the parameter whose id is the
     * group base plus k.
     */
    private HashMap<String, List<Parameter>> mChild ;
    /**
     * Translated group names in the order their header parameters (id -1) appear. Index 0 to 3
     * selects the group everywhere in this class, so at least four headers are required.
     */
    private List<String> mGroup;
    /**
     * Created by each checked-switch callback and cancelled by the unchecked callback and in
     * onDestroy. It is a daemon timer, so it does not keep the process alive.
     */
    private Timer timer=null;
    private TimerTask task=null;
    private Boolean parseReadParameterMap = false;
    private Handler viewHandler;
    /**
     * Last payload received from the device, kept alongside the copy passed to handelResult.
     */
    private byte[] data;
    /**
     * Incremented on every periodic tick of the switch timer.
     */
    private int count=0;
    private Handler mHandler = new Handler();
    byte[] begPatameters = new byte[]{3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20};
    /**
     * Sixteen query bytes, each wrapped by getPbShortAddressCmd with the device's short address.
     * handelResult recognises the replies by the value in byte 6 or byte 7.
     */
    byte[] queryCmds = new byte[]{0x20,0x21,0x22,0x23,0x24,0x25,0x26,0x27,0x28,0x29,0x2A,0x2B,0x2C,0x2D,0x2E,0x2F};
    private boolean mConnectedFlag = false;
    private boolean mDaliInitAddress = false;
    private boolean groupChanged = false;
    /**
     * Shown when the GATT connection drops. OK returns to MainActivity and finishes this screen.
     * Cancel only closes the dialog and leaves this screen open without a connection.
     */
    private void setDisconnectDialog() {
        final MostDialog mostDialog = new MostDialog(PushButtonCDActivity.this);
        LayoutInflater layoutInflater = LayoutInflater.from(PushButtonCDActivity.this);
        View dialogView = layoutInflater.inflate(R.layout.activity_new_scene, null);
        mostDialog.setView(dialogView);
        mostDialog.show();
        TextView reconnectTitle = (TextView)dialogView.findViewById(R.id.tv_no_device);
        reconnectTitle.setText(DataSet.Translate("LNG_DLG_RECONNECT"));
        TextView reconnectAlert = (TextView) dialogView.findViewById(R.id.no_avialable_device);
        reconnectAlert.setText(DataSet.Translate("LNG_DLG_RECONNECT_ALERT"));
        TextView confirm = (TextView) dialogView.findViewById(R.id.btn_confirm);
        confirm.setText(DataSet.Translate("LNG_DLG_OK"));
        TextView cancel = (TextView) dialogView.findViewById(R.id.btn_cancel);
        cancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostDialog.dismiss();
                Intent mainActivity = new Intent(PushButtonCDActivity.this,MainActivity.class);
                startActivity(mainActivity);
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
     * Copies a device reply into parameter values. isTransmitting is set before the length check,
     * so even a null or short broadcast counts as a success for the next finishProgress. Frames
     * shorter than 8 bytes are ignored, and only frames with 0x02 in both byte 0 and byte 2 change
     * any value.
     */
    private void handelResult(byte[] data){
        isTransmitting=true;
        if (data == null || data.length < 8) {
            return;
        }
        // The same four tests repeat for each group g from 0 to 3. Byte 7 equal to 0x20+g fills
        // positions 2 to 6. Byte 6 equal to 0x2C+g fills positions 0 and 1. Byte 7 equal to 0x24+g
        // fills positions 7, 10 and 11, and byte 7 equal to 0x28+g fills positions 8 and 9.
        if(data[0]==0x02&&data[2]==0x02){
            if(data[7]==0x20){
                // Positions 3 and 5 both take byte 3, and positions 4 and 6 both take byte 4.
                // sendAllParameter later sends one of these pairs, chosen by the value at position
                // 1. Java bytes are signed, so a reply byte of 0x80 or more is stored as a
                // negative Value.
                mChild.get(mGroup.get(0)).get(2).Value=data[5];
                mChild.get(mGroup.get(0)).get(3).Value=data[3];
                mChild.get(mGroup.get(0)).get(4).Value=data[4];
                mChild.get(mGroup.get(0)).get(5).Value=data[3];
                mChild.get(mGroup.get(0)).get(6).Value=data[4];
            }
            // This test uses byte 6, not byte 7. Every test is a separate if, so one frame can
            // update both the byte-6 and the byte-7 targets of a group.
            if(data[6]==0x2C){
                mChild.get(mGroup.get(0)).get(0).Value=data[3];
                mChild.get(mGroup.get(0)).get(1).Value=data[4];
            }
            if(data[7]==0x24){
                mChild.get(mGroup.get(0)).get(7).Value=data[3];
                mChild.get(mGroup.get(0)).get(10).Value=data[4];
                mChild.get(mGroup.get(0)).get(11).Value=data[5];
            }
            if(data[7]==0x28){
                mChild.get(mGroup.get(0)).get(8).Value=data[3];
                // Position 9 combines two bytes as byte4*60 + byte5. For example, 2 and 30 give
                // 150, and sendAllParameter splits 150 back into 150/60 = 2 and 150%60 = 30.
                mChild.get(mGroup.get(0)).get(9).Value=data[4]*60+data[5];
            }
            if(data[7]==0x21){
                mChild.get(mGroup.get(1)).get(2).Value=data[5];
                mChild.get(mGroup.get(1)).get(3).Value=data[3];
                mChild.get(mGroup.get(1)).get(4).Value=data[4];
                mChild.get(mGroup.get(1)).get(5).Value=data[3];
                mChild.get(mGroup.get(1)).get(6).Value=data[4];
            }
            if(data[6]==0x2D){
                mChild.get(mGroup.get(1)).get(0).Value=data[3];
                mChild.get(mGroup.get(1)).get(1).Value=data[4];
            }
            if(data[7]==0x25){
                mChild.get(mGroup.get(1)).get(7).Value=data[3];
                mChild.get(mGroup.get(1)).get(10).Value=data[4];
                mChild.get(mGroup.get(1)).get(11).Value=data[5];
            }
            if(data[7]==0x29){
                mChild.get(mGroup.get(1)).get(8).Value=data[3];
                mChild.get(mGroup.get(1)).get(9).Value=data[4]*60+data[5];
            }
            if(data[7]==0x22){
                mChild.get(mGroup.get(2)).get(2).Value=data[5];
                mChild.get(mGroup.get(2)).get(3).Value=data[3];
                mChild.get(mGroup.get(2)).get(4).Value=data[4];
                mChild.get(mGroup.get(2)).get(5).Value=data[3];
                mChild.get(mGroup.get(2)).get(6).Value=data[4];
            }
            if(data[6]==0x2E){
                mChild.get(mGroup.get(2)).get(0).Value=data[3];
                mChild.get(mGroup.get(2)).get(1).Value=data[4];
            }
            if(data[7]==0x26){
                mChild.get(mGroup.get(2)).get(7).Value=data[3];
                mChild.get(mGroup.get(2)).get(10).Value=data[4];
                mChild.get(mGroup.get(2)).get(11).Value=data[5];
            }
            if(data[7]==0x2A){
                mChild.get(mGroup.get(2)).get(8).Value=data[3];
                mChild.get(mGroup.get(2)).get(9).Value=data[4]*60+data[5];
            }
            if(data[7]==0x23){
                mChild.get(mGroup.get(3)).get(2).Value=data[5];
                mChild.get(mGroup.get(3)).get(3).Value=data[3];
                mChild.get(mGroup.get(3)).get(4).Value=data[4];
                mChild.get(mGroup.get(3)).get(5).Value=data[3];
                mChild.get(mGroup.get(3)).get(6).Value=data[4];
            }
            if(data[6]==0x2F){
                mChild.get(mGroup.get(3)).get(0).Value=data[3];
                mChild.get(mGroup.get(3)).get(1).Value=data[4];
            }
            if(data[7]==0x27){
                mChild.get(mGroup.get(3)).get(7).Value=data[3];
                mChild.get(mGroup.get(3)).get(10).Value=data[4];
                mChild.get(mGroup.get(3)).get(11).Value=data[5];
            }
            if(data[7]==0x2B){
                mChild.get(mGroup.get(3)).get(8).Value=data[3];
                mChild.get(mGroup.get(3)).get(9).Value=data[4]*60+data[5];
            }
            // Attaching the adapter again makes the list rebuild its rows, so the new values are
            // shown. The child map object is the same one the adapter already holds.
            mGridView.setAdapter(mAdapter);
            mAdapter.setmChild(mChild);
        }
    }
    /**
     * Called after the bindService in onCreate. It replaces the service borrowed from
     * DaliAddressingActivity with the bound instance and connects to the saved device address.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // Connects to the paired device.
            mBleService.connect(mBleDeviceAddress);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };
    /**
     * Registered in onResume and unregistered in onPause. Of the five actions in makeIntentFilter,
     * only data-available and disconnected are handled. The class also calls onReceive directly
     * with its launch intent, which does nothing unless that intent carries one of these actions.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                // Logs the payload as hex so replies can be matched against the byte tests in
                // handelResult.
                Log.e(TAG, "data available - " + (bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"))));
                System.out.println();
                data = intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA");
                handelResult(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
                // Set again after handelResult returns, so a data broadcast keeps the pending
                // progress animation in success state even when the frame matched no test.
                isTransmitting = true;
            }
            if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Cancels any running animator before asking the user whether to leave for the
                // main screen.
                stopProgress();
                setDisconnectDialog();
            }
        }
    };
    /**
     * Turns each byte into two uppercase hex digits, high nibble first. For example, bytes 0x02
     * and 0xAF give "02AF". Masking with 0xFF stops negative bytes from sign-extending into
     * out-of-range indexes, and null gives an empty string.
     */
    private String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Builds a new filter on each call, because onResume registers the receiver again after every
     * pause.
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
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens settings on top of this screen without finishing it.
            case R.id.action_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
            // The home arrow uses the default back handling. The hardware back key is caught in
            // onKeyDown instead.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onAddressingResult(DaliAddressingItem item) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }
    /**
     * Addressing callbacks can come from a worker thread, so the view changes are posted to the UI
     * thread.
     */
    @Override
    public void onAddressingFinished() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopProgress();
                mProgress.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Safe to call with no animator. Setting the field to null makes later calls do nothing.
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
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timer!=null){
            timer.cancel();
            timer=null;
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
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_device_detail);
        intent = getIntent();
        item = intent.getParcelableExtra("mposition");
        setTop();

        // The switch reports its animations to this activity, which starts or stops the periodic
        // command timer.
        SwitchAsIos switchButton = (SwitchAsIos) findViewById(R.id.switch_foo);
        switchButton.setAnimationListener(this);
        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.choose_location);
        TextView chooseText = (TextView)findViewById(R.id.tx_unaddressed);
        chooseText.setText(DataSet.Translate("LNG_SWITCH_LOCATION"));
        // Tapping anywhere on the location row flips the switch's checked state.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switchButton.isChecked()){
                    switchButton.setChecked(false);
                }else{
                    switchButton.setChecked(true);
                }
            }
        });
        // Created on the main thread, so runnableUi posted from enableUi runs there.
        viewHandler = new Handler();
        mPlusButton = (PlusFloatingActionButton) findViewById(R.id.fab_expand_menu_button);

        isLoaded = false;

        android.util.Log.e("",DataSet.Translate("LNG_MENU_UPDATE_DATASET"));
        // Requires DaliAddressingActivity to have been created and to still hold its instance. The
        // borrowed service is used until onServiceConnected replaces it.
        mBleService = DaliAddressingActivity.instance.mBleService;
        mBegCharacteristic = DaliAddressingActivity.instance.mBegCharacteristic;
        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        // Waits 800 ms and then queries all sixteen values. It runs on the main looper, so the
        // sixteen writes with 80 ms pauses hold that thread for about 1.3 s. It returns early if
        // no service is available.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBleService == null) return;
                try {
                    for (byte cmd : queryCmds) {
                        // Each query carries the device's short address and one query byte.
                        // Notifications are enabled after each write so the device's reply can
                        // come back.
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
        Intent gattServiceIntent = new Intent(this, BleService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Uses the borrowed service at once, without waiting for the bind callback, so
        // notifications are active before the delayed queries start.
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
        // Passes the activity's own launch intent through the receiver and out as a broadcast. Any
        // effect depends on the action that intent carries.
        mBroadcastReceiver.onReceive(this, intent);
        mBleService.sendBroadcast(intent);
        init();
        DataSet.CheckForUpdate(PushButtonCDActivity.this);

    }
    /**
     * Sets up the red title bar. Its back arrow returns to DaliAddressingActivity, and its command
     * icon opens the reset and delete dialog.
     */
    private void setTop(){
        // ### 获取自定义TitleBar并设置 ###
        final TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));
        titleBar.setLeftImageResource(R.drawable.back_green);
        titleBar.setLeftTextColor(Color.WHITE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // Tells the addressing screen whether a group setting was sent. The item goes
                // along only when it was, so that screen can update the device's entry.
                final Intent intent = new Intent(PushButtonCDActivity.this,DaliAddressingActivity.class);
                intent.putExtra("groupChanged",groupChanged);
                if(groupChanged){
                    intent.putExtra("mposition",item);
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

        // The command dialog offers deleting the device's short address and resetting its
        // parameters, each acting on the current item.
        ImageView cmdItem = (ImageView)titleBar.addAction(new TitleBar.ImageAction(R.drawable.cmd) {
            @Override
            public void performAction( View view )
            {
                final MostDialog mostDialog = new MostDialog(PushButtonCDActivity.this);
                LayoutInflater layoutInflater = LayoutInflater.from(PushButtonCDActivity.this);
                View dialogView = layoutInflater.inflate(R.layout.activity_cmdresetdialog, null);//获取自定义布局
                mostDialog.setView(dialogView);
                mostDialog.show();
                TextView reParameter = (TextView)dialogView.findViewById(R.id.tv_reset_parameters);
                TextView cancel = (TextView) dialogView.findViewById(R.id.btn_cancel);
                TextView deleteShortAddress = (TextView)dialogView.findViewById(R.id.tv_delete_address);

                deleteShortAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the delete commands to the device and removes it from the list
                        // stored under the paired address. It then returns without the
                        // groupChanged extra, because the device is gone.
                        Constants.deleteOthers(mBleService,mBegCharacteristic,item);
                        Constants.deleteDeviceLists(mBleDeviceAddress,item);
                        final Intent intent = new Intent(PushButtonCDActivity.this,DaliAddressingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                reParameter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Collapses every group before the reset, so no open row shows an outdated
                        // value.
                        mGridView.collapseGroup(0);
                        mGridView.collapseGroup(1);
                        mGridView.collapseGroup(2);
                        mGridView.collapseGroup(3);
                        // Sends a control command with 0xFE and 0x10 to the device. After 300 ms
                        // it runs the same sixteen queries as onCreate, so the list reloads the
                        // device's values after the reset. The dialog stays open.
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setControlCmd(item.getShortAddress(), (byte) 0xFE, (byte) 0x10, true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBleService == null) return;
                                try {
                                    for (byte cmd : queryCmds) {
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(item.getShortAddress(), cmd));
                                        mBleService.writeCharacteristic(mBegCharacteristic);
                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(80);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },300);
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mostDialog.dismiss();
                    }
                });
            }
        });

    }
    /**
     * Handles the back key the same way as the title-bar arrow. The repeat-count check means a
     * held key navigates only once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            final Intent intent = new Intent(PushButtonCDActivity.this,DaliAddressingActivity.class);
            intent.putExtra("groupChanged",groupChanged);
            if(groupChanged){
                intent.putExtra("mposition",item);
            }
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Creates empty group and child containers and wires the buttons. Parameters are filled in
     * later by LoadData from onResume.
     */
    void init() {
        mProduct = DataSet.GetmProduct("LNG_PUSH_BUTTON");
        mGridView = (ExpandableListView)findViewById(R.id.grid_parameter);
        mGridView.setGroupIndicator(null);//去掉默认带的箭头
        mGroup = new ArrayList<>();
        mChild = new HashMap<>();
        Log.v("ParameterFragment", "onCreateView");
        isLoaded = false;
        /** Handle REC & TX Button */
        mProgressAnimation = AnimationUtils.loadAnimation(this, R.anim.square_progress_in);
        mTransmitButton = (ImageButton) findViewById(R.id.parameter_transmit);
        mTransmitProgress = (SquareProgress) findViewById(R.id.parameter_transmit_square_progress);
        // Timeline: at 0 ms the UI is disabled and a background thread starts sending. At 2500 ms
        // the progress shows the isTransmitting result, and at 4000 ms it hides and the UI is
        // re-enabled. These timers do not wait for the sending thread, which takes at least 150 ms
        // per changed parameter.
        mTransmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTransmitting=true;
                disableUi();
                mTransmitProgress.reset();
                mTransmitProgress.setVisibility(View.VISIBLE);
                mTransmitProgress.startAnimation(mProgressAnimation);
                sendAllParameter();
                mGridView.collapseGroup(0);
                mGridView.collapseGroup(1);
                mGridView.collapseGroup(2);
                mGridView.collapseGroup(3);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTransmitProgress.finishProgress(isTransmitting);
                    }
                },2500);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTransmitProgress.setVisibility(View.INVISIBLE);
                        isTransmitting=false;
                        mLastClickedViewHolder =null;
                        enableUi();
                    }
                },4000);
            }
        });
        mReceiveButton = (ImageButton) findViewById(R.id.parameter_receive);
        mReceiveProgress = (SquareProgress) findViewById(R.id.parameter_receive_square_progress);
        // Starts the receive cycle and collapses all groups. Its progress and re-enable timings
        // are the same as for transmit.
        mReceiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableUi();
                isTransmitting=true;
                mClickType = CLICK_TYPE_RECEIVE;
                mReceiveProgress.reset();
                mReceiveProgress.setVisibility(View.VISIBLE);
                mReceiveProgress.startAnimation(mProgressAnimation);
                // The queries go out after 500 ms, but every Changed flag is cleared right away,
                // so any edit not yet transmitted is dropped, and the replies overwrite those
                // values.
                sendReadAllParameter();
                for (Parameter para : mParameters) {
                        para.Changed = false;
                }
                mGridView.collapseGroup(0);
                mGridView.collapseGroup(1);
                mGridView.collapseGroup(2);
                mGridView.collapseGroup(3);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mReceiveProgress.finishProgress(isTransmitting);
                    }
                },2500);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mReceiveProgress.setVisibility(View.INVISIBLE);
                        isTransmitting=false;
                        mLastClickedViewHolder = null;
                        enableUi();
                    }
                },4000);
            }
        });
        mActionMenu = (FloatingActionMenu) findViewById(R.id.parameter_multi_action);
        /** Handle Save Button */
        mSaveButton = (FloatingActionButton) findViewById(R.id.parameter_action_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dialogs are tied to mProduct and report back through onSave and onLoad.
                DialogSave dialog = new DialogSave(PushButtonCDActivity.this, mProduct, PushButtonCDActivity.this);
                dialog.show();
            }
        });
        /** Handle Load Button */
        mLoadButton = (FloatingActionButton) findViewById(R.id.parameter_action_load);
        mLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogLoad dialog = new DialogLoad(PushButtonCDActivity.this, mProduct, PushButtonCDActivity.this);
                dialog.show();
            }
        });
    }
    /**
     * Replaces a Value of -1 with the default, and collects a group name for each header entry
     * whose id is -1. The list is split into four groups after that.
     */
    private void LoadData() {
        mParameters = DataSet.GetParameterList(mProduct.id);
        mAdapter = new PushButtonCDAdapter(this, mParameters, this);
        for (Parameter para: mParameters) {
            if (para.Value == -1) {
                para.Value = para.defaultValue;
            }
            if(para.id==-1) {
                mGroup.add(DataSet.Translate(para.Name));
            }
        }
        List<Parameter> child1List = new ArrayList<>();
        List<Parameter> child2List = new ArrayList<>();
        List<Parameter> child3List = new ArrayList<>();
        List<Parameter> child4List = new ArrayList<>();
        for(Parameter para : mParameters) {
            // Sorts parameters by id range: 0 to 11 go to group 0, 12 to 23 to group 1, 24 to 35
            // to group 2 and 36 to 47 to group 3. For example, id 14 joins group 1. Positions
            // within each list follow the DataSet order, and headers and ids of 48 or more are
            // left out.
            for (int i = 0; i < 12; i++) {
                if (para.id == i) {
                    child1List.add(para);
                }
            }
            // Stores the same list objects again on every pass, so the map ends with four lists
            // that already hold every match. Fewer than four group names would throw here.
            mChild.put(mGroup.get(0), child1List);
            for (int i = 12; i < 24; i++) {
                if (para.id == i) {
                    child2List.add(para);
                }
            }
            mChild.put(mGroup.get(1), child2List);
            for (int i = 24; i < 36; i++) {
                if (para.id == i) {
                    child3List.add(para);
                }
            }
            mChild.put(mGroup.get(2), child3List);
            for (int i = 36; i < 48; i++) {
                if (para.id == i) {
                    child4List.add(para);
                }
            }
            mChild.put(mGroup.get(3), child4List);
        }
        mGridView.setAdapter(mAdapter);
        mAdapter.setmGroup(mGroup);
        mAdapter.setmChild(mChild);
    }
    @Override
    public void onSave(String name, DataSet.SavedConfiguration savedConfiguration) {
        List<DataSet.SavedValue> list = new ArrayList<>();
        for (Parameter para : mParameters) {
            if (para.ReadWriteOptions != Parameter.eReadWriteOptions.ReadOnly) {
                DataSet.SavedValue value = new DataSet.SavedValue();
                value.parameterID = para.id;
                value.parameterValue = para.Value;
                list.add(value);
            }
        }
        if (savedConfiguration != null) {
            DataSet.removeSavedConfiguration(savedConfiguration);
        }
        DataSet.addSavedConfiguration(name, mProduct, list);
    }
    @Override
    public void onLoad(List<DataSet.SavedValue> list) {
        for (Parameter para : mParameters) {
            if (para.ReadWriteOptions != Parameter.eReadWriteOptions.ReadOnly) {
                for (DataSet.SavedValue value : list) {
                    if (value.parameterID.intValue() == para.id.intValue()) {
                        para.Value = value.parameterValue;
                        para.Changed = true;
                        break;
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();

        // Closes the floating menu so the restored values can be seen.
        if (mActionMenu.isExpanded()) {
            mActionMenu.collapse();
        }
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
        Handler handler = new Handler(){
            @Override
            public void handleMessage( Message msg ) {
                super.handleMessage(msg);
                if (msg.what ==1){
                    final int val = count++ % 2;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setControlCmd(item.getShortAddress(), (byte) 0xFE, (byte) 0x00, false));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }).start();
                }
            }
        };
        timer = new Timer(true);
        task = new TimerTask(){
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer.schedule(task,0,8000);

    }
    @Override
    public void onUncheckedAnimationFinished() {
        timer.cancel();
    }
    @Override
    public void onButtonOK(int parameterID, int value) {
        for (Parameter para : mParameters) {
            if (para.id == parameterID) {
                para.Value = value;
                para.Changed = true;
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }
    @Override
    public void onButtonSend(int parameterID, int value) {
        for (Parameter para : mParameters) {
            if (para.id == parameterID) {
                para.Value = value;
                mAdapter.SendParameter(parameterID);
                break;
            }
        }

    }
    /**
     * Does nothing before init has found both buttons. The list and floating buttons stay disabled
     * until runnableUi runs.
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
     * Re-enables the two buttons at once. The rest is posted through viewHandler so it runs on the
     * main thread.
     */
    private void enableUi() {
        if (mReceiveButton != null && mTransmitButton != null) {
            mReceiveButton.setClickable(true);
            mTransmitButton.setClickable(true);
            viewHandler.post(runnableUi);
        }
    }
    @Override
    public void onEditParameterValue(Parameter para) {
        CustomDialog dialog = new CustomDialog(this, para, this);
        dialog.show();
    }
    @Override
    public void onSendParameter(View view, Parameter para) {
        isTransmitting = true;
        mClickType = CLICK_TYPE_GRID;
        mLastClickedViewHolder = new ClickedViewHolder();
        mLastClickedViewHolder.view = view;
        mLastClickedViewHolder.parameter = para;
        List<TransParameter> transParaList = new ArrayList<>();
        TransParameter header = new TransParameter();
        header.index = 0;
        header.indexLength = 2;
        header.valueLength = 3;
        transParaList.add(header);
        TransParameter transParameter = new TransParameter();
        transParameter.index = para.id;
        transParameter.indexLength = 2;
        // Date and time are packed as (a << 16) + (b << 8) + c. For example, 14:05:09 gives
        // 14*65536 + 5*256 + 9 = 918793.
        if (para.ValueType == Parameter.eValueType.CurrentDate || para.ValueType == Parameter.eValueType.CurrentTime) {
            Calendar calendar = Calendar.getInstance();
            int hour = 0, minute = 0, second = 0;
            if (para.ValueType == Parameter.eValueType.CurrentDate) {
                hour = calendar.get(Calendar.YEAR) - 2000;
                minute = calendar.get(Calendar.MONTH) + 1;
                second = calendar.get(Calendar.DATE);
            } else {
                // Calendar.HOUR counts 0 to 11, so 12 is added in the afternoon to get 0 to 23.
                // For example, 2 PM becomes 14.
                hour = calendar.get(Calendar.HOUR);
                int apm = calendar.get(Calendar.AM_PM);
                if (apm == Calendar.PM) {
                    hour += 12;
                }
                minute = calendar.get(Calendar.MINUTE);
                second = calendar.get(Calendar.SECOND);
            }

            para.Value = (hour << 16) + (minute << 8) + second;
        }
        transParameter.value = para.Value;
        transParameter.valueLength = para.ValueLength;
        transParaList.add(transParameter);
    }
    /**
     * Runs on its own thread because every write is followed by a sleep. It sends a start frame
     * (0x02), then one command for each Changed parameter, then a stop frame (0x03). Each command
     * sends the whole set of related positions, not only the changed value.
     */
    private void sendAllParameter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken now: leaving the screen nulls the field while this thread still writes.
                final BleService mBleService = PushButtonCDActivity.this.mBleService;
                try {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(), (byte) 0x02));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    Thread.sleep(50);
                    for (Parameter para : mParameters) {
                        if (para.Changed) {
                            // Group 0, ids 2 to 6, uses command 0x03. When position 1 is 0 it
                            // sends positions 3 and 4, otherwise positions 5 and 6, with position
                            // 2 as the last byte. Several changed ids from this set send the same
                            // command once each.
                            if(para.id==2||para.id==3||para.id==4||para.id==5||para.id==6){
                                if(mChild.get(mGroup.get(0)).get(1).Value==0){
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x03,(byte)mChild.get(mGroup.get(0)).get(3).Value,(byte)mChild.get(mGroup.get(0)).get(4).Value,(byte)mChild.get(mGroup.get(0)).get(2).Value, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                }else{
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x03,(byte)mChild.get(mGroup.get(0)).get(5).Value,(byte)mChild.get(mGroup.get(0)).get(6).Value,(byte)mChild.get(mGroup.get(0)).get(2).Value, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                }
                                Thread.sleep(150);
                                // A change at id 2 is reported to the addressing screen through
                                // the groupChanged extra on the way back.
                                if(para.id==2){
                                    groupChanged = true;
                                }
                                para.Changed=false;
                            }
                            // Ids 0 and 1 use command 0x0F, sending positions 0 and 1 with a zero
                            // last byte.
                            if(para.id==0||para.id==1){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x0F, (byte)mChild.get(mGroup.get(0)).get(0).Value,(byte)mChild.get(mGroup.get(0)).get(1).Value, (byte)0x00, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }
                            // Ids 7, 10 and 11 use command 0x07 and send positions 7, 10 and 11 in
                            // that order, matching the order handelResult reads them.
                            if(para.id==7||para.id==10||para.id==11){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x07,(byte)mChild.get(mGroup.get(0)).get(7).Value,(byte)mChild.get(mGroup.get(0)).get(10).Value,(byte)mChild.get(mGroup.get(0)).get(11).Value, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }
                            // Ids 8 and 9 use command 0x0B. Position 9 is split into whole sixties
                            // and remainder, so 150 is sent as 2 and 30, the reverse of how
                            // handelResult builds it.
                            if(para.id==8||para.id==9){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x0B,(byte)mChild.get(mGroup.get(0)).get(8).Value,(byte)(mChild.get(mGroup.get(0)).get(9).Value/60),(byte)(mChild.get(mGroup.get(0)).get(9).Value%60), true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }
                            // Group 1 repeats the group 0 layout with ids shifted by 12 and
                            // commands 0x04, 0x10, 0x08 and 0x0C. A change at id 14 sets
                            // groupChanged.
                            if(para.id==16||para.id==14||para.id==15||para.id==17||para.id==18){
                                if(mChild.get(mGroup.get(1)).get(1).Value==0){
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x04,(byte)mChild.get(mGroup.get(1)).get(3).Value,(byte)mChild.get(mGroup.get(1)).get(4).Value,(byte)mChild.get(mGroup.get(1)).get(2).Value, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                }else{
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x04,(byte)mChild.get(mGroup.get(1)).get(5).Value,(byte)mChild.get(mGroup.get(1)).get(6).Value,(byte)mChild.get(mGroup.get(1)).get(2).Value, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                }
                                Thread.sleep(150);
                                if(para.id==14){
                                    groupChanged = true ;
                                }
                                para.Changed=false;
                            }if(para.id==13||para.id==12){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x10, (byte)mChild.get(mGroup.get(1)).get(0).Value,(byte)mChild.get(mGroup.get(1)).get(1).Value, (byte)0x00, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }if(para.id==19||para.id==22||para.id==23){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x08,(byte)mChild.get(mGroup.get(1)).get(7).Value,(byte)mChild.get(mGroup.get(1)).get(10).Value,(byte)mChild.get(mGroup.get(1)).get(11).Value, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }if(para.id==20||para.id==21){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x0C,(byte)mChild.get(mGroup.get(1)).get(8).Value,(byte)(mChild.get(mGroup.get(1)).get(9).Value/60),(byte)(mChild.get(mGroup.get(1)).get(9).Value%60), true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }
                            // Group 2 uses ids shifted by 24 and commands 0x05, 0x11, 0x09 and
                            // 0x0D. A change at id 26 sets groupChanged.
                            if(para.id==26||para.id==27||para.id==28||para.id==29||para.id==30){
                                if(mChild.get(mGroup.get(2)).get(1).Value==0){
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x05,(byte)mChild.get(mGroup.get(2)).get(3).Value,(byte)mChild.get(mGroup.get(2)).get(4).Value,(byte)mChild.get(mGroup.get(2)).get(2).Value, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                }else{
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x05,(byte)mChild.get(mGroup.get(2)).get(5).Value,(byte)mChild.get(mGroup.get(2)).get(6).Value,(byte)mChild.get(mGroup.get(2)).get(2).Value, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                }
                                Thread.sleep(150);
                                if(para.id==26){
                                    groupChanged = true;
                                }
                                para.Changed=false;
                            }if(para.id==24||para.id==25){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x11, (byte)mChild.get(mGroup.get(2)).get(0).Value,(byte)mChild.get(mGroup.get(2)).get(1).Value, (byte)0x00, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }if(para.id==31||para.id==34||para.id==35){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x09,(byte)mChild.get(mGroup.get(2)).get(7).Value,(byte)mChild.get(mGroup.get(2)).get(10).Value,(byte)mChild.get(mGroup.get(2)).get(11).Value, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }if(para.id==32||para.id==33){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x0D,(byte)mChild.get(mGroup.get(2)).get(8).Value,(byte)(mChild.get(mGroup.get(2)).get(9).Value/60),(byte)(mChild.get(mGroup.get(2)).get(9).Value%60), true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }if(para.id==38||para.id==39||para.id==40||para.id==41||para.id==42){
                                if(mChild.get(mGroup.get(3)).get(1).Value==0){
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x06,(byte)mChild.get(mGroup.get(3)).get(3).Value,(byte)mChild.get(mGroup.get(3)).get(4).Value,(byte)mChild.get(mGroup.get(3)).get(2).Value, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                }else{
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x06,(byte)mChild.get(mGroup.get(3)).get(5).Value,(byte)mChild.get(mGroup.get(3)).get(6).Value,(byte)mChild.get(mGroup.get(3)).get(2).Value, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                }
                                Thread.sleep(150);
                                if(para.id==38){
                                    groupChanged = true;
                                }
                                para.Changed=false;
                            }if(para.id==36||para.id==37){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x12, (byte)mChild.get(mGroup.get(3)).get(0).Value,(byte)mChild.get(mGroup.get(3)).get(1).Value, (byte)0x00, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }if(para.id==43||para.id==46||para.id==47){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x0A,(byte)mChild.get(mGroup.get(3)).get(7).Value,(byte)mChild.get(mGroup.get(3)).get(10).Value,(byte)mChild.get(mGroup.get(3)).get(11).Value, true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }if(para.id==44||para.id==45){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) 0x0E,(byte)mChild.get(mGroup.get(3)).get(8).Value,(byte)(mChild.get(mGroup.get(3)).get(9).Value/60),(byte)(mChild.get(mGroup.get(3)).get(9).Value%60), true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                para.Changed=false;
                            }
                        }
                    }
                    // Ends the batch the start frame opened. It is sent even when no parameter was
                    // changed.
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(), (byte) 0x03));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                // Calls onReceive from this worker thread, so the receiver code runs off the main
                // thread here.
                mBroadcastReceiver.onReceive(PushButtonCDActivity.this, intent);
                mBleService.sendBroadcast(intent);
            }
        }).start();
    }
    /**
     * Waits 500 ms and then sends the sixteen queries on the main looper, 80 ms apart. The
     * notification and broadcast lines below run at once, before any query is written.
     */
    private void sendReadAllParameter() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBleService == null) return;
                for(int i = 0;i<queryCmds.length;i++){
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(item.getShortAddress(), queryCmds[i]));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        },500);
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
        mBroadcastReceiver.onReceive(PushButtonCDActivity.this, intent);
        mBleService.sendBroadcast(intent);
    }
    @Override
    public void onErrorOccurred(byte[] command) {

    }

    /**
     * Re-enables the list and the floating buttons that disableUi turned off. It is posted through
     * viewHandler from enableUi.
     */
    final Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            mGridView.setEnabled(true);
            mPlusButton.setClickable(true);
            mSaveButton.setClickable(true);
            mLoadButton.setClickable(true);
        }
    };
    /**
     * Pairs the tapped row view with its parameter for a single-row send.
     */
    private static class ClickedViewHolder {
        View view;
        Parameter parameter;
    }
}
