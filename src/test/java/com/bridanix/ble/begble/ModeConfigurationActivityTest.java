package com.bridanix.ble.begble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bridanix.ble.begble.activity.ModeConfigurationActivity;

import org.junit.Test;

public class ModeConfigurationActivityTest extends GatewayTest {

    @Test
    public void choosingTheGatewayConnectsToIt() {
        ModeConfigurationActivity home = openGatewayHome();
        TextView status = home.findViewById(R.id.mc_device_connect_status);
        assertEquals("Connected", status.getText().toString());
        assertTrue(shadowGattConnected());
    }

    private boolean shadowGattConnected() {
        return org.robolectric.Shadows.shadowOf(gateway.gatt).isConnected();
    }
}
