package com.cyrevik.androidsdk;

import android.support.v4.util.ArrayMap;

import com.cyrevik.wire.Messages;

public class BeaconMatcher {

    private static boolean isNearEnough(final Beacon beacon, final int mode) {
        // Proximity limit by mode: mode 1 needs immediate, mode 5 near or closer, anything else
        // allows far.
        int maxRank = 2;

        if (mode == 1) {
            maxRank = 0;
        } else if (mode == 5) {
            maxRank = 1;
        }

        // state 3 or less means at most three misses since last seen in range.
        return beacon.getProximity() <= maxRank && beacon.state <= 3;
    }

    /**
     * Find a visited beacon whose campaign matches one of the labels of the given settings.
     *
     * @return null if nothing matches, or the first matching Beacon from the {@code visited}
     */
    public static Beacon findMatch(final Messages.Campaign.Segment.Settings[] settings, final ArrayMap<String, Beacon> visited) {
        // Settings order wins over beacon order: the first settings with any matching nearby beacon
        // decide the result.
        for (Messages.Campaign.Segment.Settings setting : settings) {
            for (Beacon beacon : visited.values()) {
                for (String label : setting.labels) {
                    if (!label.equals(beacon.getCampaign())) {
                        continue;
                    }

                    if (isNearEnough(beacon, setting.mode)) {
                        return beacon;
                    }
                }
            }
        }

        return null;
    }

}
