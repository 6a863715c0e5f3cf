/*
 * One configured service: its triggers, id and criteria, plus an expiry time that computeExpiry
 * sets and isExpired checks.
 */
package com.cyrevik.androidsdk;

public class ServiceEntry {

    private Trigger[] triggers;
    private String id;
    private ServiceCriteria criteria;

    /**
     * Starts at 0, so isExpired is true until computeExpiry runs.
     */
    private long expiry;

    final BeaconConfig owner;

    public Trigger[] getTriggers() {
        return triggers;
    }

    public void setTriggers(Trigger[] triggers) {
        this.triggers = triggers;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ServiceCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(ServiceCriteria criteria) {
        this.criteria = criteria;
    }


    public ServiceEntry(BeaconConfig owner) {

        this.owner = owner;
    }

    public boolean isExpired() {
        return expiry <= System.currentTimeMillis();
    }

    /**
     * Adds interval minutes, so an interval of 30 gives timestamp + 1,800,000 ms; criteria must be
     * set first.
     */
    public void computeExpiry(long timestamp) {
        expiry = timestamp + criteria.interval * 60000;
    }


}
