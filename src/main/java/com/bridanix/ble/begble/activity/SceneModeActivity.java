/*
 * Lists the lighting scenes stored for the paired BLE device and sends control commands for them
 * over a Bluetooth GATT link. onCreate binds BleService and registers a receiver, and the link is
 * then set up in steps as broadcasts arrive: the bound service connects to the stored address, a
 * connect broadcast starts service discovery, and discovery leads to getCustomCharacteristic.
 * Tapping all-on, all-off or a scene row writes a broadcast command to mBegCharacteristic. The
 * swipe menu either opens the scene editor or deletes a scene, which writes a per-lamp sequence on
 * a background thread and rewrites the stored scene list. The isReleased flag, shared by the
 * receiver and the lifecycle methods, records that a disconnect has already unregistered the
 * receiver and unbound the service.
 */
package com.bridanix.ble.begble.activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.BLEProperty.SceneData;
import com.bridanix.ble.begble.Base.BaseActivity;
import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.activity.UserMode.DeviceActivity;
import com.bridanix.ble.begble.activity.UserMode.SceneEditActivity;
import com.bridanix.ble.begble.adapter.ScenesAdapter;
import com.bridanix.ble.begble.adapter.comparator.ScenesCompara;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.service.BleService;
import com.bridanix.ble.begble.utils.BegProtocol;
import com.bridanix.ble.begble.utils.Constants;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.MostDialog;
import com.bridanix.ble.begble.views.TitleBar;
import com.bridanix.ble.begble.views.swipemenulistview.SwipeMenu;
import com.bridanix.ble.begble.views.swipemenulistview.SwipeMenuCreator;
import com.bridanix.ble.begble.views.swipemenulistview.SwipeMenuItem;
import com.bridanix.ble.begble.views.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SceneModeActivity extends BaseActivity{
    private static final String TAG = "BEG-BLE-SceneModeActivity";
    /**
     * Set in onCreate to the most recently created instance and never cleared in this class, so it
     * can still point to a finished activity.
     */
    public static SceneModeActivity instance = null;

    private SwipeMenuListView mListView;
    private ScenesAdapter mAdapter;
    private TitleBar titleBar;
    /**
     * Backs the adapter and is replaced by removeScene. The free-number search in the new-scene
     * handler compares each entry's Number with its list index, so it relies on the entries being
     * in ascending Number order.
     */
    private List<SceneData> scenes;
    private TextView newScene;
    private LinearLayout btnAllon,btnAlloff;
    private ImageView ivAllon,ivAlloff;
    private boolean isNew = false;
    private TextView all_on,all_off;
    public BleService mBleService;
    public BluetoothGattCharacteristic mBegCharacteristic;
    /**
     * Read from shared preferences in onCreate. It is the key for every DataSet lookup and the
     * address that the service connects to.
     */
    private String mBleDeviceAddress;
    private String mBleDeviceName;
    /**
     * Filled by setDeviceLists: mItems holds only devices whose flag maps to "Lamp" and is the
     * list removeColorTc writes to, while mAllItems holds every device.
     */
    private List<DaliAddressingItem> mItems;
    private List<DaliAddressingItem> mAllItems;
    /**
     * Set when a disconnect has unregistered the receiver and unbound the service, so the
     * lifecycle methods do not register, unregister or unbind them again.
     */
    private boolean isReleased = false;

    /**
     * Pause in milliseconds after each of the four writes per lamp in removeColorTc.
     */
    private int writeDelay=150;

    /**
     * Indexed by scene number in the row-click handler, with the entry passed to the broadcast
     * command builder. Its 16 entries limit valid numbers to 0 through 15, which matches the limit
     * of 16 in the new-scene handler.
     */
    byte[] gotoScenes = new byte[]{
            (byte) 0x10,    //0x00
            (byte) 0x11,    //0x01
            (byte) 0x12,    //0x02
            (byte) 0x13,    //0x03
            (byte) 0x14,    //0x04
            (byte) 0x15,    //0x05
            (byte) 0x16,    //0x06
            (byte) 0x17,    //0x07
            (byte) 0x18,    //0x08
            (byte) 0x19,    //0x09
            (byte) 0x1A,    //0x0A
            (byte) 0x1B,    //0x0B
            (byte) 0x1C,    //0x0C
            (byte) 0x1D,    //0x0D
            (byte) 0x1E,    //0x0E
            (byte) 0x1F     //0x0F
    };
    /**
     * Indexed by scene number in removeColorTc to build the per-lamp write, so it has the same
     * range of 0 to 15.
     */
    byte[] removeSceneAddress = new byte[]{
            (byte) 0x50,    //0x00
            (byte) 0x51,    //0x01
            (byte) 0x52,    //0x02
            (byte) 0x53,    //0x03
            (byte) 0x54,    //0x04
            (byte) 0x55,    //0x05
            (byte) 0x56,    //0x06
            (byte) 0x57,    //0x07
            (byte) 0x58,    //0x08
            (byte) 0x59,    //0x09
            (byte) 0x5A,    //0x0A
            (byte) 0x5B,    //0x0B
            (byte) 0x5C,    //0x0C
            (byte) 0x5D,    //0x0D
            (byte) 0x5E,    //0x0E
            (byte) 0x5F     //0x0F
    };

    /**
     * Receives the bound service. The connect call here starts the chain that the receiver below
     * continues.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            // If initialization fails, the activity is finished.
            if (!mBleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBleService.connect(mBleDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the field null, the all-on, all-off, row-click and delete handlers return
            // without sending anything.
            mBleService = null;
        }
    };

    /**
     * Drives the link setup by broadcast action: a connect leads to service discovery, and a
     * finished discovery leads to locating the characteristic. A disconnect releases the receiver
     * and service binding and shows the reconnect dialog.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bridanix.ble.begble.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e("time start 1====", "1");
                mBleService.discoverServices();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.e("time start====2", "2");
                // The unregister and unbind happen here, and isReleased is then set so that
                // onPause and onDestroy skip them. Repeating either call on Android throws
                // IllegalArgumentException because the receiver or the binding is no longer
                // registered.
                unregisterReceiver(mBroadcastReceiver);
                unbindService(mServiceConnection);
                mBleService = null;
                isReleased = true;

                setDisconnectDialog();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED".equals(action)) {
                Log.e("time start====3", "3");
                getCustomCharacteristic();
            } else if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {
                // Incoming notification bytes are only logged, one value per line.
                byte[] data = intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA");
                for (byte byteChar : data) {
                    System.out.print(byteChar + " ");
                    Log.e("-=-=-=-=-=", String.valueOf(byteChar));
                }
                System.out.println();
            }else if("com.bridanix.ble.begble.ACTION_GATT_CONNECT_FAILED".equals(action)){

                // A failed connect leaves the service bound and the receiver registered, so a
                // later onResume can try connecting again.
                invalidateOptionsMenu();
                Toast.makeText(SceneModeActivity.this, "connect failed!", Toast.LENGTH_SHORT).show();
            }
        }


    };

    /**
     * Reuses the activity_new_scene layout with reconnect texts. OK returns to MainActivity and
     * finishes this activity. Cancel only closes the dialog, leaving the screen without a service,
     * so its command handlers do nothing.
     */
    private void setDisconnectDialog(){
        final MostDialog ad = new MostDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_new_scene, null);
        ad.setView(view);
        ad.show();
        TextView tv_no_device=(TextView) view.findViewById(R.id.tv_no_device);
        tv_no_device.setText(DataSet.Translate("LNG_DLG_RECONNECT"));
        TextView no_avialable_device =(TextView) view.findViewById(R.id.no_avialable_device);
        no_avialable_device.setText(DataSet.Translate("LNG_DLG_RECONNECT_ALERT"));

        TextView btn_confirm=(TextView) view.findViewById(R.id.btn_confirm);
        btn_confirm.setText(DataSet.Translate("LNG_DLG_OK"));
        TextView btn_cancel=(TextView) view.findViewById(R.id.btn_cancel);
        btn_cancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
                Intent intent = new Intent(SceneModeActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ad.dismiss();
            }
        });
    }

    // Finds the custom service/characteristic and enables notifications on its characteristics.
    private void getCustomCharacteristic() {
        Log.e("time start====","111");
        // The same UUID is used to match both the service and the characteristic inside it.
        UUID CUSTOM_SERVICE_UUID_CHARACTERISTICS = UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB");
        for (BluetoothGattService gattService : mBleService.getSupportedGattServices()) {
            Log.e("=====","use the get custom chara");
            // compareTo returning 0 means the UUIDs are equal.
            if( gattService.getUuid().compareTo(CUSTOM_SERVICE_UUID_CHARACTERISTICS) == 0 ) {
                Log.i(TAG, "found service - our custom service");
                // get the service characteristics
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                // loop through characteristics
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    // The matching characteristic replaces the one built in onCreate, so later
                    // writes target the characteristic obtained from the discovered GATT service.
                    if( gattCharacteristic.getUuid().compareTo(CUSTOM_SERVICE_UUID_CHARACTERISTICS) == 0 ){
                        Log.i(TAG, "found characteristic - our custom characteristic - property: "+gattCharacteristic.getProperties());
                        mBegCharacteristic = gattCharacteristic;
                        if( (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0 ){
                            mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        }
                        mBleService.readCharacteristic(gattCharacteristic);
                        mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        // get descriptors
                        List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                        for( BluetoothGattDescriptor desc : descriptors ){
                            Log.i(TAG, "found descriptor uuid: "+desc.getUuid().toString());
                            // 00002902 is the standard Client Characteristic Configuration
                            // descriptor, the one that turns notifications on for a
                            // characteristic.
                            if( desc.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))==0 ){
                                mBleService.setCharacteristicNotification(gattCharacteristic, true);
                            }
                        }
                    }else {
                        // Every other characteristic in the matched service also gets
                        // notifications turned on. Only the matched one is stored and read.
                        mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        // get descriptors
                        List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                        for( BluetoothGattDescriptor desc : descriptors ){
                            Log.i(TAG, "found descriptor uuid: "+desc.getUuid().toString());
                            if( desc.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))==0 ){
                                mBleService.setCharacteristicNotification(gattCharacteristic, true);
                            }
                        }
                        if((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0 ){
                            mBleService.setCharacteristicNotification(gattCharacteristic, true);
                        }

                    }
                }
            }
        }
        Log.e("time end====","222");
    }

    /**
     * The five actions must match the strings compared in onReceive. The filter is built again for
     * each registration, in onCreate and in onResume.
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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_mode);
        instance = this;

        Intent gattServiceIntent = new Intent(SceneModeActivity.this, BleService.class);
        // Binding is asynchronous: mBleService stays null until onServiceConnected runs, so the
        // handlers below guard against null.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mBroadcastReceiver, makeIntentFilter());

        // Both values come from preferences saved elsewhere. The address is needed before scenes
        // and devices can be loaded.
        mBleDeviceName = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_NAME");
        mBleDeviceAddress = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");

        UUID BLE_UUID_BEG_ADV_CHAR = UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB");
        // Gives the field a non-null characteristic with the expected UUID before discovery, so
        // the write handlers have an object to set values on. getCustomCharacteristic later
        // replaces it.
        mBegCharacteristic = new BluetoothGattCharacteristic(BLE_UUID_BEG_ADV_CHAR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);

        titleBar= (TitleBar) findViewById(R.id.title_bar);
        setTop();

        scenes = new ArrayList<SceneData>();

        scenes = DataSet.getUserData(mBleDeviceAddress);

        // mItems must be filled before any delete, since removeColorTc only writes to the lamps in
        // that list.
        setDeviceLists();

        mListView = (SwipeMenuListView) findViewById(R.id.listView);
        mAdapter = new ScenesAdapter(this, scenes);
        mListView.setAdapter(mAdapter);

        newScene = (TextView) findViewById(R.id.tx_newscene);
        newScene.setText(DataSet.Translate("LNG_DLG_ADD_NEW_SCENE"));

        newScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no devices stored for this address, a dialog offers to go to DeviceActivity
                // instead of creating a scene.
                if (DataSet.getDeviceDataResult(mBleDeviceAddress).size() == 0) {
                    final MostDialog ad = new MostDialog(SceneModeActivity.this);

                    View view1 = LayoutInflater.from(SceneModeActivity.this).inflate(R.layout.activity_new_scene, null);
                    ad.setView(view1);
                    ad.show();
                    TextView tv_no_device=(TextView) view1.findViewById(R.id.tv_no_device);
                    tv_no_device.setText(DataSet.Translate("LNG_DLG_NO_DEVICE"));
                    TextView no_avialable_device =(TextView) view1.findViewById(R.id.no_avialable_device);
                    no_avialable_device.setText(DataSet.Translate("LNG_DLG_NO_AVAILABLE_DEVICE"));

                    TextView btn_confirm=(TextView) view1.findViewById(R.id.btn_confirm);
                    btn_confirm.setText(DataSet.Translate("LNG_DLG_OK"));
                    TextView btn_cancel=(TextView) view1.findViewById(R.id.btn_cancel);
                    btn_cancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));

                    btn_confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ad.dismiss();
                            Intent intent = new Intent(SceneModeActivity.this, DeviceActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ad.dismiss();
                        }
                    });

                } else {

                    // first free scene number: the first gap in the numbering, otherwise the next one
                    int num = 0;
                    // Example: numbers [0,1,3] differ from their index at i = 2, so num = 2.
                    // Numbers [0,1,2] have no gap, so num = 3. An empty list skips the loop and
                    // leaves num = 0.
                    boolean hasGap = false;
                    if (scenes.size() > 0) {
                        for (int i = 0; i < scenes.size(); i++) {
                            if (scenes.get(i).Number != i) {
                                hasGap = true;
                                num = i;
                                break;
                            } else {
                                hasGap = false;
                            }
                        }
                        if (!hasGap)
                            num = scenes.size();
                    }

                    // num reaches 16 only when scenes 0 to 15 are all taken, which is the size of
                    // gotoScenes and removeSceneAddress. Any gap gives a smaller number.
                    if (num == 16) {
                        final MostDialog ad = new MostDialog(SceneModeActivity.this);
                        View view1 = LayoutInflater.from(SceneModeActivity.this).inflate(R.layout.activity_new_scene, null);
                        ad.setView(view1);
                        ad.show();
                        TextView tv_no_device=(TextView) view1.findViewById(R.id.tv_no_device);
                        tv_no_device.setText("Error");
                        TextView no_avialable_device =(TextView) view1.findViewById(R.id.no_avialable_device);
                        no_avialable_device.setText(DataSet.Translate("LNG_MSG_EXCEDD_MAX"));

                        TextView btn_confirm=(TextView) view1.findViewById(R.id.btn_confirm);
                        btn_confirm.setText(DataSet.Translate("LNG_DLG_OK"));
                        TextView btn_cancel=(TextView) view1.findViewById(R.id.btn_cancel);
                        btn_cancel.setText(DataSet.Translate("LNG_DLG_CANCEL"));

                        btn_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ad.dismiss();
                            }
                        });
                        btn_cancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ad.dismiss();
                            }
                        });
                    } else {
                        // The editor receives the number as a String and isNew = true. This
                        // activity finishes, so it is launched fresh after editing.
                        Intent intent = new Intent(SceneModeActivity.this, SceneEditActivity.class);
                        intent.putExtra("name", "");
                        intent.putExtra("number", String.valueOf(num));
                        intent.putExtra("isNew", true);
                        startActivity(intent);
                        finish();
                    }
                }
            }

        });

        btnAllon = (LinearLayout) findViewById(R.id.btn_allon);
        btnAlloff = (LinearLayout) findViewById(R.id.btn_alloff);
        btnAllon.setClickable(true);

        ivAllon = (ImageView) findViewById(R.id.iv_allon);
        ivAlloff = (ImageView) findViewById(R.id.iv_alloff);

        all_on=(TextView)findViewById(R.id.tv_all_on);
        all_off=(TextView) findViewById(R.id.tv_all_off);
        all_on.setText(DataSet.Translate("LNG_ALL_ON"));
        all_off.setText(DataSet.Translate("LNG_ALL_OFF"));

        // All-on clears the row selection with index -1 and shows the check icon only on all-on,
        // so that only one control appears active.
        btnAllon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing can be sent before the service is bound or after a disconnect.
                if (mBleService == null) {
                    return;
                }
                ivAllon.setVisibility(View.VISIBLE);
                ivAllon.setImageResource(R.drawable.t2);
                //set adapter
                mAdapter.setSelectedIndex(-1);
                ivAlloff.setVisibility(View.INVISIBLE);
                mAdapter.notifyDataSetChanged();

                //allon
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getBroadcastCmd((byte) 0x05, true, true));
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);

            }
        });
        // Mirrors all-on: it shows only the all-off icon, clears the row selection and writes the
        // same builder with a different first argument.
        btnAlloff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBleService == null) {
                    return;
                }
                ivAlloff.setVisibility(View.VISIBLE);
                //alloff
                ivAlloff.setImageResource(R.drawable.t2);
                mAdapter.setSelectedIndex(-1);
                ivAllon.setVisibility(View.INVISIBLE);
                mAdapter.notifyDataSetChanged();
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getBroadcastCmd((byte) 0x00, true, true));
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);
            }
        });

        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
                // The width is converted from 90 dp, so the item is the same physical size on any
                // screen density.
                openItem.setWidth(dp2px(90));

                openItem.setTitle(DataSet.Translate("LNG_DLG_EDIT"));
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
                        37)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.setMenuCreator(creator);


        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Edit passes the existing name, the number as a String and isNew = false,
                        // then finishes this activity.
                        Intent intent=new Intent(SceneModeActivity.this, SceneEditActivity.class);
                        intent.putExtra("name", scenes.get(position).Name);
                        intent.putExtra("number",Integer.toString(scenes.get(position).Number));
                        intent.putExtra("isNew", false);
                        startActivity(intent);
                        finish();
                        break;
                    case 1:
                        //delete; kept while nothing can be sent, so the lamps keep what the list shows
                        if (mBleService == null) {
                            break;
                        }
                        // removeColorTc only takes the number by value and posts its writes for
                        // 200 ms later, while removeScene updates the stored and shown list at
                        // once.
                        removeColorTc(scenes.get(position).Number);
                        removeScene(scenes.get(position).Number, mBleDeviceAddress);
                        break;
                }
            }
        });

        // set SwipeListener
        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        mListView.setCloseInterpolator(new BounceInterpolator());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mBleService == null) {
                    return;
                }
                ivAlloff.setVisibility(View.INVISIBLE);
                ivAllon.setVisibility(View.INVISIBLE);
                // The adapter highlights the tapped row, and both all-on and all-off icons are
                // hidden.
                mAdapter.setSelectedIndex(i);
                mAdapter.notifyDataSetChanged();
                // The Number is cast to a byte and used as an array index, so it must be between 0
                // and 15 or the lookup throws.
                byte num = (byte)mAdapter.getScene(i).Number;
                mBegCharacteristic.setValue(BegProtocol.ControlCommand.getBroadcastCmd(gotoScenes[num], true, true));
                mBleService.writeCharacteristic(mBegCharacteristic);
                mBleService.setCharacteristicNotification(mBegCharacteristic, true);

            }
        });

    }
    /**
     * Rebuilds the list from the stored data rather than from the shown list, copying only Number
     * and Name for each scene except the deleted one. It sorts the result with ScenesCompara and
     * replaces the stored entry by removing it and adding it again. Example: stored [0,1,2] with 1
     * deleted gives [0,2], and the next new scene then takes number 1.
     */
    private void removeScene(int num, String BLE_Address){
        List<SceneData> userData = new ArrayList<SceneData>();
        userData = DataSet.getUserData(mBleDeviceAddress);

        List<SceneData> scene = new ArrayList<SceneData>();
        for (int i = 0; i < userData.size(); i++) {
            if (userData.get(i).Number != num) {
                SceneData sceneData = new SceneData();
                sceneData.Number = userData.get(i).Number;
                sceneData.Name = userData.get(i).Name;
                scene.add(sceneData);
            }
        }
        ScenesCompara comparator =new ScenesCompara();
        Collections.sort(scene, comparator);

        DataSet.removeUserData(BLE_Address);
        DataSet.addUserData( BLE_Address, scene);

        // The adapter is pointed at the new list, so the shown list and the scenes field stay the
        // same object.
        scenes = scene;
        mAdapter.setmScene(scenes);
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Converts the stored devices for this address into adapter items. Each device is added to
     * mAllItems, and devices whose flag maps to "Lamp" also get a separate copy in mItems.
     */
    private void setDeviceLists(){
        mItems = new ArrayList<DaliAddressingItem>();
        mAllItems=new ArrayList<DaliAddressingItem>();
        List<DeviceList> deviceList = new ArrayList<DeviceList>();
        deviceList = DataSet.getDeviceDataResult(mBleDeviceAddress);

        // With no stored devices, both lists stay empty, and a later delete writes nothing.
        if(deviceList.size()>0) {
            for(DeviceList devices : deviceList) {

                DaliAddressingItem itemfordrop = new DaliAddressingItem();

                itemfordrop.setSerialID(devices.SerialID);
                itemfordrop.setShortAddress((byte) devices.ShortAdd);
                itemfordrop.setDeviceType(DataSet.Translate(devices.typeId));
                itemfordrop.setDeviceLocation(devices.Location);
                itemfordrop.setGroup(devices.Group);
                itemfordrop.setFlag(devices.flag);
                itemfordrop.setTypeId(devices.typeId);
                mAllItems.add(itemfordrop);

                // Constants.getFlag turns the numeric flag into a name. Only the exact string
                // "Lamp" is selected.
                String flag = Constants.getFlag(devices.flag);
                if(flag.equals("Lamp")) {
                    DaliAddressingItem item = new DaliAddressingItem();

                    //creat a short addres item
                    item.setSerialID(devices.SerialID);
                    item.setShortAddress((byte) devices.ShortAdd);
                    item.setDeviceType(DataSet.Translate(devices.typeId));
                    item.setDeviceLocation(devices.Location);
                    item.setGroup(devices.Group);
                    item.setFlag(devices.flag);
                    item.setTypeId(devices.typeId);
                    mItems.add(item);
                }
            }
        }
    }

    /**
     * colorNum indexes removeSceneAddress, so it must be between 0 and 15.
     */
    private void removeColorTc(final int colorNum){


        // The Handler is created on the calling thread, here the main thread, and 200 ms later
        // starts the runnable on a thread of its own, so its sleeps do not hold the screen. Each
        // lamp takes four writes with writeDelay ms after each. With writeDelay = 150 and 10 lamps the loop lasts
        // 10 × 4 × 150 = 6000 ms. The service is taken now, while it is known to be bound, since
        // a disconnect clears mBleService on the main thread while the loop still runs.
        final BleService service = mBleService;
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {

            public void run() {
                try {

                    // For each lamp, start and stop commands addressed by its short address wrap
                    // the two middle writes. The third write carries the entry of
                    // removeSceneAddress for the deleted scene.
                    byte startAdd=(byte)Constants.CMD_ADDRESS_START;
                    byte stopAdd=(byte)Constants.CMD_ADDRESS_STOP;

                    // The lamps are written one at a time in list order, and each write is
                    // followed by a pause of writeDelay.
                    for(DaliAddressingItem item:mItems){
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(),startAdd));
                        service.writeCharacteristic(mBegCharacteristic);
                        service.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(writeDelay);
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.getSpecialCmd((byte) 0xA3, (byte) 0xFF));
                        service.writeCharacteristic(mBegCharacteristic);
                        service.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(writeDelay);
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setFlShortAddressCmd(item.getShortAddress(),removeSceneAddress[colorNum], true));
                        service.writeCharacteristic(mBegCharacteristic);
                        service.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(writeDelay);
                        mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(),stopAdd));
                        service.writeCharacteristic(mBegCharacteristic);
                        service.setCharacteristicNotification(mBegCharacteristic, true);
                        Thread.sleep(writeDelay);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // The 200 ms delay runs on the main thread, and only the loop itself moves to a new
        // thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                new Thread(runnable).start();
            }
        }, 200);
    }

    /**
     * Sets up the title bar. Back opens ModeConfigurationActivity, and the right-hand action opens
     * DeviceActivity. Both finish this screen.
     */
    private void setTop(){
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));
        titleBar.setLeftImageResource(R.drawable.back_green);
        titleBar.setLeftTextColor(Color.WHITE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent=new Intent(SceneModeActivity.this, ModeConfigurationActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Texts come from DataSet.Translate keys, the same as every label and dialog on this
        // screen.
        titleBar.setTitle(DataSet.Translate("LNG_SCAN_USER_MODE"));
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);
        titleBar.setActionTextColor(Color.WHITE);
        ImageView imageView = (ImageView) titleBar.addAction(new TitleBar.ImageAction(R.drawable.fabu) {
            @Override
            public void performAction(View view) {
                Intent intent=new Intent(SceneModeActivity.this, DeviceActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Converts density-independent pixels to pixels using the display's scale. For example, 90 dp
     * at a density of 2.0 gives 180 px, and the fraction is truncated by the int cast.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once a disconnect has released the receiver, it is not registered again, so a reconnect
        // needs a new activity, such as the one the disconnect dialog starts.
        if (!isReleased) {
            registerReceiver(mBroadcastReceiver, makeIntentFilter());
        }
        // On first start the service is usually not bound yet, and the connect then comes from
        // onServiceConnected instead.
        if (mBleService != null) {
            final boolean result = mBleService.connect(mBleDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped after a disconnect, because the receiver was already unregistered in onReceive.
        if (!isReleased) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind the service when this activity destroy, unless a disconnect already did
        if (!isReleased) {
            unbindService(mServiceConnection);
        }
        // Clearing the field makes any handler still running after destruction return instead of
        // writing.
        mBleService = null;
    }
}
