// Stand-in for Play services' geofence: a circular region with its id and transitions.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    private final String requestId;
    public final int transitionTypes;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final int loiteringDelay;

    Geofence(String requestId, int transitionTypes, double latitude, double longitude, float radius, int loiteringDelay) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.loiteringDelay = loiteringDelay;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private int loiteringDelay;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setNotificationResponsiveness(int milliseconds) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long milliseconds) {
            return this;
        }

        public Builder setLoiteringDelay(int milliseconds) {
            this.loiteringDelay = milliseconds;
            return this;
        }

        public Geofence build() {
            return new Geofence(requestId, transitionTypes, latitude, longitude, radius, loiteringDelay);
        }
    }
}
