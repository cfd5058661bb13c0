/*
 * Runs user mode end to end: the scenes list, the scene editor, the device list and the
 * single-lamp screens. Tests seed DataSet under ADDRESS with scenes and lamp rows, navigate by
 * clicks and synthetic touch events, and then check lamp levels, scene levels and colour
 * temperatures on the gateway's bus, the frames written and the data saved. Several tests build an
 * activity from the started intent to hold its controller. They then drop the gateway connection
 * or destroy the screen to check what happens after a disconnect. The rows field must be changed
 * before saveLamps, since saveLamps copies whatever it holds at that moment.
 */
package com.bridanix.ble.begble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.DeviceList;
import com.bridanix.ble.begble.BLEProperty.SceneData;
import com.bridanix.ble.begble.activity.ModeConfigurationActivity;
import com.bridanix.ble.begble.activity.SceneModeActivity;
import com.bridanix.ble.begble.activity.UserMode.DeviceActivity;
import com.bridanix.ble.begble.activity.UserMode.DeviceEditActivity;
import com.bridanix.ble.begble.activity.UserMode.DeviceEditColorActivity;
import com.bridanix.ble.begble.activity.UserMode.SceneEditActivity;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.RotateLoading;
import com.bridanix.ble.begble.views.slider.DiscreteSlider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.DaliBus;

/**
 * User mode, from the gateway home's "User mode": scenes, the scene editor, the device list and
 * the lamp screens, against the stand-in's lamps 0-3 (2 is DT8).
 */
public class UserModeTest extends GatewayTest {

    private SceneModeActivity openUserMode() {
        ModeConfigurationActivity home = openGatewayHome();
        // The DALI button starts the scenes screen. The 500 ms wait lets it load its list before
        // the test acts.
        home.findViewById(R.id.mc_dali_btn).performClick();
        SceneModeActivity screen = next(home, SceneModeActivity.class);
        wait(500);
        return screen;
    }

