/*
 * Pages through a list of devices handed over in the launching intent and lets the user assign
 * each one to a group, either by tapping a grid cell or the broadcast button, then writes the
 * matching command to a BLE characteristic borrowed from DaliAddressingActivity.instance. The
 * device's flag string from Constants.getFlag picks the behaviour: Lamp toggles several
 * memberships, while Pb, PbBLE and Sensor keep a single selection. For each page, init() sends
 * read queries, and handelResult turns the answers into the grid selection and the per-button
 * state held in pbs, pbFirst, pbSecond and PBBLE. Also for each page, a Timer posts to a
 * main-thread Handler, which starts a worker thread that repeats a command for that device.
 * Leaving the page or the screen sends one last type-6 command and cancels that timer.
 */
package com.bridanix.ble.begble.activity.ExtraActivity;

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
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.Base.BaseActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.service.BleService;
import com.bridanix.ble.begble.utils.BegProtocol;
import com.bridanix.ble.begble.utils.Constants;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.AppToast;
import com.bridanix.ble.begble.views.TitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.bridanix.ble.begble.utils.BegProtocol.ControlCommand.setControlCmd;
import static com.bridanix.ble.begble.utils.BegProtocol.ControlCommand.setFlShortAddressCmd;
import static com.bridanix.ble.begble.utils.BegProtocol.ControlCommand.setPbShortAddressCmd;
import static com.bridanix.ble.begble.utils.BegProtocol.ControlCommand.setorgetNormalcmd;

