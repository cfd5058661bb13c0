/*
 * Tests the DALI switch screen for the device at short address 3. Each test first sets that
 * device's state on the gateway's bus or acts on the screen. It then checks what the screen shows,
 * the frames the gateway wrote, or the device's stored values after a transmit. The shared helpers
 * from LampScreenTest open the screen, edit rows, transmit and re-read. The bus device is reached
 * fresh through dt7() each time, so every assertion reads its current fields.
 */
package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.activity.SwitchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DaliBus;

/** The DT7 switch at short address 3. */
public class SwitchActivityTest extends LampScreenTest {

    private DaliBus.Device dt7() {
        // Looks the device up on the bus on each call, so writes made by the screen show through
        // on the next read.
        return gateway.bus.find(3);
    }

    @Test
    public void openingReadsLevelsThresholdsAndInputs() {
        // The maximum raw level 200 appears in section 2 as 23% on the DALI logarithmic dimming
        // curve.
        dt7().max = 200;
        // Bits 2 and 8 are set (0x0104 = 0x100 | 0x004), so only those group switches in section 0
        // should show as on.
        dt7().groups = 0x0104;
        // Raw levels 254, 170 and 85 map to 100%, 10% and 1%, while 0xFF shows as MASK. The fifth
        // slot holds 12 and is shown as 120s, ten times its stored value.
        System.arraycopy(new int[]{254, 170, 0xFF, 85, 12}, 0, dt7().switchLevels, 0, 5);
        dt7().params[0x03][0] = 1;
        // Parameters 0x04 and 0x05 are times in seconds, and 0x05 is a two-byte value. Here 0x03E8
        // = 1000 s, shown as 0:16:40; 20 s is shown as 0:00:20.
        dt7().params[0x04][0] = 20;
        dt7().params[0x05][0] = 0x03;
        dt7().params[0x05][1] = 0xE8;
        SwitchActivity screen = openDevice(3, SwitchActivity.class);
        assertTrue(switchedOn(screen, 0, 2) && switchedOn(screen, 0, 8));
        assertFalse(switchedOn(screen, 0, 0));
        assertEquals("23%", shown(screen, 2, 0));
        assertEquals(List.of("100%", "10%", "MASK", "1%", "120s"), shownRows(screen, 3, 5));
        // The timing rows at indices 2 and 4 show no value text, hence the nulls.
        assertEquals(Arrays.asList("Repeat with off delay", "0:00:20", null, "0:16:40", null), shownRows(screen, 4, 5));
    }

    @Test
    public void laidOutParameterRowsShowNameValueAndSwitch() {
        SwitchActivity screen = openDevice(3, SwitchActivity.class);
        // Row 0 of section 3 is checked once it has been laid out, not just bound.
        assertTrue(showsNameValueAndSwitch(laidOut(screen, 3, 0)));
    }

    @Test
    public void editedValuesAreWrittenInASessionAndReadBack() {
        SwitchActivity screen = openDevice(3, SwitchActivity.class);
        edit(screen, 3, 0, "20");
        Dialog mode = openEditor(screen, 4, 0);
        // The mode dialog's choices have ids 1792 plus the mode number, so this picks mode 3,
        // which the screen later shows as Toggle.
        mode.findViewById(1792 + 3).performClick();
        mode.findViewById(R.id.alert_ok).performClick();
        // Turns on group 5. The device starts with no groups, so after the transmit its group mask
        // is exactly 1 << 5.
        row(screen, 0, 5).findViewById(R.id.switchvalue).performClick();
        transmit(screen, 3);
        List<String> frames = frames();
        // upOn is the position of one frame in the written sequence. The checks below require it
        // to fall between two other frames and to follow directly after the two frames that carry
        // the 20% level.
        int upOn = frames.indexOf(f("052207e1"));
        assertTrue(frames.indexOf(f("012b0702ff")) < upOn && upOn < frames.indexOf(f("012b0703ff")));
        // raw(20) turns a percentage into its DALI raw level, so the level frame's last byte
        // follows from the same curve the screen uses.
        assertEquals(List.of(f("0122a3" + Integer.toHexString(raw(20))), f("0122c107")), frames.subList(upOn - 2, upOn));
        assertEquals(raw(20), dt7().switchLevels[0]);
        assertEquals(3, dt7().params[0x03][0]);
        assertEquals(1 << 5, dt7().groups);
        // Re-reads the device, so the shown values come from what was stored, not from the edited
        // rows.
        receive(screen);
        assertEquals("20%", shown(screen, 3, 0));
        assertEquals("Toggle", shown(screen, 4, 0));
        assertTrue(switchedOn(screen, 0, 5));
    }

