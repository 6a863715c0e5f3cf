package com.cyrevik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.androidsdk.utils.ActionReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends SdkTestBase {
    private final List<JSONObject> broadcasts = new ArrayList<>();

    private void listen(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Each action is received both locally and package-wide, so names() shows which route each
        // broadcast took and in what order.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(extras("local " + intent.getAction(), intent.getExtras()));
            }
        }, filter);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(extras("package " + intent.getAction(), intent.getExtras()));
            }
        }, filter);
    }

    /**
     * An intent without extras makes keySet() throw, and the catch below turns that into a test
     * failure.
     */
    private static JSONObject extras(String name, Bundle extras) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            for (String key : extras.keySet()) {
                json.put(key, extras.get(key));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return json;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (JSONObject broadcast : broadcasts) {
            names.add(broadcast.optString("name"));
        }
        return names;
    }

    private void start() {
        serve("scan-token", beaconConfig());
        Cyrevik.init(host.app, "scan-token");
        host.passScanCycles(1);
    }

    @Test
    public void iBeaconRegionEnterUpdateAndExit() throws Exception {
        listen(BeaconService.INTENT_BEACON_REGION_ENTER, BeaconService.INTENT_BEACON_REGION_UPDATE,
                BeaconService.INTENT_BEACON_REGION_EXIT);
        start();

        scan(iBeacon(UUID, 1, 2, -59), -60);
        // An enter goes out locally first, then to the package.
        assertEquals(List.of("local BeaconServiceRegionEnter", "package BeaconServiceRegionEnter"), names());
        JSONObject enter = broadcasts.get(0);
        assertEquals(UUID, enter.getString("uuid"));
        assertEquals(1, enter.getInt("major"));
        assertEquals(2, enter.getInt("minor"));
        assertEquals(-60, enter.getInt("rssi"));
        assertEquals("near", enter.getString("proximity"));
        assertEquals("entrance", enter.getString("BeaconID"));
        // Both the scan event and the beacon event are queued, since uploads fail with status 500
        // in setUp.
        assertEquals(1, events("scan").size());
        assertEquals("enter", events("beacon").get(0).getString("t"));
        assertEquals("entrance", events("beacon").get(0).getString("id"));

        scan(iBeacon(UUID, 1, 2, -59), -60);
        // Index 2, because the enter filled 0 and 1.
        assertEquals("local BeaconServiceRegionUpdate", names().get(2));

        // unseen for more than 10 s: the exit comes on the second pass
        ageBeacons(11000);
        scan();
        // Still only the two enters and two updates; the first pass without the beacon sends
        // nothing.
        assertEquals(4, broadcasts.size());
        scan();
        assertEquals("local BeaconServiceRegionExit", names().get(4));
        assertEquals("exit", events("beacon").get(1).getString("t"));
    }

    /**
     * These namespace and instance bytes are what the assertions below expect as hex ids.
     */
    private static final byte[] UID = serviceData(0xfeaa, 0x00, 0xec,
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xf6, 0, 0);

    @Test
    public void eddystoneTelemetryAndEncodedFrames() throws Exception {
        start();
        byte[] url = serviceData(0xfeaa, 0x10, 0xec, 0x03, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x07);
        byte[] tlm = serviceData(0xfeaa, 0x20, 0x00, 0x0b, 0xb8, 0x17, 0x80, 0, 0, 1, 0, 0, 0, 0, 100);
        byte[] encoded = serviceData(0x1201, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);

        // The telemetry comes from the same address as the UID frames and is reported under their
        // instance id. The repeated UID frame adds no second scan event.
        scanFrom("AA:BB:CC:DD:EE:FF", tlm, -70, UID, -70, UID, -70);
        scan(url, -65, encoded, -75);

        List<JSONObject> scans = events("scan");
        assertEquals(3, scans.size());
        JSONObject uid = scans.get(0);
        assertEquals("0102030405060708090a", uid.getString("namespace_id"));
        assertEquals("a1b2c3d4e5f6", uid.getString("instance_id"));
        List<String> found = new ArrayList<>();
        // The URL and encoded events may come in either order, so they are matched as a set.
        for (JSONObject scan : scans.subList(1, 3)) {
            found.add(scan.optString("url") + scan.optString("uuid"));
        }
        assertTrue(found.contains("https://example.com"));
        assertTrue(found.contains("E6F0073D-D118-4667-985A-0E511C11D560"));

        List<JSONObject> telemetry = events("tlm");
        assertEquals(1, telemetry.size());
        assertEquals("a1b2c3d4e5f6", telemetry.get(0).getString("instance_id"));
        JSONObject values = telemetry.get(0).getJSONObject("tlm");
        assertEquals(3000, values.getInt("vol"));
        assertEquals(23.5, values.getDouble("temp"), 0.001);
        assertEquals(256, values.getLong("cnt"));
        assertEquals(100, values.getLong("up"));
    }

    @Test
    public void registeredReceiverKeepsScanningUntilUnregistered() {
        start();
        ActionReceiver receiver = new ActionReceiver() {
            @Override
            public void onAction(String action, int regionChangeType, Bundle bundle) {
            }
        };
        BeaconService.registerReceiver(host.app, receiver);
        host.runScanThread(Duration.ZERO);
        // While a receiver is registered, every cycle starts a new scan.
        for (int i = 0; i < 3; i++) {
            assertTrue(scanning());
            host.passScanCycles(1);
        }

        BeaconService.unregisterReceiver(host.app, receiver);
        host.runScanThread(Duration.ZERO);
        // After unregistering, scanning goes on for two more cycles and stops only on the second
        // one.
        assertTrue(scanning());
        host.passScanCycles(1);
        assertTrue(scanning());
        host.passScanCycles(1);
        assertFalse(scanning());
    }

    @Test
    public void unreadableRecordsAreIgnoredAndNothingIsScannedWithoutConfig() throws Exception {
        listen(BeaconService.INTENT_BEACON_REGION_ENTER);
        start();
        // The iBeacon record is cut to 20 of its 30 bytes.
        byte[] truncated = java.util.Arrays.copyOf(iBeacon(UUID, 1, 2, -59), 20);
        byte[] badLength = {(byte) 0xff, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe};
        byte[] otherKind = {2, 1, 6, 5, (byte) 0xff, 0x06, 0x00, 0x01, 0x09};
        scan(new byte[]{2, 1}, -60, truncated, -60, badLength, -60, otherKind, -60, new byte[0], -60);
        assertTrue(events("scan").isEmpty());
        assertTrue(broadcasts.isEmpty());

        Cyrevik.init(host.app, "token-without-config");
        host.runScanThread(Duration.ZERO);
        host.destroy(BeaconService.class);
        host.app.startService(new Intent(host.app, BeaconService.class).setAction(BeaconService.ACTION_SCAN));
        host.runScanThread(Duration.ZERO);
        assertFalse(scanning());
    }

}
