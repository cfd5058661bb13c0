/*
 * Drives the grouping wizard from start to finish. openWizard addresses the bus from the gateway
 * home, waits until the group reads stop writing, and opens the wizard through the addressing
 * screen's shortcut. The tests then move between device pages with step and tap, change groups
 * with tapCell and the group buttons, and check results in three ways: the grid via shownGroups,
 * the frames sent to the gateway via wrote, and the bus model's devices. Every helper reads the
 * wizard field, which only openWizard sets, so openWizard must run first in each test.
 */
package com.bridanix.ble.begble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.activity.ExtraActivity.ExtraActivity;
import com.bridanix.ble.begble.activity.ModeConfigurationActivity;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.SharedUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DaliBus;

/** The grouping wizard, opened from the addressing screen after an addressing run. */
public class ExtraActivityTest extends GatewayTest {
    /**
     * Kept as a controller rather than the activity so the leaving test can pause, stop and
     * destroy the wizard itself; null until openWizard runs.
     */
    private ActivityController<ExtraActivity> wizard;

    /** Addresses the bus, waits until the app has read every device's groups, and opens the wizard. */
    private void openWizard() {
        ModeConfigurationActivity home = openGatewayHome();
        // With the register flag "true" the DALI components button leads to addressing instead of
        // the QR scanner, as the gateway home tests show.
        SharedUtil.setPreferStr(ADDRESS + "_register", "true");
        home.findViewById(R.id.mc_pd_btn).performClick();
        // Built here instead of through next so the controller stays at hand to pause and stop the
        // addressing screen around the wizard's start.
        ActivityController<DaliAddressingActivity> addressing =
                Robolectric.buildActivity(DaliAddressingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        wait(1000);
        addressing.get().findViewById(R.id.da_start_addressing).performClick();
        // The group read runs on the app's worker thread in real time: wait until 1 s passes without a write.
        for (int writes = -1; writes != gateway.written.size(); ) {
            // Starting from -1 forces at least one wait; e.g. 40 writes before a wait and 52 after
            // loops again, while 52 and 52 ends the loop.
            writes = gateway.written.size();
            wait(10000);
        }
        // Expands the floating menu first, as a user would, then taps the shortcut whose started
        // intent opens the wizard below.
        addressing.get().findViewById(R.id.fa_add_expend).performClick();
        addressing.get().findViewById(R.id.turn_shortcut).performClick();
        // Pausing the addressing screen before the wizard is set up and stopping it afterwards
        // follows the order Android uses when one screen starts another.
        addressing.pause();
        wizard = Robolectric.buildActivity(ExtraActivity.class, shadowOf(addressing.get()).getNextStartedActivity()).setup();
        addressing.stop();
        wait(1000);
    }

    /** Taps ▶ or ◀ the given number of times; each page identifies its device and reads its groups. */
    private void step(int arrow, int times) {
        // Each step is 300 ms from tap plus 700 ms here, so step(R.id.right, 3) lets about 3 s of
        // app time pass.
        for (int i = 0; i < times; i++) {
            tap(arrow);
            wait(700);
        }
    }

    private void tap(int id) {
        wizard.get().findViewById(id).performClick();
        wait(300);
    }

    private void tapCell(int group) {
        GridView grid = wizard.get().findViewById(R.id.grid);
        // The clicked view is the one the adapter builds for that cell, and both position and id
        // are the group number.
        grid.performItemClick(grid.getAdapter().getView(group, null, grid), group, group);
        wait(300);
    }

    private String text(int id) {
        return ((TextView) wizard.get().findViewById(id)).getText().toString();
    }

    /** The cells the grid shows as chosen. */
    private List<Integer> shownGroups() {
        GridView grid = wizard.get().findViewById(R.id.grid);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A cell counts as chosen when its background is any colour but white; the cast needs
            // the background to be a ColorDrawable.
            ColorDrawable cell = (ColorDrawable) grid.getAdapter().getView(i, null, grid).findViewById(R.id.iv_choose).getBackground();
            if (cell.getColor() != Color.WHITE) {
                groups.add(i);
            }
        }
        return groups;
    }

    private boolean wrote(int... bytes) {
        // The given bytes are padded with zeros to 10, so wrote(0x01, 0x22, 0x03, 0x05) matches
        // only that exact frame with six zero bytes after it; more than 10 bytes would throw.
        byte[] frame = new byte[10];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        // Reads the list under the gateway's monitor, the same lock any code that synchronizes on
        // the gateway holds.
        synchronized (gateway) {
            return gateway.written.stream().anyMatch(f -> Arrays.equals(f, frame));
        }
    }

