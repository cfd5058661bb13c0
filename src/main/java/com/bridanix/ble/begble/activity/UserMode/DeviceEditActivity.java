/*
 * Edits one lighting device picked from a list: it renames the device's stored location and sets
 * its brightness over Bluetooth LE through BleService. onCreate takes the service and
 * characteristic from SceneModeActivity's instance, binds the service, registers the receiver, and
 * 200 ms later writes a brightness query for the item's short address. Replies arrive as
 * ACTION_DATA_AVAILABLE broadcasts and update the slider, text field and switch; those controls in
 * turn write brightness commands. The isClick flag keeps programmatic switch changes from sending
 * a command, and a null mBleService marks that a disconnect has already released the receiver and
 * binding.
 */
package com.bridanix.ble.begble.activity.UserMode;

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
import android.support.v7.internal.widget.TintEditText;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.Device;
import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.Base.BaseActivity;
import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.activity.SceneModeActivity;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.service.BleService;
import com.bridanix.ble.begble.service.DaliStackProcessTask;
import com.bridanix.ble.begble.utils.BegProtocol;
import com.bridanix.ble.begble.utils.Constants;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.AppToast;
import com.bridanix.ble.begble.views.InputFilterMinMax;
import com.bridanix.ble.begble.views.MostDialog;
import com.bridanix.ble.begble.views.SwitchAsIos;
import com.bridanix.ble.begble.views.TitleBar;
import com.bridanix.ble.begble.views.slider.DiscreteSlider;

import java.util.ArrayList;
import java.util.List;

