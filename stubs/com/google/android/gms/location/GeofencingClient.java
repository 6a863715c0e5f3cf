// Stand-in for Play services' geofencing: keeps the fences added for each PendingIntent (as the
// Play services process would) and drops them on remove.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<PendingIntent, List<Geofence>> registered = new HashMap<>();

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registered) {
            List<Geofence> fences = registered.get(pendingIntent);
            if (fences == null) {
                fences = new ArrayList<>();
                registered.put(pendingIntent, fences);
            }
            // A repeated request id adds a duplicate here, while Play services replaces the older
            // fence.
            fences.addAll(request.getGeofences());
        }
        return new Task<>(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (registered) {
            registered.remove(pendingIntent);
        }
        return new Task<>(null);
    }

    /** The fences registered for the PendingIntent now; Play services' side of the registration. */
    public static List<Geofence> getRegistered(PendingIntent pendingIntent) {
        synchronized (registered) {
            List<Geofence> fences = registered.get(pendingIntent);
            return fences == null ? new ArrayList<Geofence>() : new ArrayList<>(fences);
        }
    }
}
