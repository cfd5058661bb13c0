package com.bridanix.ble.begble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.bridanix.ble.begble.activity.BlePushButtonActivity;
import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.activity.PushButtonActivity;
import com.bridanix.ble.begble.activity.PushButtonCDActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.DaliBus;

/**
 * The push-button screens: the control device 0x66 at short address 6, the old button 0x14 at 7
 * and the gateway's own button at its address 8, read and written by block transfer.
 */
public class PushButtonScreensTest extends DeviceScreenTest {

    /**
     * Buttons 1-4 of a 0x66 or 0x14 device: staircase on short press, long press 9, groups 5-8,
     * auto-off on or off after 2:30, long press time 10, short/long mode.
     */
    private static DaliBus.Device buttons(DaliBus bus, int sa, int autoOff) {
        // The bus must already hold a device at sa, since find's result is used without a check;
        // for button k the slots are 0x03+k, 0x0B+k and 0x0F+k, so k = 2 fills 0x05, 0x0D and
        // 0x11.
        DaliBus.Device device = bus.find(sa);
        for (int k = 0; k < 4; k++) {
            device.params[0x03 + k] = new int[]{2, 9, 5 + k};
            device.params[0x0B + k] = new int[]{autoOff, 2, 30};
            device.params[0x0F + k] = new int[]{10, 0, 0};
        }
        return device;
    }

    /** Turns auto-off on for the four buttons, transmits, and checks that the device holds it with the time it had. */
    private void switchAutoOffOn(Activity screen, DaliBus.Device device) {
        for (int k = 0; k < 4; k++) {
            // Rows 8, 20, 32 and 44, one per button and 12 rows apart, are set to 1.
            edit(screen, 8 + 12 * k, 1);
        }
        screen.findViewById(R.id.parameter_transmit).performClick();
        // The wait ends when the session is over and slot 0x0E, the fourth button's auto-off,
        // reads 1.
        until(() -> !device.session && device.params[0x0E][0] == 1);
        for (int k = 0; k < 4; k++) {
            // Minutes and seconds, 2 and 30, stay as they were; only the first entry changes.
            assertArrayEquals(new int[]{1, 2, 30}, device.params[0x0B + k]);
        }
        screen.findViewById(R.id.parameter_receive).performClick();
        wait(2000);
        // The expected 150 equals 2 × 60 + 30, the stored time counted in seconds.
        shows(screen, 8, 1, 9, 150);
    }

    @Test
    public void controlDeviceButtonShowsTheValuesItHolds() {
        buttons(gateway.bus, 6, 1);
        shows(openDevice(6, PushButtonCDActivity.class), 0, 10, 1, 0, 2, 5, 3, 2, 4, 9, 8, 1, 9, 150, 14, 6);
    }

    @Test
    public void controlDeviceButtonTransmitsAutoOffKeepingItsTime() {
        // Auto-off starts at 0 so that switching it on is a visible change.
        DaliBus.Device device = buttons(gateway.bus, 6, 0);
        switchAutoOffOn(openDevice(6, PushButtonCDActivity.class), device);
    }

    @Test
    public void controlDeviceButtonLoadsASavedConfiguration() {
        buttons(gateway.bus, 6, 1);
        saveChangeAndLoad(openDevice(6, PushButtonCDActivity.class), 4, 7);
    }

    @Test
    public void controlDeviceButtonIdentifiesResetsAndDeletes() {
        DaliBus.Device button = buttons(gateway.bus, 6, 1);
        PushButtonCDActivity screen = openDevice(6, PushButtonCDActivity.class);
        screen.findViewById(R.id.choose_location).performClick();
        // The identify count is read while locating runs; the second tap stops it before the
        // reset.
        until(() -> button.identifies > 0);
        screen.findViewById(R.id.choose_location).performClick();
        resetShows(screen, 2, 0, 9, 0);
        command(screen, R.id.tv_delete_address);
        // Deleting the address sets the bus device's short address to -1.
        until(() -> button.sa == -1);
        assertEquals(-1, button.sa);
    }

    @Test
    public void oldButtonShowsTheValuesItHolds() {
        buttons(gateway.bus, 7, 1);
        shows(openDevice(7, PushButtonActivity.class), 0, 5, 1, 0, 2, 2, 3, 9, 6, 10, 8, 1, 9, 150);
    }

    @Test
    public void oldButtonTransmitsAutoOffKeepingItsTime() {
        DaliBus.Device device = buttons(gateway.bus, 7, 0);
        switchAutoOffOn(openDevice(7, PushButtonActivity.class), device);
    }

    @Test
    public void oldButtonTransmitsPressAndReleaseOfButtons2To4() {
        DaliBus.Device device = buttons(gateway.bus, 7, 1);
        PushButtonActivity screen = openDevice(7, PushButtonActivity.class);
        // For buttons 2 to 4 (k = 1..3) rows 13/16, 25/28 and 37/40 are edited, then row 29 inside
        // the third button's rows.
        for (int k = 1; k < 4; k++) {
            edit(screen, 1 + 12 * k, 1);
            edit(screen, 4 + 12 * k, 5);
        }
        edit(screen, 29, 3);
        screen.findViewById(R.id.parameter_transmit).performClick();
        // The wait ends on slot 0x06, the fourth button, whose first entry reaching 5 comes from
        // the edits above.
        until(() -> !device.session && device.params[0x06][0] == 5);
        // The last entries 6, 7 and 8 are 5 + k from buttons(), unchanged; the 3 in slot 0x05
        // matches the value typed into row 29.
        assertArrayEquals(new int[]{5, 9, 6}, device.params[0x04]);
        assertArrayEquals(new int[]{5, 3, 7}, device.params[0x05]);
        assertArrayEquals(new int[]{5, 9, 8}, device.params[0x06]);
    }