public class DeviceEditActivity extends BaseActivity implements
        DiscreteSlider.DiscreteSliderValueListener,
        SwitchAsIos.AnimationListener, DaliStackProcessTask.DaliStackProcessTaskListener {


    private static final String TAG = "";
    /**
     * Device being edited, read from the "mposition" extra; its short address is the target of
     * every command and the key for finding its stored entry in saveLocation.
     */
    private DaliAddressingItem item;
    private ImageButton imageButton;
    private TitleBar titleBar;
    private TintEditText et_rename;
    private SwitchAsIos mSwitch;
    private DiscreteSlider mSlider;
    private TintEditText mEditText;
    /**
     * True while a switch change counts as a user action; code that calls setChecked(true) itself
     * sets it false first so onCheckedAnimationFinished skips its write, and the switch callbacks
     * set it back to true.
     */
    private boolean isClick = true;
    /**
     * Last brightness on the 0-100 scale; stays 0 until a device reply sets it.
     */
    private int brightness = 0;
    /**
     * Set first from SceneModeActivity, then replaced when the binding connects; set to null on
     * disconnect, and the lifecycle methods and command paths check for that.
     */
    private BleService mBleService;
    private List<Device> mDevices;
    private List<Device> newDevices;
    private BluetoothGattCharacteristic mBegCharacteristic;
    private String mBleDeviceName;
    /**
     * Paired device address from shared preferences, used both for connecting and as the key for
     * stored device data.
     */
    private String mBleDeviceAddress;
    private List<DeviceList> mAddresults;
    private List<DeviceList> newAddresults;
    private TextView onoff;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BleService.LocalBinder, so this works only with the in-process
            // service.
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // Connect to the paired device.
            mBleService.connect(mBleDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bridanix.ble.begble.ACTION_GATT_CONNECTED".equals(action)) {
                // Service discovery starts once the connection is reported; its completion comes
                // back as ACTION_GATT_SERVICE_DISCOVERED.
                mBleService.discoverServices();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Releasing the receiver and binding here and nulling the service lets onPause and
                // onDestroy skip their own release, because both check mBleService.
                unregisterReceiver(mBroadcastReceiver);
                unbindService(mServiceConnection);
                mBleService = null;
                setDisconnectDialog();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED".equals(action)) {
                Constants.getCustomCharacteristic(mBleService, mBegCharacteristic);
            } else if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                // Logs the payload as hex before decoding it; both calls read the same EXTRA_DATA
                // extra.
                Log.e("","data available - " + bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")));
                handelResult(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
            }
        }
    };

    private void setDisconnectDialog() {
        // Reuses the activity_new_scene layout as a two-button dialog: OK returns to MainActivity
        // and closes this screen, while Cancel only dismisses it and leaves the screen without a
        // service.
        final MostDialog mDialog = new MostDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_new_scene,null);
        mDialog.setView(view);
        mDialog.show();
        TextView tv_title = (TextView)view.findViewById(R.id.tv_no_device);
        tv_title.setText(DataSet.Translate("LNG_DLG_RECONNECT"));

        TextView tv_mess = (TextView)view.findViewById(R.id.no_avialable_device);
        tv_mess.setText(DataSet.Translate("LNG_DLG_RECONNECT_ALERT"));

        TextView confirm =(TextView)view.findViewById(R.id.btn_confirm);
        confirm.setText(DataSet.Translate("LNG_DLG_OK"));
        TextView negative =(TextView)view.findViewById(R.id.btn_cancel);
        negative.setText(DataSet.Translate("LNG_DLG_CANCEL"));

        confirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                Intent intent = new Intent(DeviceEditActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        negative.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
    }

    /**
     * Expects at least four bytes: the feedback header in byte 0 and 2 in byte 2 mark a brightness
     * reply whose byte 3 is the level; any other reply is ignored.
     */
    private void handelResult(byte[] value) {
        if ((value[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER) && (value[2] == 2)) {
            // Convert the logarithmic arc power level to a 0-100 brightness
            brightness = (int) Math.round(Math.pow(10, ((value[3]&0xFF) - 1) * 3 / 253.0 - 1));
            Log.e("bright", String.valueOf(brightness));
            mEditText.setText(Integer.toString(brightness));
            mSlider.setCurrentValue(brightness);
            // Clearing isClick before setChecked(true) stops onCheckedAnimationFinished from
            // writing the switch-on command back to the device.
            if(brightness > 0){
                isClick = false;
                mSwitch.setChecked(true);
            }
            // 103 comes only from level 255 in the formula above; because 103 is also above 0, the
            // switch is first checked and then unchecked.
            if(brightness == 103){
                isClick = false;
                mSwitch.setChecked(false);
            }
        }
    }

    /**
     * The receiver is registered with this filter in onCreate and onResume, and each call builds a
     * new filter.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_device_item);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        onoff = (TextView) findViewById(R.id.tt_onrooff);
        onoff.setText(DataSet.Translate("LNG_ON_OFF"));
        setTop();
        // Both come from SceneModeActivity's static instance, so that activity must already exist;
        // mBleService is replaced once the binding below connects.
        mBleService = SceneModeActivity.instance.mBleService;
        mBegCharacteristic = SceneModeActivity.instance.mBegCharacteristic;
        Intent gattServiceIntent = new Intent(this, BleService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mBroadcastReceiver, makeIntentFilter());

        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");

        // item must be set before init, which reads its location, and before the delayed query,
        // which reads its short address.
        item = getIntent().getParcelableExtra("mposition");
        init();

        // After the 200 ms delay the query runs on the main thread once onCreate has returned; it
        // writes the characteristic and then enables notifications on it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Query the current brightness of the device
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getDeviceBrightness(item.getShortAddress(), (byte) 0xA0));
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            }
        }, 200);

        // Created with this activity as its listener; the three DaliStackProcessTask callbacks
        // below have empty bodies.
        new DaliStackProcessTask(this, this);

        registerReceiver(mBroadcastReceiver, makeIntentFilter());

        // Connects right away only when the service taken from SceneModeActivity is non-null;
        // otherwise the connect happens in onServiceConnected.
        if (mBleService != null) {
            final boolean result = mBleService.connect(mBleDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
        Log.e("onResume", "oncreate---");
    }

    private void setTop() {
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));
        titleBar.setLeftText("Cancel");
        titleBar.setLeftTextColor(Color.WHITE);
        // Cancel returns to DeviceActivity with status "1" and does not save the typed name.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceEditActivity.this, DeviceActivity.class);
                intent.putExtra("status", "1");
                startActivity(intent);
                finish();
            }
        });

        // To set the middle title
        titleBar.setTitle("Device Editor");
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);

        // Add Right action items
        titleBar.setActionTextColor(Color.WHITE);
        TextView textView = (TextView) titleBar.addAction(new TitleBar.TextAction("OK") {
            @Override
            public void performAction(View view) {
                // "?" or an empty name is not saved; in both branches DeviceActivity is started
                // with status "1" and this screen closes.
                if (et_rename.getText().toString().equals("?") | et_rename.getText().toString().equals("")) {
                    Intent intent = new Intent(DeviceEditActivity.this, DeviceActivity.class);
                    intent.putExtra("status", "1");
                    startActivity(intent);
                    finish();
                } else {
                    saveLocation(et_rename.getText().toString());
                    Intent intent = new Intent(DeviceEditActivity.this, DeviceActivity.class);
                    intent.putExtra("status", "1");
                    startActivity(intent);
                    finish();
                }


            }
        });
    }

    private void init() {

        et_rename = (TintEditText) findViewById(R.id.et_deivce_name);
        et_rename.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et_rename.setText(item.getDeviceLocation());

        final TextView location = (TextView) findViewById(R.id.tv_lamp_location);
        location.setText(DataSet.Translate("LNG_LOCATION"));
        final TextView brightnessLabel = (TextView) findViewById(R.id.tv_brightness);
        brightnessLabel.setText(DataSet.Translate("LNG_BRIGHTNESS"));

        et_rename.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        et_rename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppToast.ShowToast("name done");
                    // Hides the keyboard using the focused view's window token, then saves the
                    // name at once without leaving the screen.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    saveLocation(et_rename.getText().toString());
                }
                // Returning false leaves the action unconsumed, so the default Done handling still
                // runs.
                return false;
            }
        });

        mSwitch = (SwitchAsIos) findViewById(R.id.switch_onoff);
        mSlider = (DiscreteSlider) findViewById(R.id.item_slider);
        mEditText = (TintEditText) findViewById(R.id.device_text_field);
        mEditText.setMarqueeRepeatLimit(100);
        mSwitch.setAnimationListener(this);

        // init runs only from onCreate, before any reply has arrived, so brightness is still 0 and
        // the switch starts unchecked with isClick true.
        if (brightness == 0) {
            mSwitch.setChecked(false);
            isClick = true;
        } else {
            isClick = false;
            mSwitch.setChecked(true);
        }

        // Slider range is 0-100, starting at the current brightness; its changes reach this
        // activity through onValueChanged.
        mSlider.setValues(0, 100, brightness);
        mSlider.setListener(this);

        mEditText.setText(Integer.toString(brightness));

        mEditText.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100")});
        mEditText.setMaxLines(3);

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    String bright = mEditText.getText().toString();

                    // An empty field is treated as 0 and shown as "0", so parseInt below never
                    // receives an empty string.
                    if (bright.equals("")) {
                        mEditText.setText("0");
                        bright = "0";
                    }

                    int result = Integer.parseInt(bright);

                    if (!TextUtils.isEmpty(bright)) {
                        // A value from 1 to 100 goes through onValueChanged, which writes the
                        // command; 0 moves the slider and unchecks the switch without calling it;
                        // any other value changes nothing.
                        if (result > 0 && result <= 100) {
                            mSlider.setCurrentValue(result);
                            onValueChanged(result);
                            isClick = false;
                            mSwitch.setChecked(true);
                        } else if (result == 0) {
                            mSlider.setCurrentValue(0);
                            mSwitch.setChecked(false);
                            isClick = true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Toggles the soft keyboard, showing it if hidden and hiding it if shown.
     */
    private void toggleInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled; it opens DeviceActivity without a status extra and
        // closes this screen without saving the name.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            startActivity(new Intent(this, DeviceActivity.class));
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the stored device list for the paired address by copying each stored entry field by
     * field; the entry whose ShortAdd equals the item's short address takes the text field's
     * content as its Location. The old list is removed and the new one is added under the same
     * key, and with no stored entries an empty list is stored. Text of "?" or empty saves nothing.
     */
    private void saveLocation(String name) {
        if (et_rename.getText().toString().equals("?") | et_rename.getText().toString().equals("")) {

        } else {
            mAddresults = new ArrayList<>();
            newAddresults = new ArrayList<>();

            mAddresults = DataSet.getDeviceDataResult(mBleDeviceAddress);

            if (mAddresults.size() > 0) {
                for (DeviceList stored : mAddresults) {
                    DeviceList entry = new DeviceList();

                    entry.SerialID = stored.SerialID;
                    entry.ShortAdd = stored.ShortAdd;
                    entry.DeviceType = stored.DeviceType;

                    if (item.getShortAddress() == stored.ShortAdd) {
                        entry.Location = et_rename.getText().toString();
                    } else {
                        entry.Location = stored.Location;
                    }

                    entry.Group = stored.Group;
                    entry.typeId = stored.typeId;
                    entry.flag = stored.flag;
                    newAddresults.add(entry);
                }
            }
            DataSet.removeDeviceDataResult(mBleDeviceAddress);
            DataSet.addDeviceDataResult(mBleDeviceAddress, newAddresults);
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so {0x0A, 0xFF} gives "0AFF";
     * used to log replies.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    @Override
    public void onAddressingFinished() {

    }

    @Override
    public void onErrorOccurred(byte[] result) {

    }

    @Override
    public void onAddressingResult(DaliAddressingItem item) {

    }

    /**
     * Called by the slider and by the text field's Done handler with a value from 0 to 100. The
     * switch follows the value, and isClick is cleared before checking it so no extra switch-on
     * command is sent.
     */
    @Override
    public void onValueChanged(int value) {

        if (mEditText != null) {
            mEditText.setText(Integer.toString(value));
        }
        if (value > 0) {
            isClick = false;
            mSwitch.setChecked(true);
        } else {
            mSwitch.setChecked(false);
            isClick = true;
        }

        // After a disconnect the service is released, and the change is only shown.
        if (mBleService == null) {
            return;
        }
        // Convert the 0-100 brightness to a logarithmic arc power level
        byte result = (byte) Math.round((Math.log10(value) + 1) * 253f / 3 + 1);

        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item.getShortAddress(), result, false, true));
        mBleService.writeCharacteristic(mBegCharacteristic);
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
    }

    /**
     * A user-driven check sends the command built with 0x05 (nothing after a disconnect) and
     * shows 100. A programmatic check only consumes the suppression flag.
     */
    @Override
    public void onCheckedAnimationFinished() {
        if (isClick) {
            if (mBleService != null) {
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item.getShortAddress(), (byte) 0x05, true, true));
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            }
            mSlider.setCurrentValue(100);
            mEditText.setText(Integer.toString(100));
        } else {
            isClick = true;
        }
    }

    /**
     * Unchecking sends level 0 (nothing after a disconnect) and resets the slider and text to 0.
     */
    @Override
    public void onUncheckedAnimationFinished() {
        // Resets isClick whoever unchecked the switch; unlike the checked callback, this one
        // writes in both cases.
        isClick = true;
        if (mBleService != null) {
            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item.getShortAddress(), (byte) 0x00, true, true));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
        }
        mSlider.setCurrentValue(0);
        mEditText.setText("0");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a disconnect (mBleService null) the receiver and the binding stay released.
        if (mBleService != null) {
            mBleService.connect(mBleDeviceAddress);
            registerReceiver(mBroadcastReceiver, makeIntentFilter());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters only while the service is set, matching the guarded registration in
        // onResume, because the disconnect branch has already unregistered.
        if (mBleService != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding is released here only if the disconnect branch has not already unbound it.
        if (mBleService != null) {
            unbindService(mServiceConnection);
        }
    }
}
