// Stand-in for Play services' geofencing event, read from the intent that Play services sends to
// the registered PendingIntent; the extras named here are this stand-in's own.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_ERROR_CODE = "gms.geofence.error";
    public static final String EXTRA_TRANSITION = "gms.geofence.transition";
    public static final String EXTRA_REQUEST_IDS = "gms.geofence.ids";
    public static final String EXTRA_LOCATION = "gms.geofence.location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        location = intent.getParcelableExtra(EXTRA_LOCATION);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                // Only the id is kept, so the region stays zero.
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        // A null intent throws here, while Play services returns null.
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != 0;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
