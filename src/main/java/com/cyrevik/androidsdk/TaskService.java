/*
 * Schedules a one-off network task tagged analytics with an execution window of 0 to 1 seconds.
 * When the task runs, it asks BeaconService to send queued analytics and returns 0, which is
 * GcmNetworkManager.RESULT_SUCCESS.
 */
package com.cyrevik.androidsdk;

import android.content.Context;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;

public class TaskService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        BeaconService.requestAnalyticsSend(this);
        return 0;
    }

    public static void scheduleTask(Context context) {
        OneoffTask task = new OneoffTask.Builder()
                .setService(TaskService.class)
                .setExecutionWindow(0, 1)
                .setTag("analytics")
                .build();

        GcmNetworkManager.getInstance(context).schedule(task);
    }
}
