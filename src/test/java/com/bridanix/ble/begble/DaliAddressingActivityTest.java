/*
 * Runs the DALI components screen from the gateway home against the gateway's bus and its log of
 * written frames. Each test opens the screen through open, which marks the gateway registered
 * first, and ends it through close or by leaving it. Addressing runs are driven by address, which
 * alternates real sleeps with main looper time until the run falls quiet. Results are checked
 * three ways: the frames the app wrote (wrote), the list rows (rows, column), and what the bus or
 * DataSet holds afterwards.
 */
package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.BLEProperty.SceneData;
import com.bridanix.ble.begble.activity.BlePushButtonActivity;
import com.bridanix.ble.begble.activity.ColorLampActivity;
import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.activity.DeviceDeatilActivity;
import com.bridanix.ble.begble.activity.ExtraActivity.ExtraActivity;
import com.bridanix.ble.begble.activity.FluorescentLampActivity;
import com.bridanix.ble.begble.activity.ModeConfigurationActivity;
import com.bridanix.ble.begble.activity.MultiSensorActivity;
import com.bridanix.ble.begble.activity.PushButtonActivity;
import com.bridanix.ble.begble.activity.PushButtonCDActivity;
import com.bridanix.ble.begble.activity.SwitchActivity;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.RotateLoading;
import com.bridanix.ble.begble.utils.SharedUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The DALI components screen: addressing the bus, its list, sorting and opening the devices. */
public class DaliAddressingActivityTest extends GatewayTest {
    /**
     * These are the expected rows for the bus devices, each giving short address, type name and
     * groups. Push buttons list four groups, and the switch shows "*".
     */
    private static final List<String> BUS = Arrays.asList(
            "0 LED module 0", "1 LED module 0,1", "2 Color control (DT8) 1", "3 Switch *",
            "4 Multi sensor 1", "5 Multi sensor (old) 0", "6 Push button 0,1,2,3", "7 Push button (old) 0,0,0,0");

    /**
     * Holds the controller of the screen that is open now; each open replaces it, and close and
     * the lifecycle steps of the tests use it.
     */
    private ActivityController<DaliAddressingActivity> controller;

    /** Marks the gateway registered, as the QR registration does, and opens "DALI components". */
    private DaliAddressingActivity open(ModeConfigurationActivity home) {
        SharedUtil.setPreferStr(ADDRESS + "_register", "true");
        home.findViewById(R.id.mc_pd_btn).performClick();
        // Robolectric does not start the screen on a click, so it is built here from the recorded
        // intent after checking that the home asked for this screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DaliAddressingActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(DaliAddressingActivity.class, intent).setup();
        wait(1000);
        return controller.get();
    }

    /** Takes the finished screen through pause, stop and destroy, as Android does. */
    private void close() {
        // This follows Android's order, so the screen's pause and stop handlers run before
        // destroy.
        controller.pause().stop().destroy();
        idle();
    }

