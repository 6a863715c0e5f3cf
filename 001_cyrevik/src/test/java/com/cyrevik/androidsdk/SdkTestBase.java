package com.cyrevik.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.cyrevik.example.AndroidHost;

import org.json.JSONObject;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

/** A device with BLE on and location granted, and the host that runs the SDK's services. */
public abstract class SdkTestBase {
    protected AndroidHost host;

    @Before
    public void setUpDevice() {
        host = new AndroidHost();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected List<JSONObject> queuedEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        try (Cursor cursor = new CaptureDatabase(host.app).queryEvents()) {
            while (cursor.moveToNext()) {
                events.add(new JSONObject(cursor.getString(1)));
            }
        }
        return events;
    }
}
