package com.cyrevik.androidsdk.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Follows the host app's activities; its state is the time one was last resumed (ms, 0 = never).
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final Context context;
    /**
     * The field is volatile, so a read from any thread sees the latest resume time.
     */
    private volatile long lastResumed;

    public ActivityTracker(Context context) {
        this.context = context;
    }

    /**
     * Restores the saved state and begins following the app's activities.
     */
    public void start() {
        // The stored value is loaded before registering, so a resume that arrives right after
        // registration is not overwritten by the stored value.
        lastResumed = new ActivityStorage(context).load();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public long getState() {
        return lastResumed;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only resumes change the state, and nothing here saves it. The caller persists it through
        // ActivityStorage.
        lastResumed = System.currentTimeMillis();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
