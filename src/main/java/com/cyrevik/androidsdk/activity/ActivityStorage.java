package com.cyrevik.androidsdk.activity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the activity tracker's state between service instances.
 */
public class ActivityStorage {

    private static final String KEY_LAST_RESUMED = "last_resumed";

    private final SharedPreferences preferences;

    public ActivityStorage(Context context) {
        preferences = context.getSharedPreferences("beaconservice_activity", Context.MODE_PRIVATE);
    }

    /**
     * apply() writes asynchronously, so a save made just before the process dies can be lost.
     */
    public void save(long state) {
        preferences.edit().putLong(KEY_LAST_RESUMED, state).apply();
    }

    /**
     * Returns 0 when nothing was saved, which is the tracker's "never" state.
     */
    public long load() {
        return preferences.getLong(KEY_LAST_RESUMED, 0);
    }
}