public class ExtraActivity extends BaseActivity {
    private static final String TAG = ExtraActivity.class.getSimpleName();
    /**
     * Index into items of the device on the current page. Every command reads
     * items.get(n).getShortAddress() at send time, so a worker thread started before a page change
     * may use the new page's address. The left and right buttons wrap it at both ends.
     */
    private int n = 0;
    private TitleBar titleBar;
    /**
     * Its selectedPositions list is the grid selection. The handlers below clear or edit it and
     * then call notifyDataSetChanged so the cells redraw.
     */
    private GridViewAdapter adapter;
    private TextView name, right, left, currentPage, totalPage, broadcast;
    private EditText location;
    private RadioButton pb0, pb1, pb2, pb3;
    private RadioGroup extra_pb;
    private Intent intent;
    /**
     * Which of the four push buttons (0..3) is being edited. It selects the slot in pbs or PBBLE
     * and, for Pb, the address byte 3 + pbChoose passed to setPbShortAddressCmd. It is reset to 0
     * on every page change.
     */
    private int pbChoose = 0;
    /**
     * Collects bits across two answers: eight from the 0xC0 answer, then eight from the 0xC1
     * answer. The entry at index i equal to 1 means grid position i is selected. The list is
     * emptied after the 0xC1 answer is applied.
     */
    private ArrayList<Integer> integers = new ArrayList<>();
    private ArrayList<DaliAddressingItem> items = new ArrayList<>();
    /**
     * One grid position per push button, appended in the order the 0x20..0x23 answers arrive. A
     * list index stands for a button number only because the 0x20 answer clears the list and the
     * other three follow it in query order. The value 16 is what the broadcast button writes.
     */
    private ArrayList<Integer> pbs = new ArrayList<>();
    /**
     * Bytes b[3] and b[4] of each push-button answer, kept by button index and sent back unchanged
     * in that button's write, so a group change keeps the rest of the button's settings as the
     * device reported them.
     */
    private ArrayList<Byte> pbFirst = new ArrayList<>();
    private ArrayList<Byte> pbSecond = new ArrayList<>();
    /**
     * One byte per button for PbBLE devices. setBLEgroups always sends all four, so editing one
     * button resends the other three as they stand. The array is filled from b[4..7] of the
     * matching feedback frame.
     */
    private byte[] PBBLE = new byte[4];
    /**
     * A non-null timer means periodic writes are running for the current page. The left, right and
     * onDestroy paths use this to decide whether to send the closing type-6 command and cancel the
     * timer.
     */
    private Timer timer = null;
    private TimerTask task = null;
    /**
     * Shared tick counter. In the non-100..102 path, count++ % 2 makes the command type alternate
     * between 6 and 5 on successive ticks.
     */
    int count = 0;
    /**
     * Flag string of the current device. It decides which queries init() sends and which command
     * family the click handlers build.
     */
    private String type = "";
    /**
     * Read queries sent in array order by getFl and getPushButton. handelResult recognises the
     * answers by these same byte values in b[7] or b[5].
     */
    byte[] queryFl = {(byte) 0xC0, (byte) 0xC1};
    byte[] queryMs = {0x23};
    byte[] queryPb = {0x20, 0x21, 0x22, 0x23};
    /**
     * Indexed by grid position: tapping position p sends addGroupCmds[p] when p is not selected
     * and removeGroupCmds[p] when it is. For example, position 3 sends 0x63 to add and 0x73 to
     * remove. Both tables hold 16 entries.
     */
    byte[] addGroupCmds = {0x60, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F};
    byte[] removeGroupCmds = {0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};
    /**
     * Set by any grid or broadcast tap. On Exit, it adds the groupChanged and groupAll extras to
     * the intent that reopens DaliAddressingActivity.
     */
    boolean isChanged = false;
    /**
     * Shared characteristic object. Every write in this class first calls setValue on it and then
     * writeCharacteristic, so the value and the write travel together.
     */
    private BluetoothGattCharacteristic mBegCharacteristic;
    private BleService mBleService;
    /**
     * When the binding completes, mBleService is replaced by the bound service's instance. The
     * instance is initialised, the activity is finished if that reports failure, and a connection
     * is requested to the paired address read from preferences in onCreate.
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
    private String mBleDeviceName;
    private String mBleDeviceAddress;

    /**
     * Of the five actions in makeIntentFilter, only ACTION_DATA_AVAILABLE is acted on; all others
     * are ignored. A missing payload is dropped before logging.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                final byte[] data = intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA");
                if (data == null) {
                    return;
                }
                Log.e("", "data available - " + bytesToHex(data));
                System.out.println();
                // A receiver registered without a handler runs on the main thread, so handelResult
                // can touch the adapter and views directly.
                handelResult(data);
            }
        }
    };

    /**
     * Masks each byte to 0..255, then maps its high and low nibble to characters. For example,
     * 0xC1 gives v = 193, 193 >>> 4 = 12 maps to 'C', and 193 & 0x0F = 1 maps to '1', producing
     * "C1". The output is twice the input length, and an empty array gives an empty string.
     */
    private String bytesToHex(byte[] bytes) {
        final char[] aHexCode = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = aHexCode[v >>> 4];
            hexChars[j * 2 + 1] = aHexCode[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Registered in onResume and unregistered in onPause, so answers are handled only while this
     * screen is in the foreground.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        // Replaces the empty list created at declaration. The list must contain at least one
        // element, because items.get(0) is read a few lines below.
        items = intent.getParcelableArrayListExtra("items");
        setContentView(R.layout.extra_activity);
        // Taken from the activity that launched this one, so writes can go out before bindService
        // below has completed.
        mBleService = DaliAddressingActivity.instance.mBleService;
        mBegCharacteristic = DaliAddressingActivity.instance.mBegCharacteristic;
        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        GridView list = findViewById(R.id.grid);
        titleBar = findViewById(R.id.title_bar);
        broadcast = findViewById(R.id.tv_broadcast);
        extra_pb = findViewById(R.id.extra_push_button);

        location = findViewById(R.id.extra_location);
        pb0 = findViewById(R.id.pb0);
        pb1 = findViewById(R.id.pb1);
        pb2 = findViewById(R.id.pb2);
        pb3 = findViewById(R.id.pb3);

        // Pb and PbBLE show the four-button group with button 0 highlighted, which matches
        // pbChoose starting at 0.
        type = Constants.getFlag(items.get(n).getFlag());
        if (type.equals("Pb") | type.equals("PbBLE")) {
            extra_pb.setVisibility(View.VISIBLE);
            pb0.setBackgroundResource(R.drawable.pb_stoke_click);
        }
        // The broadcast button appears only for the single-selection types. Lamp hides it.
        if (type.equals("Pb") | type.equals("PbBLE") | type.equals("Sensor")) {
            broadcast.setVisibility(View.VISIBLE);
        } else {
            broadcast.setVisibility(View.INVISIBLE);
        }

        location.setText(items.get(n).getDeviceLocation());
        adapter = new GridViewAdapter(this);
        list.setAdapter(adapter);
        setTop();
        // Flags 100, 101 and 102 get a control command every 8 seconds; every other flag gets a
        // type 5/6 command every second. The same choice is repeated in setLocationCmd on every
        // page change.
        if ((items.get(n).getFlag() == 100) | (items.get(n).getFlag() == 101) | (items.get(n).getFlag() == 102)) {
            // The Handler is bound to the main thread. The TimerTask runs on the timer's thread
            // and only posts a message, so handleMessage runs on the main thread and starts a
            // separate thread for the BLE write.
            @SuppressLint("HandlerLeak") final Handler handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    if (msg.what == 1) {
                        final int result = count++ % 2;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Sends setControlCmd with 0xFE and 0x00 to whichever device
                                    // is current when the worker thread runs.
                                    mBegCharacteristic.setValue(setControlCmd(items.get(n).getShortAddress(), (byte) 0xFE, (byte) 0x00, false));
                                    // Every write in this class is followed by enabling
                                    // notifications on the same characteristic.
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            };
            // Timer(true) runs on a daemon thread. With a delay of 0, the first tick fires
            // immediately and later ticks follow every 8000 ms.
            timer = new Timer(true);
            task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            timer.schedule(task, 0, 8000);

        } else {
            @SuppressLint("HandlerLeak") final Handler handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);
                    // This local int type shadows the String field type, but only inside
                    // handleMessage.
                    int type = 0;
                    if (msg.what == 1) {
                        // With count at 0 the command type is 6, at 1 it is 5, at 2 it is 6 again,
                        // and so on. mType is captured as the final value the worker thread sends.
                        int result = count++ % 2;
                        if (result == 1) {
                            type = 5;
                        } else {
                            type = 6;
                        }
                        byte mType = (byte) type;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(setorgetNormalcmd(items.get(n).getShortAddress(), mType));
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
            timer = new Timer(true);
            task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            // The first tick is immediate, then one tick per second, so the two command types
            // alternate once a second.
            timer.schedule(task, 0, 1000);

        }
        // Caps the location text at 20 characters before it can be saved.
        location.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(20)
        });

