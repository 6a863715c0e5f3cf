package com.cyrevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.SimpleArrayMap;

import com.cyrevik.androidsdk.BeaconService;
import com.cyrevik.androidsdk.BeaconServiceCallback;
import com.cyrevik.androidsdk.CaptureDatabase;
import com.cyrevik.androidsdk.Cyrevik;
import com.cyrevik.androidsdk.GeofenceServiceBase;
import com.cyrevik.androidsdk.ServiceConfig;
import com.cyrevik.androidsdk.utils.ActionReceiver;
import com.cyrevik.stub.ApiServer;
import com.cyrevik.wire.Messages;
import com.google.protobuf.nano.MessageNano;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the SDK the way an app does, in Robolectric, with the API stand-in running: the app
 * puts a config for its token on the stand-in, calls Cyrevik.init and registers a receiver; the
 * example plays Android's part (services, broadcasts, the scan callback, a tap on the
 * notification) and prints what comes back.
 *
 * Run: mvn -q test-compile exec:exec@example [-Dexample.records="hex hex ..."]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Example.App.class)
public class Example {
    static final String TOKEN = "example-token";
    static final String UUID = "F0018B9B-7509-4C31-A905-1A27D39C003C";
    /**
     * The bytes 0001 and 0002 after the UUID are major 1 and minor 2. They match (1 << 16) + 2 =
     * 65538 in config().
     */
    static final String DEFAULT_RECORD = "0201061aff4c000215" + UUID.replace("-", "").toLowerCase() + "00010002c5";

    /** The app: it hands its context data to the SDK. */
    public static class App extends Application implements BeaconServiceCallback {
        @Override
        public Map<String, ?> onHandleContextData() {
            Map<String, Object> data = new HashMap<>();
            // An age of 30 meets the campaign audience "age > 20", so the welcome campaign
            // applies.
            data.put("age", 30);
            return data;
        }
    }

