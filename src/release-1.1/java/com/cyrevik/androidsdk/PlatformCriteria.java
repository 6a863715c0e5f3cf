/*
 * Holds the ios and android flags read from a service's platform criteria, tied to the
 * BeaconConfig that parsed them.
 */
package com.cyrevik.androidsdk;

public class PlatformCriteria {
    private boolean iosEnabled;
    private boolean androidEnabled;
    final BeaconConfig owner;

    public PlatformCriteria(BeaconConfig owner) {

        this.owner = owner;
    }

    public void setIosEnabled(boolean iosEnabled) {
        this.iosEnabled = iosEnabled;
    }

    public void setAndroidEnabled(boolean androidEnabled) {
        this.androidEnabled = androidEnabled;
    }
}
