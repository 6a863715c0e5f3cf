/*
 * Picks the beacon a region should follow, keeping the region's current beacon unless another
 * matching, active one is clearly stronger.
 */
package com.cyrevik.androidsdk;

import java.util.Collection;
import java.util.Map;

public class BeaconSelector {

    static Beacon selectBest(BeaconRegion selectedBeaconRegion, Map beaconList) {

        if (selectedBeaconRegion == null || beaconList == null) {
            return null;
        }

        Beacon bestOne = selectedBeaconRegion.getLastBeacon();
        if (bestOne!=null && !isActive(bestOne)) {
            bestOne = null;
        }

        for (Beacon beacon : (Collection<Beacon>) beaconList.values()) {
            if (selectedBeaconRegion.matches(beacon) && isActive(beacon)) {
                if (bestOne == null) {
                    bestOne = beacon;
                } else {

                    // A switch needs a candidate at least 5 stronger: with the held beacon at -70,
                    // a candidate at -64 gives -6 and takes over, while one at -66 gives -4 and
                    // does not.
                    if (bestOne.getRssi() - beacon.getRssi() <= -5) {
                        bestOne = beacon;
                    }
                }

            }
        }

        return bestOne;
    }

    /**
     * This has a side effect: each call on a beacon unseen for 10 s or more raises missCount, a
     * fresh sighting resets it, and the third stale check in a row returns false.
     */
    private static boolean isActive(Beacon beacon) {
        long diff = System.currentTimeMillis() - beacon.lastSeen;

        if (diff < 10 * 1000) {
            beacon.missCount = 0;
        } else {
            beacon.missCount++;
        }

        return beacon.missCount < 3;
    }
}
