package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.GatewayStandIn;

/**
 * Common start of the tests: the gateway stand-in in range and the ways a user moves between
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTest {
    public static final String ADDRESS = "AA:BB:CC:11:22:33";
    protected GatewayStandIn gateway;

    @Before
    public void setUpGateway() {
        shadowOf(GatewayStandIn.adapter()).setEnabled(true);
        gateway = new GatewayStandIn(ADDRESS, "DALI-GW");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's timers and worker threads run for the given time. */
    protected static void wait(int millis) {
        for (int i = 0; i < millis / 50; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens the screen the activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the app, chooses the stand-in gateway and opens its home screen, connected. */
    protected com.bridanix.ble.begble.activity.ModeConfigurationActivity openGatewayHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        gateway.advertise(-60);
        idle();
        ExpandableListView list = main.findViewById(R.id.main_device_list);
        int group = list.getExpandableListAdapter().getChildrenCount(0) > 0 ? 0 : 1;
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        list.performItemClick(null, position, 0);
        com.bridanix.ble.begble.activity.ModeConfigurationActivity home =
                next(main, com.bridanix.ble.begble.activity.ModeConfigurationActivity.class);
        wait(500);
        return home;
    }
}
