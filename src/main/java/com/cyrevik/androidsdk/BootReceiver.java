package com.cyrevik.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a scan of the beacon service on boot and on the periodic scan alarm.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast this receiver gets starts a scan, whatever its action.
        Intent service = new Intent(context, BeaconService.class);
        service.setAction(BeaconService.ACTION_SCAN);
        context.startService(service);
    }
}
