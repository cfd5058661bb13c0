/*
 * Tests reaching settings from the start screen and from a device screen: openSettings taps the
 * title bar's setting icon and the menu's Settings item, chooseLanguage goes on through the
 * language list and confirms, and each step gets the screen it started through next. Language
 * choices are checked both by the saved preference and by the paired-devices header of the
 * restarted start screen.
 */
package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.activity.LanguageActivity;
import com.bridanix.ble.begble.activity.MainSettingActivity;
import com.bridanix.ble.begble.activity.ModeConfigurationActivity;
import com.bridanix.ble.begble.activity.PushButtonActivity;
import com.bridanix.ble.begble.activity.SettingsActivity;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.SharedUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class SettingsTest extends GatewayTest {

    /**
     * Title bar children are found by position; index 2 is a ViewGroup whose first child is the
     * icon that gets tapped.
     */
    private static View titleBarChild(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.title_bar)).getChildAt(index);
    }

    /** MainActivity's setting icon, then "Settings" in the menu it opens. */
    private static MainSettingActivity openSettings(MainActivity main) {
        ((ViewGroup) titleBarChild(main, 2)).getChildAt(0).performClick();
        // Settings is picked in the options menu through the activity's shadow.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return next(main, MainSettingActivity.class);
    }

    /** Settings → language → the language at this row → OK; returns the restarted start screen. */
    private static MainActivity chooseLanguage(MainActivity main, int row) {
        MainSettingActivity settings = openSettings(main);
        ((ListView) settings.findViewById(R.id.settings_list)).performItemClick(null, 0, 0);
        LanguageActivity language = next(settings, LanguageActivity.class);
        ((ListView) language.findViewById(R.id.activity_language_lv)).performItemClick(null, row, row);
        ((ViewGroup) titleBarChild(language, 2)).getChildAt(0).performClick();
        // Confirming ends in a new MainActivity, which the caller must use from then on.
        return next(language, MainActivity.class);
    }

    private static String pairedHeader(MainActivity main) {
        ExpandableListView list = main.findViewById(R.id.main_device_list);
        View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        return ((TextView) group.findViewById(R.id.ble_device_list_group_name)).getText().toString();
    }

    /**
     * Reads the stored language index straight from the "BLEPreference" file; -1 means none was
     * saved.
     */
    private static int savedLanguage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BLEPreference", Context.MODE_PRIVATE)
                .getInt("language", -1);
    }

    @Test
    public void choosingGermanRestartsTheStartScreenInGerman() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Paired devices", pairedHeader(main));
        // Row 2 is German: the index saved is 2 and the header is translated.
        main = chooseLanguage(main, 2);
        assertEquals(2, savedLanguage());
        assertEquals("Gekoppelte Geräte", pairedHeader(main));
    }

    @Test
    @Config(qualifiers = "de")
    public void automaticLanguageFollowsTheSystem() {
        // With the system set to German, row 1 switches to English, and row 0, saved as 0, goes
        // back to following the system.
        MainActivity main = chooseLanguage(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        assertEquals("Paired devices", pairedHeader(main));
        main = chooseLanguage(main, 0);
        assertEquals(0, savedLanguage());
        assertEquals("Gekoppelte Geräte", pairedHeader(main));
    }

    @Test
    public void aboutShowsTheAppAndDatasetVersions() {
        MainSettingActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        ((ListView) settings.findViewById(R.id.settings_list)).performItemClick(null, 1, 1);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());
        // The dataset text is built from the version DataSet reports, here 4.
        assertEquals(4, DataSet.GetDatasetVersion());
        assertEquals("Dataset version 4", ((TextView) about.findViewById(R.id.about_dataset_version)).getText().toString());
    }

    @Test
    public void deviceScreenSettingsReturnWithBackAndOk() {
        DeviceList stored = new DeviceList();
        stored.ShortAdd = 7;
        stored.flag = 0x14;
        // Storing a device of type 0x14 at short address 7 lets the addressing list show it
        // without running addressing, so its row opens PushButtonActivity.
        DataSet.addDeviceDataResult(ADDRESS, Collections.singletonList(stored));
        SharedUtil.setPreferStr(ADDRESS + "_register", "true");
        ModeConfigurationActivity home = openGatewayHome();
        home.findViewById(R.id.mc_pd_btn).performClick();
        DaliAddressingActivity addressing = next(home, DaliAddressingActivity.class);
        ((ListView) addressing.findViewById(R.id.da_founded_device_list)).performItemClick(null, 0, 0);
        PushButtonActivity screen = next(addressing, PushButtonActivity.class);
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // Dataset update stays hidden in this screen's menu.
        assertFalse(menu.findItem(R.id.action_update_dataset).isVisible());
        // Child 0 of the title bar is back, and the first child of child 2 is OK; both must finish
        // the settings screen and leave the device screen open.
        for (int child : new int[]{0, 2}) {
            shadowOf(screen).clickMenuItem(R.id.action_settings);
            SettingsActivity settings = next(screen, SettingsActivity.class);
            View button = child == 0 ? titleBarChild(settings, 0) : ((ViewGroup) titleBarChild(settings, 2)).getChildAt(0);
            button.performClick();
            assertTrue(settings.isFinishing());
            assertFalse(screen.isFinishing());
        }
    }
}