    @Test
    public void oldButtonLoadsASavedConfiguration() {
        buttons(gateway.bus, 7, 1);
        saveChangeAndLoad(openDevice(7, PushButtonActivity.class), 3, 7);
    }

    @Test
    public void oldButtonIdentifiesResetsAndDeletes() {
        DaliBus.Device button = buttons(gateway.bus, 7, 1);
        PushButtonActivity screen = openDevice(7, PushButtonActivity.class);
        screen.findViewById(R.id.choose_location).performClick();
        wait(500);
        screen.findViewById(R.id.choose_location).performClick();
        // The check waits for the second of the two frames and then asserts both went out; wrote
        // treats every byte after the fourth as zero.
        until(() -> wrote(0x01, 0x22, 0x0F, 0x06));
        assertTrue(wrote(0x01, 0x22, 0x0F, 0x05));
        assertTrue(wrote(0x01, 0x22, 0x0F, 0x06));
        resetShows(screen, 0, 0, 9, 0);
        command(screen, R.id.tv_delete_address);
        until(() -> button.sa == -1);
        assertEquals(-1, button.sa);
    }

    @Test
    public void gatewayButtonReadsBlocksAndSkipsOneWithAWrongCrc() {
        gateway.bus.blocks[0] = new int[]{2, 9, 5};
        gateway.bus.blocks[8] = new int[]{1, 2, 30};
        gateway.bus.blocks[12] = new int[]{10, 1, 0};
        // Blocks 0, 8 and 12 are filled and the next block the bus returns is marked corrupt.
        gateway.bus.corruptNextBlock = true;
        BlePushButtonActivity screen = openDevice(8, BlePushButtonActivity.class);
        shows(screen, 2, 1);
        // After the first read only the value checked above is asserted; a second receive must
        // show the full set below.
        screen.findViewById(R.id.parameter_receive).performClick();
        wait(3000);
        shows(screen, 0, 5, 1, 1, 4, 2, 6, 10, 9, 150);
    }

    @Test
    public void gatewayButtonTransmitsAllBlocks() {
        gateway.bus.blocks[0] = new int[]{2, 9, 5};
        gateway.bus.blocks[8] = new int[]{0, 2, 30};
        BlePushButtonActivity screen = openDevice(8, BlePushButtonActivity.class);
        edit(screen, 8, 1);
        edit(screen, 3, 4);
        screen.findViewById(R.id.parameter_transmit).performClick();
        wait(3000);
        // Row 8 sets block 8's first entry to 1 and row 3 block 0's middle entry to 4; the other
        // entries keep the values set above.
        assertArrayEquals(new int[]{1, 2, 30}, gateway.bus.blocks[8]);
        assertArrayEquals(new int[]{2, 4, 5}, gateway.bus.blocks[0]);
        screen.findViewById(R.id.parameter_receive).performClick();
        wait(3000);
        // After a receive the value stays 4 and no longer counts as changed.
        assertEquals(4, param(screen, 3).Value);
        assertFalse(param(screen, 3).Changed);
    }

    @Test
    public void gatewayButtonLeftBeforeItsFirstReadGoesBackQuietly() {
        DaliAddressingActivity dali = tapDevice(8);
        // tapDevice leaves the addressing screen paused with the device screen's intent queued;
        // starting it by hand lets Back come before its first read ends.
        ActivityController<BlePushButtonActivity> screen =
                Robolectric.buildActivity(BlePushButtonActivity.class, shadowOf(dali).getNextStartedActivity()).setup();
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.pause().stop().destroy();
        wait(1500);
        // Leaving early must still start the addressing screen.
        assertEquals(DaliAddressingActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gatewayButtonLoadsASavedConfiguration() {
        gateway.bus.blocks[0] = new int[]{2, 9, 5};
        saveChangeAndLoad(openDevice(8, BlePushButtonActivity.class), 3, 7);
    }

    @Test
    public void gatewayButtonLocatesResetsAndDeletes() {
        gateway.bus.blocks[0] = new int[]{3, 9, 5};
        BlePushButtonActivity screen = openDevice(8, BlePushButtonActivity.class);
        // On this screen the locate control is switch_foo, and the bus counts the locate requests.
        screen.findViewById(R.id.switch_foo).performClick();
        until(() -> gateway.bus.locateCount > 0);
        screen.findViewById(R.id.switch_foo).performClick();
        resetShows(screen, 0, 16, 2, 0);
        command(screen, R.id.tv_delete_address);
        // Deleting clears the gateway button's own address on the bus rather than a device's sa.
        until(() -> gateway.bus.pbAddress == -1);
        assertEquals(-1, gateway.bus.pbAddress);
    }

    private boolean wrote(int... frame) {
        // Copies the given bytes into a zeroed 10-byte array and looks for a written frame equal
        // to it, so wrote(0x01, 0x22, 0x0F, 0x06) matches only a frame whose last six bytes are
        // zero.
        byte[] expected = new byte[10];
        for (int i = 0; i < frame.length; i++) {
            expected[i] = (byte) frame[i];
        }
        return gateway.written.stream().anyMatch(f -> Arrays.equals(f, expected));
    }
}
