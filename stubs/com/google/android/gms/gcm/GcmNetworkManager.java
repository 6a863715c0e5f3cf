// Stand-in for Play services' gcm network manager: schedule starts the task's service with its
// tag, as Play services does once the task's window opens.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {
    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(OneoffTask task) {
        Intent intent = new Intent(context, task.service);
        intent.putExtra(GcmTaskService.EXTRA_TAG, task.tag);
        // Starts the service at once, with no execution window.
        context.startService(intent);
    }
}
