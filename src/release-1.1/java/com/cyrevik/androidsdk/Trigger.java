/*
 * Pairs a trigger's action payloads with its BeaconRegion; BeaconConfig.parseServices fills both
 * and sets that config as owner.
 */
package com.cyrevik.androidsdk;

public class Trigger {

    private NotificationPayload[] actions;
    private BeaconRegion region;
    final BeaconConfig owner;

    public Trigger(BeaconConfig owner) {

        this.owner = owner;
    }

    public NotificationPayload[] getActions() {
        return actions;
    }

    public void setActions(NotificationPayload[] actions) {
        this.actions = actions;
    }

    public BeaconRegion getRegion() {
        return region;
    }

    public void setRegion(BeaconRegion region) {
        this.region = region;
    }
}