    @Test
    public void valueOutsideMinMaxIsRefusedByTheEditDialog() {
        SwitchActivity screen = openDevice(3, SwitchActivity.class);
        // 150% is above the allowed range, so the dialog refuses it and the row keeps 100%. An
        // in-range 40% is then accepted.
        edit(screen, 2, 0, "150");
        assertEquals("100%", shown(screen, 2, 0));
        edit(screen, 2, 0, "40");
        assertEquals("40%", shown(screen, 2, 0));
    }

    @Test
    public void savedConfigurationLoadsBackAndGoesOutOnTransmit() {
        SwitchActivity screen = openDevice(3, SwitchActivity.class);
        edit(screen, 3, 1, "10");
        // Saves the edited rows as a named configuration. The receive then resets the rows to the
        // device's MASK value before loading.
        save(screen, "Stairs");
        receive(screen);
        // Loading with -1 picks no saved configuration, so the row still shows the device's value.
        load(screen, -1);
        assertEquals("MASK", shown(screen, 3, 1));
        load(screen, 0);
        assertEquals("10%", shown(screen, 3, 1));
        // The loaded value is written to the device only on transmit, which confirms that loading
        // alone changed just the screen.
        transmit(screen, 3);
        assertEquals(raw(10), dt7().switchLevels[1]);
    }

    @Test
    public void transmitComesBackOnlyOnceEveryGroupIsWritten() {
        int groups = dt7().groups;
        // Switches all 16 groups and transmits, returning only after every group has been written.
        switchAllGroupsAndTransmit(openDevice(3, SwitchActivity.class));
        // Each of the 16 group bits is inverted: a mask of 0x0000 becomes 0xFFFF, and 0x0104 would
        // become 0xFEFB.
        assertEquals(~groups & 0xFFFF, dt7().groups);
    }

    @Test
    public void leftDuringTransmitTheSendThreadEndsQuietly() {
        List<Throwable> died = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread that dies, since the send thread's failure would not
        // reach the test thread. The previous handler is put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        try {
            ActivityController<DaliAddressingActivity> addressing = tapDevice(3);
            // Builds the screen from the intent the addressing screen started, so the test holds
            // the controller and can destroy the screen while a transmit runs.
            ActivityController<SwitchActivity> controller = Robolectric.buildActivity(SwitchActivity.class,
                    shadowOf(addressing.get()).getNextStartedActivity()).setup();
            addressing.stop().destroy();
            // Gives the screen time to finish reading the device before the groups are toggled.
            wait(4000);
            SwitchActivity screen = controller.get();
            for (int group = 0; group < 16; group++) {
                row(screen, 0, group).findViewById(R.id.switchvalue).performClick();
            }
            screen.findViewById(R.id.parameter_transmit).performClick();
            // Lets the transmit start and then destroys the screen mid-send. The 3000 ms that
            // follow let the send thread run on and end without throwing.
            pass(300);
            controller.pause().stop().destroy();
            pass(3000);
            assertEquals(List.of(), died);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void identifyBlinksUntilSwitchedOff() {
        // The two frames are the identify command sent while blinking and the one sent when it is
        // switched off.
        blinkUntilSwitchedOff(openDevice(3, SwitchActivity.class), f("01220705"), f("01220700"));
    }

    @Test
    public void resetRestoresTheDefaultsAndReadsThemAgain() {
        // Raw 170 is 10%, which the screen shows before the reset. After the reset, the maximum is
        // back to 254 and the first switch level reads MASK.
        dt7().max = 200;
        dt7().switchLevels[0] = 170;
        SwitchActivity screen = openDevice(3, SwitchActivity.class);
        assertEquals("10%", shown(screen, 3, 0));
        command(screen, R.id.tv_reset_parameters);
        assertEquals(254, dt7().max);
        assertEquals("100%", shown(screen, 2, 0));
        assertEquals("MASK", shown(screen, 3, 0));
    }

    @Test
    public void deletingTheShortAddressDropsTheDeviceAndReturnsToTheList() {
        // Deletes short address 3, then checks that the device is gone from the bus and that the
        // list screen is back.
        deleteAndReturn(openDevice(3, SwitchActivity.class), 3);
    }
}
