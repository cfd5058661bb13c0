/*
 * Shows the parameters of one device, reached by the short address of the item passed in the
 * launching intent, in an expandable list of four groups, and reads and writes them through a
 * Bluetooth LE characteristic taken from DaliAddressingActivity.instance. onCreate builds the
 * title bar and, 800 ms later, writes the sixteen query commands; onResume registers
 * mBroadcastReceiver and loads the parameter list once, and each data reply goes through
 * handelResult into the shared mChild lists. Transmit runs sendAllParameter on a worker thread,
 * which puts the commands for every changed parameter between a start and an end command; Receive
 * repeats the queries through sendReadAllParameter. mParameters and the mChild lists hold the same
 * Parameter objects, so edits from dialogs, loaded configurations and replies are seen through
 * either. A switch starts a timer that writes two commands one second apart, every two seconds,
 * until it is switched off.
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
import com.bridanix.ble.begble.adapter.PushButtonAdapter;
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
 * Acts as the listener for the list adapters, the edit, save and load dialogs and the switch;
 * their callbacks change values in mParameters, refresh the adapter or start writes on
 * mBegCharacteristic.
 */
public class PushButtonActivity extends BaseActivity implements DeviceDetailListAdapter.AnimationFinishedListener, DaliStackProcessTask.DaliStackProcessTaskListener, CustomDialog.OnDialogCloseListener, DialogSave.OnDialogSaveListener, DialogLoad.OnDialogLoadListener, SwitchAsIos.AnimationListener, PushButtonAdapter.AnimationFinishedListener {
    private static final String TAG = "PushButtonActivity";
    /**
     * Click kinds kept in mClickType; in this class only the Receive button (CLICK_TYPE_RECEIVE)
     * and a single send from the list (CLICK_TYPE_GRID) set it.
     */
    private static final int CLICK_TYPE_TRANSMIT = 0;
    private static final int CLICK_TYPE_RECEIVE = 1;
    private static final int CLICK_TYPE_INVALID = -1;
    private static final int CLICK_TYPE_GRID = 2;
    private DeviceDetailListAdapter deviceDetailListAdapter;
    private DaliStackProcessTask mDaliStackProcessTask;
    private String mBleDeviceName;
    private String mBleDeviceAddress;
    private List<Product> productList;
    private DaliAddressingItem item;
    private Intent intent;
    private byte[] data;
    private int partNumber;
    private double softwareVersion;
    private Timer timer = null;
    private TimerTask task = null;
    private Boolean parseReadParameterMap = false;
    /**
     * Makes onResume run LoadData only once; init sets it back to false, so the first onResume
     * after onCreate always builds the list.
     */
    private volatile boolean isLoaded = false;
    /**
     * Set by both buttons, by every reply and by single sends, and cleared by the 4 s timeouts and
     * onAnimationFinished; volatile because main-thread handlers, the worker thread in
     * sendAllParameter and adapter callbacks all touch it. Its value at the 2.5 s mark is what
     * finishProgress receives.
     */
    private volatile boolean isTransmitting = false;
    private volatile int mClickType = CLICK_TYPE_INVALID;
    private Map<Integer, TransParameter> mReadParameterMap;
    private List<Parameter> mParameters;
    private Product mProduct;
    private PushButtonAdapter mAdapter;
    /**
     * Raised by one on each timer tick in onCheckedAnimationFinished.
     */
    private int count=0;
    private ImageButton mTransmitButton;
    private ImageButton mReceiveButton;
    private SquareProgress mTransmitProgress;
    private SquareProgress mReceiveProgress;
    private Animation mProgressAnimation;
    private FloatingActionMenu mActionMenu;
    private FloatingActionButton mLoadButton;
    private FloatingActionButton mSaveButton;
    /**
     * Holds the row and parameter of the last single send; both 4 s timeouts and
     * onAnimationFinished set it back to null.
     */
    private ClickedViewHolder mLastClickedViewHolder;
    private ValueAnimator mAnimator;
    private ProgressBar mProgress;

    private ExpandableListView mGridView;
    private PlusFloatingActionButton mPlusButton;
    /**
     * Main-thread handler that enableUi uses to post runnableUi.
     */
    private Handler viewHandler;
    private BluetoothGattCharacteristic mBegCharacteristic;
    private BleService mService;
    private BleService mBleService;
    /**
     * Translated names of the header parameters (id -1) in list order; mChild maps each name to
     * the parameters of one twelve-id range, and handelResult and sendAllParameter reach them by
     * position, so at least four headers must exist.
     */
    private List<String> mGroup;
    private HashMap<String, List<Parameter>> mChild;
    private Handler mHandler = new Handler();
    /**
     * Set by sendAllParameter when id 0, 12, 24 or 36 is sent, and passed to
     * DaliAddressingActivity on leaving so it also gets the item back.
     */
    private boolean groupChanged=false;
    byte[] begPatameters = new byte[]{0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0x0c,0x0d,0x0e,0x0f,0x10,0x11,0x12,0x13,0x14};
    /**
     * Written one element per write, in array order, by onCreate, the reset action and
     * sendReadAllParameter; handelResult matches replies on these same values, 0x20 to 0x2b at
     * byte 7 and 0x2c to 0x2f at byte 6.
     */
    byte[] queryCmds=new byte[]{0x20,0x21,0x22,0x23,0x24,0x25,0x26,0x27,0x28,0x29,0x2a,0x2b,0x2c,0x2d,0x2e,0x2f};


