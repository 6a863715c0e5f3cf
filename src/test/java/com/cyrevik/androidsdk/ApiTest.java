package com.cyrevik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ApiTest extends SdkTestBase {

    private SharedPreferences data() {
        return host.app.getSharedPreferences(BeaconService.PREF_BEACONSERVICE_DATA, 0);
    }

    @Test
    public void configIsDownloadedStoredAppliedAndRestored() throws Exception {
        final List<String> updates = new ArrayList<>();
        // Counts UPDATE broadcasts; one is expected each time a new config is applied.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent.getAction());
            }
        }, new IntentFilter("com.cyrevik.UPDATE"));
        serve("config-token", payload("first"));
        int requests = api.configRequests().size();

        Cyrevik.init(host.app, "config-token");
        host.runScanThread(Duration.ZERO);

        // The first request after init is the config fetch, with the token in the path and the
        // device ID as u.
        assertEquals("/v5/configs/config-token?u=device-1", api.configRequests().get(requests));
        assertNotNull(data().getString("config-token-v4", null));
        assertTrue(appliedConfig().hasGeofence("first"));
        assertEquals(1, updates.size());

        serve("config-token", payload("second"));
        BeaconService.update(host.app);
        host.runScanThread(Duration.ZERO);
        assertTrue(appliedConfig().hasGeofence("second"));
        assertEquals(2, updates.size());
        requests = api.configRequests().size();

        // A fresh service started for scanning restores the stored config from preferences without
        // a new config request.
        host.destroy(BeaconService.class);
        host.app.startService(new Intent(host.app, BeaconService.class).setAction(BeaconService.ACTION_SCAN));
        host.runScanThread(Duration.ZERO);
        assertTrue(appliedConfig().hasGeofence("second"));
        assertEquals(requests, api.configRequests().size());
    }

    @Test
    public void configErrorsKeepTheCurrentConfigAndMarkTheAttempt() throws Exception {
        // "unknown-token" is not served, so the config applied before stays, nothing is stored
        // under its key, yet "date" still records the attempt.
        Cyrevik.init(host.app, "unknown-token");
        host.runScanThread(Duration.ZERO);
        assertTrue(appliedConfig().hasGeofence("f0018b9b-7509-4c31-a905-1a27d39c003c"));
        assertNull(data().getString("unknown-token-v4", null));
        assertTrue(data().getLong("date", 0) > 0);

        serve("error-token", payload("kept"));
        Cyrevik.init(host.app, "error-token");
        host.runScanThread(Duration.ZERO);
        CampaignIndex kept = appliedConfig();
        assertTrue(kept.hasGeofence("kept"));

        // Zeroing "date" forces a refetch; the answer must not replace the applied config
        // instance, and the attempt time is written again.
        data().edit().putLong("date", 0).commit();
        BeaconService.update(host.app);
        host.runScanThread(Duration.ZERO);
        assertSame(kept, appliedConfig());
        assertTrue(data().getLong("date", 0) > 0);

        // A body that cannot replace the config is served; the applied config must remain the same
        // instance.
        api.putConfig("error-token", new byte[]{0x0a, 0x05, 0x01});
        BeaconService.update(host.app);
        host.runScanThread(Duration.ZERO);
        assertSame(kept, appliedConfig());

        // a failed answer's Last-Modified is not kept, so the next fetch still gets the config
        serve("failed-token", payload("late"));
        api.setConfigStatus(500);
        Cyrevik.init(host.app, "failed-token");
        host.runScanThread(Duration.ZERO);
        api.setConfigStatus(200);
        BeaconService.update(host.app);
        host.runScanThread(Duration.ZERO);
        assertTrue(appliedConfig().hasGeofence("late"));
    }

    @Test
    public void queuedEventsAreUploadedAndRemoved() throws Exception {
        // Both custom IDs are expected back in the upload under cids, as cid1 and cid2.
        ServiceConfig config = new ServiceConfig();
        config.setCustomID1("first");
        config.setCustomID2("second");
        api.setCaptureStatus(200);
        int before = api.captures().size();

        Cyrevik.init(host.app, "upload-token", config);
        host.runScanThread(Duration.ZERO);

        // The upload runs on another thread, so the test polls instead of asserting at once.
        await(() -> api.captures().size() > before);
        JSONObject capture = new JSONObject(api.captures().get(before));
        assertEquals("upload-token", capture.getString("t"));
        assertEquals("Android", capture.getString("os"));
        assertEquals("2.9.1", capture.getString("v"));
        assertEquals("com.cyrevik.androidsdk", capture.getString("aid"));
        for (String field : new String[]{"u", "d", "osv", "at"}) {
            assertTrue(field, capture.has(field));
        }
        assertEquals("appstart", capture.getJSONArray("p").getJSONObject(0).getString("n"));
        assertEquals("first", capture.getJSONObject("cids").getString("cid1"));
        assertEquals("second", capture.getJSONObject("cids").getString("cid2"));
        // A successful upload deletes the sent rows from the queue.
        await(() -> queuedEvents().isEmpty());
    }

    @Test
    public void failedOrTokenlessUploadsKeepTheRows() throws Exception {
        // With a null token no upload is attempted and the appstart row stays queued.
        Cyrevik.init(host.app, null);
        host.runScanThread(Duration.ZERO);
        int attempts = api.captureAttempts();
        BeaconService.requestAnalyticsSend(host.app);
        host.run();
        assertEquals(attempts, api.captureAttempts());
        assertEquals(1, queuedEvents().size());

        Cyrevik.init(host.app, "failing-token");
        host.runScanThread(Duration.ZERO);
        await(() -> api.captureAttempts() > attempts);
        // The failed upload keeps the first row; the second init adds another appstart.
        assertEquals(2, queuedEvents().size());
        api.setCaptureStatus(200);
        int captured = api.captures().size();
        // Robolectric tracks open CloseGuards here; after the upload the count must not exceed the
        // count before it.
        Set<?> open = ReflectionHelpers.getStaticField(ShadowCloseGuard.class, "openCloseGuards");
        int opened = open.size();
        BeaconService.requestAnalyticsSend(host.app);
        host.run();
        await(() -> api.captures().size() > captured);
        assertEquals(2, new JSONObject(api.captures().get(captured)).getJSONArray("p").length());
        // the upload's cursor is closed
        await(() -> open.size() <= opened);
    }
}
