/*
 * Lets the user set a new six-digit password on the paired device over BLE, then drops the link
 * and the bond. onCreate reads the paired address from shared preferences and binds BleService.
 * Once the service is bound it connects, and broadcasts drive the rest: a connect broadcast starts
 * service discovery, and the discovery broadcast makes getCustomCharacteristic store the FFF5
 * characteristic and enable notifications. The password button opens a dialog whose confirm and
 * cancel buttons come back through the same onClick. A confirmed password is written to the
 * characteristic; then the service disconnects, the bond is removed and MainActivity is started.
 */
package com.bridanix.ble.begble.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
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
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.service.BleService;
import com.bridanix.ble.begble.utils.BegProtocol;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.MostDialog;
import com.bridanix.ble.begble.views.TitleBar;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class PswChangeActivity extends Activity  implements View.OnClickListener{
    /**
     * Runs when the bindService call in onCreate completes; the connect call uses mDeviceAdd,
     * which onCreate sets before binding.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                finish();
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBleService.connect(mDeviceAdd);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service goes away unexpectedly, not on an ordinary
            // unbind, so onDestroy clears the field itself.
            mBleService = null;
        }
    };
    /**
     * Set by mServiceConnection and used by the receiver, getCustomCharacteristic and the confirm
     * path; it is null before binding completes and after onDestroy.
     */
    public BleService mBleService;
    private static final String TAG = "BEG-BLE-DaliAddressingActivity";

    /**
     * Written in two places: onCreate and getCustomCharacteristic. The confirm path reads
     * getService() to tell which one it holds.
     */
    public BluetoothGattCharacteristic mBegCharacteristic;
    private MostDialog mostDialog;
    private EditText new_psw,new_pswagain;
    private TextView ok,cancle;
    private Button btn_version,btn_psw;

    /**
     * Last label chosen by handelResult; it is only logged there.
     */
    private String msg;

    /**
     * Paired device address from shared preferences; used to connect and to look up the device to
     * unbond.
     */
    private String mDeviceAdd;
    /**
     * Registered only between onResume and onPause; it moves the sequence from connect to
     * discovery to characteristic set-up.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A connect leads straight to a discovery request; the result comes back as the
            // service-discovered broadcast handled below.
            if ("com.bridanix.ble.begble.ACTION_GATT_CONNECTED".equals(action)) {
                invalidateOptionsMenu();
                mBleService.discoverServices();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_DISCONNECTED".equals(action)) {
                invalidateOptionsMenu();
            } else if ("com.bridanix.ble.begble.ACTION_GATT_SERVICE_DISCOVERED".equals(action)) {
                getCustomCharacteristic();
            } else if ("com.bridanix.ble.begble.ACTION_DATA_AVAILABLE".equals(action)) {

                System.out.println();
                // handelResult reads index 4, so a payload that is missing or shorter than five
                // bytes (as from another characteristic that notifies) is not handled.
                final byte[] data = intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA");
                if (data == null || data.length < 5) {
                    return;
                }
                handelResult(data);
                // The extra is read a second time here only to print and log each byte.
                for (byte bt : intent.getByteArrayExtra("com.bridanix.ble.begble.EXTRA_DATA") ) {
                    System.out.print(bt + " ");
                    Log.e("-=-=-=-=-=", String.valueOf(bt));
                }
                System.out.println();
            }

        }
    };


    /**
     * Maps byte 4 of a notified payload to a label: 0 gives "null", 1 gives "A", 2 gives "B", and
     * any other value gives "unknow". For example, a payload whose fifth byte is 2 logs "B".
     * Callers must pass at least five bytes, which onReceive checks.
     */
    private void handelResult(byte[] data) {
        switch (data[4]) {
            case 0:
                msg = "null";
                break;
            case 1:
                msg = "A";
                break;
            case 2:
                msg = "B";
                break;
            default:
                msg = "unknow";
                break;
        }
        Log.e("version",msg);
    }


    /**
     * Lists the five actions the receiver is registered for in onResume; the connect-failed action
     * passes the filter, but onReceive has no branch for it.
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

    /**
     * Walks every discovered service. In the general access, general attributes and device info
     * services, it enables notifications for each characteristic that carries the 2902 descriptor.
     * In the FFF5 service, the FFF5 characteristic is stored in mBegCharacteristic, read once and
     * set to notify. Every other characteristic there is set to notify whether or not it has the
     * descriptor. Any other service is skipped.
     */
    private void getCustomCharacteristic()
    {
        List<BluetoothGattService> list = mBleService.getSupportedGattServices();

        for (BluetoothGattService service : list) {
            // compareTo returning 0 means the UUIDs are equal; UUID.fromString accepts both upper
            // and lower case hex, so the mixed casing of these strings makes no difference.
            if(service.getUuid().compareTo(UUID.fromString("00001800-0000-1000-8000-00805F9B34FB")) == 0) {
                Log.i(TAG, "found service - general access");

                List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                for (BluetoothGattCharacteristic chara : chars) {
                    List<BluetoothGattDescriptor> descr = chara.getDescriptors();
                    for (BluetoothGattDescriptor des : descr) {
                        if (des.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) == 0) {
                            mBleService.setCharacteristicNotification(chara, true);
                        }
                    }
                }

            }
            else if(service.getUuid().compareTo(UUID.fromString("00001801-0000-1000-8000-00805F9B34FB")) == 0) {
                Log.i(TAG, "found service - general attributes");

                List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                for (BluetoothGattCharacteristic chara : chars) {
                    List<BluetoothGattDescriptor> descr = chara.getDescriptors();
                    for(BluetoothGattDescriptor des : descr) {
                        Log.i(TAG, "found descriptor uuid: " + des.getUuid().toString());
                        if(des.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) == 0) {
                            mBleService.setCharacteristicNotification(chara, true);
                        }
                    }
                }

            }

            else if(service.getUuid().compareTo(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB")) == 0) {
                Log.i(TAG, "found service - device info");

                List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                for (BluetoothGattCharacteristic chara : chars) {
                    List<BluetoothGattDescriptor> descr = chara.getDescriptors();
                    for(BluetoothGattDescriptor des : descr) {
                        if(des.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) == 0) {
                            mBleService.setCharacteristicNotification(chara, true);
                        }
                    }
                }

            }

            else if(service.getUuid().compareTo(UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB")) == 0) {
                Log.i(TAG, "found service - our custom service");

                List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                for (BluetoothGattCharacteristic chara : chars) {
                    if(chara.getUuid().compareTo(UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB")) == 0) {
                        Log.i(TAG, "found characteristic - our custom characteristic - property: " + chara.getProperties());

                        // Storing the discovered characteristic is what gives the confirm path a
                        // real target; a characteristic from discovery belongs to a service, so
                        // getService() is no longer null.
                        mBegCharacteristic = chara;

                        if((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            mBleService.setCharacteristicNotification(chara, true);
                        }

                        mBleService.readCharacteristic(chara);

                        mBleService.setCharacteristicNotification(chara, true);

                        List<BluetoothGattDescriptor> descr = chara.getDescriptors();
                        for(BluetoothGattDescriptor des : descr) {
                            if(des.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) == 0) {
                                mBleService.setCharacteristicNotification(chara, true);
                            }
                        }
                    }
                    else {
                        mBleService.setCharacteristicNotification(chara, true);
                        List<BluetoothGattDescriptor> descr = chara.getDescriptors();
                        for(BluetoothGattDescriptor des : descr) {
                            if(des.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) == 0) {
                                mBleService.setCharacteristicNotification(chara, true);
                            }
                        }

                        if((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            mBleService.setCharacteristicNotification(chara, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The order matters: the address must be loaded before bindService because onServiceConnected
     * connects to it, and mBegCharacteristic gets a non-null value so that confirm can call
     * getService() on it even before discovery.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pswchange);
        mDeviceAdd=SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        setTop();
        btn_psw = (Button) findViewById(R.id.btn_pswchange);
        btn_psw.setText(DataSet.Translate("LNG_DLG_PASSWORD_CHANGE"));
        findViewById(R.id.btn_pswchange).setOnClickListener(this);



        // Built locally with no owning service, so its getService() returns null until
        // getCustomCharacteristic replaces it.
        mBegCharacteristic= new BluetoothGattCharacteristic(UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        Intent gattServiceIntent = new Intent(this, BleService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so the receiver is registered once per resume.
        registerReceiver(mBroadcastReceiver, makeIntentFilter());
    }

    /**
     * Lets the immersive title bar draw under the status bar. On API 19 and 20 the status bar is
     * made translucent. On API 21 and above translucency is cleared, the content is laid out full
     * screen and the status bar is painted transparent. Below API 19 only the title bar is styled.
     */
    @TargetApi(21)
    private void setTop()
    {
        if(hasKitKat() && !hasLollipop()) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if(hasLollipop())  {
            Window w = getWindow();

            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            View decorView = w.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
        }

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));
        titleBar.setLeftImageResource(R.drawable.back_green);
        titleBar.setLeftTextColor(Color.WHITE);
        // Back finishes this screen and explicitly starts ModeConfigurationActivity.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent=new Intent(PswChangeActivity.this, ModeConfigurationActivity.class);
                startActivity(intent);
            }
        });

		titleBar.setTitle(DataSet.Translate("LNG_DLG_PASSWORD_CHANGE"));
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);

        titleBar.setActionTextColor(Color.WHITE);
    }

    /**
     * Raw API-level checks for 19 and 21; within this class only setTop uses them.
     */
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Handles three ids: the password button builds the dialog, and the dialog's confirm and
     * cancel buttons, given this same listener, validate the entry or close the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_pswchange:
                // Each press makes a new dialog and new field references, so mostDialog, new_psw
                // and new_pswagain always refer to the latest dialog when confirm runs.
                mostDialog=new MostDialog(PswChangeActivity.this);
                final View alertView= LayoutInflater.from(PswChangeActivity.this).inflate(R.layout.activity_password,null);
                mostDialog.setView(alertView);
                mostDialog.show();
                final TextView tv_title= (TextView) alertView.findViewById(R.id.tv_dlg_title);
                tv_title.setText(DataSet.Translate("LNG_DLG_PASSWORD_CHANGE"));

                final TextView tv_newpsw= (TextView) alertView.findViewById(R.id.tv_newpsw);
                final TextView tv_newpswagain= (TextView) alertView.findViewById(R.id.tv_newpswagain);
                tv_newpsw.setText(DataSet.Translate("LNG_DLG_NEW_PASSWORD"));
                tv_newpswagain.setText(DataSet.Translate("LNG_DLG_RE_ENTER_PASSWORD"));

                 new_psw=(EditText)alertView.findViewById(R.id.ed_newpsw);
                 new_pswagain=(EditText)alertView.findViewById(R.id.ed_newpswagain);
                ok=(TextView)alertView.findViewById(R.id.btn_confirm);
                ok.setText(DataSet.Translate("LNG_DLG_OK"));
                cancle=(TextView)alertView.findViewById(R.id.btn_cancel);
                cancle.setText(DataSet.Translate("LNG_DLG_CANCEL"));
                ok.setOnClickListener(this);
                cancle.setOnClickListener(this);


                // Caps input at six characters; the confirm branch still rejects anything shorter
                // than six.
                new_psw.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                new_pswagain.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

                break;
            case R.id.btn_confirm:
                if(new_psw.getText().toString().isEmpty())
                {
                    Toast.makeText(PswChangeActivity.this,DataSet.Translate("LNG_DLG_PSW_EMPTY"),Toast.LENGTH_SHORT).show();
                    new_psw.requestFocus();
                }
                else if(new_pswagain.getText().toString().isEmpty())
                {
                    Toast.makeText(PswChangeActivity.this,DataSet.Translate("LNG_DLG_PSW_EMPTY"),Toast.LENGTH_SHORT).show();
                    new_pswagain.requestFocus();
                }
                else
                {
                    // The checks run in order: either field empty, then length not exactly six,
                    // then a mismatch, then no discovered gateway characteristic to write to. Only
                    // the first failure is reported.
                    if(new_psw.getText().length() !=6 || new_pswagain.getText().length() !=6)
                    {
                        Toast.makeText(PswChangeActivity.this,DataSet.Translate("LNG_DLG_PSW_LIMIT"),Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if(!new_psw.getText().toString().equals(new_pswagain.getText().toString()))
                        {
                            Toast.makeText(PswChangeActivity.this,DataSet.Translate("LNG_DLG_PSW_COMMIT"),Toast.LENGTH_SHORT).show();
                        }
                        else if(mBegCharacteristic.getService() == null)
                        {
                            // Still the placeholder from onCreate: the write would go nowhere, so the
                            // link and the bond are kept.
                            Toast.makeText(PswChangeActivity.this,DataSet.Translate("LNG_DLG_OAD_WITHOUT_CONNECTED"),Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(PswChangeActivity.this,new_psw.getText().toString(),Toast.LENGTH_SHORT).show();
                            // parseInt drops leading zeros, so "012345" becomes 12345, which still
                            // packs as 1, 23, 45.
                            int password=Integer.parseInt(new_psw.getText().toString());
                            // six-digit password packed as three two-digit bytes
                            byte[] packed=new byte[3];
                            // For "123456": 123456/10000 = 12, (123456%10000)/100 = 3456/100 = 34,
                            // and 123456%100 = 56, giving the bytes 12, 34, 56.
                            packed[0]=(byte) (password/10000);
                            packed[1]=(byte)((password%10000)/100);
                            packed[2]=(byte) (password%100);

                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.changePassword(packed));
                            // The write is sent without asking the device for a response.
                            mBegCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            // Looked up from the stored address so that unpairDevice can remove
                            // its bond after the disconnect.
                            final BluetoothDevice device = mBleService.mBluetoothAdapter.getRemoteDevice(mDeviceAdd);
                            mostDialog.dismiss();

                            // The sequence is disconnect, unbond, then start MainActivity; this
                            // activity is not finished here.
                            mBleService.disconnect();
                            unpairDevice(device);
                            Intent intent=new Intent(PswChangeActivity.this,MainActivity.class);
                            startActivity(intent);
                        }
                    }
                }
                break;
            case R.id.btn_cancel:
                mostDialog.dismiss();
                break;

        }
    }
    /**
     * Calls BluetoothDevice's removeBond through reflection; any exception from the lookup or the
     * call is caught and ignored, so the caller goes on to MainActivity either way.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
        }
    }





    /**
     * Unregisters the receiver from onResume; broadcasts sent while the activity is paused,
     * discovery results among them, are not seen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Ends the binding made in onCreate and clears the field by hand.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        mBleService = null;
    }
}
