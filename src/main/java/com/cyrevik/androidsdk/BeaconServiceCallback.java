package com.cyrevik.androidsdk;

import java.util.Map;

/**
 * this interface allows the app to hand context data to the beacon service
 */
public interface BeaconServiceCallback {
    /**
     * @return the map of context values
     */
    Map<String, ?> onHandleContextData();
}