    private boolean mConnectedFlag=false;
    private boolean mDaliInitAddress=false;
    /**
     * Copies one reply frame into the child lists: each group g (0 to 3) has its own set of
     * matching codes, and each matched code fills fixed child positions of group g from bytes 3, 4
     * and 5. The frame must hold at least eight bytes, since bytes up to index 7 are read. Values
     * are Java bytes and so range from -128 to 127.
     */
    private void handelResult(byte[] data2) {
        // Any reply marks the screen as busy; the 2.5 s check in the button handlers passes this
        // flag to finishProgress.
        isTransmitting=true;
        // Only frames whose bytes 0 and 2 are both 0x02 are applied; anything else leaves the
        // lists and the adapter untouched.
        if (data2[0] == 0x02&&data2[2]==0x02) {
                // Children 2 and 4 both take byte 3 and children 3 and 5 both take byte 4, so the
                // two pairs that sendAllParameter chooses between by child 1 start out equal after
                // a read.
                if(data2[7]==0x20) {
                    mChild.get(mGroup.get(0)).get(0).Value = data2[5];
                    mChild.get(mGroup.get(0)).get(2).Value = data2[3];
                    mChild.get(mGroup.get(0)).get(3).Value = data2[4];
                    mChild.get(mGroup.get(0)).get(4).Value = data2[3];
                    mChild.get(mGroup.get(0)).get(5).Value = data2[4];
                }
                // This code sits at byte 6 rather than byte 7, so one frame can match both a
                // byte-6 case and a byte-7 case and update two sets of children.
                if(data2[6]==0x2c){
                    mChild.get(mGroup.get(0)).get(6).Value =data2[3];
                    mChild.get(mGroup.get(0)).get(1).Value =data2[4];
                }
                if(data2[7]==0x24){
                    mChild.get(mGroup.get(0)).get(7).Value =data2[3];
                    mChild.get(mGroup.get(0)).get(10).Value =data2[4];
                    mChild.get(mGroup.get(0)).get(11).Value =data2[5];
                }
                // Child 9 is stored as a single count: bytes 4 = 2 and 5 = 30 give 2 * 60 + 30 =
                // 150, which sendAllParameter later splits back into 150 / 60 = 2 and 150 % 60 =
                // 30.
                if(data2[7]==0x28){
                    mChild.get(mGroup.get(0)).get(8).Value =data2[3];
                    mChild.get(mGroup.get(0)).get(9).Value =data2[4]*60+data2[5];
                }


                if(data2[7]==0x21) {
                    mChild.get(mGroup.get(1)).get(0).Value = data2[5];
                    mChild.get(mGroup.get(1)).get(2).Value = data2[3];
                    mChild.get(mGroup.get(1)).get(3).Value = data2[4];
                    mChild.get(mGroup.get(1)).get(4).Value = data2[3];
                    mChild.get(mGroup.get(1)).get(5).Value = data2[4];
                }
                if(data2[6]==0x2d){
                    mChild.get(mGroup.get(1)).get(6).Value =data2[3];
                    mChild.get(mGroup.get(1)).get(1).Value =data2[4];
                }
                if(data2[7]==0x25){
                    mChild.get(mGroup.get(1)).get(7).Value =data2[3];
                    mChild.get(mGroup.get(1)).get(10).Value =data2[4];
                    mChild.get(mGroup.get(1)).get(11).Value =data2[5];
                }
                if(data2[7]==0x29){
                    mChild.get(mGroup.get(1)).get(8).Value =data2[3];
                    mChild.get(mGroup.get(1)).get(9).Value =data2[4]*60+data2[5];
                }


                if(data2[7]==0x22) {
                    mChild.get(mGroup.get(2)).get(0).Value = data2[5];
                    mChild.get(mGroup.get(2)).get(2).Value = data2[3];
                    mChild.get(mGroup.get(2)).get(3).Value = data2[4];
                    mChild.get(mGroup.get(2)).get(4).Value = data2[3];
                    mChild.get(mGroup.get(2)).get(5).Value = data2[4];
                }
                if(data2[6]==0x2e){
                    mChild.get(mGroup.get(2)).get(6).Value =data2[3];
                    mChild.get(mGroup.get(2)).get(1).Value =data2[4];
                }
                if(data2[7]==0x26){
                    mChild.get(mGroup.get(2)).get(7).Value =data2[3];
                    mChild.get(mGroup.get(2)).get(10).Value =data2[4];
                    mChild.get(mGroup.get(2)).get(11).Value =data2[5];
                }
                if(data2[7]==0x2a){
                    mChild.get(mGroup.get(2)).get(8).Value =data2[3];
                    mChild.get(mGroup.get(2)).get(9).Value =data2[4]*60+data2[5];
                }


                if(data2[7]==0x23) {
                    mChild.get(mGroup.get(3)).get(0).Value = data2[5];
                    mChild.get(mGroup.get(3)).get(2).Value = data2[3];
                    mChild.get(mGroup.get(3)).get(3).Value = data2[4];
                    mChild.get(mGroup.get(3)).get(4).Value = data2[3];
                    mChild.get(mGroup.get(3)).get(5).Value = data2[4];
                }
                if(data2[6]==0x2f){
                    mChild.get(mGroup.get(3)).get(6).Value =data2[3];
                    mChild.get(mGroup.get(3)).get(1).Value =data2[4];
                }
                if(data2[7]==0x27){
                    mChild.get(mGroup.get(3)).get(7).Value =data2[3];
                    mChild.get(mGroup.get(3)).get(10).Value =data2[4];
                    mChild.get(mGroup.get(3)).get(11).Value =data2[5];
                }
                if(data2[7]==0x2b){
                    mChild.get(mGroup.get(3)).get(8).Value =data2[3];
                    mChild.get(mGroup.get(3)).get(9).Value =data2[4]*60+data2[5];
                }


                // Binding the adapter again makes the list rebuild from the updated values;
                // setmChild then hands over the same map.
                mGridView.setAdapter(mAdapter);
                mAdapter.setmChild(mChild);
        }

    }

