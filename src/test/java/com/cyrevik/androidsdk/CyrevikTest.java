package com.cyrevik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CyrevikTest extends SdkTestBase {

    @Test
    public void initStartsServiceThatStoresCredentialsAndQueuesAppStart() throws Exception {
        ServiceConfig config = new ServiceConfig();
        config.setCustomID1("first");
        config.setCustomID2("second");

        Cyrevik.init(host.app, "token-1", config);
        // Runs the queued service start, so the service exists and has written its preferences.
        host.run();

        assertNotNull(host.service(BeaconService.class));
        SharedPreferences prefs = host.app.getSharedPreferences(BeaconService.PREF_BEACONSERVICE_DATA, 0);
        assertEquals("token-1", prefs.getString("token", null));
        assertEquals("first", prefs.getString("customId1", null));
        assertEquals("second", prefs.getString("customId2", null));

        // appstart is the first queued event and carries the Bluetooth, NFC and location states at
        // start.
        JSONObject appStart = queuedEvents().get(0);
        assertEquals("appstart", appStart.getString("n"));
        assertEquals(BeaconService.BLE_STATE_ACTIVE, appStart.getInt("ble"));
        assertEquals(0, appStart.getInt("nfc"));
        assertEquals(2, appStart.getInt("loc"));
    }
}
