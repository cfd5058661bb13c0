/*
 * Edits the parameters of one device, identified by the short address of the item passed in the
 * launching intent, over a Bluetooth LE characteristic. LoadData splits the product's flat
 * parameter list into titled groups (mGroup) and their child lists (mChild) for an expandable
 * list. handelResult writes device answers into fixed positions of those child lists, and
 * sendAllParameter reads the same positions back to build write frames, so both depend on the
 * group and child order the product list defines. Reads go out as a burst of query frames and
 * answers return asynchronously as broadcasts parsed one frame at a time. Writes run on a
 * background thread between start and stop frames, with isSending and isTransmitting deciding when
 * the UI unlocks.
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
import com.bridanix.ble.begble.adapter.MultiSensorAdapter;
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

public class MultiSensorActivity extends BaseActivity implements MultiSensorAdapter.AnimationFinishedListener,
        DaliStackProcessTask.DaliStackProcessTaskListener, CustomDialog.OnDialogCloseListener, DialogSave.OnDialogSaveListener, DialogLoad.OnDialogLoadListener,
        SwitchAsIos.AnimationListener {

    /**
     * Log tag for the Log calls here; its text comes from DeviceDeatilActivity, so this screen's
     * log lines appear under that class's simple name.
     */
    private static final String TAG = DeviceDeatilActivity.class.getSimpleName();

    /**
     * Device being edited, read from the "mposition" extra. Its short address goes into the
     * command and query frames built here, and its device type becomes the title. It is handed
     * back to DaliAddressingActivity when groupChanged is set.
     */
    protected DaliAddressingItem item;

    /**
     * Expandable list of mGroup headers with mChild rows; handelResult re-attaches mAdapter to it
     * after each accepted answer so the rows show the new values.
     */
    protected ExpandableListView mGridView;
    private MultiSensorAdapter mAdapter;

    private FloatingActionMenu mActionMenu;
    private PlusFloatingActionButton mPlusButton;
    private FloatingActionButton mSaveButton, mLoadButton;

    /**
     * Created in onCreate on the main thread; enableUi posts runnableUi through it, so the list
     * and floating buttons are re-enabled on that thread.
     */
    private android.os.Handler viewHandler = null;

    /**
     * Set by the write thread once the parameter with id 3 has been sent; the title-bar back
     * action and the back key then pass the item back to DaliAddressingActivity along with this
     * flag.
     */
    protected boolean groupChanged = false;

    /**
     * Service used for the writes. It is first copied from DaliAddressingActivity.instance, then
     * replaced when the bind completes, and set to null on disconnect and in onDestroy, which is
     * why the delayed query runnables check it before writing.
     */
    protected BleService mBleService;
    private BleService mService;
    /**
     * One characteristic carries every frame: each write in this class sets its value right before
     * writeCharacteristic, and a write type set on it stays for later writes.
     */
    protected BluetoothGattCharacteristic mBegCharacteristic;

    /**
     * Flat parameter list of the product in the order DataSet returns it, header entries with id
     * -1 included. The lists in mChild hold these same objects, so a value changed through either
     * view is seen by both.
     */
    protected List<Parameter> mParameters;

    private Map<Integer, TransParameter> mReadParameterMap;
    private Boolean parseReadParameterMap = false;

    /**
     * Product record looked up by its key in init; its id selects the parameter list in LoadData,
     * and it tags saved and loaded configurations.
     */
    protected Product mProduct;

    private ProgressBar mProgress;
    private ValueAnimator mAnimator;

    /**
     * Progress squares laid over the transmit and receive buttons while a transfer runs; each is
     * reset, shown and animated at the start and hidden by a delayed runnable.
     */
    private SquareProgress mTransmitProgress;
    private SquareProgress mReceiveProgress;
    /**
     * Row view and parameter of the last single send from the list; cleared when a transfer
     * finishes or the adapter reports its animation done.
     */
    private ClickedViewHolder mLastClickedViewHolder;

    private DaliStackProcessTask mDaliStackProcessTask;

    /**
     * Guards LoadData so it runs once per instance: LoadData appends to mGroup, so running it
     * again in a later onResume would add every group a second time.
     */
    private volatile boolean isLoaded = false;
    /**
     * Set when a transfer starts and by every frame handelResult receives; cleared by the delayed
     * resets after transmit and receive and by onAnimationFinished. The value it holds when
     * finishProgress runs is what the progress square gets.
     */
    protected volatile boolean isTransmitting = false;
    /** True while sendAllParameter's thread still writes; the transmit timer waits for it. */
    private volatile boolean isSending = false;

    private int partNumber;
    private double softwareVersion;

    private String mBleDeviceName, mBleDeviceAddress;
    private Handler mHandler = new Handler();

    private boolean mConnectedFlag = false;
    private boolean mDaliInitAddress = false;
    /**
     * Kinds of user action behind the current exchange; the receive button and single sends from
     * the list store theirs in mClickType.
     */
    private static final int CLICK_TYPE_INVALID = -1;
    private static final int CLICK_TYPE_TRANSMIT = 0;
    private static final int CLICK_TYPE_RECEIVE = 1;
    private static final int CLICK_TYPE_GRID = 2;

    private volatile int mClickType = CLICK_TYPE_INVALID;

    /**
     * Launching intent, kept so the receiver can be run on it and it can be sent again as a
     * broadcast after reads and writes.
     */
    private Intent intent;
    /**
     * Raw payload of the last data broadcast, stored alongside the parse in handelResult.
     */
    private byte[] data;

    private DeviceDetailListAdapter deviceDetailListAdapter;

    /**
     * Timer repeating the identify command while the location switch is on. A cancelled
     * java.util.Timer cannot be scheduled again, so each switch-on builds a new one; onDestroy
     * cancels the current one.
     */
    private Timer timer = null;
    private TimerTask task = null;

    @SuppressWarnings("unused")
    private ImageButton mTransmitButton, mReceiveButton;
    private List<Product> productList;

    /**
     * Entry animation played on the transmit and receive progress squares when a transfer starts.
     */
    private Animation mProgressAnimation;

    /**
     * Translated group titles in list order; handelResult and sendAllParameter address groups
     * purely by position 0 to 4 in this list.
     */
    protected List<String> mGroup;
    /**
     * Group title to its child parameters. It is keyed by translated text, so two headers with the
     * same translated name would share one entry, the later list replacing the earlier while
     * mGroup holds the title twice.
     */
    protected HashMap<String, List<Parameter>> mChild;

    /**
     * Shown when the link drops. OK leaves for MainActivity and closes this screen; Cancel only
     * dismisses the dialog, leaving this screen open without a connection.
     */
    private void setDisconnectDialog() {
        final MostDialog mostDialog = new MostDialog(MultiSensorActivity.this);
        View layout = LayoutInflater.from(MultiSensorActivity.this).inflate(R.layout.activity_new_scene, null);
        mostDialog.setView(layout);
        mostDialog.show();

        TextView reconnect = (TextView) layout.findViewById(R.id.tv_no_device);
        // Dialog text comes from DataSet.Translate keys, so the wording follows the app's language
        // table.
        reconnect.setText(DataSet.Translate("LNG_DLG_RECONNECT"));

        TextView prompt = (TextView) layout.findViewById(R.id.no_avialable_device);
        prompt.setText(DataSet.Translate("LNG_DLG_RECONNECT_ALERT"));

        TextView confirm = (TextView) layout.findViewById(R.id.btn_confirm);
        confirm.setText(DataSet.Translate("LNG_DLG_OK"));
        TextView cancel = (TextView) layout.findViewById(R.id.btn_cancel);
        cancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostDialog.dismiss();
                Intent intent = new Intent(MultiSensorActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostDialog.dismiss();
            }
        });
    }


    /**
     * Bound in onCreate. On connect it swaps mBleService for the bound instance, initialises it
     * and connects to the paired address read from preferences.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            // finish() only asks for the activity to close; the method goes on and still calls
            // connect on this service.
            if (!mBleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            mBleService.connect(mBleDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the field null, the delayed query runnables return before writing.
            mBleService = null;
        }
    };

    // Returns the byte before the last non-zero byte, which holds the query command of the answer
    protected byte resultData(byte[] data) {
        // Scans from the end past trailing zero padding. Example {h, a, 0x02, v, v, v, 0x23, 0x01,
        // 0, 0} stops at index 7 (0x01) and returns index 6, 0x23. If the byte after the code is
        // itself zero, the scan lands on the code and returns the byte before it. An all-zero
        // array, or one whose only non-zero byte is at index 0, yields 0, which matches no case in
        // handelResult.
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] != 0) {
                return i > 0 ? data[i - 1] : 0;
            }
        }
        return 0;
    }

    /**
     * Parses one answer frame into the child lists. A frame counts only with at least six bytes,
     * the feedback header at index 0 and 0x02 at index 2; the code from resultData picks the rows
     * and bytes 3 to 5 carry data. It assumes at least five groups, with group 1 holding 16 rows,
     * group 3 holding 17 and group 4 holding 16, or an IndexOutOfBoundsException follows. An
     * accepted frame with an unhandled code changes no row but still re-attaches the adapter.
     */
    protected void handelResult(byte[] value) {
        // Set before the frame is checked, so even a rejected frame marks a transfer as running
        // until a timer or onAnimationFinished clears it.
        isTransmitting = true;

        if (value != null && value.length >= 6 && value[0] == BegProtocol.DALI_CMD_FEEDBACK_HEADER && value[2] == 0x02) {
            switch (resultData(value)) {
                case 0x21:
                    // Masked to 0..255, so a byte 0xC8 is stored as 200 rather than -56.
                    mChild.get(mGroup.get(2)).get(0).Value = value[3] & 0xff;
                    break;
                case 0x23:
                    Log.e("enter once", "");
                    // Unmasked, as in the other single-byte cases: bytes from 0x80 upward are
                    // stored as negative numbers.
                    mChild.get(mGroup.get(0)).get(0).Value = value[3];
                    break;
                case 0x24:
                    // One answer fills two rows of group 1; the write for ids 4 and 41 sends these
                    // same two rows together.
                    mChild.get(mGroup.get(1)).get(0).Value = value[3];
                    mChild.get(mGroup.get(1)).get(2).Value = value[4];
                    break;
                case 0x25:
                    // High byte signed, low byte masked: 0x01,0x2C gives 256 + 44 = 300, while a
                    // high byte of 0xFF makes the result negative. The writes for ids 5, 6 and 9
                    // split a value back with /256 and %256.
                    mChild.get(mGroup.get(1)).get(1).Value = value[3] * 256 + (value[4] & 0xff);
                    break;
                case 0x26:
                    mChild.get(mGroup.get(1)).get(4).Value = value[3] * 256 + (value[4] & 0xff);
                    break;
                case 0x27:
                    // Turns a step byte into a list index: 0 gives 0, 5 gives 1, then each further
                    // 10 adds one, so 60 gives 7 and 100 gives 11. A byte not in the table leaves
                    // the row as it was. The write for id 7 maps indexes 1 to 11 back to 5 to 100.
                    switch (value[3]){
                        case 0:
                            mChild.get(mGroup.get(1)).get(6).Value = 0;
                            break;
                        case 5:
                            mChild.get(mGroup.get(1)).get(6).Value = 1;
                            break;
                        case 10:
                            mChild.get(mGroup.get(1)).get(6).Value = 2;
                            break;
                        case 20:
                            mChild.get(mGroup.get(1)).get(6).Value = 3;
                            break;
                        case 30:
                            mChild.get(mGroup.get(1)).get(6).Value = 4;
                            break;
                        case 40:
                            mChild.get(mGroup.get(1)).get(6).Value = 5;
                            break;
                        case 50:
                            mChild.get(mGroup.get(1)).get(6).Value = 6;
                            break;
                        case 60:
                            mChild.get(mGroup.get(1)).get(6).Value = 7;
                            break;
                        case 70:
                            mChild.get(mGroup.get(1)).get(6).Value = 8;
                            break;
                        case 80:
                            mChild.get(mGroup.get(1)).get(6).Value = 9;
                            break;
                        case 90:
                            mChild.get(mGroup.get(1)).get(6).Value = 10;
                            break;
                        case 100:
                            mChild.get(mGroup.get(1)).get(6).Value = 11;
                            break;
                    }
                    break;
                case 0x28:
                    // Filled together from bytes 3 and 4; the writes for ids 8 and 81 send these
                    // two rows as one frame.
                    mChild.get(mGroup.get(1)).get(7).Value = value[3];
                    mChild.get(mGroup.get(1)).get(8).Value = value[4];
                    break;
                case 0x29:
                    // Same as 0x25: the low byte is masked, so 0x01,0x80 gives 256 + 128 = 384.
                    mChild.get(mGroup.get(1)).get(9).Value = value[3]*256 + (value[4] & 0xff);
                    break;
                case 0x2A:
                    mChild.get(mGroup.get(1)).get(10).Value = value[3];
                    break;
                case 0x2B:
                    // Same step table as answer 0x27, applied separately to byte 3 (row 11) and
                    // byte 4 (row 12), with an extra step 101 as index 12; the write for ids 11
                    // and 111 converts both indexes back, 12 into 101.
                    switch (value[3]){
                        case 0:
                            mChild.get(mGroup.get(1)).get(11).Value = 0;
                            break;
                        case 5:
                            mChild.get(mGroup.get(1)).get(11).Value = 1;
                            break;
                        case 10:
                            mChild.get(mGroup.get(1)).get(11).Value = 2;
                            break;
                        case 20:
                            mChild.get(mGroup.get(1)).get(11).Value = 3;
                            break;
                        case 30:
                            mChild.get(mGroup.get(1)).get(11).Value = 4;
                            break;
                        case 40:
                            mChild.get(mGroup.get(1)).get(11).Value = 5;
                            break;
                        case 50:
                            mChild.get(mGroup.get(1)).get(11).Value = 6;
                            break;
                        case 60:
                            mChild.get(mGroup.get(1)).get(11).Value = 7;
                            break;
                        case 70:
                            mChild.get(mGroup.get(1)).get(11).Value = 8;
                            break;
                        case 80:
                            mChild.get(mGroup.get(1)).get(11).Value = 9;
                            break;
                        case 90:
                            mChild.get(mGroup.get(1)).get(11).Value = 10;
                            break;
                        case 100:
                            mChild.get(mGroup.get(1)).get(11).Value = 11;
                            break;
                        // Step 101 appears only in the two 0x2B tables; as a byte literal it is
                        // plain 101, inside byte range.
                        case (byte)101:
                            mChild.get(mGroup.get(1)).get(11).Value = 12;
                            break;
                    }
                    switch (value[4]){
                        case 0:
                            mChild.get(mGroup.get(1)).get(12).Value = 0;
                            break;
                        case 5:
                            mChild.get(mGroup.get(1)).get(12).Value = 1;
                            break;
                        case 10:
                            mChild.get(mGroup.get(1)).get(12).Value = 2;
                            break;
                        case 20:
                            mChild.get(mGroup.get(1)).get(12).Value = 3;
                            break;
                        case 30:
                            mChild.get(mGroup.get(1)).get(12).Value = 4;
                            break;
                        case 40:
                            mChild.get(mGroup.get(1)).get(12).Value = 5;
                            break;
                        case 50:
                            mChild.get(mGroup.get(1)).get(12).Value = 6;
                            break;
                        case 60:
                            mChild.get(mGroup.get(1)).get(12).Value = 7;
                            break;
                        case 70:
                            mChild.get(mGroup.get(1)).get(12).Value = 8;
                            break;
                        case 80:
                            mChild.get(mGroup.get(1)).get(12).Value = 9;
                            break;
                        case 90:
                            mChild.get(mGroup.get(1)).get(12).Value = 10;
                            break;
                        case 100:
                            mChild.get(mGroup.get(1)).get(12).Value = 11;
                            break;
                        case (byte)101:
                            mChild.get(mGroup.get(1)).get(12).Value = 12;
                            break;
                    }
                    break;
                case 0x2C:
                    // Each data byte is split into two rows, ones from the low nibble and tens
                    // from the high nibble: 0x59 (89) gives 89 % 16 = 9 and 89 / 16 = 5. Bytes
                    // from 0x80 up are negative in Java, so both parts come out negative for them.
                    // The write for ids 12 and 121 to 125 rebuilds each byte as tens * 16 + ones.
                    mChild.get(mGroup.get(3)).get(0).Value = value[3]%16; //1
                    mChild.get(mGroup.get(3)).get(1).Value = value[3]/16; //10
                    mChild.get(mGroup.get(3)).get(2).Value = value[4]%16; //1
                    mChild.get(mGroup.get(3)).get(3).Value = value[4]/16; //10
                    mChild.get(mGroup.get(3)).get(4).Value = value[5]%16; //1
                    mChild.get(mGroup.get(3)).get(5).Value = value[5]/16; //10
                    break;
                case 0x2D:
                    // Rows 6 to 11 of group 3 with the same nibble split as answer 0x2C; the write
                    // for ids 13 and 131 to 135 rebuilds them.
                    mChild.get(mGroup.get(3)).get(6).Value = value[3]%16; //1
                    mChild.get(mGroup.get(3)).get(7).Value = value[3]/16; //10
                    mChild.get(mGroup.get(3)).get(8).Value = value[4]%16; //1
                    mChild.get(mGroup.get(3)).get(9).Value = value[4]/16; //10
                    mChild.get(mGroup.get(3)).get(10).Value = value[5]%16; //1
                    mChild.get(mGroup.get(3)).get(11).Value = value[5]/16; //10
                    break;
                case 0x2E:
                    // Only the low nibble of byte 5 is kept, in row 16; the write for ids 14 and
                    // 141 to 144 sends that row alone as its third byte.
                    mChild.get(mGroup.get(3)).get(12).Value = value[3]%16; //1
                    mChild.get(mGroup.get(3)).get(13).Value = value[3]/16; //10
                    mChild.get(mGroup.get(3)).get(14).Value = value[4]%16; //1
                    mChild.get(mGroup.get(3)).get(15).Value = value[4]/16; //10
                    mChild.get(mGroup.get(3)).get(16).Value = value[5]%16; //1
                    break;
                case 0x2F:
                    mChild.get(mGroup.get(1)).get(13).Value = value[3];
                    break;
                case 0x30:
                    mChild.get(mGroup.get(1)).get(14).Value = value[3];
                    // Stored negated; the write for ids 16 and 161 negates it again, so a received
                    // 0xF6 (-10) shows as 10 and goes back out as 0xF6.
                    mChild.get(mGroup.get(1)).get(15).Value = -value[4];
                    break;
                case 0x31:
                    mChild.get(mGroup.get(1)).get(5).Value = value[3];
                    break;
                case 0x32:
                    mChild.get(mGroup.get(1)).get(3).Value = value[3];
                    break;
                case 0x33:
                    mChild.get(mGroup.get(0)).get(1).Value = value[3];
                    break;
                case 0x36:
                    // Group 4 rows 0 to 15 use the same nibble split across answers 0x36, 0x37 and
                    // 0x38, rebuilt by the writes for ids 22x, 23x and 24x.
                    mChild.get(mGroup.get(4)).get(0).Value = value[3]%16; //1
                    mChild.get(mGroup.get(4)).get(1).Value = value[3]/16; //10
                    mChild.get(mGroup.get(4)).get(2).Value = value[4]%16; //1
                    mChild.get(mGroup.get(4)).get(3).Value = value[4]/16; //10
                    mChild.get(mGroup.get(4)).get(4).Value = value[5]%16; //1
                    mChild.get(mGroup.get(4)).get(5).Value = value[5]/16; //10
                    break;
                case 0x37:
                    mChild.get(mGroup.get(4)).get(6).Value = value[3]%16; //1
                    mChild.get(mGroup.get(4)).get(7).Value = value[3]/16; //10
                    mChild.get(mGroup.get(4)).get(8).Value = value[4]%16; //1
                    mChild.get(mGroup.get(4)).get(9).Value = value[4]/16; //10
                    mChild.get(mGroup.get(4)).get(10).Value = value[5]%16; //1
                    mChild.get(mGroup.get(4)).get(11).Value = value[5]/16; //10
                    break;
                case 0x38:
                    mChild.get(mGroup.get(4)).get(12).Value = value[3]%16; //1
                    mChild.get(mGroup.get(4)).get(13).Value = value[3]/16; //10
                    mChild.get(mGroup.get(4)).get(14).Value = value[4]%16; //1
                    mChild.get(mGroup.get(4)).get(15).Value = value[4]/16; //10
                    // The toast depends on this one answer code arriving; it does not check
                    // whether the other answers of the burst came in.
                    AppToast.ShowToast("Finish reading!");
                    break;

            }
            // Re-attaching the adapter and handing it the updated map redraws the list from the
            // new values after each accepted frame.
            mGridView.setAdapter(mAdapter);
            mAdapter.setmChild(mChild);
        }
    }

    /**
     * Acts on data frames and link loss while registered between onResume and onPause; the
     * connected, failed and discovered actions are registered but have no branch here. It is also
     * called directly with the launching intent, where it acts only if that intent carries one of
     * the two handled actions.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
           // Constant first in equals, so an intent without an action falls through instead of
           // throwing.
           if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                // The extra is read three times, for the log, for data and for parsing; bytesToHex
                // turns a missing extra into an empty log string.
                Log.e(TAG, "data available - " + bytesToHex(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA")));
                System.out.println();
                data = intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA");
               handelResult(intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA"));
            }
            if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Cancels any running animator before the reconnect dialog appears; a dialog is
                // shown for each disconnect broadcast received while registered.
                stopProgress();
                setDisconnectDialog();
            }
        }
    };
    /**
     * Lists the five link and data actions for registration in onResume; onReceive branches on two
     * of them.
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
     * Write register numbers indexed by parameter id: index i holds i + 3, so id 1 writes with 4,
     * id 5 with 8 and id 24 with 27. sendAllParameter picks entries by id and goes no higher than
     * index 24.
     */
    byte begPatameters[] = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
            28};

    /**
     * The 26 query codes 32 to 57 (0x20 to 0x39), written in order for a full read; answers come
     * back tagged with these codes, and handelResult handles a subset of them between 0x21 and
     * 0x38.
     */
    byte queryCmds[] = {32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55,
            56, 57};

    /**
     * Ticks of the identify timer, incremented once per delivered message.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        intent = getIntent();
        item = intent.getParcelableExtra("mposition");
        setTop();

        SwitchAsIos switchAsIos = (SwitchAsIos) findViewById(R.id.switch_foo);

        // The switch reports finished on and off animations to onCheckedAnimationFinished and
        // onUncheckedAnimationFinished, which start and stop the identify timer.
        switchAsIos.setAnimationListener(this);
        final SwitchAsIos switchButton = switchAsIos;
        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.choose_location);
        TextView location = (TextView)findViewById(R.id.tx_unaddressed);
        location.setText(DataSet.Translate("LNG_SWITCH_LOCATION"));

        // Tapping anywhere on the row toggles the switch, which then drives the identify timer
        // through its animation callbacks.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (switchButton.isChecked()) {
                    switchButton.setChecked(false);
                } else {
                    switchButton.setChecked(true);
                }
            }
        });

        viewHandler = new android.os.Handler();
        mPlusButton = (PlusFloatingActionButton) findViewById(R.id.fab_expand_menu_button);

        // Cleared here and again in init, so the first onResume runs LoadData.
        isLoaded = false;

        Log.e("",DataSet.Translate("LNG_MENU_UPDATE_DATASET"));
        // Taken from the addressing screen's static instance because the bind below completes only
        // later; if that instance is null, onCreate stops with a NullPointerException.
        mBleService = DaliAddressingActivity.instance.mBleService;
        mBegCharacteristic = DaliAddressingActivity.instance.mBegCharacteristic;

        // Paired device from preferences; the address is what connect uses in the service callback
        // and in onResume.
        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");


        final Handler handler = new Handler();

        // First full read 800 ms after create. It runs on the main looper, so 26 writes spaced by
        // Thread.sleep(80) hold the UI thread for about 26 × 80 = 2080 ms; the answers are parsed
        // by handelResult as their broadcasts arrive.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBleService == null) return;
                try{
                    for(byte pbCmd : queryCmds){
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(item.getShortAddress(),pbCmd));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        // Notification is switched on again after each query write, the same
                        // pattern the other write loops follow.
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(80);
                    }
                } catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }, 800);

        Intent gattServiceIntent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then replaces
        // mBleService with the bound instance.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Uses the service copied from the addressing screen, since the bind callback cannot have
        // run yet inside onCreate.
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);

        // Runs the receiver on the launching intent, then sends that intent out as a broadcast
        // through the service's context; the same pair ends sendAllParameter and
        // sendReadAllParameter.
        mBroadcastReceiver.onReceive(this,intent);
        mBleService.sendBroadcast(intent);

        // init must come before onResume, where LoadData fills the structures init creates.
        init();
        DataSet.CheckForUpdate(this);
    }

    /**
     * Builds the red title bar with back navigation and a command menu action; the title is the
     * item's device type, so item must already be set.
     */
    private void setTop() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        mTitleBar.setImmersive(true);
        mTitleBar.setBackgroundColor(Color.parseColor("#D32F2F"));
        mTitleBar.setLeftImageResource(R.drawable.back_green);
        mTitleBar.setLeftTextColor(Color.WHITE);
        mTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the addressing list, passing groupChanged and, only when it is true,
                // the item; the hardware back key does the same in onKeyDown.
                Intent intent = new Intent(MultiSensorActivity.this,DaliAddressingActivity.class);
                intent.putExtra("groupChanged",groupChanged);
                if(groupChanged){
                    intent.putExtra("mposition",item);
                }
                startActivity(intent);
                finish();
            }
        });

        mTitleBar.setTitle(item.getDeviceType());
        mTitleBar.setTitleColor(Color.WHITE);
        mTitleBar.setSubTitleColor(Color.WHITE);
        mTitleBar.setDividerColor(Color.GRAY);
        mTitleBar.setActionTextColor(Color.WHITE);

        // Command menu: each entry writes one frame for this item's short address. The burn-in
        // entries switch the characteristic to no-response writes, and the test and reset entries
        // write with whatever type was set last.
        TitleBar.ImageAction imageAction = new TitleBar.ImageAction(R.drawable.cmd) {
            @Override
            public void performAction(View view) {
                final MostDialog mostDialog = new MostDialog(MultiSensorActivity.this);
                View layout = LayoutInflater.from(MultiSensorActivity.this).inflate(R.layout.activity_cmddialog, null);
                mostDialog.setView(layout);
                mostDialog.show();
                TextView tvStartBurnIn = (TextView) layout.findViewById(R.id.tv_start_burnin);
                TextView tvStopBurnIn = (TextView) layout.findViewById(R.id.tv_stop_burnin);
                TextView tvStartTestMode = (TextView) layout.findViewById(R.id.tv_start_test);
                TextView tvStopTestMode = (TextView) layout.findViewById(R.id.tv_stop_test);
                TextView tvResetParameters = (TextView) layout.findViewById(R.id.tv_reset_parameters);
                TextView tvDeleteDeviceAddressing = (TextView) layout.findViewById(R.id.tv_delete_addressMS);
                TextView tvCancel = (TextView) layout.findViewById(R.id.btn_cancel);

                tvDeleteDeviceAddressing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the delete through the service, removes the item from the stored
                        // list for this paired address, and opens the addressing list without the
                        // groupChanged extra.
                        Constants.deleteOthers(mBleService,mBegCharacteristic,item);
                        Constants.deleteDeviceLists(mBleDeviceAddress,item);
                        Intent intent = new Intent(MultiSensorActivity.this,DaliAddressingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });


                tvStartBurnIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setRepeatNormalcmd(item.getShortAddress(), (byte) Constants.CMD_START_BURNIN, false));
                        // This write type stays set on
                        // the shared characteristic for every later write.
                        mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        mBleService.writeCharacteristic(mBegCharacteristic);

                    }
                });

                tvStopBurnIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setRepeatNormalcmd(item.getShortAddress(), (byte) Constants.CMD_STOP_BURNIN, false));
                        mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        mBleService.writeCharacteristic(mBegCharacteristic);
                    }
                });

                tvStartTestMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setRepeatNormalcmd(item.getShortAddress(), (byte) Constants.CMD_START_TEST, false));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    }
                });

                tvStopTestMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setRepeatNormalcmd(item.getShortAddress(), (byte) Constants.CMD_STOP_TEST, false));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                    }
                });

                tvResetParameters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reset frame for the default instance, then a full re-read 300 ms later
                        // so the list shows the values the device holds after the reset.
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setControlCmd(item.getShortAddress(), (byte) Constants.Default_instance,(byte) Constants.Reset,true));
                        mBleService.writeCharacteristic(mBegCharacteristic);
                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);

                        // Same read burst as in onCreate, on the main looper, holding the UI
                        // thread for about 2 s.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBleService == null) return;


                                try{
                                    for(byte pbCmd : queryCmds){
                                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getPbShortAddressCmd(item.getShortAddress(),pbCmd));
                                        mBleService.writeCharacteristic(mBegCharacteristic);

                                        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                        Thread.sleep(80);
                                    }
                                } catch (InterruptedException e){
                                    e.printStackTrace();
                                }
                            }
                        }, 300);



                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mostDialog.dismiss();
                    }
                });

            }
        };

        ImageView imageView = (ImageView)mTitleBar.addAction(imageAction);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the first key-down event acts, so a held key does not start the addressing screen
        // repeatedly; other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            Intent intent = new Intent(MultiSensorActivity.this,DaliAddressingActivity.class);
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
     * Uppercase hex with no separators, two characters per byte: {0x0A, (byte) 0xF3} gives "0AF3".
     * A null array gives an empty string, which keeps the receiver's log line working when the
     * extra is missing.
     */
    private String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking stops sign extension, so 0xF3 gives nibble indexes 15 and 3 instead of a
            // negative position.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opening settings also finishes this screen, so it is not kept behind settings on the
        // back stack.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAddressingResult(final DaliAddressingItem currentItem) {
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
     * Cancel then clear, so repeated calls find no animator and do nothing.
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
        // The first resume after init builds the groups; later resumes keep the lists and any
        // edits not yet sent.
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

        if(timer != null){
            timer.cancel();
            timer = null;
        }
        unbindService(mServiceConnection);
        mBleService = null;
    }

    /**
     * Creates the structures LoadData fills and wires the transmit, receive, save and load
     * buttons; it also resets isLoaded so the next onResume loads.
     */
    void init() {
        // Product chosen by its translation key; its id picks the parameter list in LoadData and
        // the configurations the save and load dialogs show.
        mProduct = DataSet.GetmProduct("LNG_BEG_MULTI_SENSOR_S");
        mGridView = (ExpandableListView) findViewById(R.id.grid_parameter);
        mGridView.setGroupIndicator(null);
        mGroup = new ArrayList<>();
        mChild = new HashMap<>();
        Log.v("ParameterFragment" ,"onCreateView");
        isLoaded = false;

        mProgressAnimation = AnimationUtils.loadAnimation(this, R.anim.square_progress_in);

        mTransmitButton = (ImageButton) findViewById(R.id.parameter_transmit);
        mTransmitProgress = (SquareProgress) findViewById(R.id.parameter_transmit_square_progress);
        mTransmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Transmit locks the UI, starts the progress square and the write thread, then
                // collapses groups 0, 1, 2 and 4; group 3 keeps its expansion state.
                isTransmitting = true;

                disableUi();

                mTransmitProgress.reset();
                mTransmitProgress.setVisibility(View.VISIBLE);
                mTransmitProgress.startAnimation(mProgressAnimation);
                sendAllParameter();
                mGridView.collapseGroup(0);
                mGridView.collapseGroup(1);
                mGridView.collapseGroup(2);
                mGridView.collapseGroup(4);

                // At 500 ms the square is finished with whatever isTransmitting holds at that
                // moment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTransmitProgress.finishProgress(isTransmitting);
                    }
                }, 500);

                // A run that matches n changed parameters takes about 50 + 150 × n ms; with n = 10
                // that is about 1550 ms, so the check at 1500 ms finds isSending still true and
                // the one at 2000 ms unlocks the UI.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The UI returns only once sendAllParameter's thread has written its last
                        // frame.
                        if (isSending) {
                            // this is the anonymous Runnable itself, so the same check is posted
                            // again rather than a new one.
                            new Handler().postDelayed(this, 500);
                            return;
                        }
                        // Hides the square, ends the transfer state and drops the last clicked row
                        // before unlocking.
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
        mReceiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Receive locks the UI, starts the read burst and clears every Changed flag at
                // once, so edits made before the read are not sent by a later transmit unless
                // edited again. Only groups 0, 1 and 2 are collapsed here.
                isTransmitting = true;

                disableUi();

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

                // Fixed timings rather than waiting for answers: the burst starts at 500 ms and
                // keeps the main thread busy until about 500 + 26 × 80 = 2580 ms, so this 2500 ms
                // finish runs right after it. The UI unlocks at 4000 ms whether or not every
                // answer came.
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

        mActionMenu = (FloatingActionMenu) findViewById(R.id.parameter_multi_action);
        mSaveButton = (FloatingActionButton) findViewById(R.id.parameter_action_save);
        // Save opens a dialog for this product; onSave receives the chosen name and any
        // configuration being overwritten.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogSave dialogSave = new DialogSave(MultiSensorActivity.this, mProduct, MultiSensorActivity.this);
                dialogSave.show();
            }
        });
        mLoadButton = (FloatingActionButton) findViewById(R.id.parameter_action_load);
        mLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Load opens the stored configurations for this product; onLoad applies the chosen
                // values.
                DialogLoad dialogLoad = new DialogLoad(MultiSensorActivity.this, mProduct, MultiSensorActivity.this);
                dialogLoad.show();
            }
        });

    }

    /**
     * Does nothing until init has created the transmit and receive buttons; the plus button comes
     * from onCreate before init.
     */
    private void disableUi() {
        if (mReceiveButton != null && mTransmitButton != null) {
            // Disable buttons
            mReceiveButton.setClickable(false);
            mTransmitButton.setClickable(false);

            // Collapse action menu
            mActionMenu.collapse();

            //- Disable listview
            mGridView.setEnabled(false);

            // Disable other buttons
            mPlusButton.setClickable(false);
            mSaveButton.setClickable(false);
            mLoadButton.setClickable(false);
        }
    }

    /**
     * Transmit and receive are re-enabled directly; the list, action menu and floating buttons go
     * through viewHandler on the main looper it was created on.
     */
    private void enableUi() {
        if (mReceiveButton != null && mTransmitButton != null) {
            // Enable buttons
            mReceiveButton.setClickable(true);
            mTransmitButton.setClickable(true);

            //- Enable listview
            viewHandler.post(runnableUi);
        }
    }

    /**
     * Posted by enableUi to undo disableUi for the list and the floating buttons.
     */
    final Runnable runnableUi = new Runnable() {
        @Override
        public void run() {

            mGridView.setEnabled(true);
            mActionMenu.setEnabled(true);
            mPlusButton.setClickable(true);
            mSaveButton.setClickable(true);
            mLoadButton.setClickable(true);
        }
    };

    /**
     * Splits the flat list at header entries (id -1): each header's translated name starts a
     * group, and the entries after it form that group's rows until the next header. Example [A,
     * H1, B, H2, C] gives H1 → [A, B] and H2 → [C]; entries before the first header join the first
     * group, because the list is not stored until a group exists. With no header at all, mGroup
     * and mChild stay empty.
     */
    protected void LoadData() {
        mParameters = DataSet.GetParameterList(mProduct.id);
        mAdapter = new MultiSensorAdapter(this, mParameters, this);

        List<Parameter> parameterList = new ArrayList<>();
        for (Parameter parameter : mParameters) {
            // -1 marks an unset value and is replaced by the default; non-header entries are reset
            // to their default below anyway, so values held before this call are discarded.
            if (parameter.Value == -1) {
                parameter.Value = parameter.defaultValue;
            }
            if (parameter.id == -1) {

                if (mGroup.size() > 0) {
                    // Stores the finished row list of the previous group under its title before
                    // starting a new list.
                    mChild.put(mGroup.get(mGroup.size() - 1), parameterList);
                    parameterList = new ArrayList<>();
                }

                // The translated header name is both the group's title and its key in mChild.
                mGroup.add(DataSet.Translate(parameter.Name));
            } else {
                parameter.Value = parameter.defaultValue;
                parameterList.add(parameter);
            }
        }
        // Closes the last group; without this its row list would be dropped.
        if (mGroup.size() > 0){
            mChild.put(mGroup.get(mGroup.size() - 1), parameterList);
        }

         // The adapter got the flat list at construction and receives groups and rows here; the
         // rows are the same Parameter objects as in mParameters.
         mGridView.setAdapter(mAdapter);

        mAdapter.setmGroup(mGroup);
        mAdapter.setmChild(mChild);


    }

    @Override
    public void onSave(String text, DataSet.SavedConfiguration old) {
        List<DataSet.SavedValue> list = new ArrayList<>();

        for (Parameter parameter : mParameters) {
            if (parameter.ReadWriteOptions != Parameter.eReadWriteOptions.ReadOnly) {
                DataSet.SavedValue savedValue = new DataSet.SavedValue();
                savedValue.parameterID = parameter.id;
                savedValue.parameterValue = parameter.Value;
                list.add(savedValue);
            }
        }
        if (old != null) {
            DataSet.removeSavedConfiguration(old);
        }
        DataSet.addSavedConfiguration(text, mProduct, list);
    }

    @Override
    public void onLoad(List<DataSet.SavedValue> list) {
        for (Parameter parameter : mParameters) {
            if (parameter.ReadWriteOptions != Parameter.eReadWriteOptions.ReadOnly) {
                for (DataSet.SavedValue savedValue : list) {
                    if (savedValue.parameterID.intValue() == parameter.id.intValue()) {
                        parameter.Value = savedValue.parameterValue;
                        parameter.Changed = true;
                        break;
                    }
                }
            }
        }

        // Refreshes the rows with the loaded values and collapses the floating menu if it is still
        // open.
        mAdapter.notifyDataSetChanged();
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
    public void onErrorOccurred(byte[] raw) {
    }


    @Override
    public void onCheckedAnimationFinished() {
        final Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    int old = count++ % 2;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                    // Identify command for the default instance at this item's
                                    // short address.
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setControlCmd(item.getShortAddress(),(byte) Constants.Default_instance, (byte) Constants.Identify_Device, false));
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


        // true makes the timer thread a daemon, so it does not keep the process alive; delay 0 in
        // schedule below makes the first tick immediate.
        timer = new Timer(true);
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                uiHandler.sendMessage(message);
            }
        };
        timer.schedule(task, 0, 8000);
    }

    @Override
    public void onUncheckedAnimationFinished() {
        timer.cancel();
    }

    @Override
    public void onButtonOK(final int parameterID, final int parameterValue) {
        for (Parameter p : mParameters) {
            if (p.id == parameterID) {
                p.Value = parameterValue;
                p.Changed = true;
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onButtonSend(final int parameterID, final int parameterValue) {
        for (Parameter p : mParameters) {
            if (p.id == parameterID) {
                p.Value = parameterValue;
                mAdapter.SendParameter(parameterID);
                break;
            }
        }
    }

    @Override
    public void onEditParameterValue(Parameter parameter) {
        CustomDialog customDialog = new CustomDialog(MultiSensorActivity.this, parameter, this);
        customDialog.show();
    }


    @Override
    public void onSendParameter(View view, Parameter parameter) {
        isTransmitting = true;
        mClickType = CLICK_TYPE_GRID;
        mLastClickedViewHolder = new ClickedViewHolder();
        mLastClickedViewHolder.view = view;
        mLastClickedViewHolder.parameter = parameter;
        List<TransParameter> transParameterList = new ArrayList<TransParameter>();
        TransParameter start = new TransParameter();
        start.index = 0;
        start.indexLength = 2;
        start.valueLength = 3;
        transParameterList.add(start);
        TransParameter valueParameter = new TransParameter();
        valueParameter.index = parameter.id;
        valueParameter.indexLength = 2;
        // Date and time parameters take the phone clock, one field per byte. For 14:30:05, HOUR is
        // 2 with PM, so d1 = 14 and the value is (14 << 16) + (30 << 8) + 5 = 925189. Dates store
        // year minus 2000 and month + 1, since Calendar.MONTH counts from 0. The packed number is
        // also written into parameter.Value.
        if (parameter.ValueType == Parameter.eValueType.CurrentDate || parameter.ValueType == Parameter.eValueType.CurrentTime) {
            Calendar calendar = Calendar.getInstance();
            int d1, d2, d3;
            if (parameter.ValueType == Parameter.eValueType.CurrentDate) {

                d1 = calendar.get(Calendar.YEAR) - 2000;
                d2 = calendar.get(Calendar.MONTH) + 1;
                d3 = calendar.get(Calendar.DAY_OF_MONTH);
            } else {
                d1 = calendar.get(Calendar.HOUR);
                // HOUR runs 0 to 11, so noon becomes 0 + 12 = 12 and midnight stays 0.
                if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
                    d1 += 12;
                }
                d2 = calendar.get(Calendar.MINUTE);
                d3 = calendar.get(Calendar.SECOND);
            }
            parameter.Value = (d1 << 16) + (d2 << 8) + d3;
        }
        valueParameter.value = parameter.Value;
        valueParameter.valueLength = parameter.ValueLength;
        transParameterList.add(valueParameter);

    }

    /**
     * Pairs the row view with its parameter for the last single send.
     */
    private static class ClickedViewHolder {
        View view;
        Parameter parameter;
    }

    /**
     * Writes each Changed parameter in one session: a start frame (0x02), one frame per matched id
     * with 150 ms between frames, then a stop frame (0x03). Each matched id picks its register
     * from begPatameters and clears its own Changed flag; ids with no block keep Changed set.
     * Related ids share a frame built from the current rows, sent once per changed member, so two
     * changed members send the same frame twice.
     */
    protected void sendAllParameter(){

        // Set before the thread starts, so the transmit check at 1500 ms cannot read false before
        // the first write.
        isSending = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken now: leaving the screen nulls the field while this thread still writes.
                final BleService mBleService = MultiSensorActivity.this.mBleService;
                try {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(), (byte) 0x02));
                    // 50 ms pass after the start frame before the first parameter frame.
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    Thread.sleep(50);

                    // Iterates the flat list with headers included; a header has id -1 and matches
                    // no block.
                    for(Parameter parameter : mParameters){
                        if(parameter.Changed){
                            if (parameter.id == 1) {
                                // id 1 writes with begPatameters[1] = 4; the value goes out as one
                                // byte, so only its low 8 bits are sent.
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[1], (byte) parameter.Value, (byte) 0,(byte)0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if (parameter.id == 3) {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[3], (byte) parameter.Value, (byte) 0,(byte)0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                                // Writing id 3 sets groupChanged, which makes the back paths
                                // return the item to the addressing screen.
                                groupChanged = true;
                            }
                            // Ids 4 and 41 both send rows 0 and 2 of group 1 together, the pair
                            // answer 0x24 fills, rather than the parameter's own value.
                            if (parameter.id == 4 ||parameter.id == 41) {
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[4],
                                                (byte) mChild.get(mGroup.get(1)).get(0).Value,
                                                (byte) mChild.get(mGroup.get(1)).get(2).Value,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if (parameter.id == 5) {
                                // Split for a two-byte field: 300 gives high 300 / 256 = 1 and low
                                // 300 % 256 = 44, the reverse of the combine in handelResult.
                                byte highByte = (byte) (parameter.Value / 256);
                                byte lowByte = (byte) (parameter.Value % 256);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[5], highByte, lowByte,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if (parameter.id == 6) {
                                byte highByte = (byte) (parameter.Value / 256);
                                byte lowByte = (byte) (parameter.Value % 256);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[6], highByte, lowByte,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if (parameter.id == 7) {
                                // Index back to step: 1 → 5, 2 → 10, then +10 per index up to 11 →
                                // 100; 0 or any other index sends 0. This reverses the table for
                                // answer 0x27.
                                int period = 0;
                                switch (parameter.Value) {
                                    case 1:
                                        period = 5;
                                        break;
                                    case 2:
                                        period = 10;
                                        break;
                                    case 3:
                                        period = 20;
                                        break;
                                    case 4:
                                        period = 30;
                                        break;
                                    case 5:
                                        period = 40;
                                        break;
                                    case 6:
                                        period = 50;
                                        break;
                                    case 7:
                                        period = 60;
                                        break;
                                    case 8:
                                        period = 70;
                                        break;
                                    case 9:
                                        period = 80;
                                        break;
                                    case 10:
                                        period = 90;
                                        break;
                                    case 11:
                                        period = 100;
                                        break;
                                }
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[7], (byte) period, (byte) 0,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            // Both branches send the same frame from rows 7 and 8 of group 1, the
                            // pair answer 0x28 fills.
                            if(parameter.id == 8 || parameter.id == 81){
                                if(parameter.id == 8){
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[8], (byte) (mChild.get(mGroup.get(1)).get(7).Value),(byte) (mChild.get(mGroup.get(1)).get(8).Value),(byte) 0,true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(150);
                                    parameter.Changed = false;

                                }else{
                                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[8], (byte) (mChild.get(mGroup.get(1)).get(7).Value),(byte) (mChild.get(mGroup.get(1)).get(8).Value),(byte) 0,true));
                                    mBleService.writeCharacteristic(mBegCharacteristic);
                                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                    Thread.sleep(150);
                                    parameter.Changed = false;
                                }

                            }
                            // Same high and low split as ids 5 and 6.
                            if (parameter.id == 9) {
                                byte highByte = (byte) (parameter.Value / 256);
                                byte lowByte = (byte) (parameter.Value % 256);
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[9], highByte, lowByte,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            // Ids 10, 15, 17, 18 and 19 each send the parameter's value as one
                            // byte followed by two zero bytes.
                            if(parameter.id == 10){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[10], (byte)parameter.Value,(byte) 0,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            // Rows 11 and 12 of group 1 are both turned from list index back to
                            // step value, 12 into 101, and sent as one frame, reversing answer
                            // 0x2B.
                            if (parameter.id == 11 || parameter.id == 111) {
                                int l = 0;
                                switch (mChild.get(mGroup.get(1)).get(11).Value){
                                    case 0:
                                        l = 0;
                                        break;
                                    case 1:
                                        l = 5;
                                        break;
                                    case 2:
                                        l = 10;
                                        break;
                                    case 3:
                                        l = 20;
                                        break;
                                    case 4:
                                        l = 30;
                                        break;
                                    case 5:
                                        l = 40;
                                        break;
                                    case 6:
                                        l = 50;
                                        break;
                                    case 7:
                                        l = 60;
                                        break;
                                    case 8:
                                        l = 70;
                                        break;
                                    case 9:
                                        l = 80;
                                        break;
                                    case 10:
                                        l = 90;
                                        break;
                                    case 11:
                                        l = 100;
                                        break;
                                    case 12:
                                        l = 101;
                                }
                                int h = 0;
                                switch (mChild.get(mGroup.get(1)).get(12).Value){
                                    case 0:
                                        h = 0;
                                        break;
                                    case 1:
                                        h = 5;
                                        break;
                                    case 2:
                                        h = 10;
                                        break;
                                    case 3:
                                        h = 20;
                                        break;
                                    case 4:
                                        h = 30;
                                        break;
                                    case 5:
                                        h = 40;
                                        break;
                                    case 6:
                                        h = 50;
                                        break;
                                    case 7:
                                        h = 60;
                                        break;
                                    case 8:
                                        h = 70;
                                        break;
                                    case 9:
                                        h = 80;
                                        break;
                                    case 10:
                                        h = 90;
                                        break;
                                    case 11:
                                        h = 100;
                                        break;
                                    case 12:
                                        h = 101;
                                }

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[11], (byte) l, (byte) h,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if (parameter.id == 121 || parameter.id == 122 || parameter.id == 123 || parameter.id == 124 || parameter.id == 125 || parameter.id == 12) {
                                // Rebuilds each byte as tens * 16 + ones from the digit rows: tens
                                // 5 and ones 9 give 0x59, the reverse of the split for answer
                                // 0x2C.
                                byte data0 = (byte) ((mChild.get(mGroup.get(3)).get(1).Value)*16 + mChild.get(mGroup.get(3)).get(0).Value);
                                byte data1 = (byte) ((mChild.get(mGroup.get(3)).get(3).Value)*16 + mChild.get(mGroup.get(3)).get(2).Value);
                                byte data2 = (byte) ((mChild.get(mGroup.get(3)).get(5).Value)*16 + mChild.get(mGroup.get(3)).get(4).Value);

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[12], data0, data1,data2,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if (parameter.id == 131 || parameter.id == 132 || parameter.id == 133 || parameter.id == 134 || parameter.id == 135 || parameter.id == 13) {
                                byte data0 = (byte) ((mChild.get(mGroup.get(3)).get(7).Value)*16 + mChild.get(mGroup.get(3)).get(6).Value);
                                byte data1 = (byte) ((mChild.get(mGroup.get(3)).get(9).Value)*16 + mChild.get(mGroup.get(3)).get(8).Value);
                                byte data2 = (byte) ((mChild.get(mGroup.get(3)).get(11).Value)*16 + mChild.get(mGroup.get(3)).get(10).Value);

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[13], data0, data1,data2,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if (parameter.id == 141 || parameter.id == 142 || parameter.id == 143 || parameter.id == 144 || parameter.id == 14) {
                                byte data0 = (byte) ((mChild.get(mGroup.get(3)).get(13).Value)*16 + mChild.get(mGroup.get(3)).get(12).Value);
                                byte data1 = (byte) ((mChild.get(mGroup.get(3)).get(15).Value)*16 + mChild.get(mGroup.get(3)).get(14).Value);
                                // The third byte carries row 16 alone, the single digit answer
                                // 0x2E provides.
                                byte data2 = (byte) ((mChild.get(mGroup.get(3)).get(16).Value));

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[14], data0, data1,data2,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if(parameter.id == 15){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[15], (byte)parameter.Value,(byte) 0,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if(parameter.id == 16 || parameter.id == 161){
                                // Row 15 holds the negated byte, so it is negated back before
                                // sending.
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[16], (byte) (mChild.get(mGroup.get(1)).get(14).Value), (byte)-(mChild.get(mGroup.get(1)).get(15).Value),(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if(parameter.id == 17){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[17], (byte)parameter.Value,(byte) 0,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if(parameter.id == 18){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[18], (byte)parameter.Value,(byte) 0,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if(parameter.id == 19){
                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[19], (byte)parameter.Value,(byte) 0,(byte) 0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            // Group 4 digit rows are rebuilt the same way for the frames matching
                            // answers 0x36, 0x37 and 0x38; the 24x frame sends 0 as its third
                            // byte.
                            if (parameter.id == 221 || parameter.id == 222 || parameter.id == 223 || parameter.id == 224 || parameter.id == 225 || parameter.id == 22) {
                                byte data0 = (byte) ((mChild.get(mGroup.get(4)).get(1).Value)*16 + mChild.get(mGroup.get(4)).get(0).Value);
                                byte data1 = (byte) ((mChild.get(mGroup.get(4)).get(3).Value)*16 + mChild.get(mGroup.get(4)).get(2).Value);
                                byte data2 = (byte) ((mChild.get(mGroup.get(4)).get(5).Value)*16 + mChild.get(mGroup.get(4)).get(4).Value);

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[22], data0, data1,data2,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if (parameter.id == 231 || parameter.id == 232 || parameter.id == 233 || parameter.id == 234 || parameter.id == 235 || parameter.id == 23) {
                                byte data0 = (byte) ((mChild.get(mGroup.get(4)).get(7).Value)*16 + mChild.get(mGroup.get(4)).get(6).Value);
                                byte data1 = (byte) ((mChild.get(mGroup.get(4)).get(9).Value)*16 + mChild.get(mGroup.get(4)).get(8).Value);
                                byte data2 = (byte) ((mChild.get(mGroup.get(4)).get(11).Value)*16 + mChild.get(mGroup.get(4)).get(10).Value);

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[23], data0, data1,data2,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }
                            if (parameter.id == 241 || parameter.id == 242 || parameter.id == 243 || parameter.id == 24) {
                                byte data0 = (byte) ((mChild.get(mGroup.get(4)).get(13).Value)*16 + mChild.get(mGroup.get(4)).get(12).Value);
                                byte data1 = (byte) ((mChild.get(mGroup.get(4)).get(15).Value)*16 + mChild.get(mGroup.get(4)).get(14).Value);

                                mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), begPatameters[24], data0, data1,(byte)0,true));
                                mBleService.writeCharacteristic(mBegCharacteristic);
                                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                                Thread.sleep(150);
                                parameter.Changed = false;
                            }

                        }
                    }
                    // The stop frame closes the session whether or not any parameter was changed.
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(),(byte) 0x03));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Runs after the try as well, so notification, the receiver run and the isSending
                // reset also happen when a sleep is interrupted.
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                // Called on the write thread, so this run of the receiver, and handelResult if it
                // acts, happen off the main thread.
                mBroadcastReceiver.onReceive(MultiSensorActivity.this,intent);
                mBleService.sendBroadcast(intent);
                // Clearing this is what lets the transmit check unlock the UI.
                isSending = false;
            }
        }).start();
    }

    /**
     * All 26 queries are written after 500 ms, 80 ms apart as in onCreate. The answers arrive
     * through mBroadcastReceiver and are parsed one by one in handelResult.
     */
    private void sendReadAllParameter(){

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the burst if the service went away during the 500 ms delay.
                if (mBleService == null) return;

                for (int i = 0; i < queryCmds.length; i++) {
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

        // These run right after posting, before any query is written, and repeat the receiver run
        // and rebroadcast that end sendAllParameter.
        mBleService.setCharacteristicNotification(mBegCharacteristic, true);
        mBroadcastReceiver.onReceive(MultiSensorActivity.this,intent);
        mBleService.sendBroadcast(intent);
    }
}
