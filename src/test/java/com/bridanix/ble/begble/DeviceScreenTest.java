package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.activity.ModeConfigurationActivity;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.utils.SharedUtil;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Common steps of the device screen tests: open a device from the addressing list, and use a
 * screen's parameter list, edit dialog, save/load dialogs and command dialog as a user does.
 */
public abstract class DeviceScreenTest extends GatewayTest {

    /** Runs addressing from the gateway home, taps the row of the device at this short address and waits for its first read. */
    protected <T extends Activity> T openDevice(int sa, Class<T> screen) {
        T opened = next(tapDevice(sa), screen);
        wait(3000);
        return opened;
    }

    /** Runs addressing from the gateway home and taps the row of the device at this short address. */
    protected DaliAddressingActivity tapDevice(int sa) {
        SharedUtil.setPreferStr(ADDRESS + "_register", "true");
        ModeConfigurationActivity home = openGatewayHome();
        home.findViewById(R.id.mc_pd_btn).performClick();
        DaliAddressingActivity dali = next(home, DaliAddressingActivity.class);
        wait(1000);
        dali.findViewById(R.id.da_start_addressing).performClick();
        wait(3000);
        quiet();
        ListView list = dali.findViewById(R.id.da_founded_device_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DaliAddressingItem) list.getAdapter().getItem(i)).getShortAddress() == sa) {
                list.performItemClick(null, i, 0);
                break;
            }
        }
        return dali;
    }

    /** Lets timers and worker threads run, in real time too, until the condition holds (at most about 10 s). */
    protected static void until(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets the app run, in real time too, until it has written nothing to the gateway for half a second. */
    protected void quiet() {
        for (int n = -1; n != gateway.written.size(); ) {
            n = gateway.written.size();
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                idle();
            }
        }
    }

    /** The parameter with this id as the screen's list holds it. */
    protected static Parameter param(Activity screen, int id) {
        ExpandableListView list = screen.findViewById(R.id.grid_parameter);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Parameter p = (Parameter) adapter.getChild(g, c);
                if (p.id == id) {
                    return p;
                }
            }
        }
        throw new AssertionError("no parameter " + id);
    }

    /** Taps the parameter's value in the list, picks or types the value in the dialog and confirms. */
    protected static void edit(Activity screen, int id, int value) {
        ExpandableListView list = screen.findViewById(R.id.grid_parameter);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((Parameter) adapter.getChild(g, c)).id == id) {
                    adapter.getChildView(g, c, false, null, list).findViewById(R.id.grid_item_text_view).performClick();
                }
            }
        }
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View radio = dialog.findViewById(1792 + value);
        if (radio instanceof RadioButton) {
            radio.performClick();
        } else {
            EditText field = dialog.findViewById(R.id.alert_text_field);
            field.setText(Integer.toString(value));
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        dialog.findViewById(R.id.alert_ok).performClick();
        idle();
    }

    /**
     * Saves the shown values with the save button, changes one parameter, loads the saved values
     * with the load button and checks that the parameter shows its saved value again, marked to
     * be sent.
     */
    protected static void saveChangeAndLoad(Activity screen, int id, int change) {
        int saved = param(screen, id).Value;
        String name = screen.getClass().getSimpleName();
        screen.findViewById(R.id.parameter_action_save).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alert_save_edit)).setText(name);
        dialog.findViewById(R.id.alert_save_ok).performClick();
        idle();
        edit(screen, id, change);
        screen.findViewById(R.id.parameter_action_load).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.alert_load_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, 0);
            }
        }
        dialog.findViewById(R.id.alert_load_ok).performClick();
        idle();
        assertEquals(saved, param(screen, id).Value);
        assertTrue(param(screen, id).Changed);
    }

    /** Checks the values the list shows, given as parameter id, value, id, value... */
    protected static void shows(Activity screen, int... idsAndValues) {
        for (int i = 0; i < idsAndValues.length; i += 2) {
            assertEquals("parameter " + idsAndValues[i], idsAndValues[i + 1], param(screen, idsAndValues[i]).Value);
        }
    }

    /** Resets the device with the command dialog and checks the values the re-read then shows. */
    protected static void resetShows(Activity screen, int... idsAndValues) {
        command(screen, R.id.tv_reset_parameters);
        wait(3000);
        shows(screen, idsAndValues);
    }

    /** Opens the command dialog from the title bar icon and taps one of its entries. */
    protected static void command(Activity screen, int entry) {
        ViewGroup bar = screen.findViewById(R.id.title_bar);
        ((ViewGroup) bar.getChildAt(2)).getChildAt(0).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        idle();
    }
}
