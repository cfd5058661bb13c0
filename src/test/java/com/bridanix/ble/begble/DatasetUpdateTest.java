/*
 * Checks the dataset update path end to end. serve zips datasets built from the shipped version 4
 * files into a temporary folder, and a local DatasetServer serves them at the URL handed to the
 * app through the "datasetUpdateURL" system property. checkFromDeviceScreenAndGoBack opens a
 * device screen so that the app checks for an update, then returns to MainActivity. The options
 * menu's update item shows whether an update is offered, and DataSet's version and translations
 * show which dataset is in use after a download.
 */
package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.bridanix.ble.begble.activity.BlePushButtonActivity;
import com.bridanix.ble.begble.activity.DaliAddressingActivity;
import com.bridanix.ble.begble.activity.ModeConfigurationActivity;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.SharedUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import standin.DatasetServer;

public class DatasetUpdateTest extends GatewayTest {
    /**
     * A fresh folder is made for each test, so each test serves only the zips it writes.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private DatasetServer server;

    @Before
    public void startServer() throws Exception {
        server = new DatasetServer(served.getRoot());
        System.setProperty("datasetUpdateURL", server.updateURL());
        // Marks the gateway registered before each test, as open does in the addressing tests.
        SharedUtil.setPreferStr(ADDRESS + "_register", "true");
    }

    @After
    public void stopServer() {
        server.stop();
        // The property is cleared so that no later test sees this server's URL.
        System.clearProperty("datasetUpdateURL");
    }

    /** Puts dataset_vN.zip, the shipped files with the DALI components text marked, in the served folder. */
    private void serve(int version) throws Exception {
        String dir = "dataset_v" + version + "/";
        File shipped = new File("src/main/dataset/dataset_v4");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served.getRoot(), "dataset_v" + version + ".zip")))) {
            // The directory entry comes first, so every file sits under dataset_vN/.
            zip.putNextEntry(new ZipEntry(dir));
            for (String name : new String[]{"devices.csv", "languages.csv"}) {
                zip.putNextEntry(new ZipEntry(dir + name));
                // Renaming two labels lets the served dataset be told apart: for version 5, "DALI
                // components" reads "DALI components v5" and "Paired devices" reads "Paired
                // devices v5".
                zip.write(new String(Files.readAllBytes(new File(shipped, name).toPath()), "UTF-8")
                        .replace(";DALI components;", ";DALI components v" + version + ";")
                        .replace(";Paired devices;", ";Paired devices v" + version + ";").getBytes("UTF-8"));
            }
        }
    }

    /** Opens the push button's screen (which checks for an update) and goes back to the start screen. */
    private ActivityController<MainActivity> checkFromDeviceScreenAndGoBack() throws InterruptedException {
        ModeConfigurationActivity home = openGatewayHome();
        home.findViewById(R.id.mc_pd_btn).performClick();
        DaliAddressingActivity addressing = next(home, DaliAddressingActivity.class);
        ((ListView) addressing.findViewById(R.id.da_founded_device_list)).performItemClick(null, 0, 0);
        next(addressing, BlePushButtonActivity.class);
        // The check runs on the app's threads, so it needs real time before the screen is left.
        settle();
        ((ViewGroup) home.findViewById(R.id.title_bar)).getChildAt(0).performClick();
        // Back from the home starts MainActivity, which is built here from the recorded intent.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Builds the options menu as Android does when the setting icon opens it; returns the update item. */
    private static MenuItem updateItem(MainActivity main) {
        Menu menu = new RoboMenu(main);
        // The menu is created and then prepared, as Android does, so the item's visibility
        // reflects what prepare sets.
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_update_dataset);
    }

    /** Lets the app's update threads talk to the server (in real time) and their broadcasts arrive. */
    private static void settle() throws InterruptedException {
        // Makes 20 rounds of 50 ms real sleep and 100 ms of wait, about a second of each.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            wait(100);
        }
    }

    @Test
    public void offersANewerDatasetAndReadsItOnceDownloaded() throws Exception {
        serve(5);
        ActivityController<MainActivity> launcher = checkFromDeviceScreenAndGoBack();
        MainActivity main = launcher.get();
        MenuItem update = updateItem(main);
        assertTrue(update.isVisible());
        assertEquals("Update dataset", update.getTitle().toString());

        assertTrue(main.onOptionsItemSelected(update));
        settle();
        assertEquals(5, DataSet.GetDatasetVersion());
        assertEquals("DALI components v5", DataSet.Translate("LNG_DALI_COMPONENTS"));
        // The activity is read again through the controller after the update.
        main = launcher.get();
        assertEquals("Paired devices v5", ((ExpandableListView) main.findViewById(R.id.main_device_list))
                .getExpandableListAdapter().getGroup(0));
        // Once version 5 is in use, nothing newer is offered.
        assertFalse(updateItem(main).isVisible());
    }

    @Test
    public void aDownloadCutShortLeavesTheShippedDatasetInUse() throws Exception {
        serve(5);
        File zip = new File(served.getRoot(), "dataset_v5.zip");
        // Only the first 200 bytes of the zip are kept, so the download arrives cut short.
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 200));
        ActivityController<MainActivity> launcher = checkFromDeviceScreenAndGoBack();
        MainActivity main = launcher.get();
        assertTrue(main.onOptionsItemSelected(updateItem(main)));
        settle();

        assertEquals(4, DataSet.GetDatasetVersion());
        assertEquals("DALI components", DataSet.Translate("LNG_DALI_COMPONENTS"));
        main = launcher.get();
        assertEquals("Paired devices", ((ExpandableListView) main.findViewById(R.id.main_device_list))
                .getExpandableListAdapter().getGroup(0));
        // The update that failed is offered again.
        assertTrue(updateItem(main).isVisible());
    }

    @Test
    public void offersNothingWhenOnlyVersion4IsServedOrNoServerRuns() throws Exception {
        // Version 4 is the version already shipped, so it is not newer.
        serve(4);
        assertFalse(updateItem(checkFromDeviceScreenAndGoBack().get()).isVisible());
        // With the server stopped, the check gets no answer and the shipped dataset stays in use.
        server.stop();
        MainActivity main = checkFromDeviceScreenAndGoBack().get();
        assertFalse(updateItem(main).isVisible());
        assertEquals(4, DataSet.GetDatasetVersion());
        assertEquals("DALI components", DataSet.Translate("LNG_DALI_COMPONENTS"));
    }
}
