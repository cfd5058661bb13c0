/*
 * Edits one DALI device over BLE: its stored location name, its brightness as 0–100 percent and
 * its colour temperature as 2500–6500 kelvin. onCreate borrows the service and characteristic from
 * SceneModeActivity.instance, binds BleService and registers a receiver. 200 ms later getValue
 * writes queries, and handelResult turns their ACTION_DATA_AVAILABLE replies into slider and text
 * values, chaining a colour query through queryColorTCValue. User changes go out through
 * onValueChanged, setColorTc and the SwitchAsIos callbacks, where isClick tells taps from
 * programmatic checks. A GATT disconnect nulls mBleService, which setColorTc, onValueChanged, the
 * switch callbacks and the lifecycle methods test before using it.
 */
package com.bridanix.ble.begble.activity.UserMode;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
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

/**
 * Acts as the listener for the brightness slider, for the on/off switch animations and for a
 * DaliStackProcessTask. The three DaliStackProcessTask callbacks at the end of the class are
 * empty.
 */
public class DeviceEditColorActivity extends BaseActivity implements DiscreteSlider
        .DiscreteSliderValueListener, SwitchAsIos.AnimationListener, DaliStackProcessTask
        .DaliStackProcessTaskListener {
    private static final String TAG = "";
    /**
     * Starts as the service borrowed from SceneModeActivity.instance and is replaced by the bound
     * service in onServiceConnected. It becomes null on service loss or on a GATT disconnect, and
     * that null is the signal the send paths and the lifecycle methods test.
     */
    private BleService mBleService;
    private String mBleDeviceName, mBleDeviceAddress;
    /**
     * Shared by every command sequence in this class: each send sets its value and then writes it,
     * so the characteristic holds whatever was set last.
     */
    private BluetoothGattCharacteristic mBegCharacteristic;
    private DiscreteSlider mSlider, mSlider_color;
    private SwitchAsIos mSwitch;
    private TitleBar titleBar;
    private TintEditText mEditText, mEditText_color;
    private EditText et_rename;
    private ImageButton imageButton;
    private DaliAddressingItem item;
    /**
     * True means the next checked animation is treated as a user tap. Code that checks the switch
     * itself sets it to false first, so onCheckedAnimationFinished only re-arms it instead of
     * sending the tap command.
     */
    private boolean isClick = true;
    /**
     * Gap in milliseconds between writes in getValue and queryColorTCValue. setColorTc and the
     * second write in getValue use a literal 150 instead, so changing this value leaves those
     * unchanged.
     */
    private int writePause = 150;
    /**
     * brightness is the shown percent, 0 until a brightness reply arrives. tcValue is the starting
     * kelvin and sits at the colour slider's lower bound.
     */
    private int brightness = 0, tcValue = 2500;

    byte[] getSceneCmds = { (byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5, (byte) 0xB6, (byte) 0xB7,
            (byte) 0xB8, (byte) 0xB9, (byte) 0xBA, (byte) 0xBB, (byte) 0xBC, (byte) 0xBD, (byte) 0xBE, (byte) 0xBF, };
    byte[] addSceneAddress = { (byte) 0x40, (byte) 0x41, (byte) 0x42, (byte) 0x43, (byte) 0x44, (byte) 0x45, (byte) 0x46, (byte) 0x47,
            (byte) 0x48, (byte) 0x49, (byte) 0x4a, (byte) 0x4b, (byte) 0x4c, (byte) 0x4d, (byte) 0x4e, (byte) 0x4f, };

    int scenes[] = new int[16];
    /**
     * bindService returns before onServiceConnected runs, so mBleDeviceAddress, read a few lines
     * later in onCreate, is already set when connect uses it here.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            mBleService.connect(mBleDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };
    /**
     * Dispatches on the action string. A connect starts service discovery, service discovery hands
     * mBegCharacteristic to Constants.getCustomCharacteristic, and a data broadcast goes to
     * handelResult. CONNECT_FAILED is registered in makeIntentFilter but has no branch here, so it
     * is ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bridanix.ble.begble.ACTION_GATT_CONNECTED".equals(action)) {
                mBleService.discoverServices();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // The receiver and binding are released here, and nulling mBleService next makes
                // onPause, onDestroy and onResume skip their own unregister, unbind and register
                // calls.
                unregisterReceiver(mBroadcastReceiver);
                unbindService(mServiceConnection);
                mBleService = null;
                setDisconnectDialog();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED".equals(action)) {
                Constants.getCustomCharacteristic(mBleService, mBegCharacteristic);
            } else if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e(TAG,
                        "data available - " + bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")));
                handelResult(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
            }
        }
    };

    /**
     * Reuses the activity_new_scene layout for a reconnect prompt. OK returns to MainActivity and
     * finishes this activity. Cancel only dismisses, so the editor stays open with no service, and
     * later edits only change the UI.
     */
    private void setDisconnectDialog() {
        final MostDialog mostDialog = new MostDialog(DeviceEditColorActivity.this);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_new_scene, null);
        mostDialog.setView(view);
        mostDialog.show();
        ((TextView) view.findViewById(R.id.tv_no_device)).setText(DataSet.Translate("LNG_DLG_RECONNECT"));
        ((TextView) view.findViewById(R.id.no_avialable_device)).setText(DataSet.Translate("LNG_DLG_RECONNECT_ALERT"));
        TextView btnconfirm = (TextView) view.findViewById(R.id.btn_confirm);
        btnconfirm.setText(DataSet.Translate("LNG_DLG_OK"));
        TextView btncancel = (TextView) view.findViewById(R.id.btn_cancel);
        btncancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));
        btnconfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mostDialog.dismiss();
                Intent intent = new Intent(DeviceEditColorActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mostDialog.dismiss();
            }
        });
    }

    /**
     * Handles a reply only when the header matches and data[2] is 0x02, and dispatches on data[5],
     * taking the value from data[3]. It reads up to data[5], so the array must hold at least six
     * bytes.
     */
    @SuppressLint("SetTextI18n")
    private void handelResult(byte[] data) {
        if (data[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && data[2] == 0x02) {
            // (data[4] & 0x7e) / 2 keeps bits 1..6, which gives an address from 0 to 63. For
            // example, 0x0B becomes 0x0A / 2 = 5. A 0xfa reply from a new address, whose data[3]
            // is not 0xff, starts a colour query for that address. Recording it in colorReplyAddress makes
            // the next 0xfa reply from that address fill colors[0] instead of querying again.
            if ((data[5] == (byte) 0xfa) && (data[3] != (byte) 0xff) && (colorReplyAddress != ((data[4] & 0x7e) / 2))) {
                queryColorTCValue((data[4] & 0x7e) / 2);
                Log.e(TAG, "data send===== - " + bytesToHex(data));
                colorReplyAddress = (data[4] & 0x7e) / 2;
            } else if ((data[5] == (byte) 0xfa) && (colorReplyAddress == ((data[4] & 0x7e) / 2))) {
                Log.e("data send===== - ", bytesToHex(data));
                colors[0] = data[3];
            } else if ((data[5] == (byte) 0x98) && (colorReplyAddress == ((data[4] & 0x7e) / 2))) {
                Log.e("data send===== - ", bytesToHex(data));
                colors[1] = data[3];
                // mirek value to Kelvin
                int kelvin = 1000000 / SceneEditActivity.byte2int(colors[0], colors[1]);
                // Only the upper bound is clamped, matching the colour slider's 6500 maximum.
                // Large combined values still give kelvin below 2500.
                if (kelvin > 6500) {
                    kelvin = 6500;
                }
                mEditText_color.setText(Integer.toString(kelvin));
                mSlider_color.setCurrentValue(kelvin);
                Log.e("int ====", String.valueOf(kelvin));
            } else if (data[5] == (byte) 0xA0) {
                // Masking with 0xff reads the level byte as 0 to 255 instead of a negative number.
                int rawLevel = data[3] & 0xff;
                // Inverse of the curve in onValueChanged. Raw 254 gives 10^(759/253 − 1) = 10^2 =
                // 100, raw 170 gives 10^1.004, about 10, and raw 1 gives 0.1, rounded to 0. Raw
                // 255 gives 10^2.012, about 102.8, rounded to 103, the only level that reaches
                // 103.
                brightness = (int) Math.round(Math.pow(10, ((rawLevel - 1) * 3) / 253.0 - 1));
                Log.e("bright", String.valueOf(brightness));
                mEditText.setText(Integer.toString(brightness));
                mSlider.setCurrentValue(brightness);
                // isClick is cleared before setChecked so the checked callback does not send the
                // tap command. A brightness of 0 leaves the switch as it is.
                if (brightness > 0) {
                    isClick = false;
                    mSwitch.setChecked(true);
                }
                // For 103 both blocks run, so the switch ends unchecked, and
                // onUncheckedAnimationFinished then sends level 0.
                if (brightness == 103) {
                    isClick = false;
                    mSwitch.setChecked(false);
                }
            }
        }
    }

    /**
     * Lists the five BleService actions the receiver is registered for.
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
     * Order matters: titleBar must be found before setTop, and item must be read from the intent
     * before init and getValue, since both dereference it. Borrowing the service and
     * characteristic from SceneModeActivity.instance lets getValue write before this activity's
     * own binding completes. It requires that instance to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_item_color);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        ((TextView) findViewById(R.id.tt_onrooff)).setText(DataSet.Translate("LNG_ON_OFF"));
        setTop();
        mBleService = SceneModeActivity.instance.mBleService;
        mBegCharacteristic = SceneModeActivity.instance.mBegCharacteristic;
        Intent gattServiceIntent = new Intent(this, BleService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        // Every send and the location save use this item's short address, so the "mposition" extra
        // must be present.
        item = getIntent().getParcelableExtra("mposition");
        init();
        getValue();
        new DaliStackProcessTask(this, this);
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
        if (mBleService != null) {
            final boolean result = mBleService.connect(mBleDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
        Log.e("onResume", "oncreate---");
    }

    /**
     * Cancel and OK both open DeviceActivity with status "1" and finish. OK first saves the
     * location unless the name is "?" or empty.
     */
    private void setTop() {
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));

        titleBar.setLeftText("Cancel");
        titleBar.setLeftTextColor(Color.WHITE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceEditColorActivity.this, DeviceActivity.class);
                intent.putExtra("status", "1");
                startActivity(intent);
                finish();
            }
        });

        titleBar.setTitle("Device Editor");
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);
        //add the right TextAction
        titleBar.setActionTextColor(Color.WHITE);
        TextView rightViewText = (TextView) titleBar.addAction(new TitleBar.TextAction("OK") {
            @Override
            public void performAction(View view) {
                // A "?" or empty name skips saving. saveLocation repeats the same test.
                if (et_rename.getText().toString().equals("?") |
                        et_rename.getText().toString().equals("")) {
                    Intent intent = new Intent(DeviceEditColorActivity.this, DeviceActivity.class);
                    intent.putExtra("status", "1");
                    startActivity(intent);
                    finish();
                } else {
                    saveLocation(et_rename.getText().toString());
                    Intent intent = new Intent(DeviceEditColorActivity.this, DeviceActivity.class);
                    intent.putExtra("status", "1");
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Posts one query sequence to run 200 ms later on the Handler of the creating thread. Five
     * writes follow, about 750 ms of sleeps in all. (byte) -96 is 0xA0, the byte handelResult's
     * brightness branch tests in data[5]. The last write uses -6, which is 0xFA, the byte whose
     * reply starts the colour query.
     */
    private void getValue() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getDeviceBrightness(item
                            .getShortAddress(),
                            (byte) -96));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd
                            (item.getShortAddress(),
                                    (byte) -93, true));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(150);
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd
                            ((byte) -93,
                                    (byte) -16));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd
                            ((byte) -63,
                                    (byte) 8));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(writePause);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd
                            (item.getShortAddress(),
                                    (byte) -6, false));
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
     * Address of the device whose colour reply is being collected. -1 (no address) until the
     * first 0xfa reply from a new address.
     */
    private int colorReplyAddress = -1;
    /**
     * Colour reply bytes: index 0 is filled by the 0xfa reply, index 1 by the 0x98 reply, then
     * byte2int combines them.
     */
    private byte[] colors = new byte[2];

    /**
     * Sends four commands to the address, each preceded and followed by a writePause ms sleep, about 750
     * ms in all. It runs on the thread that delivered the broadcast.
     */
    private void queryColorTCValue(int add) {
        try {
            Thread.sleep(writePause);
            this.mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) -93,
                    (byte) -30));
            this.mBleService.writeCharacteristic(this.mBegCharacteristic);
            this.mBleService.setCharacteristicNotification(this.mBegCharacteristic, true);
            Thread.sleep(writePause);
            this.mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) -63,
                    (byte) 8));
            this.mBleService.writeCharacteristic(this.mBegCharacteristic);
            this.mBleService.setCharacteristicNotification(this.mBegCharacteristic, true);
            Thread.sleep(writePause);
            this.mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd((byte) add,
                    (byte) -6, false));
            this.mBleService.writeCharacteristic(this.mBegCharacteristic);
            this.mBleService.setCharacteristicNotification(this.mBegCharacteristic, true);
            Thread.sleep(writePause);
            this.mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd((byte) add,
                    (byte) -104, false));
            this.mBleService.writeCharacteristic(this.mBegCharacteristic);
            this.mBleService.setCharacteristicNotification(this.mBegCharacteristic, true);
            Thread.sleep(writePause);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilt on every saveLocation call from the list stored for the paired device address.
     */
    private List<DeviceList> mAddresults;
    private List<DeviceList> newAddresults;
    private List<Device> mDevices, newDevices;

    /**
     * Must run after item is set. brightness is still 0 here, so the switch starts unchecked with
     * isClick true, and the sliders start at 0 percent and 2500 K.
     */
    private void init() {
        et_rename = (EditText) findViewById(R.id.et_deivce_name);
        et_rename.setText(item.getDeviceLocation());
        ((TextView) findViewById(R.id.tv_lamp_location)).setText(DataSet.Translate("LNG_LOCATION"));
        ((TextView) findViewById(R.id.tv_brightness)).setText(DataSet.Translate("LNG_BRIGHTNESS"));
        // Limits the location name to 20 characters.
        et_rename.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        // Done hides the keyboard, saves the name and shows a toast. Returning true consumes the
        // action. Other actions return false.
        et_rename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    saveLocation(et_rename.getText().toString());
                    AppToast.ShowToast("name done");
                    return true;
                }
                return false;
            }

        });
        mSwitch = (SwitchAsIos) findViewById(R.id.switch_onoff);
        mSlider = (DiscreteSlider) findViewById(R.id.item_slider);
        mEditText = (TintEditText) findViewById(R.id.device_text_field);
        mSlider_color = (DiscreteSlider) findViewById(R.id.item_slider_color);
        mEditText_color = (TintEditText) findViewById(R.id.device_text_field_color);
        mEditText.setMarqueeRepeatLimit(100);
        mEditText_color.setMarqueeRepeatLimit(6500);
        mSwitch.setAnimationListener(this);
        if (brightness == 0) {
            mSwitch.setChecked(false);
            isClick = true;
        } else {
            isClick = false;
            mSwitch.setChecked(true);
        }
        mSlider.setValues(0, 100, brightness);
        mSlider.setListener(this);

        mSlider_color.setValues(2500, 6500, tcValue);
        // Each colour slider change echoes the value to the text field and queues a full
        // setColorTc sequence for that value, so a drag queues one sequence per value it passes.
        mSlider_color.setListener(new DiscreteSlider.DiscreteSliderValueListener() {
            @Override
            public void onValueChanged(int sliderValue) {
                if (mEditText_color != null) {
                    mEditText_color.setText(Integer.toString(sliderValue));
                }

                byte[] color_value = SceneEditActivity.int2byteArray(sliderValue);
                setColorTc(item.getShortAddress(),color_value);

            }
        });

        // Done parses the typed percent, replacing an empty field with 0. From 1 to 100 it moves
        // the slider, calls onValueChanged directly to send the level, and checks the switch with
        // isClick cleared so no tap command follows. At 0 it unchecks, which sends level 0 through
        // onUncheckedAnimationFinished. Any other value changes nothing.
        mEditText.setText(Integer.toString(brightness));
        mEditText.setFilters(new InputFilter[] { new InputFilterMinMax("0", "100") });
        mEditText.setMaxLines(3);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int integer;
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    String text = mEditText.getText().toString();
                    if (text.equals("")) {
                        mEditText.setText("0");
                        text = "0";
                    }
                    integer = Integer.parseInt(text);
                    if (!TextUtils.isEmpty(text)) {
                        if (integer > 0 && integer <= 100) {
                            mSlider.setCurrentValue(integer);
                            onValueChanged(integer);
                            isClick = false;
                            mSwitch.setChecked(true);
                        } else if (integer == 0) {
                            mSlider.setCurrentValue(0);
                            mSwitch.setChecked(false);
                            isClick = true;
                        }
                    }
                }
                // Returning false leaves the action unconsumed, so the default handling of the IME
                // action still runs.
                return false;
            }
        });

        // Done reads the typed kelvin, replacing an empty field with 2500. It clamps the slider to
        // 2500..6500, so 7000 moves it to 6500 and 2000 to 2500. It then sends the slider's value,
        // not the typed one, through setColorTc.
        mEditText_color.setText(Integer.toString(tcValue));
        mEditText_color.setFilters(new InputFilter[] { new InputFilterMinMax("2500", "6500") });
        mEditText_color.setMaxLines(3);
        mEditText_color.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int integer;
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    String text = mEditText_color.getText().toString();
                    if (text.equals("")) {
                        mEditText_color.setText("2500");
                        text = "2500";
                    }
                    integer = Integer.parseInt(text);
                    if (!TextUtils.isEmpty(text)) {
                        if (integer >= 2500 && integer <= 6500) {
                            mSlider_color.setCurrentValue(integer);
                        } else if (integer > 6500) {
                            mSlider_color.setCurrentValue(6500);
                        } else if (integer < 2500) {
                            mSlider_color.setCurrentValue(2500);
                        }
                        setColorTc(item.getShortAddress(), SceneEditActivity.int2byteArray(mSlider_color.getCurrentValue()));
                    }
                }
                return false;
            }
        });
    }

    /**
     * @param shortAdd color to short address
     * @param value     2byte
     */
    private void setColorTc(byte shortAdd, byte[] value) {
        // Runs 200 ms later on the Handler's thread. It makes seven writes with 150 ms after each,
        // about 1050 ms. value[0] goes with -93 and value[1] with -61. Posted runnables run one at
        // a time on the same looper, so two queued sequences never interleave their writes.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // After a disconnect the service is released, and nothing is sent.
                if (mBleService == null) {
                    return;
                }
                try {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop
                        (shortAdd, (byte) 2));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(150);

                    mBegCharacteristic.setValue(
                            BegProtocol.ControlCommand.getSpecialCmd
                                    ((byte) -93, value[0]));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(150);

                    mBegCharacteristic.setValue(
                            BegProtocol.ControlCommand.getSpecialCmd
                                    ((byte) -61, value[1]));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(150);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd
                            ((byte) -63, (byte) 8));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(150);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd
                            (shortAdd, (byte) -25, false));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(150);

                    mBegCharacteristic.setValue(
                            BegProtocol.ControlCommand.getSpecialCmd
                                    ((byte) -93, (byte) 0xFF));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(150);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd
                            (shortAdd, (byte) 45, true));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(150);

                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop
                            (shortAdd, (byte) 3));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(150);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * Reads the name from et_rename. It copies every stored entry, replacing Location for each
     * entry whose ShortAdd equals item's short address, then removes and re-adds the whole list
     * under the paired address. An empty stored list is re-added empty, and duplicate short
     * addresses are all renamed.
     */
    private void saveLocation(final String name) {
        if (!(et_rename.getText().toString().equals("?") |
                et_rename.getText().toString().equals(""))) {
            mAddresults = new ArrayList<>();
            newAddresults = new ArrayList<>();
            mAddresults = DataSet.getDeviceDataResult(mBleDeviceAddress);
            if (mAddresults.size() > 0) {
                for (DeviceList stored : mAddresults) {
                    DeviceList entry = new DeviceList();
                    entry.SerialID = stored.SerialID;
                    entry.ShortAdd = stored.ShortAdd;
                    entry.DeviceType = stored.DeviceType;
                    entry.Location = (item.getShortAddress() == stored.ShortAdd) ? et_rename.getText().toString() :
                            stored.Location;
                    entry.Group = stored.Group;
                    entry.flag = stored.flag;
                    entry.typeId = stored.typeId;
                    newAddresults.add(entry);
                }
            }
            DataSet.removeDeviceDataResult(mBleDeviceAddress);
            DataSet.addDeviceDataResult(mBleDeviceAddress, newAddresults);
        }
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, for example {0x0B, (byte) 0xFA} gives "0BFA". The
     * 0xFF mask stops sign extension: without it, -6 shifted right by 4 would give an index far
     * past hexArray.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onValueChanged(int sliderValue) {
        if (mEditText != null) {
            mEditText.setText(Integer.toString(sliderValue));
        }
        // isClick is cleared before checking so onCheckedAnimationFinished does not send its tap
        // command over this level. Unchecking at 0 sends level 0 through
        // onUncheckedAnimationFinished.
        if (sliderValue > 0) {
            isClick = false;
            mSwitch.setChecked(true);
        } else {
            mSwitch.setChecked(false);
            isClick = true;
        }

        // Log curve that maps slider percent to the raw level byte. 100 gives 254 (sent as (byte)
        // -2), 10 gives about 169.7, sent as 170, and 1 gives about 85.3, sent as 85. For 0, log10
        // is -Infinity, Math.round returns Long.MIN_VALUE, and the byte cast of that is 0, so 0 %
        // sends 0.
        double x = 253 * (Math.log10(sliderValue) + 1) / 3 + 1;
        // The long from Math.round is cut to its low 8 bits, which is how 254 becomes -2 and the
        // Long.MIN_VALUE from 0 becomes 0.
        byte rawLevel = (byte) (Math.round(x));

        // After a disconnect the service is released, and the change is only shown.
        if (mBleService == null) {
            return;
        }
        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item
                .getShortAddress(), rawLevel, false, true));
        mBleService.writeCharacteristic(mBegCharacteristic);
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onCheckedAnimationFinished() {
        // Only a real tap lands here. It sends level 0x05 with the other flag set (nothing after a
        // disconnect) and shows 100 %.
        // A programmatic check only re-arms isClick.
        if (isClick) {
            if (mBleService != null) {
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item
                        .getShortAddress(), (byte) 0x5, true, true));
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
     * A first back press opens DeviceActivity without the status extra that Cancel and OK add,
     * then finishes. Held-key repeats fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent(DeviceEditColorActivity.this, DeviceActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends level 0 (nothing after a disconnect) and resets the UI, whether the uncheck came from a
     * tap or from code.
     */
    @Override
    public void onUncheckedAnimationFinished() {
        // Re-armed here, so the next checked animation counts as a tap unless code clears isClick
        // first.
        isClick = true;
        if (mBleService != null) {
            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setDeviceBrightness(item
                    .getShortAddress(), (byte) 0x00, true, true));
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
            // Asks for a connection to the paired address each time the activity returns to the
            // foreground.
            mBleService.connect(mBleDeviceAddress);
            registerReceiver(mBroadcastReceiver, makeIntentFilter());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After a GATT disconnect the receiver is already unregistered, and unregistering it again
        // would throw IllegalArgumentException, so the null test guards this call.
        if (mBleService != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped after a GATT disconnect, which already unbound the connection. Unbinding it
        // twice would throw IllegalArgumentException.
        if (mBleService != null) {
            unbindService(mServiceConnection);
        }
    }

    /**
     * The three DaliStackProcessTask callbacks are empty, so errors and addressing results from
     * that task are ignored here.
     */
    @Override
    public void onErrorOccurred(byte[] data) {

    }

    @Override
    public void onAddressingFinished() {

    }

    @Override
    public void onAddressingResult(DaliAddressingItem item) {

    }
}
