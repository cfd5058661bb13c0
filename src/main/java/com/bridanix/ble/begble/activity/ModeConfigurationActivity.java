/*
 * Lets the user connect to and disconnect from one stored BLE device with a switch, rename it
 * locally, and open the DALI addressing, scan-code or scene-mode screens. onCreate reads the
 * paired address from preferences, builds the views and binds BleService. Once the service
 * connects, it checks the switch, and the switch's animation callbacks turn into connect and
 * disconnect calls. A broadcast receiver, registered only between onResume and onPause, keeps
 * mConnectedFlag and the status text up to date. It starts service discovery after connecting.
 * mConnectedFlag decides whether the two buttons open a screen or show the not-connected dialog.
 */
package com.bridanix.ble.begble.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.os.IBinder;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanix.ble.begble.Base.BaseApplication;
import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.service.BleService;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.AppToast;
import com.bridanix.ble.begble.views.MostDialog;
import com.bridanix.ble.begble.views.SwitchAsIos;
import com.bridanix.ble.begble.views.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the switch's animation listener so that the end of a toggle animation, not the tap
 * itself, starts the connect or disconnect request.
 */
public class ModeConfigurationActivity extends Activity implements SwitchAsIos.AnimationListener {
    private final static String TAG = "BEG-BLE-" + ModeConfigurationActivity.class.getSimpleName();

    private TextView mConnectionStateTv;
    /**
     * Written only by the broadcast receiver and starting false, so both buttons show the dialog
     * until a CONNECTED broadcast has been seen.
     */
    private boolean mConnectedFlag = false;
    private BluetoothAdapter bluetoothAdapter;
    private ImageButton imageButton;
    private SwitchAsIos switchButton;
    /**
     * The address comes from a fixed preference key; the name is stored under a key equal to the
     * address itself, which is the same key the rename handler writes.
     */
    private String mDeviceName, mDeviceAddress;
    private EditText mDeviceNameEt;
    private Button mUserModeBtn, mDaliConfigBtn;

    public BleService mBleService;
    public List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();