    // Manages Services lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Replaces the service copied from DaliAddressingActivity in onCreate with the one
            // from this binding.
            mBleService = ((BleService.LocalBinder) service).getService();
            // finish() only schedules the close, so the connect call below still runs after a
            // failed initialize.
            if (!mBleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            mBleService.connect(mBleDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Later null checks in the delayed query runnables depend on this field being cleared.
            mBleService = null;
        }
    };

    // Handles events fired by the Service.
    // ACTION_DATA_AVAILABLE: received data from the device.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread when delivered through the registration in onResume, but
            // onCreate, sendReadAllParameter and the worker thread in sendAllParameter also call
            // it directly with the launching intent, where it acts only if that intent carries one
            // of the two actions below.
            final String action = intent.getAction();
            if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e(TAG, "data available - " + bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")));
                System.out.println();
                // Keeps the last frame in the data field; the frame is read from the extras again
                // for handelResult.
                data = intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA");
                handelResult(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
                isTransmitting=true;
            }
            // On disconnect the progress animator is cancelled and MainActivity is started; this
            // activity is not finished here.
            if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                stopProgress();
                Intent intent2=new Intent(PushButtonActivity.this,MainActivity.class);
                startActivity(intent2);
            }
        }
    };
    /**
     * Five actions are registered, but mBroadcastReceiver acts only on data available and
     * disconnected; the others arrive and are ignored.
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: item must be read before setTop uses it for the title, and init must run
        // here so that onResume finds mProduct, mGroup, mChild and mGridView ready for LoadData.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        intent = getIntent();
        // item is the device being edited; setTop and every command read its short address, so the
        // launching intent must carry this extra.
        item = intent.getParcelableExtra("mposition");
        setTop();
        final SwitchAsIos switchButton = (SwitchAsIos) findViewById(R.id.switch_foo);
        // Checking and unchecking the switch ends in onCheckedAnimationFinished and
        // onUncheckedAnimationFinished, which start and stop the command timer.
        switchButton.setAnimationListener(this);
        RelativeLayout relativeLayout  = (RelativeLayout) findViewById(R.id.choose_location);
        TextView unaddressedTextview=(TextView)findViewById(R.id.tx_unaddressed);
        unaddressedTextview.setText(DataSet.Translate("LNG_SWITCH_LOCATION"));
        // Tapping the surrounding layout flips the switch, which starts the same animation
        // callbacks as tapping the switch itself.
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
        viewHandler=new Handler();
        mPlusButton= findViewById(R.id.fab_expand_menu_button);
        isLoaded = false;
        Log.e("",DataSet.Translate("LNG_MENU_UPDATE_DATASET"));
        // Service and characteristic come from the static instance of DaliAddressingActivity, so
        // that screen must have been created and connected before this one opens; the binding
        // below later swaps in its own service.
        mBleService = DaliAddressingActivity.instance.mBleService;
        mBegCharacteristic=DaliAddressingActivity.instance.mBegCharacteristic;
        // Only the address is used, by connect in the service connection, onResume and the delete
        // action.
        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");

        // Posted to the main looper; the 800 ms delay gives the screen time to be set up before
        // the first queries, and the runnable does nothing if the service was cleared in the
        // meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBleService == null) return;
                try {
                    // Runs on the main thread, so the sixteen writes with 80 ms sleeps hold it for
                    // about 16 * 80 = 1280 ms; the sleep spaces the writes on the one shared
                    // characteristic.
                    for(int i=0;i<queryCmds.length;i++) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(item.getShortAddress(),queryCmds[i]));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        },800);

        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then replaces
        // mBleService and connects to the paired address.
        Intent gattServiceIntent = new Intent(this, BleService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            // Uses the service taken from DaliAddressingActivity, since the binding has not
            // connected yet at this point.
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);

            // Feeds the launching intent straight to the receiver and rebroadcasts it through the
            // service.
            mBroadcastReceiver.onReceive(this, intent);
            mBleService.sendBroadcast(intent);
        init();
        DataSet.CheckForUpdate(this);
    }

    /**
     * Builds the title bar: a back action that returns to DaliAddressingActivity, the device type
     * as title, and a command icon that opens a dialog with delete-address and reset-parameters
     * actions.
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
                // Same hand-back as the back key: groupChanged tells DaliAddressingActivity
                // whether a group value was sent, and item is attached only when it was.
                Intent intent=new Intent(PushButtonActivity.this,DaliAddressingActivity.class);
                intent.putExtra("groupChanged",groupChanged);
                if(groupChanged){
                    intent.putExtra("mposition",item);
                }
                startActivity(intent);
                finish();
            }
        });
        // item must be non-null here, so the intent extra read in onCreate is required before
        // setTop runs.
        titleBar.setTitle(item.getDeviceType());
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);
        //set the Action text color to white
        titleBar.setActionTextColor(Color.WHITE);
        // The icon opens a MostDialog built from its own layout; each action in it acts on the
        // device at item's short address.
        ImageView view=(ImageView)titleBar.addAction(new TitleBar.ImageAction(R.drawable.cmd) {
            @Override
            public void performAction(View view) {
                final MostDialog dialog=new MostDialog(PushButtonActivity.this);
                LayoutInflater inflater=LayoutInflater.from(PushButtonActivity.this);
                final View dialogView=inflater.inflate(R.layout.activity_cmdresetdialog,null);
                final TextView tvResetParameters=(TextView)dialogView.findViewById(R.id.tv_reset_parameters);
                TextView btn_cancel=(TextView)dialogView.findViewById(R.id.btn_cancel);
                TextView tvDeleteAddress = (TextView) dialogView.findViewById(R.id.tv_delete_address);
                dialog.setView(dialogView);
                dialog.show();
                tvDeleteAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the device on the bus first, then from the stored device list
                        // for the paired address, and returns to DaliAddressingActivity without
                        // the groupChanged extra.
                        Constants.deleteLamp(mBleService,mBegCharacteristic,item);
                        Constants.deleteDeviceLists(mBleDeviceAddress,item);
                        Intent intent=new Intent(PushButtonActivity.this,DaliAddressingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                tvResetParameters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Collapsing all four groups before the reset keeps stale rows from being
                        // edited while the new values come back.
                        mGridView.collapseGroup(0);
                        mGridView.collapseGroup(1);
                        mGridView.collapseGroup(2);
                        mGridView.collapseGroup(3);
                        // Writes one reset command, then after 300 ms queries all sixteen codes
                        // again, so handelResult fills the lists with the values the device now
                        // holds.
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(),(byte) 0x20,true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBleService == null) return;
                                try {
                                    for(int i=0;i<queryCmds.length;i++){
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(item.getShortAddress(),queryCmds[i]));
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
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        switch( keyCode ) {
            case KeyEvent.KEYCODE_BACK:
                if( event.getRepeatCount() == 0 ) {
                    Intent intent=new Intent(PushButtonActivity.this,DaliAddressingActivity.class);
                    intent.putExtra("groupChanged",groupChanged);

                    if(groupChanged){
                        intent.putExtra("mposition",item);
                    }
                    startActivity(intent);
                    finish();
                    return true;
                }
                break;
        }
        return super.onKeyDown( keyCode, event );
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first; masking with 0xFF keeps
     * negative bytes in 0 to 255, so {0x02, (byte) 0xAF} gives "02AF" and an empty array gives "".
     */
    private String bytesToHex(byte[] bytes) {

        final char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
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
        int id = item.getItemId();
        // The settings item opens SettingsActivity; the home item goes through onBackPressed,
        // which does not run the onKeyDown hand-back.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onAddressingResult(final DaliAddressingItem item) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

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
     * Cancels and drops the animator, so a second call does nothing.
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
        // Registering here and unregistering in onPause means replies are applied only while the
        // screen is in front.
        super.onResume();
        registerReceiver(mBroadcastReceiver, makeIntentFilter());

        // A bound service reconnects to the paired address each time the screen comes back.
        if (mBleService != null) {
            final boolean result = mBleService.connect(mBleDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
        // LoadData runs only on the first resume after init; later resumes keep the current values
        // and edits.
        if (!isLoaded) {
            LoadData();
            isLoaded = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; replies that arrive while paused are not
        // applied.
        unregisterReceiver(mBroadcastReceiver);
    }
    @Override
    protected void onDestroy() {
        // The command timer is stopped and the binding released; mBleService becomes null, which
        // the delayed query runnables check before writing.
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
    /**
     * Finds the views, creates the empty mGroup and mChild that LoadData fills, and wires
     * Transmit, Receive, Save and Load. It must run before the first onResume.
     */
    void init() {
        // The push-button product supplies the parameter list for LoadData and the key for saved
        // configurations.
        mProduct = DataSet.GetmProduct("LNG_BEG_PUSH_BUTTON");
        mGridView=(ExpandableListView)findViewById(R.id.grid_parameter);
        mGridView.setGroupIndicator(null);
        mGroup=new ArrayList<String>();
        mChild=new HashMap<String,List<Parameter>>();
        Log.v("ParameterFragment", "onCreateView");
        isLoaded = false;
        mProgressAnimation = AnimationUtils.loadAnimation(this, R.anim.square_progress_in);
        mTransmitButton = (ImageButton) findViewById(R.id.parameter_transmit);
        mTransmitProgress = (SquareProgress) findViewById(R.id.parameter_transmit_square_progress);
        // Transmit: locks the UI, starts the progress square and hands all changed parameters to
        // sendAllParameter; the two timed steps at 2.5 s and 4 s end the progress and unlock the
        // UI whether or not replies came.
        mTransmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTransmitting = true;
                disableUi();
                mTransmitProgress.reset();
                mTransmitProgress.setVisibility(View.VISIBLE);
                mTransmitProgress.startAnimation(mProgressAnimation);
                // Returns at once, since the writes happen on a worker thread; the 4 s unlock
                // below does not wait for that thread.
                sendAllParameter();
                    mGridView.collapseGroup(0);
                    mGridView.collapseGroup(1);
                    mGridView.collapseGroup(2);
                    mGridView.collapseGroup(3);


                // finishProgress receives whatever isTransmitting holds at 2.5 s; replies and the
                // click set it to true and onAnimationFinished clears it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTransmitProgress.finishProgress(isTransmitting);
                    }
                }, 2500);
                // At 4 s the square is hidden, the busy state cleared and the controls re-enabled
                // through enableUi.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTransmitProgress.setVisibility(View.INVISIBLE);
                        isTransmitting = false;
                        mLastClickedViewHolder = null;
                        enableUi();
                    }
                }, 4000);
            }
        });
        mReceiveButton = (ImageButton) findViewById(R.id.parameter_receive);
        mReceiveProgress = (SquareProgress) findViewById(R.id.parameter_receive_square_progress);
        // Receive: locks the UI, starts the queries through sendReadAllParameter and clears every
        // Changed flag, so a later Transmit sends only edits made after this read.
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
                // mParameters must already be loaded; it is filled by LoadData in the first
                // onResume.
                for (Parameter parameter : mParameters) {
                    parameter.Changed = false;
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
                }, 2500);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mReceiveProgress.setVisibility(View.INVISIBLE);
                        isTransmitting = false;
                        mLastClickedViewHolder = null;
                        enableUi();
                    }
                }, 4000);
            }
        });
        // The floating menu holds Save and Load; disableUi collapses it and blocks both buttons.
        mActionMenu = (FloatingActionMenu) findViewById(R.id.parameter_multi_action);
        mSaveButton = (FloatingActionButton) findViewById(R.id.parameter_action_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Both dialogs take mProduct and this activity as listener, so a confirmed
                    // save comes back in onSave and a chosen configuration in onLoad.
                    DialogSave dialog = new DialogSave(PushButtonActivity.this, mProduct, PushButtonActivity.this);
                    dialog.show();
            }
        });
        mLoadButton = (FloatingActionButton) findViewById(R.id.parameter_action_load);
        mLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    DialogLoad dialog = new DialogLoad(PushButtonActivity.this, mProduct, PushButtonActivity.this);
                    dialog.show();
            }
        });
    }
    /**
     * Reads the product's parameters, fills defaults, collects header names into mGroup and sorts
     * ids 0 to 47 into four child lists by twelve-id range; mProduct, mGroup, mChild and mGridView
     * must already exist, so init must run first.
     */
    private void LoadData() {
        mParameters = DataSet.GetParameterList(mProduct.id);
        mAdapter = new PushButtonAdapter(PushButtonActivity.this, mParameters,this);
        for (Parameter parameter : mParameters) {
            // A stored Value of -1 is replaced by the parameter's default before the list is
            // shown.
            if (parameter.Value == -1) {
                parameter.Value = parameter.defaultValue;
            }
            // Parameters with id -1 are group headers
            if(parameter.id==-1){
                mGroup.add(DataSet.Translate(parameter.Name));
            }
        }
        // Each list keeps the order of mParameters, so a child position equals the parameter's
        // place among its range in that order, not its id.
        List<Parameter> paramList1=new ArrayList<>();
        List<Parameter> paramList2=new ArrayList<>();
        List<Parameter> paramList3=new ArrayList<>();
        List<Parameter> paramList4=new ArrayList<>();
        for (Parameter parameter : mParameters) {
            // Ids outside 0 to 47, including the -1 headers, land in no child list.
            for(int i=0;i<12;i++){
                if(parameter.id==i)
                    paramList1.add(parameter);
            }
            // The put is repeated for every parameter but always stores the same list object, so
            // mGroup.get(0) to get(3) must exist by then; fewer than four headers throw here.
            mChild.put(mGroup.get(0),paramList1);
            for(int i=12;i<24;i++){
                if(parameter.id==i)
                    paramList2.add(parameter);
            }
            mChild.put(mGroup.get(1),paramList2);
            for(int i=24;i<36;i++){
                if(parameter.id==i)
                    paramList3.add(parameter);
            }
            mChild.put(mGroup.get(2),paramList3);
            for(int i=36;i<48;i++){
                if(parameter.id==i)
                    paramList4.add(parameter);
            }
            mChild.put(mGroup.get(3),paramList4);
        }

        // The adapter is given the groups and children after being bound to the list.
        mGridView.setAdapter(mAdapter);
        mAdapter.setmGroup(mGroup);
        mAdapter.setmChild(mChild);

    }

    @Override
    public void onSave(String name, DataSet.SavedConfiguration configuration) {
        List<DataSet.SavedValue> values = new ArrayList<>();
        for (Parameter parameter : mParameters) {
            // Read-only parameters are left out because onLoad would skip them anyway.
            if (parameter.ReadWriteOptions != Parameter.eReadWriteOptions.ReadOnly) {
                DataSet.SavedValue value = new DataSet.SavedValue();
                value.parameterID = parameter.id;
                value.parameterValue = parameter.Value;
                values.add(value);
            }
        }
        if (configuration != null)
            DataSet.removeSavedConfiguration(configuration);
        DataSet.addSavedConfiguration(name, mProduct, values);
    }
    @Override
    public void onLoad(List<DataSet.SavedValue> values) {
        for (Parameter parameter : mParameters) {
            if (parameter.ReadWriteOptions != Parameter.eReadWriteOptions.ReadOnly) {
                for (DataSet.SavedValue value : values) {
                    // Both ids are boxed Integers; comparing intValue() compares numbers, where ==
                    // on two Integer objects would compare references.
                    if (value.parameterID.intValue() == parameter.id.intValue()) {
                        parameter.Value = value.parameterValue;
                        parameter.Changed = true;
                        break;
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        // The floating menu is collapsed after a load when it is open.
        if (mActionMenu.isExpanded())
            mActionMenu.collapse();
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

        // The Handler is bound to the thread that runs this callback, so ticks from the timer
        // thread are handed to it before each worker thread starts.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    int num = count++ % 2;
                    // Each tick gets its own thread, so the one-second sleep inside does not block
                    // the Handler's thread; with a 2 s period one thread normally finishes before
                    // the next starts.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setorgetNormalcmd(item.getShortAddress(), (byte) 0x05));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                // The second command goes out one second after the first, giving
                                // 0x05 at t and 0x06 at t + 1 s in every 2 s cycle.
                                Thread.sleep(1000);

                                {
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setorgetNormalcmd(item.getShortAddress(), (byte) 0x06));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();

                }
            }
        };
        // Triggers the command thread every 2 seconds while the switch is checked
        timer = new Timer(true);
        // The task only sends a message with what = 1; the Handler ignores any other value.
        task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
        // First tick at once, then every 2000 ms; each switch-on creates a new Timer and stores it
        // in the timer field, which onDestroy also cancels.
        timer.schedule(task, 0, 2000);


    }

    @Override
    public void onUncheckedAnimationFinished() {
        timer.cancel();
    }
    @Override
    public void onButtonOK(int id, int value) {
        for (Parameter parameter : mParameters) {
            if (parameter.id == id) {
                parameter.Value = value;
                parameter.Changed = true;
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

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
    /**
     * Does nothing before init has found the buttons; otherwise blocks both main buttons, the
     * floating buttons and the list for the duration of a transmit or receive.
     */
    private void disableUi() {
        if (mReceiveButton == null || mTransmitButton == null)
            return;
        mReceiveButton.setClickable(false);
        mTransmitButton.setClickable(false);
        mActionMenu.collapse();
        mGridView.setEnabled(false);
        mPlusButton.setClickable(false);
        mSaveButton.setClickable(false);
        mLoadButton.setClickable(false);
    }

    /**
     * Re-enables the two main buttons at once and posts the rest through viewHandler, so it can be
     * called from the 4 s timeout and the remaining views change on the main thread.
     */
    private void enableUi() {
        if (mReceiveButton == null || mTransmitButton == null)
            return;
        mReceiveButton.setClickable(true);
        mTransmitButton.setClickable(true);
        viewHandler.post(runnableUi);

    }
        /**
         * Instance field, so it is created with the activity and is ready whenever enableUi posts
         * it.
         */
        final Runnable runnableUi=new Runnable() {
            @Override
            public void run() {
                mGridView.setEnabled(true);
                mPlusButton.setClickable(true);
                mSaveButton.setClickable(true);
                mLoadButton.setClickable(true);
            }
        };
    @Override
    public void onErrorOccurred(byte[] array) {
    }
    @Override
    public void onEditParameterValue(Parameter parameter) {
        CustomDialog dialog = new CustomDialog(PushButtonActivity.this, parameter, this);
        dialog.show();
    }
    @Override
    public void onSendParameter(View view, Parameter parameter) {
        isTransmitting = true;
        mClickType = CLICK_TYPE_GRID;
        mLastClickedViewHolder = new ClickedViewHolder();
        mLastClickedViewHolder.view = view;
        mLastClickedViewHolder.parameter = parameter;
        List<TransParameter> transItems = new ArrayList<>();
        TransParameter header = new TransParameter();
        // The header uses index 0 with a 2-byte index and 3-byte value; the parameter entry keeps
        // the 2-byte index and takes its value length from the parameter.
        header.index = 0;
        header.indexLength = 2;
        header.valueLength = 3;
        transItems.add(header);
        TransParameter transParameter = new TransParameter();
        transParameter.index = parameter.id;
        transParameter.indexLength = 2;
        // Only CurrentDate and CurrentTime parameters are overwritten from the clock; any other
        // type keeps the Value already set.
        if (parameter.ValueType == Parameter.eValueType.CurrentDate || parameter.ValueType == Parameter.eValueType.CurrentTime) {
            Calendar calendar = Calendar.getInstance();
            int year = 0;
            int month = 0;
            int day = 0;
            int hour = 0;
            int minute = 0;
            int second = 0;
            if (parameter.ValueType == Parameter.eValueType.CurrentDate) {
                day = calendar.get(Calendar.DATE);
                // Calendar.MONTH counts from 0, hence the + 1; the year is sent as its offset from
                // 2000.
                month = calendar.get(Calendar.MONTH);
                month = month + 1;
                year = calendar.get(Calendar.YEAR);
                year = year - 2000;
            } else {
                minute = calendar.get(Calendar.MINUTE);
                second = calendar.get(Calendar.SECOND);
                // Calendar.HOUR runs 0 to 11, so adding 12 for PM gives a 0 to 23 hour.
                hour = calendar.get(Calendar.HOUR);
                int isPM = (calendar.get(Calendar.AM_PM) == Calendar.PM) ? 1 : 0;
                if (isPM == 1) {
                    hour = hour + 12;
                }
            }
            // Packs three fields into one int, one per byte: 14:05:09 gives (14 << 16) + (5 << 8)
            // + 9 = 917504 + 1280 + 9 = 918793. A date uses the same layout with year offset,
            // month and day.
            int value = (hour << 16) + (minute << 8) + second;
            if (parameter.ValueType == Parameter.eValueType.CurrentDate) {
                value = (year << 16) + (month << 8) + day;
            }
            parameter.Value = value;
        }
        transParameter.value = parameter.Value;
        transParameter.valueLength = parameter.ValueLength;
        transItems.add(transParameter);
    }
    /**
     * Writes every changed parameter on a worker thread: a start command, then one command per
     * changed parameter chosen by its id, each followed by a 150 ms pause, then an end command.
     * Each command carries up to three child values of the same group, so a changed parameter
     * sends its siblings' current values too, and two changed siblings send the same command
     * twice.
     */
    private void sendAllParameter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken now: leaving the screen nulls the field while this thread still writes.
                final BleService mBleService = PushButtonActivity.this.mBleService;
            try {
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(),(byte)0x02));//0x02 starts programming
                mBleService.writeCharacteristic(mBegCharacteristic);
                Thread.sleep(50);
            // Values come from mChild and flags from mParameters; both hold the same Parameter
            // objects, so this works on the edited values. Changed is cleared after each send.
            for (Parameter parameter : mParameters) {
                if (parameter.Changed) {
                    // Group 0 ids 0, 2, 3, 4 and 5 share one command carrying child 0 plus a pair
                    // of children chosen by child 1.
                    if (parameter.id == 0||parameter.id==2||parameter.id==3||parameter.id==4||parameter.id==5) {
                        // When child 1 is 0 the command carries children 2 and 3, otherwise
                        // children 4 and 5; child 0 always goes last.
                        if((mChild.get(mGroup.get(0)).get(1).Value)==0){
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                    (byte) 0x03,(byte) (mChild.get(mGroup.get(0)).get(2).Value),(byte) (mChild.get(mGroup.get(0)).get(3).Value),(byte) (mChild.get(mGroup.get(0)).get(0).Value),true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }else {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                    (byte) 0x03,(byte) (mChild.get(mGroup.get(0)).get(4).Value),(byte) (mChild.get(mGroup.get(0)).get(5).Value),(byte) (mChild.get(mGroup.get(0)).get(0).Value),true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }
                        // Each write is followed by 150 ms before the next, spacing writes on the
                        // one shared characteristic.
                        Thread.sleep(150);
                        // Only the group's first id sets groupChanged, which tells
                        // DaliAddressingActivity to take item back on leaving.
                        if(parameter.id==0){
                            groupChanged =true;
                        }
                        parameter.Changed=false;
                    }
                    // Ids 1 and 6 send children 6 and 1 with a zero third byte; child 1 is also
                    // the selector used by the command above.
                    if (parameter.id == 6||parameter.id==1) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x0f,(byte) (mChild.get(mGroup.get(0)).get(6).Value),(byte) (mChild.get(mGroup.get(0)).get(1).Value),(byte) (0x00),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                     }
                    if (parameter.id == 7||parameter.id==10||parameter.id==11) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x07,(byte) (mChild.get(mGroup.get(0)).get(7).Value),(byte) (mChild.get(mGroup.get(0)).get(10).Value),(byte) (mChild.get(mGroup.get(0)).get(11).Value),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                     }
                    // Child 9 is split into whole sixtieths and remainder, the reverse of
                    // handelResult: 150 goes out as 2 and 30.
                    if (parameter.id == 8||parameter.id==9) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x0b,(byte) (mChild.get(mGroup.get(0)).get(8).Value),(byte) (mChild.get(mGroup.get(0)).get(9).Value/60),(byte) (mChild.get(mGroup.get(0)).get(9).Value%60),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                     }


                    // Groups 1 to 3 repeat the group 0 pattern with ids offset by 12, 24 and 36;
                    // each command code rises by one per group, for example 0x03, 0x04, 0x05 and
                    // 0x06 for the first pattern.
                    if (parameter.id == 12||parameter.id==14||parameter.id==15||parameter.id==16||parameter.id==17) {
                        if((mChild.get(mGroup.get(1)).get(1).Value)==0) {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                    (byte) 0x04, (byte) (mChild.get(mGroup.get(1)).get(2).Value), (byte) (mChild.get(mGroup.get(1)).get(3).Value), (byte) (mChild.get(mGroup.get(1)).get(0).Value), true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }else{
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                    (byte) 0x04, (byte) (mChild.get(mGroup.get(1)).get(4).Value), (byte) (mChild.get(mGroup.get(1)).get(5).Value), (byte) (mChild.get(mGroup.get(1)).get(0).Value), true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);

                        }
                        Thread.sleep(150);
                        // groupChanged is set here by id 12, the first id of group 1, as id 0 does
                        // for group 0.
                        if(parameter.id==12){
                            groupChanged =true;
                        }

                        parameter.Changed=false;
                     }

                    if (parameter.id == 13||parameter.id==18) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x10,(byte) (mChild.get(mGroup.get(1)).get(6).Value),(byte) (mChild.get(mGroup.get(1)).get(1).Value),(byte) (0x00),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                     }
                    if (parameter.id == 19||parameter.id==22||parameter.id==23) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x08,(byte) (mChild.get(mGroup.get(1)).get(7).Value),(byte) (mChild.get(mGroup.get(1)).get(10).Value),(byte) (mChild.get(mGroup.get(1)).get(11).Value),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                    }
                    if (parameter.id == 20||parameter.id==21) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x0c,(byte) (mChild.get(mGroup.get(1)).get(8).Value),(byte) (mChild.get(mGroup.get(1)).get(9).Value/60),(byte) (mChild.get(mGroup.get(1)).get(9).Value%60),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                    }



                    if (parameter.id == 24||parameter.id==26||parameter.id==27||parameter.id==28||parameter.id==29) {
                        if((mChild.get(mGroup.get(2)).get(1).Value)==0) {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                    (byte) 0x05, (byte) (mChild.get(mGroup.get(2)).get(2).Value), (byte) (mChild.get(mGroup.get(2)).get(3).Value), (byte) (mChild.get(mGroup.get(2)).get(0).Value), true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }else {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                    (byte) 0x05, (byte) (mChild.get(mGroup.get(2)).get(4).Value), (byte) (mChild.get(mGroup.get(2)).get(5).Value), (byte) (mChild.get(mGroup.get(2)).get(0).Value), true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }
                        Thread.sleep(150);
                        // Id 24, the first of group 2, sets groupChanged.
                        if(parameter.id==24){
                            groupChanged =true;
                        }
                        parameter.Changed=false;
                    }
                    if (parameter.id == 30||parameter.id==25) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x11,(byte) (mChild.get(mGroup.get(2)).get(6).Value),(byte) (mChild.get(mGroup.get(2)).get(1).Value),(byte) (0x00),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                    }
                    if (parameter.id == 31||parameter.id==34||parameter.id==35) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x09,(byte) (mChild.get(mGroup.get(2)).get(7).Value),(byte) (mChild.get(mGroup.get(2)).get(10).Value),(byte) (mChild.get(mGroup.get(2)).get(11).Value),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                    }
                    if (parameter.id == 32||parameter.id==33) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x0d,(byte) (mChild.get(mGroup.get(2)).get(8).Value),(byte) (mChild.get(mGroup.get(2)).get(9).Value/60),(byte) (mChild.get(mGroup.get(2)).get(9).Value%60),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                    }


                    if (parameter.id == 36||parameter.id==38||parameter.id==39||parameter.id==40||parameter.id==41) {
                        if((mChild.get(mGroup.get(3)).get(1).Value)==0) {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                    (byte) 0x06, (byte) (mChild.get(mGroup.get(3)).get(2).Value), (byte) (mChild.get(mGroup.get(3)).get(3).Value), (byte) (mChild.get(mGroup.get(3)).get(0).Value), true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }else{
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                    (byte) 0x06, (byte) (mChild.get(mGroup.get(3)).get(4).Value), (byte) (mChild.get(mGroup.get(3)).get(5).Value), (byte) (mChild.get(mGroup.get(3)).get(0).Value), true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }
                        Thread.sleep(150);
                        // Id 36, the first of group 3, sets groupChanged.
                        if(parameter.id==36){
                            groupChanged =true;
                        }

                        parameter.Changed=false;
                    }
                    if (parameter.id == 42||parameter.id==37) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x12,(byte) (mChild.get(mGroup.get(3)).get(6).Value),(byte) (mChild.get(mGroup.get(3)).get(1).Value),(byte) (0x00),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                    }
                    if (parameter.id == 43||parameter.id==46||parameter.id==47) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x0a,(byte) (mChild.get(mGroup.get(3)).get(7).Value),(byte) (mChild.get(mGroup.get(3)).get(10).Value),(byte) (mChild.get(mGroup.get(3)).get(11).Value),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                    }
                    if (parameter.id == 44||parameter.id==45) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(),
                                (byte) 0x0e,(byte) (mChild.get(mGroup.get(3)).get(8).Value),(byte) (mChild.get(mGroup.get(3)).get(9).Value/60),(byte) (mChild.get(mGroup.get(3)).get(9).Value%60),true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(150);
                        parameter.Changed=false;
                    }

                }

            }
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(),(byte)0x03));//0x03 ends programming
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                Thread.sleep(50);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

                // Runs on the worker thread: notifications are enabled again, and the launching
                // intent is passed to the receiver directly and rebroadcast through the service.
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            mBroadcastReceiver.onReceive(PushButtonActivity.this, intent);
            mBleService.sendBroadcast(intent);
            }
        }).start();
    }

    /**
     * Writes all 16 queries 80 ms apart, as onCreate does, 500 ms after the call. The replies
     * arrive through mBroadcastReceiver and are applied by handelResult.
     */
    private void sendReadAllParameter() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, since the service may have been cleared by
                // onDestroy during the 500 ms delay.
                if (mBleService == null) return;
                for(int i=0;i<queryCmds.length;i++) {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(item.getShortAddress(),queryCmds[i]));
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
        // Runs at once, before the delayed queries; it needs mBleService to be non-null at the
        // time of the click.
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
        mBroadcastReceiver.onReceive(PushButtonActivity.this, intent);
        mBleService.sendBroadcast(intent);
    }

    /**
     * Pairs the row view and parameter of the last single send; onSendParameter creates it and the
     * timeouts and onAnimationFinished drop it.
     */
    private static class ClickedViewHolder {
        View view;
        Parameter parameter;
    }
}