    /**
     * Starts an addressing run and lets it go on, in about real time (the group reads run on the
     * app's worker thread), until the spinner has stopped and the app writes no more.
     */
    private void address(DaliAddressingActivity screen) {
        screen.findViewById(R.id.da_start_addressing).performClick();
        RotateLoading spinner = screen.findViewById(R.id.rotateloading);
        // Runs up to 1000 rounds of 40 ms. The run counts as done after 10 quiet rounds in a row
        // (about 400 ms) with the spinner stopped and no new frame; otherwise the loop gives up
        // after about 40 s of sleeping.
        for (int i = 0, quiet = 0; i < 1000 && quiet < 10; i++) {
            int before = gateway.written.size();
            try {
                // The real sleep lets the worker thread move on; idleFor then runs the main
                // looper's posted work for the same 40 ms.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            // A new frame or a turning spinner resets the count, so a pause between two steps of
            // the run does not end the wait early.
            quiet = spinner.isStart() || gateway.written.size() != before ? 0 : quiet + 1;
        }
    }

    /** Each row as "SA type group". */
    private static List<String> rows(DaliAddressingActivity screen) {
        ListView list = screen.findViewById(R.id.da_founded_device_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DaliAddressingItem item = (DaliAddressingItem) list.getAdapter().getItem(i);
            // For example, "2 Color control (DT8) 1".
            rows.add(item.getShortAddress() + " " + item.getDeviceType() + " " + item.getGroup());
        }
        return rows;
    }

    private static List<String> column(DaliAddressingActivity screen, int id) {
        ListView list = screen.findViewById(R.id.da_founded_device_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter, so this reads what the list would
            // show rather than the items' fields.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * The title bar's first child is the back control.
     */
    private void back(DaliAddressingActivity screen) {
        ((ViewGroup) screen.findViewById(R.id.title_bar)).getChildAt(0).performClick();
    }

    /**
     * Returns true if some written frame equals the given bytes padded with zeros to 10. For
     * example, wrote(0x03, 0x02) matches only 03 02 00 00 00 00 00 00 00 00, and a frame of any
     * other length never matches.
     */
    private boolean wrote(int... bytes) {
        byte[] frame = new byte[10];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return gateway.written.stream().anyMatch(f -> Arrays.equals(f, frame));
    }

    /** Stores a device list for the gateway, one row per {sa, flag, location, group, typeId}. */
    private static void store(Object[]... rows) {
        List<DeviceList> list = new ArrayList<>();
        for (Object[] row : rows) {
            DeviceList d = new DeviceList();
            d.ShortAdd = (Integer) row[0];
            // The flag comes in as an Integer and is narrowed to a byte, so 0x13 becomes 19.
            d.flag = (byte) (int) (Integer) row[1];
            d.Location = (String) row[2];
            d.Group = (String) row[3];
            d.typeId = (String) row[4];
            list.add(d);
        }
        // The screen lists what is stored here when it opens; the sorting and tapping tests rely
        // on this without an addressing run.
        DataSet.addDeviceDataResult(ADDRESS, list);
    }

    @Test
    public void addressingKeepingAddressesListsTheBusWithGroupsAndScenesAndKeepsIt() {
        ModeConfigurationActivity home = openGatewayHome();
        DaliAddressingActivity screen = open(home);
        address(screen);

        List<String> expected = new ArrayList<>();
        // The BLE push button at address 8 comes first, ahead of the bus devices, with BC in all
        // four groups.
        expected.add("8 Push button BLE BC,BC,BC,BC");
        expected.addAll(BUS);
        // The start frame ends in 01 here, in 00 when new initialisation is chosen, and in 02 when
        // back stops the run.
        assertTrue(wrote(0x03, 0x02, 0x01, 0x01));
        assertEquals(expected, rows(screen));
        // To the grouping wizard and back with the back key, then leave the screen.
        screen.findViewById(R.id.fa_add_expend).performClick();
        screen.findViewById(R.id.turn_shortcut).performClick();
        // Replays Android's order for starting and leaving another screen. This screen pauses, the
        // wizard starts, and this screen stops; on back the wizard pauses, this screen restarts
        // and resumes, and then the wizard stops and is destroyed.
        controller.pause();
        ActivityController<ExtraActivity> wizard =
                Robolectric.buildActivity(ExtraActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        controller.stop();
        wait(1000);
        wizard.get().onBackPressed();
        wizard.pause();
        controller.restart().resume();
        wizard.stop().destroy();
        wait(500);
        back(screen);
        close();
        // A fresh screen on a fresh home must show the same rows without a new run, so the list
        // has been kept.
        screen = open(next(screen, ModeConfigurationActivity.class));
        assertEquals(expected, rows(screen));
        List<String> scenes = new ArrayList<>();
        for (SceneData scene : DataSet.getUserData(ADDRESS)) {
            scenes.add(scene.Name);
        }
        // The run also stored two scenes for the gateway.
        assertEquals(Arrays.asList("Scene 0", "Scene 1"), scenes);
    }

    @Test
    public void addressingWithNewInitialisationGivesFreshAddressesAndMovesTheClashingPushButton() {
        // Short addresses 20 and up clash with none of 0 to 7, so matching BUS shows that every
        // device got a new address. The push button placed at 2 clashes with one of them.
        for (int i = 0; i < gateway.bus.devices.size(); i++) {
            gateway.bus.devices.get(i).sa = 20 + i;
        }
        gateway.bus.pbAddress = 2;
        ModeConfigurationActivity home = openGatewayHome();
        DaliAddressingActivity screen = open(home);
        screen.findViewById(R.id.choose_address).performClick();
        wait(500);
        address(screen);

        assertTrue(wrote(0x03, 0x02, 0x01, 0x00));
        // The push button's move to address 8 is written with the address as 8 << 1 | 1 = 17.
        assertTrue(wrote(0x03, 0x03, 0x01, 0x0A, 8 << 1 | 1));
        assertEquals(8, gateway.bus.pbAddress);
        List<String> rows = rows(screen);
        // Only the start of the push button's row is checked; the remaining rows must equal BUS in
        // order.
        assertTrue(rows.remove(0).startsWith("8 Push button BLE"));
        assertEquals(BUS, rows);
    }

    @Test
    public void addressingEndingWithAnErrorShowsItsWarning() {
        // Sets the status the bus reports at the end of the run; the warning text for it is
        // checked below.
        gateway.bus.addressingStatus = 5;
        DaliAddressingActivity screen = open(openGatewayHome());
        address(screen);

        TextView warning = ShadowDialog.getLatestDialog().findViewById(R.id.warn_text);
        assertEquals("DALI bus locked", warning.getText().toString());
    }

    @Test
    public void sortingOrdersTheListByLocationGroupAndType() {
        // Rows are {sa, flag, location, group, typeId}, stored out of order for each sort key.
        store(new Object[]{8, 0x13, "Hall", "BC,BC,BC,BC", "LNG_BEG_PUSH_BUTTON(BLE)"},
                new Object[]{0, 0x06, "Office", "3", "LNG_LED_MODULE"},
                new Object[]{2, 0x08, "Attic", "1", "LNG_COLOR_CONTROL"});
        DaliAddressingActivity screen = open(openGatewayHome());

        screen.findViewById(R.id.location_sort).performClick();
        assertEquals(Arrays.asList("Attic", "Hall", "Office"), column(screen, R.id.da_device_list_item_location));
        screen.findViewById(R.id.group_sort).performClick();
        // Plain text order puts "1" and "3" before "BC,BC,BC,BC".
        assertEquals(Arrays.asList("1", "3", "BC,BC,BC,BC"), column(screen, R.id.da_device_list_item_group));
        screen.findViewById(R.id.type_sort).performClick();
        // Sorting by type orders the translated type names, not the typeIds.
        assertEquals(Arrays.asList("Color control (DT8)", "LED module", "Push button BLE"),
                column(screen, R.id.da_device_list_item_type));
    }

    @Test
    public void tappingARowOpensTheScreenForItsKindOfDevice() {
        // Each row is {short address, flag, expected screen}. Flag 0x13 leads to
        // BlePushButtonActivity at address 8 but to PushButtonActivity at address 9, so the choice
        // depends on more than the flag.
        Object[][] rows = {
                {3, 0x07, SwitchActivity.class}, {2, 0x08, ColorLampActivity.class},
                {0, 0x06, FluorescentLampActivity.class}, {4, 0x65, MultiSensorActivity.class},
                {5, 0x15, DeviceDeatilActivity.class}, {6, 0x66, PushButtonCDActivity.class},
                {7, 0x14, PushButtonActivity.class}, {8, 0x13, BlePushButtonActivity.class},
                {9, 0x13, PushButtonActivity.class}};
        List<Object[]> stored = new ArrayList<>();
        for (Object[] row : rows) {
            stored.add(new Object[]{row[0], row[1], "", "", ""});
        }
        store(stored.toArray(new Object[0][]));
        ModeConfigurationActivity home = openGatewayHome();
        for (int i = 0; i < rows.length; i++) {
            // A new screen is opened for each row from the same home, because each tap finishes
            // the screen.
            DaliAddressingActivity screen = open(home);
            ListView list = screen.findViewById(R.id.da_founded_device_list);
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(((Class<?>) rows[i][2]).getName(), intent.getComponent().getClassName());
            // The tapped item travels to the device screen as the "mposition" extra, carrying its
            // address and flag.
            DaliAddressingItem item = intent.getParcelableExtra("mposition");
            assertEquals((int) (Integer) rows[i][0], item.getShortAddress());
            assertEquals((byte) (int) (Integer) rows[i][1], item.getFlag());
            // Opening a device screen finishes this one.
            assertTrue(screen.isFinishing());
            close();
        }
    }

    @Test
    public void backStopsAddressingAndReturnsToTheGatewayHome() {
        DaliAddressingActivity screen = open(openGatewayHome());
        screen.findViewById(R.id.da_start_addressing).performClick();
        // This is long enough for the run to be going on the bus before back is pressed.
        wait(1300);
        assertTrue(gateway.bus.addressing);
        back(screen);

        assertTrue(wrote(0x03, 0x02, 0x01, 0x02));
        // Back writes the stop frame ending in 02, and the bus leaves addressing.
        assertFalse(gateway.bus.addressing);
        ModeConfigurationActivity home = next(screen, ModeConfigurationActivity.class);

        // Left again at once, before its first query goes out: it goes quietly.
        home.findViewById(R.id.mc_pd_btn).performClick();
        // The screen is destroyed straight after setup. The wait afterwards gives any queued query
        // time to run, and the test fails if that throws.
        Robolectric.buildActivity(DaliAddressingActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().pause().stop().destroy();
        wait(1500);
    }
}
