/*
 * Groups a service's date and platform criteria with its interval, all filled in by BeaconConfig.
 */
package com.cyrevik.androidsdk;

public class ServiceCriteria {

    private DateCriteria date;
    private PlatformCriteria platform;
    /**
     * Package-visible so that ServiceEntry.computeExpiry can read it as minutes.
     */
    long interval;

    final BeaconConfig owner;

    public ServiceCriteria(BeaconConfig owner) {

        this.owner = owner;
    }


    public DateCriteria getDate() {
        return date;
    }

    public void setDate(DateCriteria date) {
        this.date = date;
    }

    public void setPlatform(PlatformCriteria platform) {
        this.platform = platform;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
