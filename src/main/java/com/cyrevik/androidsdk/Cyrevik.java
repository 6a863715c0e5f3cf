package com.cyrevik.androidsdk;

import android.content.Context;
import android.content.Intent;

/**
 * Class to manually start the beaconservice with custom configuration
 */
public class Cyrevik {

    /**
     * starts the beaconservice with the given token
     * @param context context to initialize the beacon service
     * @param token token for this app passed to the service
     */
    public static void init(Context context, String token) {
        init(context, token, null);
    }

    /**
     * starts the beaconservice with the given token and configuration
     * @param context context to initialize the beacon service
     * @param token token for this app passed to the service
     * @param config configuration for the service, if null is provided no custom ids are passed
     */
    public static void init(Context context, String token, ServiceConfig config) {
        // The service is started through the application context, so it does not depend on the
        // lifetime of the caller's context.
        Intent intent = new Intent(context.getApplicationContext(), BeaconService.class);
        intent.setAction("com.cyrevik.androidsdk.APPSTART");
        intent.putExtra("token", token);
        // With a null config the custom id extras are left out entirely rather than sent as nulls.
        if (config != null){
            intent.putExtra("customId1", config.getCustomId1());
            intent.putExtra("customId2", config.getCustomId2());
        }
        context.getApplicationContext().startService(intent);
    }
}
