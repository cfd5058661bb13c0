/*
 * Checks the screen of the lamp at short address 1 with the lamp screen helpers: what it reads on
 * opening, how a row lays out, a save, load and transmit round trip, and deleting it. It checks
 * against the bus model's device 1.
 */
package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.bridanix.ble.begble.activity.FluorescentLampActivity;

import org.junit.Test;

import java.util.List;

import standin.DaliBus;

/** The plain DALI lamp (type 06) at short address 1: the colour lamp's screen without colour. */
public class FluorescentLampActivityTest extends LampScreenTest {

    private DaliBus.Device lamp() {
        return gateway.bus.find(1);
    }

    @Test
    public void openingReadsGroupsScenesAndLevelsWithoutColour() {
        FluorescentLampActivity screen = openDevice(1, FluorescentLampActivity.class);
        // Rows are given as group and child: groups 0 and 1 are on in group row 0, group 2 is off.
        assertTrue(switchedOn(screen, 0, 0) && switchedOn(screen, 0, 1));
        assertFalse(switchedOn(screen, 0, 2));
        assertEquals(List.of("10%", "1%"), shownRows(screen, 1, 2));
        assertEquals(List.of("100%", "1%", "100%", "100%", "0", "7"), shownRows(screen, 2, 6));
        assertEquals(3, ((ExpandableListView) screen.findViewById(R.id.grid_parameter)).getExpandableListAdapter().getGroupCount());
        // The screen sends no frame that begins with this prefix.
        assertTrue(frames().stream().noneMatch(frame -> frame.startsWith("012203fa")));
    }

    @Test
    public void laidOutParameterRowsShowNameValueAndSwitch() {
        FluorescentLampActivity screen = openDevice(1, FluorescentLampActivity.class);
        assertTrue(showsNameValueAndSwitch(laidOut(screen, 2, 0)));
    }

    @Test
    public void savedConfigurationLoadsBackAndGoesOutOnTransmit() {
        FluorescentLampActivity screen = openDevice(1, FluorescentLampActivity.class);
        edit(screen, 2, 1, "10");
        save(screen, "Office");
        receive(screen);
        assertEquals("1%", shown(screen, 2, 1));
        // Loading the first saved entry brings back the 10% that receive replaced with 1%.
        load(screen, 0);
        assertEquals("10%", shown(screen, 2, 1));
        // Clearing the groups first proves that transmit writes them, since groups 0 and 1
        // (0x0003) come only from the screen.
        lamp().groups = 0;
        transmit(screen, 1);
        assertEquals(raw(10), lamp().min);
        assertEquals(0x0003, lamp().groups);
        assertEquals(170, lamp().scenes[0]);
    }

    @Test
    public void deletingTheShortAddressDropsTheDeviceAndReturnsToTheList() {
        deleteAndReturn(openDevice(1, FluorescentLampActivity.class), 1);
    }
}
