package com.cyrevik.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;

import com.cyrevik.example.AndroidHost;
import com.cyrevik.stub.ApiServer;
import com.cyrevik.wire.Messages;
import com.google.protobuf.nano.MessageNano;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** A device with BLE on and location granted, and the host that runs the SDK's services. */
public abstract class SdkTestBase {
    protected AndroidHost host;
    protected ApiServer api;

    @Before
    public void setUpDevice() throws Exception {
        api = ApiServer.start();
        host = new AndroidHost();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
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

    protected void serve(String token, Messages.Payload payload) {
        api.putConfig(token, MessageNano.toByteArray(payload));
    }

    protected static Messages.Payload payload(String... tags) {
        Messages.Payload payload = new Messages.Payload();
        payload.tags = tags;
        return payload;
    }

    protected CampaignIndex appliedConfig() {
        return ReflectionHelpers.getField(host.service(BeaconService.class), "serverConfig");
    }

    /** Waits up to 10 s for what another thread does. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