    public static void main(String[] args) {
        // the run happens in Robolectric's class loader: the records go there as a property
        System.setProperty("example.records", args.length > 0 ? String.join(" ", args) : DEFAULT_RECORD);
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        // The exit code is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // ApiServer must hold the config for TOKEN before Cyrevik.init asks for it.
        ApiServer.start().putConfig(TOKEN, MessageNano.toByteArray(config()));
        AndroidHost host = new AndroidHost();
        Application app = host.app;
        host.setUpDevice();
        // The receiver is registered before init so broadcasts sent during startup are printed.
        listen(app);

        ServiceConfig config = new ServiceConfig();
        config.setCustomID1("crm-42");
        config.setCustomID2("loyalty-7");
        Cyrevik.init(app, TOKEN, config);
        BeaconService.registerReceiver(app, new ActionReceiver() {
            @Override
            public void onAction(String action, int type, Bundle bundle) {
                System.out.println("receiver: " + action + " type " + type + " " + describe(bundle));
            }
        });
        // This delivers the service starts that init and registerReceiver asked for, including the
        // scan thread's first run.
        host.runScanThread(Duration.ZERO);

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        String[] records = System.getProperty("example.records").split(" ");
        for (int i = 0; i < records.length; i++) {
            // A record counts as taken only when seen() changes. The pause lets a repeated
            // sighting of a known beacon carry a later lastSeen.
            Thread.sleep(5);
            long before = seen(host);
            byte[] record = hex(records[i]);
            if (record != null) {
                // Each record comes from its own address built from its index, for example index
                // 10 gives 00:11:22:33:44:0A.
                shadowOf(adapter).getSingleLeScanCallback().onLeScan(
                        adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", i)), -60, record);
            }
            // Text that is not even hex is reported the same way as a record the service did not
            // take.
            if (record == null || seen(host) == before) {
                System.out.println("record ignored: " + records[i]);
            }
        }
        host.passScanCycles(1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : shadowOf(notifications).getActiveNotifications()) {
            System.out.println("notification " + shown.getTag() + ": \""
                    + shadowOf(shown.getNotification()).getContentTitle() + "\" \""
                    + shadowOf(shown.getNotification()).getContentText() + "\"");
            // Sending the content intent acts as a tap. host.run then delivers whatever the tap
            // started.
            shown.getNotification().contentIntent.send();
            host.run();
            Intent opened = shadowOf(app).getNextStartedActivity();
            System.out.println("tapped, activity opened: " + opened + " " + describe(opened.getExtras()));
        }

        // the uploads go as the SDK schedules them; the stand-in prints what it receives
        long end = System.currentTimeMillis() + 10000;
        // Uploads are awaited until the event table is empty or 10 s of wall time have passed,
        // whichever comes first.
        while (queued(app) > 0 && System.currentTimeMillis() < end) {
            host.run();
            Thread.sleep(50);
        }
    }

    static int queued(Context context) {
        // try-with-resources closes the cursor, and the database helper is created afresh on each
        // call.
        try (Cursor cursor = new CaptureDatabase(context).queryEvents()) {
            return cursor.getCount();
        }
    }

    /** The app's config: the beacon UUID 1/2 is "entrance", where the campaign "welcome" shows. */
    static Messages.Payload config() {
        Messages.Index.IntList majorMinors = new Messages.Index.IntList();
        // The major sits in the high 16 bits and the minor in the low 16 bits: (1 << 16) + 2 means
        // major 1, minor 2.
        majorMinors.values = new int[]{(1 << 16) + 2};
        Messages.Index index = new Messages.Index();
        index.entries = new HashMap<>();
        index.entries.put(UUID, majorMinors);

        Messages.Campaign.Segment.Settings settings = new Messages.Campaign.Segment.Settings();
        settings.labels = new String[]{"entrance"};
        Messages.Campaign.Segment.Attributes attributes = new Messages.Campaign.Segment.Attributes();
        attributes.values = new HashMap<>();
        attributes.values.put("text", "Welcome! 10% off today");
        attributes.values.put("target_url", "https://shop.example/welcome");
        Messages.Campaign.Segment segment = new Messages.Campaign.Segment();
        segment.settings = new Messages.Campaign.Segment.Settings[]{settings};
        segment.attributes = new Messages.Campaign.Segment.Attributes[]{attributes};

        Messages.Campaign.Record.Metrics schedule = new Messages.Campaign.Record.Metrics();
        schedule.start = new Messages.Timestamp();
        // The campaign runs from one day ago to one day ahead, so today always falls inside it.
        schedule.start.timeMillis = System.currentTimeMillis() - 86400000L;
        schedule.end = new Messages.Timestamp();
        schedule.end.timeMillis = System.currentTimeMillis() + 86400000L;
        schedule.weekdays = new boolean[]{true, true, true, true, true, true, true};
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, 0 to 1439. At 23:30, minute is 1410, so the window runs from
        // 1409 to 30 and wraps past midnight.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        schedule.startMinute = (minute + 1439) % 1440;  // window start: a minute ago
        schedule.endMinute = (minute + 60) % 1440;      // window end: in an hour
        Messages.Campaign campaign = new Messages.Campaign();
        campaign.id = "welcome";
        campaign.record = new Messages.Campaign.Record();
        campaign.record.platform = new Messages.Campaign.Record.Toggles();
        campaign.record.platform.android = true;
        campaign.record.metrics = schedule;
        campaign.record.interval = 60;
        campaign.record.audience = "age > 20";
        campaign.segments = new Messages.Campaign.Segment[]{segment};

        Messages.Payload payload = new Messages.Payload();
        // The UUID is listed in tags as well as being the key inside the index.
        payload.tags = new String[]{UUID};
        payload.indexes = new HashMap<>();
        // The index key "entrance" is the label the segment settings name, which ties the beacon
        // to the campaign.
        payload.indexes.put("entrance", index);
        payload.campaigns = new Messages.Campaign[]{campaign};
        return payload;
    }

    static void listen(Application app) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"com.cyrevik.UPDATE", BeaconService.INTENT_BEACON_REGION_ENTER,
                BeaconService.INTENT_BEACON_REGION_UPDATE, BeaconService.INTENT_BEACON_REGION_EXIT,
                BeaconService.INTENT_CAMPAIGN_NOTIFICATION, BeaconService.INTENT_CAMPAIGN_CONVERSION,
                GeofenceServiceBase.INTENT_GEOFENCE_ENTER, GeofenceServiceBase.INTENT_GEOFENCE_EXIT}) {
            filter.addAction(action);
        }
        // Only local broadcasts are received here, not system-wide ones.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + " " + describe(intent.getExtras()));
            }
        }, filter);
    }

    static String describe(Bundle extras) {
        // The TreeMap sorts keys so printed extras have a stable order. A null bundle prints as
        // {}.
        Map<String, Object> sorted = new TreeMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sorted.put(key, extras.get(key));
            }
        }
        return sorted.toString();
    }

    /** What the service holds of the records it took: the beacons' sightings and pending telemetry. */
    static long seen(AndroidHost host) {
        // BeaconService must be running, because the fields are read from its instance.
        BeaconService service = host.service(BeaconService.class);
        SimpleArrayMap<String, ?> beacons = ReflectionHelpers.getField(service, "beacons");
        long seen = ReflectionHelpers.<SimpleArrayMap<?, ?>>getField(service, "pendingBeaconInfo").size();
        for (int i = 0; i < beacons.size(); i++) {
            // Adding 1 per beacon makes a newly seen beacon raise the sum even when its lastSeen
            // is 0.
            seen += 1 + (Long) ReflectionHelpers.getField(beacons.valueAt(i), "lastSeen");
        }
        return seen;
    }

    static byte[] hex(String text) {
        // Odd length or any non-hex character gives null. An empty string passes and yields zero
        // bytes.
        if (text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]*")) {
            return null;
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of hex digits becomes one byte, so "ff" is 255 and is stored as (byte) -1.
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
