/*
 * Base for a service that keeps a limited set of platform geofences registered around the device
 * and turns their transitions into reports, broadcasts and campaign handling. onInit starts
 * registration when fine location is granted. With a last known location, the nearest fences are
 * registered together with an exit ring named reload. Without one, a single 25 km reload fence is
 * placed at the fences' average position. A reload hit makes handleGeofenceIntent call
 * registerGeofences again, so the set follows the device. resolveListener stores the parsed event
 * in a field that geofenceListener reads later.
 */
package com.cyrevik.androidsdk;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyrevik.wire.Messages.Campaign;
import com.cyrevik.wire.Messages.Stats;
import com.cyrevik.androidsdk.activity.ActivityStorage;
import com.cyrevik.androidsdk.activity.ActivityTracker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class GeofenceServiceBase extends Service {

    /**
     * Broadcast actions for enter and exit; handleGeofenceIntent never broadcasts a dwell
     * transition.
     */
    public static final String INTENT_GEOFENCE_ENTER = "GeofenceServiceRegionEnter";
    public static final String INTENT_GEOFENCE_EXIT = "GeofenceServiceRegionExit";

    private GeofencingClient geofencingClient;
    private FusedLocationProviderClient locationClient;

    /**
     * Written by resolveListener and read by geofenceListener, so resolveListener must run for the
     * same intent before the listener fires. When it is null, the listener does nothing.
     */
    private GeofencingEvent geofencingEvent;

    /**
     * For each triggering fence whose request id matches the segment options for the current
     * transition, this runs the campaign handler, tags the result with the fence id as gid, queues
     * it and schedules an upload. The last handle argument is true for enter and dwell and false
     * only for exit.
     */
    CampaignHandler.Listener geofenceListener = new CampaignHandler.Listener() {

        @Override
        public void onCampaign(CampaignHandler handler, Campaign campaign, Campaign.Segment segment, EventReporter eventReporter) {
            if (geofencingEvent == null) {
                return;
            }

            int mode = geofencingEvent.getGeofenceTransition();

            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                if (isGeofenceTrigger(segment.options, geofence.getRequestId(), mode)) {
                    final JSONObject json = handler.handle(getApplicationContext(), campaign, segment.attributes, Geofence.GEOFENCE_TRANSITION_EXIT != mode);

                    if (json != null) {
                        EventReporter.addGroupId(json, geofence.getRequestId());

                        eventReporter.saveEvent(json);
                        eventReporter.scheduleTaskService(getApplicationContext());
                    }
                }
            }
        }
    };

    private ActivityTracker activityTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The tracker runs for the service's lifetime, and onDestroy saves its state.
        activityTracker = new ActivityTracker(this);
        activityTracker.start();

        geofencingClient = LocationServices.getGeofencingClient(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public void onDestroy() {
        new ActivityStorage(this).save(activityTracker.getState());
        super.onDestroy();
    }

    /**
     * Returns null when the user limits ad tracking or when the lookup fails with any of the three
     * caught exceptions. The call blocks, so callers must run it off the main thread, as
     * sendPendingEvents does.
     */
    static String fetchAdvertisingId(Context context) {
        AdvertisingIdClient.Info info;

        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());

            if (info != null && !info.isLimitAdTrackingEnabled()) {
                return info.getId();
            }
        } catch (IOException ex) {
            // error
        } catch (GooglePlayServicesNotAvailableException e) {
            // error
        } catch (GooglePlayServicesRepairableException e) {
            // error
        }

        return null;
    }

    protected void handleGeofenceIntent(Intent intent, CampaignIndex index, EventReporter reporter) {
        // An intent that is not a geofence_event, or that carries an error, yields null and ends
        // the method.
        final GeofencingEvent event = parseGeofenceEvent(intent);

        if (index == null) {
            return;
        }

        if (event == null) {
            return;
        }

        int transition = event.getGeofenceTransition();

        // Dwell reaches only the campaign listener; it is not reported or broadcast here.
        if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            return;
        }

        Map<String, Stats> fences = index.getGeofences();

        if (fences == null) {
            return;
        }

        // After the dwell check only enter and exit remain, so any transition that is not enter is
        // broadcast as exit.
        String intentAction = Geofence.GEOFENCE_TRANSITION_ENTER == transition ? INTENT_GEOFENCE_ENTER : INTENT_GEOFENCE_EXIT;
        boolean reload = false;

        for (Geofence fence : event.getTriggeringGeofences()) {
            String groupId = fence.getRequestId();

            // The reload fence is not a campaign fence, so it is neither reported nor broadcast.
            // Any number of reload hits lead to one re-registration after the loop.
            if (groupId.equals("reload")) {
                reload = true;
                continue;
            }

            if (reporter != null) {
                reporter.reportGeofence(groupId, event.getTriggeringLocation(), Geofence.GEOFENCE_TRANSITION_ENTER == transition);
            }

            broadcastIntent(intentAction, index.getGeofenceBundle(fence.getRequestId()));
        }

        if (reload) {
            // Re-registration starts from the index's full fence map, so the new set is chosen
            // around the latest known location.
            registerGeofences(fences);
        }
    }

    public void onInit(CampaignIndex index) {
        // Without fine location nothing is registered and no reload fence exists to retry later;
        // only the next onInit call checks again.
        if (hasLocationPermission()) {
            registerGeofences(index.getGeofences());
        }
    }

    private boolean hasLocationPermission() {
        return checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The real work happens later in the location callback. A null or empty map registers nothing
     * and leaves any earlier registrations in place.
     */
    private synchronized void registerGeofences(final Map<String, Stats> geofences) {
        if (geofences == null || geofences.size() == 0) {
            return;
        }

        // only get last location
        locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // location is null when none is known yet, which selects the single 25 km fallback
                // fence.
                registerNearbyGeofences(location, geofences);
            }
        });
    }

    private void registerNearbyGeofences(final Location location, final Map<String, Stats> fences) {
        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        int keepAlive;

        // With no location, keepAlive is 0, so no ring is added later. With a location, keepAlive
        // is the ring radius from addNearestGeofences, which can also be 0.
        if (location == null) {
            addReloadGeofence(builder, fences);
            keepAlive = 0;
        } else {
            keepAlive = addNearestGeofences(builder, location, fences);
        }

        final int radius = keepAlive;
        final PendingIntent pendingIntent = createPendingIntent();

        // Fences tied to this PendingIntent are removed first. The new ones are added in the
        // completion callback whether or not the removal succeeded, so each pass replaces the
        // earlier set instead of adding to it.
        geofencingClient.removeGeofences(pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                try {
                    // The ring is centred on the location used for sorting, with radius keepAlive.
                    // It is exit-only, and its initial exit trigger makes a device that is already
                    // outside when it is added get an exit at once.
                    if (radius != 0) {
                        Geofence.Builder geofence = new Geofence.Builder()
                                .setRequestId("reload")
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                                .setNotificationResponsiveness(300000) // 5 min
                                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                                .setExpirationDuration(604800000 /* seven days */);

                        GeofencingRequest initRequest = new GeofencingRequest.Builder()
                                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                                .addGeofence(geofence.build())
                                .build();

                        geofencingClient.addGeofences(initRequest, pendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // If the device has already moved farther than the radius by the
                                // time the ring is active, registration is repeated at once
                                // instead of waiting for the exit.
                                locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location result) {
                                        if (result != null) {
                                            if (result.distanceTo(location) > radius) {
                                                registerGeofences(fences);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }

                    GeofencingRequest request = builder.build();

                    // A request with no fences is not sent, for example when the first sorted
                    // fence was already 100 km or more away.
                    if (request.getGeofences().size() > 0) {
                        geofencingClient.addGeofences(request, pendingIntent);
                    }
                } catch (Exception ex) {
                    Log.e("BeaconService", ex.toString());
                }
            }
        });
    }

    /**
     * One large fence at the average position of all fences.
     */
    private void addReloadGeofence(GeofencingRequest.Builder builder, Map<String, Stats> fences) {
        // find the average coordinate
        float[] average = new float[]{0.0f, 0.0f};

        // Latitudes and longitudes are summed and divided as floats: fences at latitudes 10 and 20
        // give a centre latitude of 15. The map is non-empty here because registerGeofences
        // returns on size 0.
        for (Map.Entry<String, Stats> entry : fences.entrySet()) {
            average[0] += entry.getValue().latitude;
            average[1] += entry.getValue().longitude;
        }

        average[0] /= fences.size();
        average[1] /= fences.size();

        // register a 25 km geofence at the average geofence coordinates
        Geofence.Builder geofence = new Geofence.Builder()
                .setRequestId("reload")
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(300000) // 5 min
                .setCircularRegion(average[0], average[1], 25000)
                .setExpirationDuration(604800000 /* seven days */);

        builder.addGeofence(geofence.build());
    }

    /**
     * Sorts fences by distance to their edge, distance minus radius, and registers up to 39 of
     * them; the returned value is the radius for the reload ring.
     */
    private int addNearestGeofences(final GeofencingRequest.Builder builder, final Location location, Map<String, Stats> geofences) {
        // Stays 0 when there are fewer than 40 fences and every centre is within 100 km; then no
        // ring is registered.
        int keepAlive = 0;
        Set<Map.Entry<String, Stats>> items = geofences.entrySet();

        List<Map.Entry<String, Stats>> sorted = new ArrayList<>(items);
        // Shared scratch array: distanceBetween writes the distance in metres to index 0, and each
        // read follows the call that filled it.
        final float[] results = new float[1];

        try {
            Collections.sort(sorted, new Comparator<Map.Entry<String, Stats>>() {

                @Override
                public int compare(Map.Entry<String, Stats> o1, Map.Entry<String, Stats> o2) {
                    Stats s1 = o1.getValue();

                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), s1.latitude, s1.longitude, results);
                    float d1 = results[0] - s1.radius;

                    Stats s2 = o2.getValue();

                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), s2.latitude, s2.longitude, results);
                    float d2 = results[0] - s2.radius;

                    // Distances that round to the same metre count as equal, which keeps the order
                    // transitive.
                    if (Math.round(d1) == Math.round(d2)) {
                        return 0;
                    }

                    return Float.compare(d1, d2);
                }
            });
        } catch (Exception ex) {
            // error
        }

        int count = 0;

        for (int i = 0; i < sorted.size() && count < 40; i++) {
            Map.Entry<String, Stats> entry = sorted.get(i);
            Stats stats = entry.getValue();

            Location.distanceBetween(location.getLatitude(), location.getLongitude(), stats.latitude, stats.longitude, results);

            // The loop ends at the 40th fence, so at most 39 are added, or earlier at the first
            // fence whose centre is 100 km or more away. That fence's distance to its edge becomes
            // the ring radius: a centre 1200 m away with radius 200 gives 1000. The device cannot
            // reach that unregistered fence without first leaving the ring. When the device is
            // inside it (a result of 0 or less), the centre distance is used instead.
            if (count == 39 || results[0] >= 100000.0f) {    // 100K
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), stats.latitude, stats.longitude, results);

                int radius = Math.round(results[0]) - stats.radius;

                if (radius <= 0) {
                    radius = Math.round(results[0]);
                }

                keepAlive = radius;
                break;
            }

            Geofence.Builder geofence = new Geofence.Builder()
                    .setRequestId(entry.getKey())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setNotificationResponsiveness(300000) // 5 min
                    .setCircularRegion(stats.latitude, stats.longitude, stats.radius)
                    .setExpirationDuration(604800000 /* seven days */);

            // A positive loiteringDelay is in seconds, for example 30 gives 30000 ms;
            // without it, dwell is dropped.
            if (stats.loiteringDelay > 0) {
                geofence.setLoiteringDelay(stats.loiteringDelay * 1000); //ms
                // These setTransitionTypes calls replace the one in the builder chain, so the else
                // branch is what actually removes dwell.
                geofence.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT);
            } else {
                geofence.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            }

            builder.addGeofence(geofence.build());
            count++;
        }

        return keepAlive;
    }

    /**
     * Same target, action and request code on every call, so each call yields the same
     * PendingIntent. That is what lets removeGeofences clear the fences registered by an earlier
     * pass.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(this, BeaconService.class);
        intent.setAction("geofence_event");

        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns geofenceListener only for a valid geofence intent. As a side effect it replaces
     * geofencingEvent, which the listener reads.
     */
    protected CampaignHandler.Listener resolveListener(Intent intent) {
        geofencingEvent = parseGeofenceEvent(intent);

        if (geofencingEvent != null) {
            return geofenceListener;
        }

        return null;
    }

    private GeofencingEvent parseGeofenceEvent(Intent intent) {
        if (intent != null && "geofence_event".equals(intent.getAction())) {
            final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            if (!geofencingEvent.hasError()) {
                return geofencingEvent;
            }
        }

        return null;
    }

    /**
     * Enter needs enter, exit needs exit and dwell needs dwell above zero, and the group id
     * must be among the option's tags.
     */
    public static boolean isGeofenceTrigger(Campaign.Segment.Options[] options, String groupId, int mode) {
        // Options are checked in order, and the first one matching both the transition and the
        // group id wins; an empty array gives false.
        for (Campaign.Segment.Options option : options) {
            if (((mode == Geofence.GEOFENCE_TRANSITION_ENTER && option.enter) ||
                    (mode == Geofence.GEOFENCE_TRANSITION_EXIT && option.exit) ||
                    (mode == Geofence.GEOFENCE_TRANSITION_DWELL && option.dwell > 0)) &&
                    Arrays.asList(option.tags).contains(groupId)) {
                return true;
            }
        }

        return false;
    }

    private void broadcastIntent(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.putExtras(bundle);

        // local broadcast first, then a broadcast restricted to this package
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // setPackage limits the system broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
