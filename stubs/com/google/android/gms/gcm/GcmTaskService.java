// Stand-in for Play services' gcm task service: started with a task's tag, it runs onRunTask.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    static final String EXTRA_TAG = "tag";

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_TAG)) {
            // Runs on the main thread, and the result is ignored.
            onRunTask(new TaskParams(intent.getStringExtra(EXTRA_TAG)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
