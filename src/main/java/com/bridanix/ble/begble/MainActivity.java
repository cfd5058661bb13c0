/*
 * Scans for BLE gateways only while the screen is in front, from onResume to onPause, and puts
 * each result into one of the adapter's two groups depending on whether the device is bonded. A
 * tap stores the device's address, and the name kept under that address, as the paired device in
 * the preferences, then opens ModeConfigurationActivity. A dataset-done broadcast, received for
 * the whole life of the screen, reloads the dataset and the language and rebuilds the screen. The
 * options menu shows the update item only while DataSet reports an update.
 */
package com.bridanix.ble.begble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.bridanix.ble.begble.activity.MainSettingActivity;
import com.bridanix.ble.begble.activity.ModeConfigurationActivity;
import com.bridanix.ble.begble.adapter.BleDeviceListAdapter;
import com.bridanix.ble.begble.adapter.internal.BleDeviceListItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.SharedKey;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.TitleBar;

/**
 * Start screen: scans for gateways and lists them as paired and available. Choosing one keeps it
 * as the paired device, which the other screens read from the preferences, and opens its home.
 * Its menu offers a newer dataset once a device screen's check has found one, and loads it when
 * the download is done.
 */
public class MainActivity extends Activity {
    private BluetoothAdapter mBluetoothAdapter;
    private BleDeviceListAdapter mAdapter;

    /**
     * Each result is posted to the UI thread, where the list view reads the adapter and the
     * preferences are also written.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list shows the name kept under the address; a new gateway starts with its own.
                    if (SharedUtil.getPreferStr(device.getAddress()).equals("")) {
                        // Only an empty stored name is filled in, so a name already kept for this
                        // address is not replaced by the advertised one.
                        SharedUtil.setPreferStr(device.getAddress(), device.getName());
                    }
                    // The second argument picks the group: bonded devices go in one group and all
                    // others in the other.
                    mAdapter.addChildItem(new BleDeviceListItem(device, rssi), device.getBondState() == BluetoothDevice.BOND_BONDED);
                }
            });
        }
    };

    /**
     * Reloads the dataset and then the saved language, in the same order as BaseApplication at
     * start. recreate() then rebuilds the screen so its texts and menu titles come from the new
     * translation.
     */
    private final BroadcastReceiver mDatasetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DataSet.init(getApplicationContext());
            DataSet.LoadLanguage(getSharedPreferences("BLEPreference", MODE_PRIVATE));
            recreate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TitleBar tb = (TitleBar) findViewById(R.id.title_bar);
        tb.setBackgroundColor(Color.parseColor("#D32F2F"));
        tb.setTitle(getString(R.string.app_name));
        tb.setTitleColor(Color.WHITE);
        // The settings icon only opens the options menu, whose items are handled in
        // onOptionsItemSelected.
        tb.addAction(new TitleBar.ImageAction(R.drawable.setting) {
            @Override
            public void performAction(View view) {
                openOptionsMenu();
            }
        });

        mAdapter = new BleDeviceListAdapter(this);
        final ExpandableListView listView = (ExpandableListView) findViewById(R.id.main_device_list);
        listView.setAdapter(mAdapter);
        // Both of the adapter's groups, 0 and 1, start expanded, so found devices show without a
        // tap.
        listView.expandGroup(0);
        listView.expandGroup(1);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String address = mAdapter.getChildAddress(groupPosition, childPosition);
                SharedUtil.setPreferStr(SharedKey.PAIRED_DEVICE_ADDRESS, address);
                // The paired name is whatever the scan callback stored under this address, so it
                // is the advertised name unless another name was saved earlier.
                SharedUtil.setPreferStr(SharedKey.PAIRED_DEVICE_NAME, SharedUtil.getPreferStr(address));
                startActivity(new Intent(MainActivity.this, ModeConfigurationActivity.class));
                // Returning true marks the click as handled.
                return true;
            }
        });

        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // If either permission is missing, both are asked for together; this class has no
            // handler for the answer.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, 0);
        }
        // The receiver is registered in onCreate and removed in onDestroy, so it also fires while
        // another screen is on top.
        registerReceiver(mDatasetReceiver, new IntentFilter("com.bridanix.ble.begble.DATASET_UPDATE_DONE"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mDatasetReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mBluetoothAdapter.isEnabled()) {
            // The enable request does not block: startLeScan follows at once, without waiting for
            // the user's answer.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan started in onResume, so the callback never touches the list while the
        // screen is paused.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is shown, so both the item's visibility and its title
        // follow the current DataSet state and the current translation.
        menu.findItem(R.id.action_update_dataset).setVisible(DataSet.IsUpdateAvailable())
                .setTitle(DataSet.Translate("LNG_MENU_UPDATE_DATASET"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_update_dataset) {
            // Only starts the download; loading the new data and rebuilding the screen happen in
            // mDatasetReceiver when the done broadcast arrives.
            DataSet.DownloadWebDataset(this);
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, MainSettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
