package com.cyrevik.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.cyrevik.example.AndroidHost;
import com.cyrevik.stub.ApiServer;
import com.cyrevik.wire.Messages;
import com.google.protobuf.nano.MessageNano;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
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
        // start() returns the same server for the whole JVM. Stored configs and captures carry
        // over between tests, so only the statuses are reset here.
        api = ApiServer.start();
        // uploads fail unless a test lets them through, so queued events stay to be read
        api.setCaptureStatus(500);
        api.setConfigStatus(200);
        host = new AndroidHost();
        host.setUpDevice();
    }

    protected List<JSONObject> queuedEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        try (Cursor cursor = new CaptureDatabase(host.app).queryEvents()) {
            while (cursor.moveToNext()) {
                // Column 1 holds the event's JSON text.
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
        // Reads a private field by name, so renaming serverConfig breaks callers.
        return ReflectionHelpers.getField(host.service(BeaconService.class), "serverConfig");
    }

    /** Waits up to 10 s for what another thread does. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline, polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** An enabled campaign, scheduled for now, shown at most every refreshMinutes. */
    protected static Messages.Campaign campaign(String id, int refreshMinutes, Messages.Campaign.Segment segment) {
        Messages.Campaign campaign = new Messages.Campaign();
        campaign.id = id;
        campaign.record = new Messages.Campaign.Record();
        campaign.record.interval = refreshMinutes;
        campaign.record.platform = new Messages.Campaign.Record.Toggles();
        campaign.record.platform.android = true;
        Messages.Campaign.Record.Metrics metrics = new Messages.Campaign.Record.Metrics();
        metrics.start = new Messages.Timestamp();
        // Valid from a day ago until a day ahead, on every weekday.
        metrics.start.timeMillis = System.currentTimeMillis() - 86400000L;
        metrics.end = new Messages.Timestamp();
        metrics.end.timeMillis = System.currentTimeMillis() + 86400000L;
        metrics.weekdays = new boolean[]{true, true, true, true, true, true, true};
        // the minute window runs from a minute ago to two minutes ahead
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The window wraps at midnight: at 00:00, minute 0 gives startMinute 1439 and endMinute 2.
        metrics.startMinute = (minute + 1439) % 1440;
        metrics.endMinute = (minute + 2) % 1440;
        campaign.record.metrics = metrics;
        campaign.segments = new Messages.Campaign.Segment[]{segment};
        return campaign;
    }

    /** A segment whose attributes carry the notification's text and url. */
    protected static Messages.Campaign.Segment segment(String text, String url) {
        Messages.Campaign.Segment segment = new Messages.Campaign.Segment();
        Messages.Campaign.Segment.Attributes attributes = new Messages.Campaign.Segment.Attributes();
        attributes.values = new HashMap<>();
        attributes.values.put("text", text);
        attributes.values.put("target_url", url);
        segment.attributes = new Messages.Campaign.Segment.Attributes[]{attributes};
        return segment;
    }

    protected static final String UUID = "F0018B9B-7509-4C31-A905-1A27D39C003C";

    /** A config whose index names UUID 1/2 "entrance" and whose tags name UUID. */
    protected static Messages.Payload beaconConfig() {
        Messages.Index index = new Messages.Index();
        Messages.Index.IntList majorMinors = new Messages.Index.IntList();
        // Major goes in the high 16 bits and minor in the low ones: 1/2 gives 65538.
        majorMinors.values = new int[]{(1 << 16) + 2};
        index.entries = new HashMap<>();
        index.entries.put(UUID, majorMinors);
        // The UUID is also listed as a tag.
        Messages.Payload payload = payload(UUID);
        payload.indexes = new HashMap<>();
        payload.indexes.put("entrance", index);
        return payload;
    }

    static byte[] iBeacon(String uuid, int major, int minor, int txPower) {
        // 30 bytes: a 9-byte header, a 16-byte UUID, a 2-byte major, a 2-byte minor and 1 byte of
        // tx power. ByteBuffer writes them big-endian.
        ByteBuffer record = ByteBuffer.allocate(30);
        record.put(new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        java.util.UUID id = java.util.UUID.fromString(uuid);
        record.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        record.putShort((short) major).putShort((short) minor).put((byte) txPower);
        return record.array();
    }

    /** An advertisement with flags and one 16-bit service data structure. */
    static byte[] serviceData(int uuid16, int... data) {
        ByteBuffer record = ByteBuffer.allocate(7 + data.length);
        // The length byte counts the type byte, both UUID bytes and the data. The UUID goes low
        // byte first, so 0xfeaa is written as 0xaa, 0xfe.
        record.put(new byte[]{2, 1, 6, (byte) (3 + data.length), 0x16, (byte) uuid16, (byte) (uuid16 >> 8)});
        for (int value : data) {
            record.put((byte) value);
        }
        return record.array();
    }

    /**
     * The arguments alternate between a record (byte[]) and its rssi (Integer).
     */
    protected void scan(Object... recordsAndRssi) {
        scanFrom("00:11:22:33:44:55", recordsAndRssi);
    }

    /** Starts a scan as the alarm does, hands the records to the scan callback, lets the cycle pass. */
    protected void scanFrom(String address, Object... recordsAndRssi) {
        host.app.startService(new Intent(host.app, BeaconService.class).setAction(BeaconService.ACTION_SCAN));
        host.runScanThread(Duration.ZERO);
        deliver(address, recordsAndRssi);
        host.passScanCycles(1);
    }

    protected void deliver(String address, Object... recordsAndRssi) {
        BluetoothAdapter adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        try {
            Thread.sleep(5); // seen after the scan started
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // An odd count or wrong types fails with an exception, not an assertion.
        for (int i = 0; i < recordsAndRssi.length; i += 2) {
            // Needs the scan's registered callback, so a scan must be running.
            shadowOf(adapter).getSingleLeScanCallback()
                    .onLeScan(adapter.getRemoteDevice(address), (Integer) recordsAndRssi[i + 1], (byte[]) recordsAndRssi[i]);
        }
    }

    protected void ageBeacons(long millis) {
        ArrayMap<String, Beacon> beacons = ReflectionHelpers.getField(host.service(BeaconService.class), "beacons");
        for (Beacon beacon : beacons.values()) {
            // Moves lastSeen back so beacons look unseen for that long without any waiting.
            beacon.lastSeen -= millis;
        }
    }

    protected boolean scanning() {
        BluetoothAdapter adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Scanning means at least one LE scan callback is registered.
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    protected List<JSONObject> events(String name) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : queuedEvents()) {
            // "n" holds the event name; getString throws if it is missing.
            if (name.equals(event.getString("n"))) {
                events.add(event);
            }
        }
        return events;
    }
}