        // On the Done action, this hides the keyboard, saves the text and shows a toast, returning
        // true to consume the action. Any other action returns false so the default editor
        // handling still happens.
        location.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    saveLocation(location.getText().toString());
                    AppToast.ShowToast("location done");
                    return true;
                }
                return false;
            }
        });
        broadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A push button's write carries its block's other bytes, read by the 0x20..0x23
                // queries; until their answers are in, nothing is sent.
                if (type.equals("Pb") && pbs.size() <= pbChoose) {
                    return;
                }
                // A broadcast tap replaces any grid selection with the broadcast highlight and
                // writes the value 16 for the current button or device.
                isChanged = true;
                adapter.selectedPositions.clear();
                adapter.notifyDataSetChanged();
                broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                // For Pb, storing 16 in the button's pbs slot lets a later tap on the same button
                // show the broadcast highlight again. The address byte is 3 + pbChoose: button 0
                // uses 3, and button 3 uses 6.
                if (type.equals("Pb")) {
                    switch (pbChoose) {
                        case 0:
                            pbs.set(0, 16);
                            mBegCharacteristic.setValue(setPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 3, pbFirst.get(pbChoose), pbSecond.get(pbChoose), (byte) 16, true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            break;
                        case 1:
                            pbs.set(1, 16);
                            mBegCharacteristic.setValue(setPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 4, pbFirst.get(pbChoose), pbSecond.get(pbChoose), (byte) 16, true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            break;
                        case 2:
                            pbs.set(2, 16);
                            mBegCharacteristic.setValue(setPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 5, pbFirst.get(pbChoose), pbSecond.get(pbChoose), (byte) 16, true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            break;
                        case 3:
                            pbs.set(3, 16);
                            mBegCharacteristic.setValue(setPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 6, pbFirst.get(pbChoose), pbSecond.get(pbChoose), (byte) 16, true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            break;
                    }
                } else if (type.equals("PbBLE")) {
                    switch (pbChoose) {
                        case 0:
                            PBBLE[0] = 16;
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setBLEgroups(PBBLE));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            break;
                        case 1:
                            PBBLE[1] = 16;
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setBLEgroups(PBBLE));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            break;
                        case 2:
                            PBBLE[2] = 16;
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setBLEgroups(PBBLE));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            break;
                        case 3:
                            PBBLE[3] = 16;
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setBLEgroups(PBBLE));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            break;
                    }
                } else {
                    // Taken for Sensor, the remaining type that shows the broadcast button. It
                    // uses fixed address byte 6 with 16 as the third argument.
                    mBegCharacteristic.setValue(setPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 6, (byte) 16, (byte) 0, (byte) 0, true));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                }
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same guard as the broadcast button. For Pb, taps are ignored until the answer
                // for the chosen button has filled its pbs slot.
                if (type.equals("Pb") && pbs.size() <= pbChoose) {
                    return;
                }
                isChanged = true;
                // indexOf returns -1 when the tapped cell is not selected. That decides between
                // select and deselect for Lamp, and between act and ignore for the
                // single-selection types.
                int index = adapter.selectedPositions.indexOf(position);
                // Any grid tap drops the broadcast highlight, including taps on Lamp pages where
                // the broadcast button is hidden.
                broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                if (type.equals("Pb") | type.equals("PbBLE") | type.equals("Sensor")) {
                    // Single selection: a tap on the cell that is already selected does nothing
                    // and sends nothing. A tap on another cell replaces the selection and writes
                    // that position.
                    if (index < 0) {
                        adapter.selectedPositions.clear();
                        adapter.selectedPositions.add(position);
                        ((GridItemView) view).display(true);
                        adapter.notifyDataSetChanged();
                        // The tapped position is written as the button's value and stored in pbs,
                        // so switching buttons and back restores it.
                        if (type.equals("Pb")) {
                            switch (pbChoose) {
                                case 0:
                                    pbs.set(0, position);
                                    mBegCharacteristic.setValue(setPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 3, pbFirst.get(pbChoose), pbSecond.get(pbChoose), (byte) position, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    break;
                                case 1:
                                    pbs.set(1, position);
                                    mBegCharacteristic.setValue(setPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 4, pbFirst.get(pbChoose), pbSecond.get(pbChoose), (byte) position, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    break;
                                case 2:
                                    pbs.set(2, position);
                                    mBegCharacteristic.setValue(setPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 5, pbFirst.get(pbChoose), pbSecond.get(pbChoose), (byte) position, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    break;
                                case 3:
                                    pbs.set(3, position);
                                    mBegCharacteristic.setValue(setPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 6, pbFirst.get(pbChoose), pbSecond.get(pbChoose), (byte) position, true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    break;
                            }

                        } else if (type.equals("PbBLE")) {
                            // The position is cast to byte into the chosen PBBLE slot, and all
                            // four slots are sent, as in the broadcast path.
                            switch (pbChoose) {
                                case 0:
                                    PBBLE[0] = (byte) position;
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setBLEgroups(PBBLE));
                                    Log.e(TAG, "data send - " + bytesToHex( BegProtocol.ControlCommand.setBLEgroups(PBBLE)));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    break;
                                case 1:
                                    PBBLE[1] = (byte) position;
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setBLEgroups(PBBLE));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    break;
                                case 2:
                                    PBBLE[2] = (byte) position;
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setBLEgroups(PBBLE));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    break;
                                case 3:
                                    PBBLE[3] = (byte) position;
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setBLEgroups(PBBLE));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    break;
                            }
                        } else {
                            // For Sensor, the position goes in the third argument with fixed
                            // address byte 6. pbs and PBBLE are not involved.
                            mBegCharacteristic.setValue(setPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 6, (byte) position, (byte) 0, (byte) 0, true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        }
                    }
                } else if (type.equals("Lamp")) {
                    // Lamp allows several selected cells. Each tap flips one membership and sends
                    // a single remove or add command for that position.
                    if (index > -1) {
                        // index is an int, so remove(index) drops the list entry at that index,
                        // which is where the tapped position was found.
                        adapter.selectedPositions.remove(index);
                        ((GridItemView) view).display(false);
                        //执行删除组操作
                        mBegCharacteristic.setValue(setFlShortAddressCmd(items.get(n).getShortAddress(), removeGroupCmds[position], true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    } else {
                        adapter.selectedPositions.add(position);
                        ((GridItemView) view).display(true);
                        //执行添加组操作
                        mBegCharacteristic.setValue(setFlShortAddressCmd(items.get(n).getShortAddress(), addGroupCmds[position], true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    }
                }
            }
        });
        left = findViewById(R.id.left);
        right = findViewById(R.id.right);
        name = findViewById(R.id.extra_device_name);
        currentPage = findViewById(R.id.current_page);
        totalPage = findViewById(R.id.total_page);
        name.setText(items.get(n).getDeviceType());
        currentPage.setText("1");
        // The page indicator is one-based: currentPage shows n + 1 out of items.size().
        totalPage.setText(String.valueOf(items.size()));
        left.setBackgroundResource(R.drawable.left46);
        right.setBackgroundResource(R.drawable.right65);
        // Next page. This stops the running timer after a final type-6 command, advances n,
        // restarts the periodic writes for the new device, updates the views and resets button 0.
        // init() then queries the new device's state.
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timer != null) {
                    mBegCharacteristic.setValue(setorgetNormalcmd(items.get(n).getShortAddress(), (byte) 6));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    timer.cancel();
                    timer = null;
                }
                // Wraps past the end. For example, with 3 items and n = 2, n becomes 3, and 3 + 1
                // > 3 resets it to 0.
                n++;
                if (n + 1 > items.size()) {
                    n = 0;
                }
                // type must be refreshed before init() so that the queries match the new device.
                // setLocationCmd reads the flag from items directly.
                type = Constants.getFlag(items.get(n).getFlag());
                setLocationCmd();
                if (type.equals("Pb") | type.equals("PbBLE")) {
                    extra_pb.setVisibility(View.VISIBLE);
                    refreshPB();
                    pb0.setBackgroundResource(R.drawable.pb_stoke_click);
                    pbChoose = 0;
                } else {
                    extra_pb.setVisibility(View.INVISIBLE);
                }
                if (type.equals("Pb") | type.equals("PbBLE") | type.equals("Sensor")) {
                    broadcast.setVisibility(View.VISIBLE);
                } else {
                    broadcast.setVisibility(View.INVISIBLE);
                }
                currentPage.setText(String.valueOf(n + 1));
                name.setText(items.get(n).getDeviceType());
                location.setText(items.get(n).getDeviceLocation());
                // The old page's selection is cleared here. The new device's state arrives later
                // through handelResult.
                adapter.selectedPositions.clear();
                adapter.notifyDataSetChanged();
                init();
            }
        });
        // Previous page. It follows the same steps as the right button, in the opposite direction.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timer != null) {
                    mBegCharacteristic.setValue(setorgetNormalcmd(items.get(n).getShortAddress(), (byte) 6));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    timer.cancel();
                    timer = null;
                }
                n--;
                // Wraps below zero. For example, n = 0 becomes -1, and -1 + 1 < 1 sets n to
                // items.size() - 1.
                if (n + 1 < 1) {
                    n = items.size() - 1;
                }
                type = Constants.getFlag(items.get(n).getFlag());
                setLocationCmd();

                if (type.equals("Pb") | type.equals("PbBLE")) {
                    extra_pb.setVisibility(View.VISIBLE);
                    refreshPB();
                    pb0.setBackgroundResource(R.drawable.pb_stoke_click);
                    pbChoose = 0;

                } else {
                    extra_pb.setVisibility(View.INVISIBLE);
                }
                if (type.equals("Pb") | type.equals("PbBLE") | type.equals("Sensor")) {
                    broadcast.setVisibility(View.VISIBLE);
                } else {
                    broadcast.setVisibility(View.INVISIBLE);
                }
                currentPage.setText(String.valueOf(n + 1));
                name.setText(items.get(n).getDeviceType());
                location.setText(items.get(n).getDeviceLocation());
                adapter.selectedPositions.clear();
                adapter.notifyDataSetChanged();
                init();

            }
        });
        // Switching to button 0 restores its stored selection and the broadcast highlight for 16.
        // The pbs.size() check skips the restore for Pb until that button's answer has arrived.
        // For other types, only the highlight changes.
        pb0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPB();
                pb0.setBackgroundResource(R.drawable.pb_stoke_click);
                pbChoose = 0;
                if (type.equals("Pb") && pbs.size() > 0) {
                    adapter.selectedPositions.clear();
                    adapter.selectedPositions.add(pbs.get(0));
                    adapter.notifyDataSetChanged();
                    if (pbs.get(0) == 16) {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                    } else {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                    }
                } else if (type.equals("PbBLE")) {
                    adapter.selectedPositions.clear();
                    adapter.selectedPositions.add((int) PBBLE[0]);
                    adapter.notifyDataSetChanged();
                    if (PBBLE[0] == 16) {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                    } else {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                    }
                }


            }
        });
        // Same as button 0, for slot 1.
        pb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPB();
                pb1.setBackgroundResource(R.drawable.pb_stoke_click);
                pbChoose = 1;
                if (type.equals("Pb") && pbs.size() > 1) {
                    adapter.selectedPositions.clear();
                    adapter.selectedPositions.add(pbs.get(1));
                    adapter.notifyDataSetChanged();
                    if (pbs.get(1) == 16) {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                    } else {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                    }
                } else if (type.equals("PbBLE")) {
                    adapter.selectedPositions.clear();
                    adapter.selectedPositions.add((int) PBBLE[1]);
                    adapter.notifyDataSetChanged();
                    if (PBBLE[1] == 16) {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                    } else {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                    }

                }
            }
        });
        // Same as button 0, for slot 2.
        pb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPB();
                pb2.setBackgroundResource(R.drawable.pb_stoke_click);
                pbChoose = 2;
                if (type.equals("Pb") && pbs.size() > 2) {
                    adapter.selectedPositions.clear();
                    adapter.selectedPositions.add(pbs.get(2));
                    adapter.notifyDataSetChanged();
                    if (pbs.get(2) == 16) {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                    } else {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                    }
                } else if (type.equals("PbBLE")) {
                    adapter.selectedPositions.clear();
                    adapter.selectedPositions.add((int) PBBLE[2]);
                    adapter.notifyDataSetChanged();
                    if (PBBLE[2] == 16) {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                    } else {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                    }
                }
            }
        });
        // Same as button 0, for slot 3.
        pb3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPB();
                pb3.setBackgroundResource(R.drawable.pb_stoke_click);
                pbChoose = 3;
                if (type.equals("Pb") && pbs.size() > 3) {
                    adapter.selectedPositions.clear();
                    adapter.selectedPositions.add(pbs.get(3));
                    adapter.notifyDataSetChanged();
                    if (pbs.get(3) == 16) {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                    } else {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                    }
                } else if (type.equals("PbBLE")) {
                    adapter.selectedPositions.clear();
                    adapter.selectedPositions.add((int) PBBLE[3]);
                    adapter.notifyDataSetChanged();
                    if (PBBLE[3] == 16) {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                    } else {
                        broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                    }
                }
            }
        });
        // Queries the first device's state, then binds to BleService so the service connection can
        // replace mBleService.
        init();
        Intent gattServiceIntent = new Intent(this, BleService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
        mBroadcastReceiver.onReceive(this, intent);
        mBleService.sendBroadcast(intent);
    }


    /**
     * Repeats the timer setup from onCreate for the device now at n and overwrites the timer and
     * task fields. The left and right handlers cancel the previous timer before calling this.
     */
    private void setLocationCmd() {
        if ((items.get(n).getFlag() == 100) | (items.get(n).getFlag() == 101) | (items.get(n).getFlag() == 102)) {
            @SuppressLint("HandlerLeak") final Handler handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    if (msg.what == 1) {
                        final int result = count++ % 2;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(setControlCmd(items.get(n).getShortAddress(), (byte) 0xFE, (byte) 0x00, false));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(1000);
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
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            timer.schedule(task, 0, 8000);
        } else {
            @SuppressLint("HandlerLeak") final Handler handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);
                    int type = 0;
                    if (msg.what == 1) {
                        int result = count++ % 2;
                        if (result == 1) {
                            type = 5;
                        } else {
                            type = 6;
                        }
                        byte mType = (byte) type;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mBegCharacteristic.setValue(setorgetNormalcmd(items.get(n).getShortAddress(), mType));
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
            timer = new Timer(true);
            task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            timer.schedule(task, 0, 1000);
        }
    }

    /**
     * Puts all four buttons back to the unselected style. Each caller then highlights the one it
     * chose.
     */
    private void refreshPB() {
        pb0.setBackgroundResource(R.drawable.pb_stoke);
        pb1.setBackgroundResource(R.drawable.pb_stoke);
        pb2.setBackgroundResource(R.drawable.pb_stoke);
        pb3.setBackgroundResource(R.drawable.pb_stoke);
    }

    //save the data if location change
    private void saveLocation(String location1) {
        // Entries of "?" or an empty string are not saved. Otherwise the stored list for the
        // paired address is rebuilt entry by entry, copying every field. Only the entry whose
        // ShortAdd equals the current item's short address gets the text from the location field.
        if ((location.getText().toString().equals("?") | location.getText().toString().equals(""))) {
        } else {
            new ArrayList<>();
            List<DeviceList> devices = new ArrayList<>();
            List<DeviceList> deviceList = DataSet.getDeviceDataResult(mBleDeviceAddress);
            if (deviceList.size() > 0) {
                for (DeviceList obj : deviceList) {
                    DeviceList newDevice = new DeviceList();
                    newDevice.SerialID = obj.SerialID;
                    newDevice.ShortAdd = obj.ShortAdd;
                    newDevice.DeviceType = obj.DeviceType;
                    newDevice.Location = items.get(n).getShortAddress() == obj.ShortAdd ? location.getText().toString() : obj.Location;
                    newDevice.Group = obj.Group;
                    newDevice.flag = obj.flag;
                    newDevice.typeId = obj.typeId;
                    devices.add(newDevice);
                }
            }
            // The old list for this address is removed before the new one is added, so the stored
            // list is replaced rather than duplicated. An empty stored list is replaced by an
            // empty list.
            DataSet.removeDeviceDataResult(mBleDeviceAddress);
            DataSet.addDeviceDataResult(mBleDeviceAddress, devices);
        }
    }

    /**
     * Sends the read queries that match the current type. A type outside these four cases sends
     * nothing.
     */
    private void init() {
        switch (type) {
            case "Lamp":
                getFl();
                break;
            case "Pb":
                getPushButton();
                break;
            case "Sensor":
                getMultiSensor();
                break;
            case "PbBLE":
                getBLEPB();
                break;
        }
    }


    private void getFl() {
        // Runs 200 ms later on the looper of the thread that calls it. Both queries go out in
        // array order, 80 ms apart, so the 0xC0 answer can fill the first eight entries of
        // integers before the 0xC1 answer completes them.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    //操作灯，发送查询命令，然后接收
                    for (byte query : queryFl) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getFlShortAddressCmd(items.get(n).getShortAddress(), query));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }, 200);
    }

    private void getBLEPB() {
        // A single read whose answer is parsed by the CONTROL_CMD_FEEDBACK_HEADER branch of
        // handelResult, which fills all four PBBLE slots.
        new Handler().postDelayed(new Runnable() {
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
        }, 200);
    }

    private void getMultiSensor() {
        // Sends the single 0x23 query for the current device. The answer is matched in
        // handelResult.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(items.get(n).getShortAddress(), (byte) 0x23));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }, 200);


    }

    private void getPushButton() {
        // Sends the four queries 0x20..0x23, 80 ms apart. The order matters because handelResult
        // clears the push-button lists on the 0x20 answer and appends the next three answers in
        // arrival order.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    for (byte query : queryPb) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(items.get(n).getShortAddress(), query));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }, 200);
    }

    /**
     * Frames shorter than 8 bytes are dropped. Two frame families are handled.
     * CONTROL_CMD_FEEDBACK_HEADER followed by 06 01 0B carries the four PBBLE values.
     * DALI_CMD_FEEDBACK_HEADER with b[2] == 2 carries query answers, matched first on b[7] and
     * only then on b[5]. Because b[7] is tested first, a frame with 0x20..0x23 in b[7] is always
     * treated as a push-button answer.
     */
    private void handelResult(byte[] b) {
        if (b == null || b.length < 8) {
            return;
        }
        if (b[0] == BegProtocol.CONTROL_CMD_FEEDBACK_HEADER && b[1] == 0x06 && b[2] == 0x01 && b[3] == 0x0B) {
            // pbs is cleared and the grid shows b[4], button 0's value, which matches pbChoose
            // being 0 after a page change.
            pbs.clear();
            adapter.selectedPositions.clear();
            adapter.selectedPositions.add((int) b[4]);
            PBBLE[0] = b[4];
            PBBLE[1] = b[5];
            PBBLE[2] = b[6];
            PBBLE[3] = b[7];

            adapter.notifyDataSetChanged();
            if (b[4] == 16) {
                broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
            } else {
                broadcast.setBackgroundResource(R.drawable.circle_broadcast);
            }
        } else if (b[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && b[2] == 0x02) {
            // The 0x20 answer starts a fresh set for this device. The old per-button lists are
            // emptied, button 0's position b[5] becomes the selection, and b[3] and b[4] are kept
            // for its later write.
            if (b[7] == (byte) 0x20) {
                pbs.clear();
                pbFirst.clear();
                pbSecond.clear();
                adapter.selectedPositions.clear();
                adapter.selectedPositions.add((int) b[5]);
                pbs.add((int) b[5]);
                pbFirst.add(b[3]);
                pbSecond.add(b[4]);
                adapter.notifyDataSetChanged();
                if (b[5] == 16) {
                    broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                } else {
                    broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                }
            } else if (b[7] == (byte) 0x21) {
                // The 0x21..0x23 answers only append; their list index is fixed by arrival order
                // after the 0x20 answer.
                pbs.add((int) b[5]);
                pbFirst.add(b[3]);
                pbSecond.add(b[4]);
            } else if (b[7] == (byte) 0x22) {
                pbs.add((int) b[5]);
                pbFirst.add(b[3]);
                pbSecond.add(b[4]);
            } else if (b[7] == (byte) 0x23) {
                pbs.add((int) b[5]);
                pbFirst.add(b[3]);
                pbSecond.add(b[4]);
            } else if (b[5] == (byte) 0x23) {
                // Shows the single selected position carried in b[3], with the broadcast highlight
                // when it equals 16.
                adapter.selectedPositions.clear();
                adapter.selectedPositions.add((int) b[3]);
                adapter.notifyDataSetChanged();
                if (b[3] == 16) {
                    broadcast.setBackgroundResource(R.drawable.circle_broadcast_enter);
                } else {
                    broadcast.setBackgroundResource(R.drawable.circle_broadcast);
                }
            } else if (b[5] == (byte) 0xC0) {
                // First half of the Lamp membership. The selection is cleared and the eight bits
                // of b[3] are appended to integers, least significant bit first.
                adapter.selectedPositions.clear();
                byte[] set = hex2Byte(b[3] & 0xFF);
                for (byte x : set) {
                    integers.add(Integer.valueOf(x));
                }
            } else if (b[5] == (byte) 0xC1) {
                // Second half: eight more bits are appended, and each index holding 1 becomes
                // selected. For example, a 0xC0 answer with b[3] = 0x05 and a 0xC1 answer with
                // b[3] = 0x01 select positions 0, 2 and 8. If no 0xC0 answer came first, the 0xC1
                // bits land on positions 0..7.
                byte[] set = hex2Byte(b[3] & 0xFF);
                for (byte x : set) {
                    integers.add(Integer.valueOf(x));
                }
                for (int i = 0; i < integers.size(); i++) {
                    if (integers.get(i) == 1) {
                        adapter.selectedPositions.add(i);
                    }
                }
                integers.clear();
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Scans from the end for the last non-zero byte and returns the byte just before it. For
     * example, {0x12, 0x34, 0, 0} returns 0x12. An empty or all-zero array returns 0.
     */
    private byte resultData(byte[] data) {
        byte queryType = 0;
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] != 0) {
                queryType = data[i - 1];
                break;
            }
        }
        return queryType;
    }

    /**
     * Splits the low eight bits of hex into one 0/1 byte each, least significant bit at index 0.
     * For example, 0xA5 (165) gives 165/128 = 1 at index 7, then 0, 1, 0, 0, 1, 0, 1 down to index
     * 0. handelResult passes b[3] & 0xFF, so the input stays within 0..255.
     */
    public static byte[] hex2Byte(int hex) {

        byte bytes[] = new byte[8];
        bytes[7] = (byte) (hex / 128);
        bytes[6] = (byte) (hex % 128 / 64);
        bytes[5] = (byte) (hex % 64 / 32);
        bytes[4] = (byte) (hex % 32 / 16);
        bytes[3] = (byte) (hex % 16 / 8);
        bytes[2] = (byte) (hex % 8 / 4);
        bytes[1] = (byte) (hex % 4 / 2);
        bytes[0] = (byte) (hex % 2);

        return bytes;
    }

    /**
     * Exit reopens DaliAddressingActivity, passing the change flags only when a grid or broadcast
     * tap happened, and finishes this screen.
     */
    private void setTop() {
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));
        titleBar.setLeftText("Exit");
        titleBar.setLeftTextColor(Color.WHITE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExtraActivity.this, com.bridanix.ble.begble.activity.DaliAddressingActivity.class);
                if (isChanged) {
                    intent.putExtra("groupChanged", true);
                    intent.putExtra("groupAll", true);
                }
                startActivity(intent);
                finish();
            }
        });
        titleBar.setTitle("Grouping Wizard");
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);
        titleBar.setActionTextColor(Color.WHITE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume, because onPause unregisters it.
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * If periodic writes are still running, this sends the final type-6 command for the current
     * device and stops them, then unbinds from the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            mBegCharacteristic.setValue(setorgetNormalcmd(items.get(n).getShortAddress(), (byte) 6));
            mBleService.writeCharacteristic(mBegCharacteristic);
            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            timer.cancel();
            timer = null;
        }
        unbindService(mServiceConnection);
        mBleService = null;
    }
}
