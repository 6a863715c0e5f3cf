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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** A device with BLE on and location granted, and the host that runs the SDK's services. */
public abstract class SdkTestBase {
    protected AndroidHost host;
    protected ApiServer api;

    @Before
    public void setUpDevice() throws Exception {
        api = ApiServer.start();
        // uploads fail unless a test lets them through, so queued events stay to be read
        api.setCaptureStatus(500);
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

    /** An enabled campaign, scheduled for now, shown at most every refreshMinutes. */
    protected static Messages.Bundle2 campaign(String id, int refreshMinutes, Messages.Bundle2.Segment segment) {
        Messages.Bundle2 campaign = new Messages.Bundle2();
        campaign.title = id;
        campaign.record = new Messages.Bundle2.Record();
        campaign.record.code = refreshMinutes;
        campaign.record.segment = new Messages.Bundle2.Record.Toggles();
        campaign.record.segment.enabled = true;
        Messages.Bundle2.Record.Metrics metrics = new Messages.Bundle2.Record.Metrics();
        metrics.start = new Messages.Timestamp();
        metrics.start.timeMillis = System.currentTimeMillis() - 86400000L;
        metrics.end = new Messages.Timestamp();
        metrics.end.timeMillis = System.currentTimeMillis() + 86400000L;
        metrics.flags = new boolean[]{true, true, true, true, true, true, true};
        // the minute window runs from a minute ago to two minutes ahead
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        metrics.retryCount = (minute + 1439) % 1440;
        metrics.status = (minute + 2) % 1440;
        campaign.record.metrics = metrics;
        campaign.segments = new Messages.Bundle2.Segment[]{segment};
        return campaign;
    }

    /** A segment whose attributes carry the notification's text and url. */
    protected static Messages.Bundle2.Segment segment(String text, String url) {
        Messages.Bundle2.Segment segment = new Messages.Bundle2.Segment();
        Messages.Bundle2.Segment.Attributes attributes = new Messages.Bundle2.Segment.Attributes();
        attributes.values = new HashMap<>();
        attributes.values.put("text", text);
        attributes.values.put("target_url", url);
        segment.attributes = new Messages.Bundle2.Segment.Attributes[]{attributes};
        return segment;
    }
}
