/*
 * Turns SDK events (beacon scans, beacon enter, exit and dwell, geofence transitions, app starts,
 * conversions and telemetry frames) into small JSON objects and queues each one as a text row in
 * CaptureDatabase through saveEvent. Sending is a separate step. configure must set a token first.
 * Then sendPendingEvents reads every queued row on a background thread, wraps the rows in one
 * envelope with device, app and id fields, and posts it gzipped. Rows are removed only after a
 * successful post, so a failed send keeps them for the next attempt. A JSONException while
 * building an event drops that event silently.
 */
package com.cyrevik.androidsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.cyrevik.androidsdk.ble.AdvertisementParser.ExtendedBeaconInfo;
import com.cyrevik.androidsdk.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {

    /**
     * Endpoint that every capture envelope is posted to.
     */
    private static final String CAPTURE_API = "https://api.analytics.example/v1/capture";

    /**
     * Local queue of serialized events; saveEvent writes to it, and sendCapture reads and trims
     * it.
     */
    private final CaptureDatabase db;

    /**
     * Read once at construction and sent as the envelope's u field.
     */
    private final String androidId;
    /**
     * These stay null when the package lookup fails, and JSONObject.put with a null value leaves
     * the av and aid keys out of the envelope.
     */
    private String appVersion;
    private String appPackage;
    /**
     * Set only through configure; a null or empty value is left out of the cids object.
     */
    private String customId1;
    private String customId2;
    /**
     * Null until configure is called, and while it is null sendPendingEvents returns without
     * sending.
     */
    private String token;

    public EventReporter(Context context) {

        db = new CaptureDatabase(context);
        androidId = getAndroidId(context);

        try {
            // Only the package name and version name are read from the result.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

            appPackage = info.packageName;
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds a notification record but does not queue it. dis is 1 for interactive and 0
     * otherwise, and the at time comes from the caller rather than the clock.
     */
    public static JSONObject buildNotification(String campaignId, boolean interactive, String triggeredAt) {
        JSONObject object = new JSONObject();
        try {
            object.put("n", "notification");
            object.put("at", triggeredAt);
            object.put("cid", campaignId);
            object.put("dis", interactive ? 1 : 0);

        } catch (JSONException ex) {
            // error
        }

        return object;
    }

    /**
     * Every report method has the same shape: build the record, then queue it with saveEvent. A
     * JSONException from the builder skips the queueing, so nothing is stored for that event.
     */
    public void reportScan(Beacon beacon, Location location) {
        try {
            saveEvent(buildScan(beacon, location));
        } catch (JSONException ex) {
            // error
        }
    }

    public void reportBeacon(Beacon beacon, Location location, int mode) {
        try {
            saveEvent(buildBeacon(beacon, location, mode));
        } catch (JSONException ex) {
            // error
        }
    }

    public void reportGeofence(String groupId, Location location, boolean enter) {
        try {
            saveEvent(buildGeofence(groupId, location, enter));
        } catch (JSONException ex) {
            // error
        }
    }

    public void reportAppStart(int ble, int nfc, int loc) {
        try {
            saveEvent(buildAppStart(ble, nfc, loc));
        } catch (JSONException ex) {
            // error
        }
    }

    public void reportConversion(String campaignId, String triggerTime) {
        try {
            saveEvent(buildConversion(campaignId, triggerTime));
        } catch (JSONException ex) {
            // error
        }
    }

    /**
     * at is the time the conversion is recorded; trg is the trigger time string the caller passes.
     */
    private JSONObject buildConversion(String campaignId, String triggerTime) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("n", "conversion");
        object.put("at", now());
        object.put("trg", triggerTime);
        object.put("cid", campaignId);

        return object;
    }

    private JSONObject buildScan(Beacon beacon, Location location) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("n", "scan");

        addBeaconIds(object, beacon);

        object.put("rssi", beacon.getRssi());
        object.put("cal", beacon.getTxPower());

        // An extra of 0 counts as no value and is never sent.
        if (beacon.extra != 0) {
            object.put("bat", beacon.extra);
        }

        if (beacon.hexData != null) {
            object.put("raw", beacon.hexData);
        }

        // Unlike the other event types, a scan is stamped with the beacon's last-seen time rather
        // than the current time.
        object.put("at", formatTime(beacon.getLastSeen()));

        if (location != null) {
            JSONObject gpsObject = new JSONObject();

            gpsObject.put("lat", location.getLatitude());
            gpsObject.put("lon", location.getLongitude());
            // Accuracy is truncated toward zero, for example 12.7 m becomes 12.
            gpsObject.put("acc", (int) location.getAccuracy());
            gpsObject.put("ts", formatTime(location.getTime()));
            object.put("g", gpsObject);
        }

        return object;
    }

    /**
     * A campaign transition record: t comes from eventType(mode), at is now, entered_at is the
     * beacon's first sighting and id is its campaign.
     */
    private JSONObject buildBeacon(Beacon beacon, Location location, int mode) throws JSONException {
        JSONObject object = new JSONObject();

        object.put("t", eventType(mode));
        object.put("n", "beacon");
        object.put("at", now());
        object.put("entered_at", formatTime(beacon.firstSeen));
        object.put("id", beacon.getCampaign());

        addBeaconIds(object, beacon);

        object.put("rssi", beacon.getRssi());
        object.put("cal", beacon.getTxPower());

        if (beacon.extra != 0) {
            object.put("bat", beacon.extra);
        }

        if (beacon.hexData != null) {
            object.put("raw", beacon.hexData);
        }

        if (location != null) {
            JSONObject gpsObject = new JSONObject();

            gpsObject.put("lat", location.getLatitude());
            gpsObject.put("lon", location.getLongitude());
            gpsObject.put("acc", (int) location.getAccuracy());
            gpsObject.put("ts", formatTime(location.getTime()));
            object.put("g", gpsObject);
        }

        return object;
    }

    /**
     * Writes exactly one id scheme. A non-empty UUID gives uuid, major and minor. Otherwise a
     * non-empty description is sent as url. Otherwise instance_id and namespace_id are written as
     * they are.
     */
    private void addBeaconIds(JSONObject object, Beacon beacon) throws JSONException {
        if (!TextUtils.isEmpty(beacon.getUuid())) {
            object.put("uuid", beacon.getUuid());
            object.put("major", beacon.getMajor());
            object.put("minor", beacon.getMinor());
        } else if (!TextUtils.isEmpty(beacon.description)) {
            object.put("url", beacon.description);
        } else {
            object.put("instance_id", beacon.instance);
            object.put("namespace_id", beacon.namespace);
        }
    }

    /**
     * Maps 1 to enter and 2 to exit; every other value, including 0, is reported as dwell.
     */
    private String eventType(int type) {
        switch (type) {
            case 1:
                return "enter";

            case 2:
                return "exit";
        }

        return "dwell";
    }

    /**
     * Geofence records have no dwell case, because enter false always means exit. at is the
     * current clock in the same format as now().
     */
    private JSONObject buildGeofence(String groupId, Location location, boolean enter) throws JSONException {
        JSONObject object = new JSONObject();

        if (enter) {
            object.put("t", "enter");
        } else {
            object.put("t", "exit");
        }

        object.put("n", "geofence");
        object.put("id", groupId);
        object.put("at", formatTime(System.currentTimeMillis()));

        if (location != null) {
            JSONObject gpsObject = new JSONObject();

            gpsObject.put("lat", location.getLatitude());
            gpsObject.put("lon", location.getLongitude());
            gpsObject.put("acc", (int) location.getAccuracy());
            gpsObject.put("ts", formatTime(location.getTime()));
            object.put("g", gpsObject);
        }
        return object;
    }

    /**
     * Adds the beacon's entry time, campaign and iBeacon ids to an existing record. A null beacon
     * leaves the record untouched, and a JSONException keeps the fields already written.
     */
    public static void addBeaconFields(final JSONObject json, Beacon b) {
        if (b != null) {
            try {
                json.put("entered_at", formatTime(b.firstSeen));
                json.put("id", b.getCampaign());
                json.put("uuid", b.getUuid().toString());
                json.put("major", b.getMajor());
                json.put("minor", b.getMinor());
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Tags a campaign record with the geofence request id before the geofence listener queues it.
     */
    public static void addGroupId(final JSONObject json, String groupId) {
        try {
            json.put("gid", groupId);
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * ble, nfc and loc are stored as the integers the caller passes.
     */
    private JSONObject buildAppStart(int ble, int nfc, int loc) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("n", "appstart");
        object.put("at", now());
        object.put("ble", ble);
        object.put("nfc", nfc);
        object.put("loc", loc);
        return object;
    }

    /**
     * Column 0 of the cursor holds the row id and column 1 holds the stored JSON text. The rows
     * are joined into an array literal and parsed again. A row that fails to parse throws
     * JSONException, which is printed, and p and cids are then missing from the returned envelope.
     */
    String buildPayload(Cursor cursor, String token, String adId) {
        StringBuilder builder = new StringBuilder("[");

        while (cursor.moveToNext()) {
            // The cursor starts before the first row, so position 0 is the first row read. Every
            // later row gets a leading comma: three rows give [a,b,c].
            if (cursor.getPosition() != 0) {
                builder.append(",");
            }

            builder.append(cursor.getString(1));
        }

        builder.append("]");

        JSONObject object = new JSONObject();

        try {
            object.put("t", token);
            object.put("u", androidId);
            object.put("os", "Android");
            object.put("v", "2.9.1");
            object.put("d", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")");
            object.put("osv", Build.VERSION.RELEASE);
            object.put("av", appVersion);
            object.put("aid", appPackage);
            object.put("at", EventReporter.now());

            object.put("p", new JSONArray(builder.toString()));

            // cids is always present but is an empty object when no advertising id or custom id is
            // set.
            JSONObject cids = new JSONObject();

            if (!TextUtils.isEmpty(adId)) {
                cids.put("adid", adId);
            }

            if (!TextUtils.isEmpty(customId1)) {
                cids.put("cid1", customId1);
            }

            if (!TextUtils.isEmpty(customId2)) {
                cids.put("cid2", customId2);
            }

            object.put("cids", cids);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return object.toString();
    }

    static String now() {
        return formatDate(new Date());
    }

    private static String formatTime(long time) {
        return formatDate(new Date(time));
    }

    /**
     * Produces an ISO 8601 time with a colon in the offset. API 18 and later format this directly
     * with ZZZZZ. Older versions format with Z, which gives +0200, and insert a colon before the
     * last two characters to give +02:00.
     */
    static String formatDate(Date date) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).format(date);
        }

        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
        return ts.substring(0, ts.length() - 2) + ":" + ts.substring(ts.length() - 2, ts.length());
    }

    void scheduleTaskService(Context context) {
        TaskService.scheduleTask(context);
    }

    /**
     * Without a token this returns immediately. Otherwise the advertising id lookup and the upload
     * run on an AsyncTask, because the lookup blocks and may not run on the main thread.
     */
    public void sendPendingEvents(final Context context) {
        if (token == null) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                sendCapture(context, token, GeofenceServiceBase.fetchAdvertisingId(context));

                return null;
            }
        }.execute();
    }

    /**
     * Synchronized, so overlapping sends on one reporter run one after another instead of reading
     * and posting the same rows at the same time. The id of the last row is read only after
     * buildPayload has walked the whole cursor. It is passed to deleteUpTo only when the post
     * reports success.
     */
    private synchronized void sendCapture(Context context, String token, String adId) {
        Cursor cursor = db.queryEvents();

        // When nothing is queued, no request is made.
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        String payload = buildPayload(cursor, token, adId);

        if (payload == null) {
            cursor.close();
            return;
        }

        cursor.moveToLast();
        int rowId = cursor.getInt(0);
        cursor.close();

        if (NetworkUtils.postGzipJson(context, CAPTURE_API, payload)) {
            db.deleteUpTo(rowId);
        }
    }

    public void saveEvent(JSONObject event) {
        db.insertEvent(event.toString());
    }

    public void reportTelemetry(Beacon beacon, ExtendedBeaconInfo ext) {
        try {
            saveEvent(buildTelemetry(beacon, ext));
        } catch (JSONException ex) {
            // error
        }
    }

    /**
     * at is the telemetry frame's own timestamp. Voltage, frame count, uptime and temperature go
     * into a nested tlm object as received.
     */
    private JSONObject buildTelemetry(Beacon beacon, ExtendedBeaconInfo ext) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("n", "tlm");

        addBeaconIds(object, beacon);

        object.put("at", formatTime(ext.timestamp));

        JSONObject tlm = new JSONObject();
        tlm.put("vol", ext.voltage);
        tlm.put("cnt", ext.frameCount);
        tlm.put("up", ext.uptime);
        tlm.put("temp", ext.temperature);

        object.put("tlm", tlm);

        return object;
    }

    /**
     * Must run before sendPendingEvents can send anything; the custom ids apply to the next
     * envelope built.
     */
    public void configure(String token, String customId1, String customId2) {
        this.token = token;
        this.customId1 = customId1;
        this.customId2 = customId2;
    }
}
