/*
 * Drives the colour lamp screen against the DT8 device at short address 2 on the gateway's bus.
 * Each test opens the screen, edits rows, transmits or receives, and checks both what the device
 * holds and what the screen shows. Device fields are set before openDevice so that the first read
 * picks them up.
 */
package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridanix.ble.begble.activity.ColorLampActivity;

import org.junit.Test;

import standin.DaliBus;

/** The DT8 colour temperature lamp at short address 2. */
public class ColorLampActivityTest extends LampScreenTest {

    /**
     * The device is looked up again on each call, so asserts see its current fields.
     */
    private DaliBus.Device dt8() {
        return gateway.bus.find(2);
    }

    @Test
    public void openingAndReceiveReadTheColourTemperatureInKelvin() {
        dt8().mirek = 370;
        ColorLampActivity screen = openDevice(2, ColorLampActivity.class);
        assertTrue(switchedOn(screen, 0, 1));
        // 370 mirek is 1,000,000 / 370 = 2702.7 kelvin, shown cut to 2702.
        assertEquals("2702TC", shown(screen, 3, 0));
        edit(screen, 3, 0, "5000");
        // Receiving rereads the device, so the unsent "5000" gives way to the stored value.
        receive(screen);
        assertEquals("2702TC", shown(screen, 3, 0));
    }

    @Test
    public void editedColourTemperatureSceneAndGroupAreStoredAndReadBack() {
        ColorLampActivity screen = openDevice(2, ColorLampActivity.class);
        edit(screen, 3, 0, "2700");
        row(screen, 1, 3).findViewById(R.id.switchvalue).performClick();
        edit(screen, 1, 3, "40");
        row(screen, 0, 1).findViewById(R.id.switchvalue).performClick();
        transmit(screen, 2);
        // 2700 kelvin is stored as 1,000,000 / 2700 = 370.37, kept as 370, and it reads back as
        // 2702.
        assertEquals(370, dt8().mirek);
        assertEquals(0xFF, dt8().powerOn);
        assertEquals(raw(40), dt8().scenes[3]);
        assertEquals(0, dt8().groups);
        receive(screen);
        assertEquals("2702TC", shown(screen, 3, 0));
        assertEquals("40%", shown(screen, 1, 3));
        assertFalse(switchedOn(screen, 0, 1));
    }

    @Test
    public void transmitComesBackOnlyOnceEveryGroupIsWritten() {
        int groups = dt8().groups;
        switchAllGroupsAndTransmit(openDevice(2, ColorLampActivity.class));
        // Every one of the 16 group bits must flip: groups 0x0003 becomes 0xFFFC.
        assertEquals(~groups & 0xFFFF, dt8().groups);
    }

    @Test
    public void identifyBlinksUntilSwitchedOff() {
        blinkUntilSwitchedOff(openDevice(2, ColorLampActivity.class), f("01220505"), f("01220506"));
    }

    @Test
    public void resetRestoresTheDefaultsAndReadsThemAgain() {
        dt8().max = 200;
        ColorLampActivity screen = openDevice(2, ColorLampActivity.class);
        assertEquals("23%", shown(screen, 2, 0));
        command(screen, R.id.tv_reset_parameters);
        assertEquals(254, dt8().max);
        assertEquals("100%", shown(screen, 2, 0));
    }
}
