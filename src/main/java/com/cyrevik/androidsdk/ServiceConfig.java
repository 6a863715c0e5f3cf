/*
 * Holds two optional custom id strings that the app sets through the kept setters; Cyrevik.init
 * copies them into the beacon service intent.
 */
package com.cyrevik.androidsdk;

import android.support.annotation.Keep;

public class ServiceConfig {
    private String customId1;
    private String customId2;

    @Keep
    public void setCustomID1(String id) {
        this.customId1 = id;

    }

    @Keep
    public void setCustomID2(String id) {
        this.customId2 = id;
    }

    String getCustomId1() {
        return customId1;
    }

    String getCustomId2() {
        return customId2;
    }

}