    private final ServiceConnection mServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service){
            // The cast holds because this is a local bound service returning its LocalBinder;
            // every later call goes through this reference.
            mBleService = ((BleService.LocalBinder) service).getService();
            // finish() does not return from this method, so the switch below is still checked
            // after a failed initialize.
            if (!mBleService.initialize()){
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // This is where the first connect request starts: checking the switch leads to
            // onCheckedAnimationFinished, which calls connect with the stored address.
            switchButton.setChecked(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName){
            // Called only when the service is lost unexpectedly; clearing the reference makes the
            // null checks elsewhere skip their calls.
            mBleService = null;
        }
    };

    /**
     * Receiver callbacks and other callers may run off the UI thread, so the text update is posted
     * to it; state is already a translated string.
     */
    private void updateConnectionState(final String state){
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                mConnectionStateTv.setText(state);
            }
        });
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            // Service discovery is only started once the link is up; its completion comes back as
            // the SERVICE_DISCOVERED action handled below.
            if ("com.bridanix.ble.begble.ACTION_GATT_CONNECTED".equals(action)){
                mConnectedFlag = true;
                updateConnectionState(DataSet.Translate("LNG_CONNECTED"));
                mBleService.discoverServices();
            }else if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)){
                mConnectedFlag = false;
                // Unchecking keeps the switch in line with a link the remote side or stack
                // dropped, not only one the user turned off.
                switchButton.setChecked(false);
                updateConnectionState(DataSet.Translate("LNG_DISCONNECTED"));
            }else if ("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED".equals(action)){
                mBleService.getList();
            }else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                // BluetoothDevice.ERROR is the fallback when the extra is missing; it matches none
                // of the three branches, so nothing is logged then.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDING){
                    Log.e("Bonding...", "true");
                }else if (state == BluetoothDevice.BOND_BONDED){
                    Log.e("Bonded!!!", "true");
                }else if (state == BluetoothDevice.BOND_NONE){
                    Log.e("Not Bonded", "true");
                }
            }
        }
    };

    /**
     * Each action string here must be identical to one tested in onReceive; an action added in one
     * place but not the other is either never delivered or silently ignored.
     */
    private final IntentFilter makeIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED");
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_configuration);

        TextView tvName = (TextView) findViewById(R.id.ble_device_name);
        tvName.setText(DataSet.Translate("LNG_BLE_NAME"));

        TextView tvStatus = (TextView) findViewById(R.id.tv_connection_status);
        tvStatus.setText(DataSet.Translate("LNG_CONNECTION_STATUS"));

        // Read once in onCreate; a rename later updates preferences and the text field but not
        // mDeviceName, so screens opened from this one keep getting the old name until it is
        // created again.
        mDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        mDeviceName = SharedUtil.getPreferStr(mDeviceAddress);

        setTop();
        switchButton = (SwitchAsIos) findViewById(R.id.cool_switch_foo);

        switchButton.setAnimationListener(this);

        mDeviceNameEt = (EditText) findViewById(R.id.mc_device_name);
        // Caps the typed name at 20 characters; longer pastes are cut by the filter.
        mDeviceNameEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        mDeviceNameEt.setTextColor(Color.BLACK);
        mDeviceNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){

                // Only the Done action is handled; returning false for anything else lets the
                // editor apply its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE){

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    String newName = mDeviceNameEt.getText().toString();

                    // Only the empty string is rejected; a name of only spaces, such as " ",
                    // passes and is stored as is.
                    if (!mDeviceNameEt.getText().toString().equals("")){

                        // The rename is saved only to local preferences under the device's
                        // address; nothing in this handler writes it to the device.
                        BluetoothDevice device = mBleService.mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
                        SharedUtil.setPreferStr(device.getAddress(), newName);
                        // Reading the value back shows exactly what was stored in the field.
                        mDeviceNameEt.setText(SharedUtil.getPreferStr(device.getAddress()));

                        AppToast.ShowToast("Rename done");

                        return true;
                    }else{
                        AppToast.ShowToast("The name shouldn't be empty!");
                    }
                }
                return false;
            }
        });
        mDeviceNameEt.setText(mDeviceName);
        mConnectionStateTv = (TextView) findViewById(R.id.mc_device_connect_status);

        /*
         * addressing
         */
        mDaliConfigBtn = (Button) findViewById(R.id.mc_pd_btn);
        mDaliConfigBtn.setText(DataSet.Translate("LNG_DALI_COMPONENTS"));
        mDaliConfigBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                if (mConnectedFlag){
                    /*
                     * registered
                     */
                    if (SharedUtil.getPreferStr(mDeviceAddress + "_register").equals("true")){
                        BaseApplication.mItems.clear();
                        final Intent intent = new Intent(ModeConfigurationActivity.this, DaliAddressingActivity.class);

                        intent.putExtra("com.bridanix.ble.begble.EXTRAS_DEVICE_NAME", mDeviceName);
                        intent.putExtra("com.bridanix.ble.begble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
                        // Tells DaliAddressingActivity that it is opened from here with no group
                        // change pending.
                        intent.putExtra("groupChanged", false);
                        startActivity(intent);
                    }else{ /* scan code */
                        BaseApplication.mItems.clear();
                        // Writes "false" explicitly, so the key exists with a defined value before
                        // scanning starts.
                        SharedUtil.setPreferStr(mDeviceAddress + "_register", "false");
                        final Intent intent = new Intent(ModeConfigurationActivity.this, ScanCodeActivity.class);
                        startActivity(intent);
                    }

                }else{/* no connected */
                    setDialog();
                }
            }
        });

        /*
         * config
         */
        mUserModeBtn = (Button) findViewById(R.id.mc_dali_btn);
        mUserModeBtn.setText(DataSet.Translate("LNG_SCAN_USER_MODE"));

        mUserModeBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                if (mConnectedFlag){
                    BaseApplication.mItems.clear();
                    final Intent intent = new Intent(ModeConfigurationActivity.this, SceneModeActivity.class);
                    intent.putExtra("com.bridanix.ble.begble.EXTRAS_DEVICE_NAME", mDeviceName);
                    intent.putExtra("com.bridanix.ble.begble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
                    // Passes the status string "0" to the scene screen; what the value selects is
                    // decided there.
                    intent.putExtra("status", "0");
                    startActivity(intent);
                }else{
                    setDialog();

                }
            }
        });

        final Intent gattServiceIntent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives
        // asynchronously in onServiceConnected, so mBleService stays null until then.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

    }

    @Override
    public void onCheckedAnimationFinished(){
        // Runs when the switch finishes animating to checked, including when onServiceConnected
        // checks it; a toggle before binding completes has no service to connect yet.
        if (mBleService != null){
            mBleService.connect(mDeviceAddress);
        }

        System.out.println("ischecked = true");
    }

    @Override
    public void onUncheckedAnimationFinished(){
        if (mBleService != null){
            mBleService.disconnect();
        }

        System.out.println("ischecked = false");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setTop(){

        // On KitKat only the translucent status flag is available; from Lollipop on, the status
        // bar is made fully transparent and the layout is drawn behind it. Below KitKat neither
        // branch runs.
        if (hasKitKat() && !hasLollipop()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }else if (hasLollipop()){
            Window window = getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.TRANSPARENT);
        }

        TitleBar title_bar = (TitleBar) findViewById(R.id.title_bar);
        // Immersive mode lets the title bar cover the area under the transparent status bar set up
        // above.
        title_bar.setImmersive(true);
        title_bar.setBackgroundColor(Color.parseColor("#D32F2F"));
        title_bar.setLeftImageResource(R.drawable.back_green);
        title_bar.setLeftTextColor(Color.WHITE);
        title_bar.setLeftClickListener(new View.OnClickListener(){
            public void onClick(View v){

                // Same steps as the hardware back key in onKeyDown: disconnect if bound, open
                // MainActivity, then finish.
                if (mBleService != null){
                    mBleService.disconnect();
                }
                Intent passIntent = new Intent(ModeConfigurationActivity.this, MainActivity.class);
                startActivity(passIntent);
                finish();
            }
        });
        title_bar.setTitle("DALI LINK");
        title_bar.setTitleColor(Color.WHITE);
        title_bar.setSubTitleColor(Color.WHITE);
        title_bar.setDividerColor(Color.GRAY);

        title_bar.setActionTextColor(Color.WHITE);
        ImageView imageAction =
                (ImageView) title_bar.addAction(new TitleBar.ImageAction(R.drawable.fabu){
                    public void performAction(View view){

                        Intent renameIntent = new Intent(ModeConfigurationActivity.this, PswChangeActivity.class);
                        startActivity(renameIntent);
                    }
                });
    }

    /**
     * Static checks against the running SDK level; setTop uses both to choose a status-bar style.
     */
    public static boolean hasKitKat(){
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop(){
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /*
     * shows the "not connected" dialog
     */
    private void setDialog(){
        // A new dialog and view are created on every call, so repeated taps while disconnected
        // stack dialogs; both buttons only dismiss it.
        final MostDialog mostDialog = new MostDialog(ModeConfigurationActivity.this);
        final View mView =
        LayoutInflater.from(ModeConfigurationActivity.this).inflate(R.layout.activity_new_scene, null);

        mostDialog.setView(mView);
        mostDialog.show();

        ((TextView) mView.findViewById(R.id.tv_no_device)).setText(DataSet.Translate("LNG_DLG_RECONNECT"));
        ((TextView) mView.findViewById(R.id.no_avialable_device)).setText(DataSet
                .Translate("LNG_DLG_OAD_WITHOUT_CONNECTED"));
        TextView tvOk = (TextView) mView.findViewById(R.id.btn_confirm);
        tvOk.setText(DataSet.Translate("LNG_DLG_OK"));

        TextView tvCancel = (TextView) mView.findViewById(R.id.btn_cancel);
        tvCancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));

        tvOk.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                mostDialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                mostDialog.dismiss();
            }
        });

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts sent while another screen is
        // on top are missed and mConnectedFlag keeps its last value until they resume.
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        // On the first resume the binding has usually not completed, so this is skipped; on later
        // resumes it asks the service to reconnect to the stored address.
        if (mBleService != null){
            final boolean result = mBleService.connect(mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            // Opens MainActivity explicitly and disconnects instead of only popping this screen
            // (once the service is bound; before that there is no service to ask).
            startActivity(new Intent(this, MainActivity.class));
            if (mBleService != null){
                mBleService.disconnect();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // This must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Disconnect and close come before unbinding, while the service reference is still held;
        // it is null when the screen goes before binding completes or after the service went.
        if (mBleService != null){
            mBleService.disconnect();
            mBleService.close();
        }
        // Unbinding follows disconnect and close so the service is released only after the link is
        // torn down; the field is cleared afterwards so no stale reference is used.
        unbindService(mServiceConnection);
        mBleService = null;
    }
}