    @Test
    public void steppingThroughTheDevicesIdentifiesEachAndShowsItsGroups() {
        openWizard();
        assertEquals("Push button BLE", text(R.id.extra_device_name));
        // Pages count from 1, so two steps right show page 3.
        step(R.id.right, 2);
        assertEquals("3 LED module", text(R.id.current_page) + " " + text(R.id.extra_device_name));
        assertEquals(Arrays.asList(0, 1), shownGroups());
        // Lets 12 s of app time pass so the frames the wizard sends in the background reach the
        // gateway before they are checked.
        wait(12000);
        assertTrue(wrote(0x01, 0x22, 0x03, 0x05) && wrote(0x01, 0x22, 0x03, 0x06));
        step(R.id.right, 3);
        assertEquals(Arrays.asList(1), shownGroups());
        assertTrue(gateway.bus.find(4).identifies > 0);
        // From page 6, six steps left wrap past page 1 to page 9, the last page.
        step(R.id.left, 6);
        assertEquals("9", text(R.id.current_page));
        step(R.id.left, 1);
        assertTrue(gateway.bus.find(6).identifies > 0);
        tap(R.id.pb2);
        assertEquals(Arrays.asList(2), shownGroups());
    }

    @Test
    public void tappingACellOrBroadcastAssignsTheGroupOnTheDevice() {
        // Preset before the wizard opens so the push button's page reads these values, which the
        // later asserts compare against.
        DaliBus.Device pb = gateway.bus.find(6);
        pb.params[0x04] = new int[]{2, 5, 1};
        openWizard();
        tap(R.id.pb1);
        tapCell(3);
        // Only the second block takes group 3; the others keep 16, the value a broadcast tap
        // writes.
        assertArrayEquals(new int[]{16, 3, 16, 16}, new int[]{gateway.bus.blocks[0][2], gateway.bus.blocks[1][2],
                gateway.bus.blocks[2][2], gateway.bus.blocks[3][2]});
        step(R.id.right, 1);
        tapCell(5);
        // Device 0 starts in group 0 (the leaving test reads 0,5 after one tap on 5), so tapping 5
        // and then 0 leaves only bit 5: 1 << 5 = 32.
        tapCell(0);
        assertEquals(1 << 5, gateway.bus.find(0).groups);
        step(R.id.right, 4);
        tapCell(9);
        // For device 4 the chosen cell lands in the first value of parameter 0x06.
        assertEquals(9, gateway.bus.find(4).params[0x06][0]);
        tap(R.id.tv_broadcast);
        assertEquals(16, gateway.bus.find(4).params[0x06][0]);
        step(R.id.right, 1);
        // Taps on the push button's page before its answers are in change nothing.
        wizard.get().findViewById(R.id.right).performClick();
        wizard.get().findViewById(R.id.pb1).performClick();
        wizard.get().findViewById(R.id.tv_broadcast).performClick();
        tapCell(4);
        assertArrayEquals(new int[]{2, 5, 1}, pb.params[0x04]);
        // After these 400 ms the push button's answers are in, so the taps below take effect.
        wait(400);
        tap(R.id.pb1);
        tapCell(7);
        // With pb1 chosen, a cell tap changes only the third value of parameter 0x04.
        assertArrayEquals(new int[]{2, 5, 7}, pb.params[0x04]);
        tap(R.id.tv_broadcast);
        assertArrayEquals(new int[]{2, 5, 16}, pb.params[0x04]);
    }

    @Test
    public void doneSavesTheLocationInTheDeviceList() {
        openWizard();
        step(R.id.right, 1);
        EditText location = wizard.get().findViewById(R.id.extra_location);
        // The field gets focus both on the view and in the activity's shadow, so it is the current
        // focus when Done is handled.
        location.requestFocus();
        shadowOf(wizard.get()).setCurrentFocus(location);
        location.setText("Hall");
        // Done saves the location for the page's device, short address 0 one step right of the
        // first page.
        location.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String saved = null;
        for (DeviceList device : DataSet.getDeviceDataResult(ADDRESS)) {
            if (device.ShortAdd == 0) {
                saved = device.Location;
            }
        }
        assertEquals("Hall", saved);
    }

    @Test
    public void leavingRereadsAllGroupsOnTheAddressingScreen() {
        openWizard();
        step(R.id.right, 1);
        tapCell(5);
        ((ViewGroup) wizard.get().findViewById(R.id.title_bar)).getChildAt(0).performClick();
        wizard.pause();
        DaliAddressingActivity addressing = next(wizard.get(), DaliAddressingActivity.class);
        wizard.stop().destroy();
        // Lets the addressing screen re-read the groups before its rows are read.
        wait(3000);
        ListView list = addressing.findViewById(R.id.da_founded_device_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DaliAddressingItem item = (DaliAddressingItem) list.getAdapter().getItem(i);
            // Rows take the form "address:groups", so "0:0,5" means device 0 is in groups 0 and 5
            // after the tap on cell 5.
            rows.add(item.getShortAddress() + ":" + item.getGroup());
        }
        assertTrue(rows.toString(), rows.contains("0:0,5"));
    }
}
