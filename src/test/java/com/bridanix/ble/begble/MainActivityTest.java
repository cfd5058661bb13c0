package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.SceneData;
import com.bridanix.ble.begble.activity.ModeConfigurationActivity;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.SharedKey;
import com.bridanix.ble.begble.utils.SharedUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private GatewayStandIn gateway;
    private MainActivity activity;
    private ExpandableListView list;

    @Before
    public void setUp() {
        shadowOf(GatewayStandIn.adapter()).setEnabled(true);
        gateway = new GatewayStandIn("AA:BB:CC:11:22:33", "DALI-GW");
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.main_device_list);
    }

    /**
     * Asks the adapter for a fresh child view instead of a row the list holds, so it needs no
     * layout; each call builds a new view.
     */
    private View row(int group, int child) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        return adapter.getChildView(group, child, false, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEveryAdvertisingGatewayAsAvailable() {
        start();
        gateway.advertise(-61);
        new GatewayStandIn("AA:BB:CC:44:55:66", "DALI-GW2").advertise(-75);
        // Advertisements reach the screen through the main looper; idling it runs them before the
        // counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Neither gateway is bonded here, so the paired group stays empty and both land in group 1
        // in the order they advertised, with the RSSI shown as plain text such as -61.
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        View first = row(1, 0);
        assertEquals("DALI-GW", text(first, R.id.ble_device_list_item_name));
        assertEquals("AA:BB:CC:11:22:33", text(first, R.id.ble_device_list_item_address));
        assertEquals("-61", text(first, R.id.ble_device_signal_strength));
        assertEquals("AA:BB:CC:44:55:66", text(row(1, 1), R.id.ble_device_list_item_address));
    }

    @Test
    public void asksForTheCameraWithLocationSoAGatewayCanBeRegistered() {
        start();
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void choosingAGatewayKeepsItAndOpensItsHome() {
        start();
        gateway.advertise(-61);
        shadowOf(Looper.getMainLooper()).idle();
        // performItemClick takes a flat position that also counts group headers;
        // getFlatListPosition turns child 0 of group 1 into it.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(row(1, 0), position, 0);
        assertEquals("AA:BB:CC:11:22:33", SharedUtil.getPreferStr(SharedKey.PAIRED_DEVICE_ADDRESS));
        assertEquals("DALI-GW", SharedUtil.getPreferStr(SharedKey.PAIRED_DEVICE_NAME));
        assertEquals(ModeConfigurationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private Dialog openEditDialog() {
        // Bonding before start() puts the gateway in group 0, the group whose row carries the edit
        // icon tapped below.
        gateway.bond();
        start();
        gateway.advertise(-50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        View row = row(0, 0);
        row.findViewById(R.id.ble_device_list_item_edit).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void renamesAPairedGatewayButRefusesAnEmptyName() {
        Dialog dialog = openEditDialog();
        EditText name = dialog.findViewById(R.id.ed_rename);
        name.setText("");
        // An empty name keeps the dialog open and leaves the name saved under the gateway's
        // address as it was.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("DALI-GW", SharedUtil.getPreferStr("AA:BB:CC:11:22:33"));

        name.setText("Office");
        // A non-empty name closes the dialog, is saved under the address key and shows on a newly
        // built row.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Office", SharedUtil.getPreferStr("AA:BB:CC:11:22:33"));
        assertEquals("Office", text(row(0, 0), R.id.ble_device_list_item_name));
    }

    @Test
    public void forgettingAGatewayRemovesTheBondAndItsSavedData() {
        // A custom name and one scene are saved first, so the test can check that forgetting
        // clears the scenes and drops the name.
        SharedUtil.setPreferStr("AA:BB:CC:11:22:33", "Office");
        List<SceneData> scenes = new ArrayList<>();
        SceneData scene = new SceneData();
        scene.Number = 1;
        scene.Name = "Evening";
        scenes.add(scene);
        DataSet.addUserData("AA:BB:CC:11:22:33", scenes);
        Dialog dialog = openEditDialog();
        // Cancel forgets the gateway: the bond goes, the name under the address falls back to the
        // advertised one and the scene list is empty.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals(BluetoothDevice.BOND_NONE, gateway.device.getBondState());
        assertEquals("DALI-GW", SharedUtil.getPreferStr("AA:BB:CC:11:22:33"));
        assertTrue(DataSet.getUserData("AA:BB:CC:11:22:33").isEmpty());
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));

        // Now listed as available, its row's status icon opens no rename/forget dialog.
        gateway.advertise(-50);
        shadowOf(Looper.getMainLooper()).idle();
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        // Takes the view the list itself shows at that flat position, since getChildAt counts from
        // the first visible row, and taps its icon.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.ble_device_list_item_edit).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
