/*
 * Holds one trigger's region settings and decides through matches whether a scanned Beacon belongs
 * to it, while updateState tracks the last matching beacon between rounds.
 */
package com.cyrevik.androidsdk;

import java.util.Map;

public class BeaconRegion {
    private boolean notifyOnEnter;
    private boolean notifyOnExit;
    private int range;
    private Map ids; // Map( UUID -> Map( Major -> Minor[]) )
    private int delay;
    /**
     * Set by updateState or setLastBeacon, and read by BeaconSelector.selectBest as its starting
     * candidate.
     */
    private Beacon lastBeacon;
    final BeaconConfig owner;

    public BeaconRegion(BeaconConfig owner) {

        this.owner = owner;
    }

    public void setNotifyOnEnter(boolean notifyOnEnter) {
        this.notifyOnEnter = notifyOnEnter;
    }

    public void setNotifyOnExit(boolean notifyOnExit) {
        this.notifyOnExit = notifyOnExit;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setIds(Map ids) {
        this.ids = ids;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public Beacon getLastBeacon() {
        return lastBeacon;
    }

    public void setLastBeacon(Beacon lastBeacon) {
        this.lastBeacon = lastBeacon;
    }

    /**
     * The rules run in order. An absent UUID gives false. A UUID mapped to null or an empty map
     * gives true. A major key 0 gives true for any major. The beacon's major being absent gives
     * false. A null or empty minor list gives true. Otherwise, a listed minor equal to the
     * beacon's, or a 0 entry, gives true. Example: {7 -> [0]} accepts major 7 with any minor.
     */
    public boolean matches(Beacon beacon) {

        if (this.ids != null && this.ids.containsKey(beacon.getUuid())) {
            Map excludedMinor = (Map) this.ids.get(beacon.getUuid());

            if (excludedMinor != null && !excludedMinor.isEmpty()) {
                if (excludedMinor.containsKey(0)) {
                    return true;
                }

                if (excludedMinor.containsKey(beacon.major)) {
                    Integer[] minor = (Integer[]) excludedMinor.get(beacon.major);
                    if (minor != null && minor.length != 0) {
                        for (Integer val : minor) {
                            if (val.equals(beacon.minor) || val.equals(0)) {
                                return true;
                            }
                        }

                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 2 when a match arrives and none was held. It returns 1 while a match continues,
     * switching lastBeacon if the uuid,major,minor key differs. It returns 3 when the held beacon
     * is lost, and 0 when nothing was held before or now. A null argument means no match this
     * round.
     */
    public int updateState(Beacon matchingBeacon) {

        if (matchingBeacon != null) {
            if (this.lastBeacon == null) {
                this.lastBeacon = matchingBeacon;
                return 2;
            } else {
                if (!matchingBeacon.toKey().equals(this.lastBeacon.toKey())) {
                    this.lastBeacon = matchingBeacon;

                }
                return 1;
            }
        } else {
            if (this.lastBeacon != null) {
                this.lastBeacon = null;
                return 3;
            } else {
                return 0;
            }
        }
    }
}
