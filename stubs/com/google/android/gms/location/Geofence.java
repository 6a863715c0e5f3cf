// Stand-in for Play services' geofence: a circular region with its id (transitions, timing and
// expiry are not kept: events come from whoever plays Play services' part).
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    private final String requestId;
    public final double latitude;
    public final double longitude;
    public final float radius;

    Geofence(String requestId, double latitude, double longitude, float radius) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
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
            return this;
        }

        /**
         * Nothing is checked here, but Play services throws if the id, region, transitions or
         * expiry are unset.
         */
        public Geofence build() {
            return new Geofence(requestId, latitude, longitude, radius);
        }
    }
}
