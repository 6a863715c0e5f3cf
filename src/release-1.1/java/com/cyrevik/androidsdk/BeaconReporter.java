/*
 * Queues analytics events as JSON text in a local BeaconDatabase and later uploads them together.
 * reportScan, reportNotification and reportAppStart each build one event object and insert its
 * text into the store; if building the JSON fails, the event is dropped without a trace. sync
 * starts a ReportTask, whose background call to syncEvents wraps all stored events with device and
 * app fields in buildSyncJson and posts them gzipped. The store is cleared only after the post
 * reports success, so events build up across failed uploads.
 */
package com.cyrevik.androidsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cyrevik.androidsdk.utils.NetworkUtils;

public class BeaconReporter {

    private String appId;
    private final String androidId;
    private final BeaconDatabase store;

    /**
     * appId is the app's own package name; if the lookup throws, appId stays null, and org.json's
     * put with a null value removes the key, so the sync payload then has no "aid".
     */
    public BeaconReporter(Context context) {
        store = new BeaconDatabase(context);
        androidId = getAndroidId(context);
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            appId = pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * The value is read from Settings.Secure on each call and is sent as the "u" field of every
     * upload.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    void reportNotification(String campaignId, Beacon beacon, boolean distanceConfirmed) {
        try {
            JSONObject json = buildNotificationJson(campaignId, beacon, distanceConfirmed);
            store.insertBeacon(json.toString());
        } catch (JSONException e) {
        }
    }

    public void reportScan(Beacon beacon, Location location) {
        try {
            JSONObject json = buildScanJson(beacon, location);
            store.insertBeacon(json.toString());
        } catch (JSONException e) {
        }
    }

    public void reportAppStart(int bleState, int nfcState) {
        try {
            JSONObject json = buildAppStartJson(bleState, nfcState);
            store.insertBeacon(json.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * Unlike the other events, "at" is the beacon's last-seen time rather than now; accuracy is
     * cut to whole meters, so 12.8 becomes 12.
     */
    private JSONObject buildScanJson(Beacon beacon, Location location) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("n", "scan");
        json.put("uuid", beacon.getUuid().toString());
        json.put("major", beacon.getMajor());
        json.put("minor", beacon.getMinor());
        json.put("rssi", beacon.getRssi());
        // The battery value (extra) is sent under "bat" and omitted when zero.
        if (beacon.extra != 0) {
            json.put("bat", beacon.extra);
        }
        json.put("at", formatTimestamp(beacon.getLastSeen()));
        if (location != null) {
            JSONObject geo = new JSONObject();
            geo.put("lat", location.getLatitude());
            geo.put("lon", location.getLongitude());
            geo.put("acc", (int) location.getAccuracy());
            geo.put("ts", formatTimestamp(location.getTime()));
            json.put("g", geo);
        }
        return json;
    }

    /**
     * "dis" stores the flag as 1 or 0; BeaconService passes the screen-on state here.
     */
    private JSONObject buildNotificationJson(String campaignId, Beacon beacon, boolean confirmedProximity) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("n", "notification");
        json.put("at", nowTimestamp());
        json.put("uuid", beacon.getUuid().toString());
        json.put("major", beacon.getMajor());
        json.put("minor", beacon.getMinor());
        json.put("cid", campaignId);
        json.put("dis", confirmedProximity ? 1: 0);
        return json;
    }

    private JSONObject buildAppStartJson(int bleState, int nfcState) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("n", "appstart");
        json.put("at", nowTimestamp());
        json.put("ble", bleState);
        json.put("nfc", nfcState);
        return json;
    }

    /**
     * Each stored row's first column is already one event's JSON text, so the rows are joined with
     * commas inside brackets and parsed back into a JSONArray for "p". For example, a scan row and
     * an appstart row become "[{scan...},{appstart...}]". Returns null with the cursor closed when
     * the store is empty, so syncEvents skips the network. A JSONException while building the
     * wrapper is only printed, and whatever fields were set are still returned.
     */
    String buildSyncJson(String token) {
        Cursor c = store.queryBeacons();
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        StringBuilder sb = new StringBuilder("[");
        while (c.moveToNext()) {
            // Rows other than the first get a leading comma, so the array text has no trailing or
            // leading separator.
            if (c.getPosition() != 0) {
                sb.append(",");
            }
            sb.append(c.getString(0));
        }
        c.close();
        sb.append("]");
        JSONObject json = new JSONObject();
        try {
            json.put("t", token);
            json.put("u", androidId);
            json.put("os", "Android");
            json.put("v", "1.1.1");
            json.put("d", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")");
            json.put("osv", Build.VERSION.RELEASE);
            json.put("aid", appId);

            json.put("at", nowTimestamp());

            json.put("p", new JSONArray(sb.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * A new formatter is built per call; it uses the device's default time zone and writes its
     * offset into the string.
     */
    private static String nowTimestamp() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        return df.format(new Date());
    }

    private static String formatTimestamp(long timestamp) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        return df.format(new Date(timestamp));
    }

    /**
     * Returns at once; building and posting happen on the task's background thread.
     */
    public void sync(Context context, String token) {
        new ReportTask(this, token, context).execute();
    }

    /**
     * Runs on the ReportTask thread. Because clearBeacons is reached only when postGzipJson
     * returns true, a failed post keeps every event for the next sync.
     */
    void syncEvents(String token, Context context) {
        String report = buildSyncJson(token);
        if (report == null) return;
        if (NetworkUtils.postGzipJson(context, "https://api.cyrevik.com/v1/capture", report)) {
            store.clearBeacons();
        }
    }
}