    /** Scenes 0, 1, ... as saved for the stand-in gateway. */
    private static void saveScenes(String... names) {
        // Each scene is numbered by its index, so the first name is scene 0 and a new scene gets
        // the next number. The list replaces what DataSet holds for ADDRESS.
        List<SceneData> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            SceneData scene = new SceneData();
            scene.Number = i;
            scene.Name = names[i];
            list.add(scene);
        }
        DataSet.addUserData(ADDRESS, list);
    }

    /** The stand-in's lamps 0-2 (address, type, location, groups, flag) as an addressing run stores them, with locations given since. */
    private final List<String[]> rows = new ArrayList<>(List.of(new String[]{"0", "LNG_LED_MODULE", "Hall", "0", "6"},
            new String[]{"1", "LNG_LED_MODULE", "Kitchen", "0,1", "6"}, new String[]{"2", "LNG_COLOR_CONTROL", "Office", "1", "8"}));

    /**
     * Parses each row of the rows field into a DeviceList: short address, type id, location, group
     * list and a byte flag. It must run after any change to rows, because the screens read only
     * the saved copy.
     */
    private void saveLamps() {
        List<DeviceList> list = new ArrayList<>();
        for (String[] row : rows) {
            DeviceList device = new DeviceList();
            device.ShortAdd = Integer.parseInt(row[0]);
            device.typeId = row[1];
            device.Location = row[2];
            device.Group = row[3];
            device.flag = Byte.parseByte(row[4]);
            list.add(device);
        }
        DataSet.addDeviceDataResult(ADDRESS, list);
    }

    /** Swaps the DT8 lamp at 2 (now at 2702 K) and the LED module at 0, on the bus and in the rows saved. */
    private DaliBus.Device colourLampAtZero() {
        // Swaps the short addresses of the two devices on the bus, so lamp(0) then finds the DT8
        // lamp. Mirek 370 gives 1000000 / 370 ≈ 2702 K, which the screens show as 2702.
        DaliBus.Device dt8 = lamp(2);
        lamp(0).sa = 2;
        dt8.sa = 0;
        dt8.mirek = 370;
        // The saved rows are swapped to match the bus, so the lamp at 0 is listed as colour
        // control in the Office.
        rows.set(0, new String[]{"0", "LNG_COLOR_CONTROL", "Office", "1", "8"});
        rows.set(2, new String[]{"2", "LNG_LED_MODULE", "Hall", "0", "6"});
        return dt8;
    }

    private DaliBus.Device lamp(int sa) {
        return gateway.bus.find(sa);
    }

    /** The colour queries (0xFA: colour type, then the colour temperature's high byte) sent to the lamps. */
    private long colourQueries() {
        // Frames are byte arrays, so 0xFA is cast to byte to compare with the signed fourth byte.
        return gateway.written.stream().filter(f -> f[1] == 0x22 && f[3] == (byte) 0xFA).count();
    }

    private List<Integer> levels() {
        List<Integer> out = new ArrayList<>();
        // Covers short addresses 0 to 3, lamp 3 included. sceneLevels covers only the three lamps
        // saved as rows.
        for (int sa = 0; sa < 4; sa++) {
            out.add(lamp(sa).level);
        }
        return out;
    }

    private List<Integer> sceneLevels(int scene) {
        List<Integer> out = new ArrayList<>();
        for (int sa = 0; sa < 3; sa++) {
            // Reads the level each lamp stores for the given scene number; 0xFF means the lamp is
            // not part of that scene.
            out.add(lamp(sa).scenes[scene]);
        }
        return out;
    }

    /** The texts a column of the list shows. */
    private static List<String> shown(ListView list, int id) {
        List<String> out = new ArrayList<>();
        // Reads only the children the ListView has laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static List<String> savedSceneNames() {
        List<String> out = new ArrayList<>();
        for (SceneData scene : DataSet.getUserData(ADDRESS)) {
            out.add(scene.Number + " " + scene.Name);
        }
        return out;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static TextView withText(View view, String text) {
        // Searches depth-first and returns the first TextView, in child order, whose text equals
        // the given text. It returns null when none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tapOk(Activity screen) {
        // Finds the OK text anywhere inside the title bar instead of relying on a fixed child
        // index.
        withText(screen.findViewById(R.id.title_bar), "OK").performClick();
    }

    /** Types into a field, which has the focus, and presses the keyboard's Done key. */
    private static void type(TextView field, String text) {
        // Focus is set only when the field belongs to an Activity. Fields inside dialogs are typed
        // into without it.
        if (field.getContext() instanceof Activity) {
            shadowOf((Activity) field.getContext()).setCurrentFocus(field);
        }
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Selects a field's text, types over it key by key through the keyboard's connection and presses Done. */
    private static void typeOver(EditText field, String text) {
        shadowOf((Activity) field.getContext()).setCurrentFocus(field);
        // Selecting all first makes the first committed character replace the whole text, with
        // later ones appended. For example, "100" typed over with "30" becomes "3" and then "30".
        field.selectAll();
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        for (char key : text.toCharArray()) {
            keyboard.commitText(String.valueOf(key), 1);
        }
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void tapRow(ListView list, int position) {
        // Uses the position as the item id and then runs pending main-looper tasks, so the click's
        // effects are in place when the method returns.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both set to now, and the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Swipes a scene row left and taps the revealed button (0 edit, 1 delete; 90 dp each). */
    private static void swipeMenu(ListView list, int row, int button) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        float dp = list.getResources().getDisplayMetrics().density;
        // Starts 1 dp in from the right edge and drags 200 dp left, far enough to open the row's
        // swipe menu.
        float right = list.getWidth() - dp;
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        touch(list, MotionEvent.ACTION_MOVE, right - 200 * dp, y);
        touch(list, MotionEvent.ACTION_UP, right - 200 * dp, y);
        idle();
        // The tap lands in the middle of a 90 dp button: button 0 (edit) at 135 dp from the right
        // edge, and button 1 (delete) at 45 dp.
        float x = list.getWidth() - (135 - 90 * button) * dp;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Drags a slider's thumb from where it is to a value (the bar ends 16 dp in from each side). */
    private static void drag(DiscreteSlider slider, int start, int end, int to) {
        float dp = slider.getResources().getDisplayMetrics().density;
        // The usable bar is the width minus 16 dp on each side, and values map linearly onto it.
        float span = slider.getWidth() - 32 * dp;
        float y = slider.getHeight() / 2f;
        // Touches down at the thumb's current position, worked out from the slider's current
        // value.
        touch(slider, MotionEvent.ACTION_DOWN, 16 * dp + span * (slider.getCurrentValue() - start) / (end - start), y);
        // The target point is half a value past to. For 0 to 100 and to = 50, x = 16 dp + span ×
        // 50.5 / 100.
        float x = 16 * dp + span * (to - start + 0.5f) / (end - start);
        touch(slider, MotionEvent.ACTION_MOVE, x, y);
        touch(slider, MotionEvent.ACTION_UP, x, y);
        // Waits so that the level the move produces can be sent and reach the bus before the test
        // checks.
        wait(100);
    }

    /** Opens the device screen by the scenes screen's title icon; the controller is kept to leave it. */
    private ActivityController<DeviceActivity> openDevices(SceneModeActivity scenes) {
        // Title-bar child 2 holds the action icons, and its first child opens the device list.
        ViewGroup actions = (ViewGroup) ((ViewGroup) scenes.findViewById(R.id.title_bar)).getChildAt(2);
        actions.getChildAt(0).performClick();
        ActivityController<DeviceActivity> devices = Robolectric.buildActivity(DeviceActivity.class,
                shadowOf(scenes).getNextStartedActivity()).setup();
        wait(1000);
        return devices;
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Walks every adapter item, not only those laid out, and formats each as short address,
        // device type, location and group.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DaliAddressingItem item = (DaliAddressingItem) list.getAdapter().getItem(i);
            out.add(item.getShortAddress() + " " + item.getDeviceType() + " " + item.getDeviceLocation() + " " + item.getGroup());
        }
        return out;
    }

    private SceneEditActivity openNewScene(SceneModeActivity scenes) {
        // The new scene opens straight in the editor only when devices are saved; without them a
        // dialog appears instead.
        scenes.findViewById(R.id.tx_newscene).performClick();
        SceneEditActivity edit = next(scenes, SceneEditActivity.class);
        wait(1000);
        return edit;
    }

    /** Opens the second saved scene in the editor by its swipe menu's edit button. */
    private SceneEditActivity editSecondScene(SceneModeActivity scenes) {
        // Row 1 is the second scene and button 0 is edit. The 2500 ms wait lets the editor load
        // that scene's values.
        swipeMenu(scenes.findViewById(R.id.listView), 1, 0);
        SceneEditActivity edit = next(scenes, SceneEditActivity.class);
        wait(2500);
        return edit;
    }

    @Test
    public void scenesListRecallsSceneAndSwitchesAllLamps() {
        saveScenes("Bright", "Dim");
        SceneModeActivity screen = openUserMode();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(List.of("Bright", "Dim"), shown(list, R.id.scenes_name_tv));

        // All off brings all four lamps to 0, so the levels that follow come from the scenes
        // recalled.
        screen.findViewById(R.id.btn_alloff).performClick();
        wait(100);
        assertEquals(List.of(0, 0, 0, 0), levels());
        tapRow(list, 0);
        wait(100);
        // Recalling scene 0 sets lamps 0 and 1 to 254 and 170 and leaves lamps 2 and 3 at 0.
        assertEquals(List.of(254, 170, 0, 0), levels());
        tapRow(list, 1);
        wait(100);
        assertEquals(List.of(254, 85, 0, 0), levels());
        screen.findViewById(R.id.btn_allon).performClick();
        wait(100);
        assertEquals(List.of(254, 254, 254, 254), levels());
    }

    @Test
    public void newSceneIsStoredInTheLampsAndTheList() {
        saveLamps();
        saveScenes("Bright", "Dim");
        SceneEditActivity edit = openNewScene(openUserMode());
        ListView lamps = edit.findViewById(R.id.scan_scene_list);
        // Tapping row 0's short address leaves lamp 0 out of the scene, so its scene level stays
        // 0xFF.
        lamps.getChildAt(0).findViewById(R.id.scene_list_item_short_address).performClick();
        tapRow(lamps, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 50% is stored as raw 229 and 10% as raw 170.
        type(dialog.findViewById(R.id.device_text_field), "50");
        dialog.findViewById(R.id.btn_confirm).performClick();
        tapRow(lamps, 2);
        dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.device_text_field), "10");
        // The colour switch sets the lamp's temperature to 6500 K, which is stored as 1000000 /
        // 6500 = 153 mirek.
        dialog.findViewById(R.id.iv_switch_color).performClick();
        wait(2500);
        dialog.findViewById(R.id.btn_confirm).performClick();
        ((TextView) edit.findViewById(R.id.et_scene_name)).setText("Reading");
        tapOk(edit);
        SceneModeActivity scenes = next(edit, SceneModeActivity.class);
        wait(3500);

        // The new scene takes number 2, after the saved scenes 0 and 1.
        assertEquals(List.of(0xFF, 229, 170), sceneLevels(2));
        assertEquals(1000000 / 6500, lamp(2).sceneMirek[2]);
        assertEquals(List.of("Bright", "Dim", "Reading"), shown(scenes.findViewById(R.id.listView), R.id.scenes_name_tv));
        assertEquals(List.of("0 Bright", "1 Dim", "2 Reading"), savedSceneNames());
    }

    @Test
    public void sceneShowsTheTcOfTwoColourLampsTakesTheTypedTcAndLinksTheSensorOfItsGroup() {
        DaliBus.Device dt8 = colourLampAtZero();
        // Puts a second DT8 device at 2, saved as in the Hall and in group 0, and adds a sensor at
        // 5 in group 1.
        gateway.bus.devices.remove(lamp(2));
        gateway.bus.devices.add(new DaliBus.Device(2, 0x08));
        rows.set(2, new String[]{"2", "LNG_COLOR_CONTROL", "Hall", "0", "8"});
        rows.add(new String[]{"5", "LNG_MULTI_SENSOR", "Hall", "1", "21"});
        saveLamps();
        saveScenes("Bright", "Dim");
        SceneModeActivity scenes = openUserMode();
        swipeMenu(scenes.findViewById(R.id.listView), 1, 0);
        SceneEditActivity edit = next(scenes, SceneEditActivity.class);
        // Task by task, so that an editor that keeps asking the lamps fails here instead of never idling.
        for (int task = 0; task < 400 && colourQueries() <= 4; task++) {
            ShadowLooper.runMainLooperOneTask();
        }
        // Two colour lamps with two queries each give exactly 4 queries.
        assertEquals(4, colourQueries());
        wait(2500);
        ListView lamps = edit.findViewById(R.id.scan_scene_list);
        // Lamp 0 shows its 370 mirek as 2702; the newly added DT8 lamp at 2 shows 4000.
        assertEquals("2702TC", ((TextView) lamps.getChildAt(0).findViewById(R.id.tv_tcValue)).getText().toString());
        assertEquals("4000TC", ((TextView) lamps.getChildAt(2).findViewById(R.id.tv_tcValue)).getText().toString());
        tapRow(lamps, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.device_text_field), "50");
        // The colour temperature 3000 K is stored in scene 1 as 1000000 / 3000 = 333 mirek.
        type(dialog.findViewById(R.id.device_text_field_color), "3000");
        wait(2500);
        dialog.findViewById(R.id.btn_confirm).performClick();
        tapOk(edit);
        next(edit, SceneModeActivity.class);
        wait(3500);

        // Lamp 0 gets 229 (50%). Lamp 1 keeps scene 1's 85 and lamp 2 stays 0xFF.
        assertEquals(List.of(229, 85, 0xFF), sceneLevels(1));
        assertEquals(1000000 / 3000, dt8.sceneMirek[1]);
        // The sensor at 5 shares group 1 with lamp 0, and its parameter 0x19 is written with these
        // three values.
        assertArrayEquals(new int[]{32, 0, 0}, gateway.bus.find(5).params[0x19]);
    }

    @Test
    public void sceneNamesEmptyAllOnAndAllOffAreRefused() {
        saveLamps();
        saveScenes("Bright", "Dim");
        SceneEditActivity edit = openNewScene(openUserMode());
        for (String name : new String[]{"", "ALL ON", "ALL OFF"}) {
            ((TextView) edit.findViewById(R.id.et_scene_name)).setText(name);
            tapOk(edit);
            // Each refused name brings the same warning, which is closed before the next name is
            // tried.
            Dialog warning = ShadowDialog.getLatestDialog();
            assertEquals("This name cannot be used. Please enter another name.",
                    ((TextView) warning.findViewById(R.id.tv_warn_text)).getText().toString());
            warning.findViewById(R.id.btn_know_warn).performClick();
        }
        wait(1000);
        assertFalse(edit.isFinishing());
        assertEquals(List.of("0 Bright", "1 Dim"), savedSceneNames());
        // No scene was written: the lamps still hold 0xFF for scene 2, and the saved list is
        // unchanged.
        assertEquals(List.of(0xFF, 0xFF, 0xFF), sceneLevels(2));
    }

    @Test
    public void newSceneWithoutDevicesOffersTheDeviceScreen() {
        // No lamps are saved here, so the new-scene button shows the no-devices dialog, and its
        // confirm opens the device screen.
        SceneModeActivity scenes = openUserMode();
        scenes.findViewById(R.id.tx_newscene).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No devices", ((TextView) dialog.findViewById(R.id.tv_no_device)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        next(scenes, DeviceActivity.class);
    }

    @Test
    public void editAndDeleteSceneBySwiping() {
        saveLamps();
        saveScenes("Bright", "Dim");
        SceneEditActivity edit = editSecondScene(openUserMode());
        ListView lamps = edit.findViewById(R.id.scan_scene_list);
        assertEquals("Dim", text(edit, R.id.et_scene_name));
        // Scene 1 holds raw 85 only for lamp 1, shown as 1%. The other lamps show ignore.
        assertEquals(List.of("ignore", "1%", "ignore"), shown(lamps, R.id.tv_perlight));
        lamps.getChildAt(0).findViewById(R.id.scene_list_item_short_address).performClick();
        tapRow(lamps, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.device_text_field), "50");
        dialog.findViewById(R.id.btn_confirm).performClick();
        ((TextView) edit.findViewById(R.id.et_scene_name)).setText("Evening");
        tapOk(edit);
        SceneModeActivity scenes = next(edit, SceneModeActivity.class);
        wait(3000);
        // Renaming keeps the scene number 1, so the new levels land in scene 1 and the saved name
        // changes in place.
        assertEquals(List.of(229, 85, 0xFF), sceneLevels(1));
        ListView list = scenes.findViewById(R.id.listView);
        assertEquals(List.of("Bright", "Evening"), shown(list, R.id.scenes_name_tv));

        // Deletes scene 0 through the swipe menu's delete button.
        swipeMenu(list, 0, 1);
        // The lamps are cleared 150 ms a write, in real time, without holding the screen meanwhile.
        long start = System.nanoTime();
        wait(300);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        // Waits in 5000 ms steps until a whole step passes with no new frame written, so every
        // clearing write is done.
        for (int writes = -1; writes != gateway.written.size(); ) {
            writes = gateway.written.size();
            wait(5000);
        }
        // Scene 0 is cleared to 0xFF on every lamp, while scene 1 is left as it was.
        assertEquals(List.of(0xFF, 0xFF, 0xFF), sceneLevels(0));
        assertEquals(List.of(229, 85, 0xFF), sceneLevels(1));
        assertEquals(List.of("Evening"), shown(list, R.id.scenes_name_tv));
        assertEquals(List.of("1 Evening"), savedSceneNames());
    }

    @Test
    public void afterTheGatewayDropsTheScenesScreenSendsNothingKeepsItsScenesAndCanBeLeft() {
        saveLamps();
        saveScenes("Bright", "Dim");
        ModeConfigurationActivity home = openGatewayHome();
        home.findViewById(R.id.mc_dali_btn).performClick();
        ActivityController<SceneModeActivity> controller =
                Robolectric.buildActivity(SceneModeActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        SceneModeActivity screen = controller.get();
        wait(500);
        gateway.dropConnection();
        wait(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // Counts the frames written so far. After the disconnect, none of the following actions
        // may add to the count.
        int written = gateway.written.size();
        ListView list = screen.findViewById(R.id.listView);
        screen.findViewById(R.id.btn_allon).performClick();
        screen.findViewById(R.id.btn_alloff).performClick();
        tapRow(list, 0);
        swipeMenu(list, 0, 1);
        wait(2500);
        assertEquals(written, gateway.written.size());
        assertEquals(List.of("0 Bright", "1 Dim"), savedSceneNames());

        ((ViewGroup) screen.findViewById(R.id.title_bar)).getChildAt(0).performClick();
        controller.pause().stop().destroy();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void devicesAreSortedAndAddressedFromTheDeviceScreen() {
        saveLamps();
        ActivityController<DeviceActivity> controller = openDevices(openUserMode());
        DeviceActivity devices = controller.get();
        ListView list = devices.findViewById(R.id.da_scan_device_list);
        assertEquals(List.of("0 LED module Hall 0", "1 LED module Kitchen 0,1", "2 Color control (DT8) Office 1"), rows(list));
        // Sorting by type puts the colour-control lamp first; sorting by location orders Hall,
        // Kitchen, Office.
        devices.findViewById(R.id.scene_type_sort).performClick();
        idle();
        assertEquals(List.of("Office", "Hall", "Kitchen"), shown(list, R.id.da_device_list_item_location));
        devices.findViewById(R.id.scene_location_sort).performClick();
        idle();
        assertEquals(List.of("Hall", "Kitchen", "Office"), shown(list, R.id.da_device_list_item_location));

        devices.findViewById(R.id.tv_scan_device).performClick();
        // The gateway reports lamp 0 twice; it is listed once.
        gateway.notifyApp(new byte[]{0x02, 0x22, 0x00, (byte) lamp(0).type});
        RotateLoading loading = devices.findViewById(R.id.rotateloading);
        // Polls until the loading spinner stops, with a 30 s real-time limit so that a scan that
        // never ends fails the test rather than hanging.
        long end = System.currentTimeMillis() + 30000;
        do {
            wait(200);
        } while (loading.isStart() && System.currentTimeMillis() < end);
        // After the scan, rows have empty locations (hence the double spaces), and a switch at 3
        // appears with group *.
        assertEquals(List.of("0 LED module  0", "1 LED module  0,1", "2 Color control (DT8)  1", "3 Switch  *"), rows(list));
        // The screen goes off and on before the user leaves it.
        controller.pause().resume();
        ((ViewGroup) devices.findViewById(R.id.title_bar)).getChildAt(0).performClick();
        controller.pause();
        List<String> saved = new ArrayList<>();
        // Checks with containsAll, so the saved list may be in any order.
        for (DeviceList device : DataSet.getDeviceDataResult(ADDRESS)) {
            saved.add(device.ShortAdd + " " + device.typeId + " " + device.Group);
        }
        assertTrue(saved.containsAll(List.of("0 LNG_LED_MODULE 0", "1 LNG_LED_MODULE 0,1",
                "2 LNG_COLOR_CONTROL 1", "3 LNG_SWITCHING_FUNCTION *")));
        // After the scan, the saved scenes for ADDRESS are named Scene 0 and Scene 1.
        assertEquals(List.of("0 Scene 0", "1 Scene 1"), savedSceneNames());
    }

    /** Sets the stand-in lamp to 10 % (raw 170) and opens its screen from the device list. */
    private <T extends Activity> T openLamp(int sa, Class<T> type, int settle) {
        saveLamps();
        lamp(sa).level = 170;
        ActivityController<DeviceActivity> devices = openDevices(openUserMode());
        // The list is in short-address order, so the row position equals the lamp's short address.
        tapRow(devices.get().findViewById(R.id.da_scan_device_list), sa);
        T screen = next(devices.get(), type);
        wait(settle);
        return screen;
    }

    @Test
    public void lampFollowsSliderSwitchAndTypedLevelAndIsRenamed() {
        // Raw 170 is 10%, so the level field opens at 10.
        DeviceEditActivity screen = openLamp(1, DeviceEditActivity.class, 500);
        assertEquals("10", text(screen, R.id.device_text_field));

        drag(screen.findViewById(R.id.item_slider), 0, 100, 50);
        // The 50% drag sets raw 229. The switch then turns the lamp off (0) and back on at full
        // level (254, shown as 100).
        assertEquals(229, lamp(1).level);
        screen.findViewById(R.id.switch_onoff).performClick();
        wait(400);
        assertEquals(0, lamp(1).level);
        screen.findViewById(R.id.switch_onoff).performClick();
        wait(400);
        assertEquals(254, lamp(1).level);
        assertEquals("100", text(screen, R.id.device_text_field));
        typeOver(screen.findViewById(R.id.device_text_field), "30");
        wait(100);
        // The level typed over the field, 30%, is sent as raw 210.
        assertEquals(210, lamp(1).level);

        type(screen.findViewById(R.id.et_deivce_name), "Pantry");
        tapOk(screen);
        next(screen, DeviceActivity.class);
        // The new name is saved as the Location of the device at index 1.
        assertEquals("Pantry", DataSet.getDeviceDataResult(ADDRESS).get(1).Location);
    }

    /**
     * Opens the lamp's screen from the device list, kept as a controller to leave it; then the
     * gateway drops the connection and the user cancels the reconnect dialog. From here on Android
     * refuses a second unbind of the screen's service, as it does a second unregister.
     */
    private <T extends Activity> ActivityController<T> disconnectedLamp(int sa, Class<T> type) {
        saveLamps();
        ActivityController<DeviceActivity> devices = openDevices(openUserMode());
        tapRow(devices.get().findViewById(R.id.da_scan_device_list), sa);
        // Builds the lamp screen from the started intent and destroys the device list. The 3000 ms
        // wait lets the lamp screen load before the connection drops.
        ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(devices.get()).getNextStartedActivity()).setup();
        devices.pause().stop().destroy();
        wait(3000);
        cancelReconnect();
        return screen;
    }

    private void cancelReconnect() {
        // Dropping the connection brings up the reconnect dialog, and cancel closes it without
        // reconnecting.
        gateway.dropConnection();
        wait(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // After this, a second unbind throws IllegalArgumentException, so a screen that unbinds
        // twice fails the test.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
    }

    @Test
    public void lampScreenStaysAfterADisconnectUntilTheUserLeavesIt() {
        ActivityController<DeviceEditActivity> screen = disconnectedLamp(1, DeviceEditActivity.class);
        drag(screen.get().findViewById(R.id.item_slider), 0, 100, 50);
        screen.get().findViewById(R.id.switch_onoff).performClick();
        wait(400);
        screen.pause().stop().destroy();
        // The level is still 254: neither the drag's 229 nor the switch's 0 reached the lamp after
        // the disconnect.
        assertEquals(254, lamp(1).level);
    }

    @Test
    public void colourLampScreenStaysAfterADisconnectUntilTheUserLeavesIt() {
        DaliBus.Device dt8 = colourLampAtZero();
        ActivityController<DeviceEditColorActivity> screen = disconnectedLamp(0, DeviceEditColorActivity.class);
        drag(screen.get().findViewById(R.id.item_slider_color), 2500, 6500, 5000);
        drag(screen.get().findViewById(R.id.item_slider), 0, 100, 50);
        wait(2000);
        screen.pause().stop().destroy();
        // The lamp keeps 370 mirek, so the colour drag after the disconnect sent nothing.
        assertEquals(370, dt8.mirek);
    }

    @Test
    public void sceneEditorStaysAfterADisconnectUntilTheUserLeavesIt() {
        saveLamps();
        saveScenes("Bright", "Dim");
        SceneModeActivity scenes = openUserMode();
        swipeMenu(scenes.findViewById(R.id.listView), 1, 0);
        ActivityController<SceneEditActivity> edit = Robolectric.buildActivity(SceneEditActivity.class,
                shadowOf(scenes).getNextStartedActivity()).setup();
        wait(2500);
        cancelReconnect();
        // OK is tapped after the disconnect, and scene 1 must keep its old levels 0xFF, 85 and
        // 0xFF.
        tapOk(edit.get());
        wait(3000);
        edit.pause().stop().destroy();
        assertEquals(List.of(0xFF, 85, 0xFF), sceneLevels(1));
    }

    @Test
    public void colourLampShowsLevelAndTcReadBackAndStoresTc() {
        DaliBus.Device dt8 = colourLampAtZero();
        DeviceEditColorActivity screen = openLamp(0, DeviceEditColorActivity.class, 3000);
        // The level and the colour temperature are read back from the lamp: raw 170 is 10%, and
        // 370 mirek is shown as 2702.
        assertEquals("10", text(screen, R.id.device_text_field));
        assertEquals("2702", text(screen, R.id.device_text_field_color));

        drag(screen.findViewById(R.id.item_slider_color), 2500, 6500, 5000);
        wait(2000);
        // 5000 K is stored as 1000000 / 5000 = 200 mirek, and the typed 3000 K as 333.
        assertEquals(200, dt8.mirek);
        type(screen.findViewById(R.id.device_text_field_color), "3000");
        wait(2000);
        assertEquals(333, dt8.mirek);
        drag(screen.findViewById(R.id.item_slider), 0, 100, 100);
        // Dragging to 100% sets the lamp to raw 254.
        assertEquals(254, dt8.level);
    }
}
