package com.cyrevik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.wire.Messages;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Geofences come from the served config; the tests read back what the service registered and feed
 * it transition intents.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends SdkTestBase {

    private static Messages.Stats fence(float latitude, float longitude, int radius) {
        Messages.Stats stats = new Messages.Stats();
        stats.latitude = latitude;
        stats.longitude = longitude;
        stats.radius = radius;
        return stats;
    }

    /**
     * Rebuilds the service's registration intent with the same service, action and request code 0,
     * so it matches the registered PendingIntent and its fences.
     */
    private PendingIntent registration() {
        Intent intent = new Intent(host.app, BeaconService.class).setAction("geofence_event");
        return PendingIntent.getService(host.app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Set<String> registeredIds() {
        Set<String> ids = new HashSet<>();
        for (Geofence fence : GeofencingClient.getRegistered(registration())) {
            ids.add(fence.getRequestId());
        }
        return ids;
    }

    private void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private void start(Messages.Payload payload) {
        serve("geofence-token", payload);
        Cyrevik.init(host.app, "geofence-token");
        host.runScanThread(Duration.ZERO);
    }

    /**
     * Delivers the event through the registered PendingIntent, then runs the service work it
     * queues.
     */
    private void sendEvent(int transition, String... ids) throws Exception {
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList(ids)));
        registration().send(host.app, 0, event);
        host.run();
    }

    @Test
    public void nearestFencesAndReloadRingAreRegistered() {
        deviceAt(52.0, 13.0);
        Messages.Payload payload = payload();
        payload.geofences = new HashMap<>();
        Set<String> nearest = new HashSet<>();
        // The 45 fences step 0.01° north of the device, about 1.1 km each; the 39 closest plus the
        // "reload" fence get registered.
        for (int i = 0; i < 45; i++) {
            payload.geofences.put("fence-" + i, fence(52.0f + i * 0.01f, 13.0f, 100));
            if (i < 39) {
                nearest.add("fence-" + i);
            }
        }
        start(payload);

        nearest.add("reload");
        assertEquals(nearest, registeredIds());
    }

    @Test
    public void withoutLocationOneLargeFenceAtTheAverage() {
        Messages.Payload payload = payload();
        payload.geofences = new HashMap<>();
        payload.geofences.put("a", fence(50f, 10f, 100));
        payload.geofences.put("b", fence(52f, 12f, 100));
        start(payload);

        List<Geofence> fences = GeofencingClient.getRegistered(registration());
        assertEquals(1, fences.size());
        assertEquals("reload", fences.get(0).getRequestId());
        assertEquals(51.0, fences.get(0).latitude, 0.001);
        assertEquals(11.0, fences.get(0).longitude, 0.001);
        assertEquals(25000f, fences.get(0).radius, 0.1f);
    }

    @Test
    public void fenceEventsBroadcastReportAndTriggerCampaigns() throws Exception {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(GeofenceServiceBase.INTENT_GEOFENCE_ENTER);
        filter.addAction(GeofenceServiceBase.INTENT_GEOFENCE_EXIT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        deviceAt(52.0, 13.0);
        Messages.Payload payload = payload();
        payload.geofences = new HashMap<>();
        Messages.Stats store = fence(52.5f, 13.4f, 150);
        store.properties = new HashMap<>();
        store.properties.put("name", "Store");
        payload.geofences.put("store", store);
        Messages.Campaign.Segment segment = segment("Welcome to the store", "https://shop.example/");
        Messages.Campaign.Segment.Options options = new Messages.Campaign.Segment.Options();
        options.enter = true;
        options.tags = new String[]{"store"};
        segment.options = new Messages.Campaign.Segment.Options[]{options};
        // The segment fires on entering a fence tagged "store".
        payload.campaigns = new Messages.Campaign[]{campaign("store-campaign", 60, segment)};
        start(payload);
        // Events queued during start are skipped; only those from the transition are compared.
        int queued = queuedEvents().size();

        // Enter broadcasts the fence's properties and coordinates, shows the "store" campaign and
        // queues a notification event before the geofence event.
        sendEvent(Geofence.GEOFENCE_TRANSITION_ENTER, "store");

        assertEquals(1, broadcasts.size());
        Intent enter = broadcasts.get(0);
        assertEquals(GeofenceServiceBase.INTENT_GEOFENCE_ENTER, enter.getAction());
        assertEquals("store", enter.getStringExtra("GeofenceID"));
        assertEquals("Store", enter.getStringExtra("name"));
        assertEquals(52.5f, enter.getFloatExtra("latitude", 0), 0.001f);
        assertEquals(13.4f, enter.getFloatExtra("longitude", 0), 0.001f);
        assertEquals(150, enter.getIntExtra("radius", 0));
        assertEquals(1, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        List<JSONObject> events = queuedEvents().subList(queued, queuedEvents().size());
        assertEquals(2, events.size());
        assertEquals("notification", events.get(0).getString("n"));
        assertEquals("store", events.get(0).getString("gid"));
        assertEquals("geofence", events.get(1).getString("n"));
        assertEquals("enter", events.get(1).getString("t"));
        assertEquals("store", events.get(1).getString("id"));

        sendEvent(Geofence.GEOFENCE_TRANSITION_EXIT, "store");
        assertEquals(GeofenceServiceBase.INTENT_GEOFENCE_EXIT, broadcasts.get(1).getAction());
        assertEquals("exit", queuedEvents().get(queuedEvents().size() - 1).getString("t"));

        // Dropping all registrations and then leaving "reload" makes the service register its
        // fences again; leaving "reload" sends no broadcast.
        new GeofencingClient().removeGeofences(registration());
        sendEvent(Geofence.GEOFENCE_TRANSITION_EXIT, "reload");
        assertTrue(registeredIds().contains("store"));
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void eventWithErrorChangesNothing() throws Exception {
        Messages.Payload payload = payload();
        payload.geofences = new HashMap<>();
        payload.geofences.put("store", fence(52.5f, 13.4f, 150));
        start(payload);
        int queued = queuedEvents().size();

        // An error code in the event means it is ignored, even with a valid transition and a known
        // ID.
        registration().send(host.app, 0, new Intent()
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList("store"))));
        host.run();

        assertEquals(queued, queuedEvents().size());
    }
}
