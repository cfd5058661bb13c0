package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.activity.ModeConfigurationActivity;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.RotateLoading;
import com.bridanix.ble.begble.utils.SharedUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Common steps of the lamp screen tests: opening a device from the addressing screen, reading and
 * editing rows of the parameter list, the screen's buttons and the frames the gateway got.
 */
public abstract class LampScreenTest extends GatewayTest {

    /** Runs addressing as a user does and opens the screen of the device at this short address. */
    protected <T extends Activity> T openDevice(int sa, Class<T> screen) {
        ActivityController<DaliAddressingActivity> addressing = tapDevice(sa);
        T activity = next(addressing.get(), screen);
        addressing.stop().destroy();
        wait(4000);
        return activity;
    }

    /** Runs addressing and taps the row of the device at this short address; the list is paused. */
    protected ActivityController<DaliAddressingActivity> tapDevice(int sa) {
        SharedUtil.setPreferStr(ADDRESS + "_register", "true");
        ModeConfigurationActivity home = openGatewayHome();
        home.findViewById(R.id.mc_pd_btn).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<DaliAddressingActivity> addressing =
                Robolectric.buildActivity(DaliAddressingActivity.class, intent).setup();
        wait(1000);
        addressing.get().findViewById(R.id.da_start_addressing).performClick();
        RotateLoading spinner = addressing.get().findViewById(R.id.rotateloading);
        wait(1500);
        for (int i = 0; i < 60 && spinner.isStart(); i++) {
            wait(500);
        }
        // The screen goes on reading each device's groups after the spinner stopped.
        for (int sent = -1; sent != frames().size(); ) {
            sent = frames().size();
            wait(1000);
        }
        ListView list = addressing.get().findViewById(R.id.da_founded_device_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DaliAddressingItem) list.getAdapter().getItem(i)).getShortAddress() == sa) {
                list.performItemClick(null, i, i);
            }
        }
        // Android pauses the finishing screen before the next one starts, and stops it after.
        addressing.pause();
        synchronized (gateway) {
            gateway.written.clear();
        }
        return addressing;
    }

    protected static View row(Activity screen, int group, int child) {
        ExpandableListView grid = screen.findViewById(R.id.grid_parameter);
        return grid.getExpandableListAdapter().getChildView(group, child, false, null, grid);
    }

    /** A row measured and laid out as a list 411 dp wide lays it out. */
    protected static View laidOut(Activity screen, int group, int child) {
        View row = row(screen, group, child);
        int width = Math.round(411 * screen.getResources().getDisplayMetrics().density);
        row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        return row;
    }

    /** Whether a laid-out row shows its name and value and leaves the switch its own width. */
    protected static boolean showsNameValueAndSwitch(View row) {
        View name = row.findViewById(R.id.grid_item_text_name_view);
        View value = row.findViewById(R.id.grid_item_text_view);
        View toggle = row.findViewById(R.id.switchvalue);
        return name.getWidth() > value.getWidth() && value.getWidth() > 0
                && row.findViewById(R.id.ll_twoViewContainer).getWidth() > row.getWidth() / 2
                && toggle.getWidth() > 0 && toggle.getWidth() < row.getWidth() / 4;
    }

    /** The value text of a row. */
    protected static String shown(Activity screen, int group, int child) {
        return ((TextView) row(screen, group, child).findViewById(R.id.grid_item_text_view)).getText().toString();
    }

    /** The value texts of a group's rows; null for a row the screen hides. */
    protected static List<String> shownRows(Activity screen, int group, int rows) {
        List<String> texts = new ArrayList<>();
        for (int child = 0; child < rows; child++) {
            TextView value = row(screen, group, child).findViewById(R.id.grid_item_text_view);
            texts.add(value == null ? null : value.getText().toString());
        }
        return texts;
    }

    protected static boolean switchedOn(Activity screen, int group, int child) {
        return ((android.widget.Switch) row(screen, group, child).findViewById(R.id.switchvalue)).isChecked();
    }

    /** Taps a row and returns its edit dialog. */
    protected static Dialog openEditor(Activity screen, int group, int child) {
        row(screen, group, child).findViewById(R.id.ll_twoViewContainer).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Types a value into a row's edit dialog, confirms it on the keyboard and taps OK. */
    protected static void edit(Activity screen, int group, int child, String typed) {
        Dialog dialog = openEditor(screen, group, child);
        EditText field = dialog.findViewById(R.id.alert_text_field);
        field.setText(typed);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.findViewById(R.id.alert_ok).performClick();
        wait(1000);
    }

    /** Taps "transmit" and waits until the session's STOP frame for this address went out. */
    protected void transmit(Activity screen, int sa) {
        screen.findViewById(R.id.parameter_transmit).performClick();
        String stop = f(String.format("012b%02x03ff", sa << 1 | 1));
        for (int i = 0; i < 300 && !frames().contains(stop); i++) {
            pass(100);
        }
        wait(2000);
    }

    /**
     * Switches all 16 group rows over, taps "transmit" and lets the app run until the button can
     * be tapped again.
     */
    protected static void switchAllGroupsAndTransmit(Activity screen) {
        for (int group = 0; group < 16; group++) {
            row(screen, 0, group).findViewById(R.id.switchvalue).performClick();
        }
        View transmit = screen.findViewById(R.id.parameter_transmit);
        transmit.performClick();
        for (int i = 0; i < 100 && !transmit.isClickable(); i++) {
            pass(100);
        }
    }

    protected static void receive(Activity screen) {
        screen.findViewById(R.id.parameter_receive).performClick();
        wait(5000);
    }

    /** Taps the title bar's "cmd" icon, then the given entry of its dialog. */
    protected static void command(Activity screen, int entry) {
        ViewGroup actions = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.title_bar)).getChildAt(2);
        actions.getChildAt(0).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        wait(5000);
    }

    /** Saves the list's values under a name through the save dialog. */
    protected static void save(Activity screen, String name) {
        screen.findViewById(R.id.parameter_action_save).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alert_save_edit)).setText(name);
        dialog.findViewById(R.id.alert_save_ok).performClick();
        wait(1000);
    }

    /** Opens the load dialog, taps the saved entry at this position (-1: none) and OK. */
    protected static void load(Activity screen, int position) {
        screen.findViewById(R.id.parameter_action_load).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.alert_load_list);
        if (position >= 0) {
            list.performItemClick(null, position, position);
        }
        dialog.findViewById(R.id.alert_load_ok).performClick();
        wait(1000);
    }

    /**
     * Deletes the device's short address through the "cmd" dialog and checks that the bus device
     * lost it, that the saved list and the addressing screen it returns to no longer hold it.
     */
    protected void deleteAndReturn(Activity screen, int sa) {
        command(screen, R.id.tv_delete_address);
        DaliAddressingActivity addressing = next(screen, DaliAddressingActivity.class);
        assertNull(gateway.bus.find(sa));
        assertTrue(DataSet.getDeviceDataResult(ADDRESS).stream().noneMatch(d -> d.ShortAdd == sa));
        ListView list = addressing.findViewById(R.id.da_founded_device_list);
        assertTrue(list.getAdapter().getCount() > 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertNotEquals(sa, ((DaliAddressingItem) list.getAdapter().getItem(i)).getShortAddress());
        }
    }

    /**
     * Switches "locate" on, checks that the lamp got its two blink frames, switches it off and
     * checks that no more frames follow.
     */
    protected void blinkUntilSwitchedOff(Activity screen, String on, String off) {
        screen.findViewById(R.id.fl_choose_location).performClick();
        pass(2500);
        assertTrue(frames().containsAll(List.of(on, off)));
        screen.findViewById(R.id.fl_choose_location).performClick();
        pass(1500);
        int sent = frames().size();
        pass(2500);
        assertEquals(sent, frames().size());
    }

    /** A frame in hex, padded with zeros to its 10 bytes. */
    protected static String f(String hex) {
        return (hex + "0".repeat(20)).substring(0, 20);
    }

    /** The frames the gateway got, in hex. */
    protected List<String> frames() {
        List<String> hex = new ArrayList<>();
        synchronized (gateway) {
            for (byte[] frame : gateway.written) {
                hex.add(HexFormat.of().formatHex(frame));
            }
        }
        return hex;
    }

    /** Lets the app's own threads run for this much real time. */
    protected static void pass(int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            wait(100);
        }
    }

    /** The raw DALI arc power level the app writes for a percentage. */
    protected static int raw(int percent) {
        return (int) Math.round((Math.log10(percent) + 1) * 253 / 3 + 1);
    }
}
