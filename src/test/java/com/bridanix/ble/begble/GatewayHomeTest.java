/*
 * Tests the gateway home screen and the screens it leads to. It covers the connect switch,
 * renaming, and the DALI components button, which leads either to scanning or to addressing. It
 * also covers QR registration through the camera, changing the password, and both ways back. Each
 * test drives views by clicks and reads results from four places: the status text, the stored
 * preferences, the next started intent and the latest dialog. The scan test reaches the scanner's
 * camera by reflection and feeds it a made-up preview frame.
 */
package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.activity.ModeConfigurationActivity;
import com.bridanix.ble.begble.activity.PswChangeActivity;
import com.bridanix.ble.begble.activity.ScanCodeActivity;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.zxing.ScanManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class GatewayHomeTest extends GatewayTest {

    private static String status(Activity home) {
        return ((TextView) home.findViewById(R.id.mc_device_connect_status)).getText().toString();
    }

    private static ViewGroup titleBar(Activity activity) {
        return activity.findViewById(R.id.title_bar);
    }

    /**
     * Takes the intent off the activity's started queue, so a second call sees the next one; null
     * when none is left.
     */
    private static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void switchConnectsAndDisconnects() {
        ModeConfigurationActivity home = openGatewayHome();
        assertEquals("Connected", status(home));
        home.findViewById(R.id.cool_switch_foo).performClick();
        wait(500);
        assertEquals("Disconnected", status(home));
        // The switch state is checked on the GATT connection as well as in the status text.
        assertFalse(shadowOf(gateway.gatt).isConnected());
        home.findViewById(R.id.cool_switch_foo).performClick();
        wait(500);
        assertEquals("Connected", status(home));
        assertTrue(shadowOf(gateway.gatt).isConnected());
    }

    @Test
    public void renameKeepsTheNameForTheGatewayAddress() {
        ModeConfigurationActivity home = openGatewayHome();
        EditText name = home.findViewById(R.id.mc_device_name);
        assertEquals("DALI-GW", name.getText().toString());
        name.requestFocus();
        shadowOf(home).setCurrentFocus(name);
        name.setText("Office");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The new name is stored under the gateway address itself as key.
        assertEquals("Office", SharedUtil.getPreferStr(ADDRESS));
    }

    @Test
    public void daliComponentsScansUnlessRegisteredAndNeedsTheConnection() {
        ModeConfigurationActivity home = openGatewayHome();
        home.findViewById(R.id.mc_pd_btn).performClick();
        assertEquals(ScanCodeActivity.class.getName(), started(home));
        // The click also leaves "false" stored under the register key.
        assertEquals("false", SharedUtil.getPreferStr(ADDRESS + "_register"));

        SharedUtil.setPreferStr(ADDRESS + "_register", "true");
        home.findViewById(R.id.mc_pd_btn).performClick();
        assertEquals(DaliAddressingActivity.class.getName(), started(home));

        gateway.dropConnection();
        wait(300);
        // Clears any queued starts so the null below means this click started nothing.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.mc_pd_btn).performClick();
        assertNull(started(home));
        assertEquals("No gateway connected. Please connect first.", dialogText(R.id.no_avialable_device));
    }

    /**
     * Reads a private field declared on the given class, not on a subclass.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Shows the camera a preview frame (NV21) with a QR code of this text in its middle. */
    private static void showCode(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a full luma plane and a chroma plane of half its size, so a 640×480 preview
        // takes 640 × 480 × 3 / 2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xFF everywhere gives a blank background; only the luma plane is then drawn on.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        // Centres the 200×200 code, which needs a preview at least 200 pixels on each side.
        int left = (size.width - 200) / 2;
        int top = (size.height - 200) / 2;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Dark modules get luma 0x10 and light ones 0xF0.
                frame[(top + y) * size.width + left + x] = (byte) (code.get(x, y) ? 0x10 : 0xF0);
            }
        }
        // Hands the frame to the preview callback the scanner registered; idle then lets the app
        // act on the result.
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    @Test
    public void qrCodeOfThePairedGatewayRegistersIt() throws Exception {
        ModeConfigurationActivity home = openGatewayHome();
        home.findViewById(R.id.mc_pd_btn).performClick();
        ScanCodeActivity scan = next(home, ScanCodeActivity.class);
        ScanManager scanner = (ScanManager) field(scan, ScanCodeActivity.class, "scanManager");
        Camera camera = (Camera) field(scanner, ScanManager.class, "camera");

        scan.findViewById(R.id.iv_light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        scan.findViewById(R.id.iv_light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        showCode(camera, "AA:BB:CC:11:22:33");
        // A refused code pauses scanning until the warning's button is tapped and leaves the
        // gateway unregistered.
        assertEquals("The QR code does not belong to the selected gateway.", dialogText(R.id.warn_text));
        assertFalse(scanner.isScanning());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_know).performClick();
        assertTrue(scanner.isScanning());
        assertEquals("false", SharedUtil.getPreferStr(ADDRESS + "_register"));

        showCode(camera, "54:76:98:08:11:19");
        assertEquals("true", SharedUtil.getPreferStr(ADDRESS + "_register"));
        assertEquals(DaliAddressingActivity.class.getName(), started(scan));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void passwordChangeNeedsTwoEqualSixDigitEntries() {
        // Bonding first lets the test show that a password change removes the bond.
        gateway.bond();
        ModeConfigurationActivity home = openGatewayHome();
        ((ViewGroup) titleBar(home).getChildAt(2)).getChildAt(0).performClick();
        PswChangeActivity psw = next(home, PswChangeActivity.class);
        wait(500);
        psw.findViewById(R.id.btn_pswchange).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText first = dialog.findViewById(R.id.ed_newpsw);
        EditText again = dialog.findViewById(R.id.ed_newpswagain);
        // One pair differs in its last digit and the other has five digits; each must keep the
        // dialog open and the password unchanged.
        String[][] refused = {{"654321", "654320"}, {"65432", "65432"}};
        for (String[] entries : refused) {
            first.setText(entries[0]);
            again.setText(entries[1]);
            dialog.findViewById(R.id.btn_confirm).performClick();
            assertTrue(dialog.isShowing());
            assertEquals("123456", gateway.bus.password);
        }
        first.setText("654321");
        again.setText("654321");
        dialog.findViewById(R.id.btn_confirm).performClick();
        wait(300);
        assertEquals("654321", gateway.bus.password);
        // Once a password is accepted, the app disconnects, unbonds and goes back to the start
        // screen.
        assertFalse(shadowOf(gateway.gatt).isConnected());
        assertEquals(BluetoothDevice.BOND_NONE, gateway.device.getBondState());
        assertEquals(MainActivity.class.getName(), started(psw));
    }

    @Test
    public void backDisconnectsAndReturnsToTheStart() {
        ModeConfigurationActivity home = openGatewayHome();
        // The title bar's first child is the back control.
        titleBar(home).getChildAt(0).performClick();
        wait(300);
        assertFalse(shadowOf(gateway.gatt).isConnected());
        assertEquals(MainActivity.class.getName(), started(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void backBeforeTheServiceIsBoundReturnsToTheStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        gateway.advertise(-60);
        idle();
        ExpandableListView list = main.findViewById(R.id.main_device_list);
        int group = list.getExpandableListAdapter().getChildrenCount(0) > 0 ? 0 : 1;
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        // Only created, started and resumed, with no idle, so the service connection has not come
        // in and mBleService is still null, as asserted.
        ActivityController<ModeConfigurationActivity> controller =
                Robolectric.buildActivity(ModeConfigurationActivity.class, shadowOf(main).getNextStartedActivity()).create().start().resume();
        ModeConfigurationActivity home = controller.get();
        assertNull(home.mBleService);
        // The back key is sent straight to the activity to go back while no service is bound.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), started(home));
        assertTrue(home.isFinishing());
        // Takes the screen through the rest of its lifecycle so its teardown runs within the test.
        controller.pause().stop().destroy();
        idle();
    }
}
