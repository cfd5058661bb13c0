package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.activity.DeviceDeatilActivity;
import com.bridanix.ble.begble.activity.MultiSensorActivity;

import org.junit.Test;

import standin.DaliBus;

/**
 * The multi-sensor screen (device 0x65 at short address 4) and the other-sensor screen (0x15 at
 * short address 5), which shares the multi-sensor's dialogs and commands.
 */
public class SensorScreensTest extends DeviceScreenTest {

    @Test
    public void multiSensorShowsTheValuesTheSensorHolds() {
        DaliBus.Device sensor = gateway.bus.find(4);
        sensor.params[0x06][0] = 5;
        sensor.params[0x07] = new int[]{2, 1, 0};
        // Two-byte values are stored high byte first: 0x01, 0x2C is 0x012C = 300 and 0x03, 0x84 is
        // 0x0384 = 900, the numbers the check expects.
        sensor.params[0x08] = new int[]{0x01, 0x2C, 0};
        sensor.params[0x0C] = new int[]{0x03, 0x84, 0};
        sensor.params[0x0F] = new int[]{0x59, 0x31, 0x07};
        sensor.params[0x1B] = new int[]{0x42, 0x13, 0};
        MultiSensorActivity screen = openDevice(4, MultiSensorActivity.class);
        shows(screen, 3, 5, 4, 2, 41, 1, 5, 300, 9, 900, 12, 9, 121, 5, 124, 7, 24, 2, 243, 1);
    }

    @Test
    public void multiSensorTransmitsEditedValues() {
        DaliBus.Device sensor = gateway.bus.find(4);
        MultiSensorActivity screen = openDevice(4, MultiSensorActivity.class);
        edit(screen, 3, 7);
        edit(screen, 4, 1);
        edit(screen, 12, 3);
        screen.findViewById(R.id.parameter_transmit).performClick();
        // The wait ends on slot 0x0F, written from row 12, so the values from rows 3 and 4 are
        // asserted after it.
        until(() -> !sensor.session && sensor.params[0x0F][0] == 3);
        assertEquals(7, sensor.params[0x06][0]);
        assertEquals(1, sensor.params[0x07][0]);
        // Changing the bus value after the transmit makes the next receive show what the device
        // holds, not what was typed.
        sensor.params[0x0F][0] = 0x21;
        screen.findViewById(R.id.parameter_receive).performClick();
        wait(2000);
        shows(screen, 3, 7, 4, 1, 121, 2);
        assertFalse(param(screen, 3).Changed);
    }

    @Test
    public void multiSensorLoadsASavedConfiguration() {
        gateway.bus.find(4).params[0x06][0] = 5;
        saveChangeAndLoad(openDevice(4, MultiSensorActivity.class), 3, 9);
    }

    @Test
    public void multiSensorIdentifiesAndRunsTheCommandDialog() {
        DaliBus.Device sensor = gateway.bus.find(4);
        sensor.params[0x06][0] = 5;
        MultiSensorActivity screen = openDevice(4, MultiSensorActivity.class);
        screen.findViewById(R.id.choose_location).performClick();
        until(() -> sensor.identifies > 0);
        screen.findViewById(R.id.choose_location).performClick();
        wait(500);
        // Identify ran exactly once, because the second tap stopped it.
        assertEquals(1, sensor.identifies);
        command(screen, R.id.tv_start_burnin);
        assertTrue(sensor.burnIn);
        command(screen, R.id.tv_stop_burnin);
        assertFalse(sensor.burnIn);
        command(screen, R.id.tv_start_test);
        assertTrue(sensor.test);
        command(screen, R.id.tv_stop_test);
        assertFalse(sensor.test);
        resetShows(screen, 3, 0);
        command(screen, R.id.tv_delete_addressMS);
        until(() -> sensor.sa == -1);
        assertEquals(-1, sensor.sa);
        // Deleting the address also makes the screen start the addressing screen.
        assertEquals(DaliAddressingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherSensorReadsAndTransmits() {
        DaliBus.Device sensor = gateway.bus.find(5);
        sensor.params[0x03][0] = 1;
        sensor.params[0x06][0] = 4;
        sensor.params[0x0A][0] = 45;
        DeviceDeatilActivity screen = openDevice(5, DeviceDeatilActivity.class);
        shows(screen, 0, 1, 3, 4, 7, 45);
        edit(screen, 7, 30);
        edit(screen, 0, 0);
        screen.findViewById(R.id.parameter_transmit).performClick();
        // Row 7 writes slot 0x0A and row 0 writes slot 0x03.
        until(() -> !sensor.session && sensor.params[0x0A][0] == 30);
        assertEquals(0, sensor.params[0x03][0]);
        screen.findViewById(R.id.parameter_receive).performClick();
        wait(2000);
        shows(screen, 0, 0, 7, 30);
        assertFalse(param(screen, 7).Changed);
    }
}
