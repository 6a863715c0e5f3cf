/*
 * Tracks which campaign ids are currently inside, keyed by campaign.id, and turns each near or
 * not-near report into a transition code.
 */
package com.cyrevik.androidsdk.utils;

import android.support.v4.util.SimpleArrayMap;

import com.cyrevik.wire.Messages.Campaign;

/**
 * @hide
 */
public class ActionCounter extends SimpleArrayMap<String, Integer> {

    /**
     * Returns 2 on the first near report and records the id, 1 while it stays near, 3 when it
     * leaves and forgets the id, and 0 when it is absent and not near.
     */
    public int toggle(Campaign campaign, boolean isNear) {
        Integer entered = get(campaign.id);
        if (isNear) {
            if (entered == null) {
                put(campaign.id, 2);
                return 2;
            } else {
                return 1;
            }
        } else {
            if (entered != null) {
                remove(campaign.id);
                return 3;
            } else {
                return 0;
            }
        }
    }

}
