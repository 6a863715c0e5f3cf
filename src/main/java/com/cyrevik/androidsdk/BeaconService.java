/*
 * Runs a started Android service that scans for Bluetooth LE beacons, keeps a server-supplied
 * campaign configuration, and broadcasts beacon region events and campaign events to the host app.
 * The static helpers start the service with an action. onStartCommand turns each action into a
 * numbered message for a MessageHandler on a background "BeaconScanning" thread, so
 * initialisation, config fetches and scans run in order on that one looper. Message 7, posted in
 * onCreate, restores the token and cached config before any later request is handled. Each scan
 * runs for 2.5 seconds and then evaluates campaign rules and beacon visits. The beacon map is
 * filled by the scan callback and read at scan end, so every access to it goes through
 * synchronized methods.
 */
package com.cyrevik.androidsdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import com.cyrevik.androidsdk.ble.AdvertisementData;
import com.cyrevik.androidsdk.ble.AdvertisementParser;
import com.cyrevik.androidsdk.utils.ActionCounter;
import com.cyrevik.androidsdk.utils.ActionReceiver;
import com.cyrevik.androidsdk.utils.NetworkUtils;
import com.cyrevik.androidsdk.utils.ProximityTracker;
import com.cyrevik.wire.Messages.Campaign;
import com.cyrevik.wire.Messages.Payload;

/**
 * Extends GeofenceServiceBase, whose resolveListener, handleGeofenceIntent and onInit are called
 * here with this service's config and reporter.
 */
public class BeaconService extends GeofenceServiceBase {

    //pref keys
    public static final String PREF_BEACONSERVICE_DATA = "beaconservice_data";
    /**
     * Also used as the intent extra key that carries the token from init into onStartCommand.
     */
    public static final String PREF_KEY_TOKEN = "token";
    /**
     * Holds the time of the last config fetch or fetch attempt, in milliseconds. restoreState
     * reads it and shouldUpdate compares it against the one-day and one-minute windows.
     */
    public static final String PREF_KEY_LAST_UPDATE = "date";

    //intent actions
    public static final String ACTION_SCAN = "com.cyrevik.androidsdk.SCAN";
    /**
     * Sent by registerReceiver and unregisterReceiver; the handler turns them into highPowerScans
     * values of 400 and 1.
     */
    public static final String ACTION_HIGH_POWER_MODE = "com.cyrevik.androidsdk.HIGH_POWER_MODE";
    public static final String ACTION_LOW_POWER_MODE = "com.cyrevik.androidsdk.LOW_POWER_MODE";
    /**
     * Makes onStartCommand clear the beacon map and post the update message 3, even when the token
     * is unchanged.
     */
    public static final String ACTION_UPDATE = "com.cyrevik.androidsdk.UPDATE";
    public static final String ACTION_START_RANGING = "com.cyrevik.androidsdk.START_RANGING";
    /**
     * Sent by init. It clears beacons, reports app start with the three state codes and sets
     * fastUpdate, so a fetch follows once the last one is more than a minute old.
     */
    public static final String ACTION_APPSTART = "com.cyrevik.androidsdk.APPSTART";

    //notification tap action
    public static final String ACTION_VIEW = "com.cyrevik.androidapp.VIEW";

    //intent notifications
    public static final String INTENT_BEACON_REGION_ENTER = "BeaconServiceRegionEnter";
    /**
     * The enter, update and exit actions are sent by broadcastBeaconEvent from processBeacons,
     * both through LocalBroadcastManager and as a broadcast limited to this package.
     */
    public static final String INTENT_BEACON_REGION_UPDATE = "BeaconServiceRegionUpdate";
    public static final String INTENT_BEACON_REGION_EXIT = "BeaconServiceRegionExit";
    public static final String INTENT_CAMPAIGN_NOTIFICATION = "CampaignNotification";
    /**
     * Action of the broadcast that sendConversionBroadcast sends when a notification is opened.
     */
    public static final String INTENT_CAMPAIGN_CONVERSION = "CampaignConversion";

    //extras
    public static final String INTENT_EXTRA_UUID = "uuid";
    /**
     * These extras are filled by broadcastBeaconEvent from the Beacon's getters; proximity is sent
     * as the name given by proximityName().
     */
    public static final String INTENT_EXTRA_MAJOR = "major";
    public static final String INTENT_EXTRA_MINOR = "minor";
    public static final String INTENT_EXTRA_RSSI = "rssi";
    public static final String INTENT_EXTRA_PROXIMITY = "proximity";
    public static final String INTENT_EXTRA_BEACON_ID = "BeaconID";
    /**
     * Holds the campaign id in the conversion broadcast, taken from the tap intent's "id" extra.
     */
    public static final String INTENT_EXTRA_CAMPAIGN_ID = "CampaignID";
    /**
     * Read from the notification tap intent and passed on to WebActivity when the target starts
     * with "http".
     */
    public static final String INTENT_EXTRA_URL = "url";

    // for campaigns
    public static final String INTENT_EXTRA_ID = "id";
    /**
     * Passed unchanged, as a string, to reportConversion along with the campaign id.
     */
    public static final String INTENT_EXTRA_TRIGGER_TIME = "trigger_time";

    /**
     * parseScanResult reads service data under this UUID only when the advertisement yields no
     * extracted beacon data.
     */
    private static final ParcelUuid BEACON_SERVICE_UUID = ParcelUuid.fromString("00001201-0000-1000-8000-00805f9b34fb");
    /**
     * The same 0/1/2 scheme is used for nfcState and locationState, and all three are sent in
     * reportAppStart.
     */
    public static final int BLE_STATE_ACTIVE = 2;
    public static final int BLE_STATE_DEACTIVATED = 1;
    public static final int BLE_STATE_UNAVAILABLE = 0;

    /**
     * These are computed once in onCreate and are not refreshed when the radios are switched
     * later.
     */
    private int nfcState = 0;
    private int bleState = 0;
    private int locationState = 0;

    /**
     * Looper of the background scanning thread. shutdownScanner quits it, which ends the thread
     * and drops any queued messages.
     */
    private Looper scanLooper;
    /**
     * Every scan, update and init step goes through this handler, so those steps never run at the
     * same time.
     */
    private MessageHandler handler;

    // Bluetooth
    private BluetoothManager bluetoothManager;
    /**
     * The adapter and callback stay null when BLE was missing or switched off at onCreate.
     * startScan and finishScan then return early, so no scans happen for the life of this
     * instance.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * A non-null screenReceiver also marks that the 30-minute alarm is set. updateScanSchedule
     * uses it to avoid registering or cancelling twice.
     */
    private BroadcastReceiver screenReceiver;
    private LocationManager locationManager;

    private EventReporter analytics;
    /**
     * Set to 0 by saveCredentials, so the next scan request treats an update as overdue.
     */
    private long lastUpdateTime;
    private String token;
    private CampaignIndex serverConfig;
    /**
     * Start time of the current scan. Beacons whose last sighting is later than this count as seen
     * in this scan.
     */
    private long lastScanTime;
    /**
     * True from APPSTART until the end of the next finishScan. campaignHandler.isRunning returns
     * it, so campaign rules see the app start only during that first evaluation.
     */
    private boolean appStarted;

    // detected beacons, with their key
    private ArrayMap<String, Beacon> beacons = new ArrayMap<>();
    private BeaconServiceCallback callback;
    /**
     * Extended info for advertisements that gave no beacon, keyed by device address. It is held
     * until a beacon is parsed from the same address, then reported once and removed.
     */
    private SimpleArrayMap<String, AdvertisementParser.ExtendedBeaconInfo> pendingBeaconInfo
            = new ArrayMap<>();


    // state bools
    private boolean fastUpdate;
    /**
     * When this is positive, finishScan posts another scan and decrements it. 400 gives up to 400
     * back-to-back scans of 2.5 seconds each, about 1000 seconds of scanning.
     */
    private int highPowerScans;        // number of high power scans remaining
    /**
     * Reloaded from the "beaconservice_context_data" preferences each time a new config is
     * applied.
     */
    private Map<String, ?> contextData;
    /**
     * Decides per campaign whether a match result goes on to CampaignHandler.handle; a zero result
     * from toggle stops it there.
     */
    private ActionCounter campaignDecider = new ActionCounter();
    /**
     * Keeps per-beacon signal history, so the proximity zone is derived from repeated RSSI
     * readings rather than one.
     */
    private final ProximityTracker distanceFilter;

    public BeaconService() {
        this.distanceFilter = new ProximityTracker();

    }


    //================================================= public methods ====================================================//

    public static void init(Context context, String token) {
        init(context, token, null);
    }

    /**
     * Uses the application context and adds the custom ids only when a config is given.
     * onStartCommand stores all three values and starts a config fetch if the token differs from
     * the current one.
     */
    public static void init(Context context, final String token, ServiceConfig config) {
        Intent service = new Intent(context.getApplicationContext(), BeaconService.class);
        service.setAction(ACTION_APPSTART);
        service.putExtra(PREF_KEY_TOKEN, token);
        if (config != null) {
            service.putExtra("customId1", config.getCustomId1());
            service.putExtra("customId2", config.getCustomId2());
        }
        context.getApplicationContext().startService(service);
    }

    /**
     * The TERMINATE action disables the boot receiver, cancels the periodic alarm and stops the
     * service.
     */
    public static void terminate(final Context context) {
        Intent service = new Intent(context, BeaconService.class);
        service.setAction("com.cyrevik.androidsdk.TERMINATE");
        context.startService(service);
    }

    /**
     * Will explicitly request to fetch an update from the server. New configurations and campaigns will be retrieved periodically.
     */
    public static void update(Context context) {
        Intent service = new Intent(context.getApplicationContext(), BeaconService.class);
        service.setAction(ACTION_UPDATE);
        context.getApplicationContext().startService(service);
    }

    /**
     * Enable receiving callbacks about beacons. The callbacks are delivered with a local broadcast receiver.
     *
     * @param receiver a broadcast receiver that will receive callbacks
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        // Covers only campaign notifications and config update broadcasts; beacon region events
        // use other action strings. Registering also switches the service to high power scanning.
        IntentFilter intentFilter = new IntentFilter("com.cyrevik.NOTIFICATION");
        intentFilter.addAction("com.cyrevik.UPDATE");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, intentFilter);
        startHighPowerMode(context.getApplicationContext());
    }

    /**
     * Unregisters a receiver that was previously registered using {@link #registerReceiver(Context, BroadcastReceiver)}.
     *
     * @param receiver a previously registered BroadcastReceiver
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
        // Returns the service to low power mode: the handler sets highPowerScans to 1, so at most
        // one more scan follows.
        startLowPowerMode(context.getApplicationContext());
    }

    private static void startHighPowerMode(Context context) {
        Intent service = new Intent(context, BeaconService.class);
        service.setAction(ACTION_HIGH_POWER_MODE);
        context.startService(service);
    }

    private static void startLowPowerMode(Context context) {
        Intent service = new Intent(context, BeaconService.class);
        service.setAction(ACTION_LOW_POWER_MODE);
        context.startService(service);
    }

    /**
     * Only queues the SEND_ANALYTICS action; onStartCommand sends the pending events on the main
     * thread.
     */
    static void requestAnalyticsSend(Context context) {
        Intent service = new Intent(context, BeaconService.class);
        service.setAction("com.cyrevik.androidsdk.SEND_ANALYTICS");
        context.startService(service);
    }

    //=========================================== Service Methods ==========================================//

    @Override
    public void onCreate() {
        super.onCreate();
        Application app = getApplication();
        // The host Application receives campaign callbacks only if it implements
        // BeaconServiceCallback; otherwise callback stays null.
        if (app instanceof BeaconServiceCallback) {
            callback = (BeaconServiceCallback) app;
            campaignHandler.setCallback(callback);
        }
        this.analytics = new EventReporter(this);
        // getBleState calls initBluetooth, which also sets bluetoothAdapter and leScanCallback.
        // The state code and the ability to scan therefore both depend on Bluetooth being on at
        // this moment.
        this.bleState = getBleState();
        this.nfcState = getNfcState();

        // The thread runs at background priority. Message 7 goes in first, so initialize runs
        // before any message that onStartCommand posts afterwards, because a Handler delivers
        // messages in order.
        HandlerThread thread = new HandlerThread("BeaconScanning", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        this.scanLooper = thread.getLooper();
        this.handler = new MessageHandler(scanLooper);
        handler.sendEmptyMessage(7); // init

        // Enables the BootReceiver component; only a TERMINATE request disables it again.
        setBootReceiverEnabled(true);

        if (hasLocationPermission()) {
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // 2: a provider is enabled, 1: permitted only
                locationState = locationManager.getProviders(true).size() != 0 ? 2 : 1;
            }
        }
    }

    private boolean hasLocationPermission() {
        return checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private int getBleState() {
        // Devices without the BLE feature get state 0, and initBluetooth is not called at all.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return BLE_STATE_UNAVAILABLE;

        return initBluetooth() ? BLE_STATE_ACTIVE : BLE_STATE_DEACTIVATED;
    }

    // 0: unavailable, 1: deactivated, 2: active
    private int getNfcState() {
        try {
            // Returns 0 below API 10 or without the NFC feature. Any exception, such as a missing
            // manager or adapter, also gives 0, so NFC problems never fail onCreate.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                return 0;
            }

            NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = manager.getDefaultAdapter();
            return adapter.isEnabled() ? 2 : 1;
        } catch (Exception ignore) {
            // disable state because of any issues with nfc service
            return 0;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // do nothing for null intents
        if (intent == null) {
            // The system can pass a null intent when it restarts a sticky service; this returns
            // without queuing any work.
            return START_NOT_STICKY;
        }

        // This runs on the calling (main) thread with the current serverConfig, before the action
        // is examined.
        CampaignHandler.Listener listener = resolveListener(intent);
        if (listener != null) {
            campaignHandler.dispatch(listener, serverConfig, analytics);

            handleGeofenceIntent(intent, serverConfig, analytics);
        }


        String action = intent.getAction();

        // After stopSelf, onDestroy posts the deinit message, which stops the scan and quits the
        // looper.
        if ("com.cyrevik.androidsdk.TERMINATE".equals(action)) {
            setBootReceiverEnabled(false);
            setPeriodicScan(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A notification tap returns right away, without touching the scan or the config.
        if (ACTION_VIEW.equals(action)) {
            openNotification(intent);
            return START_STICKY;
        }

        // quick handle for immediately upload of analytics
        if ("com.cyrevik.androidsdk.SEND_ANALYTICS".equals(action)) {
            // No return follows, so the token and action checks below still run for this intent.
            analytics.sendPendingEvents(this);
        }

        if (ACTION_APPSTART.equals(action)) {
            clearBeacons();
            analytics.reportAppStart(bleState, nfcState, locationState);
            appStarted = true;
            fastUpdate = true;
        }

        // This local flag is separate from the shouldUpdate() method: it only marks a forced
        // update for this intent.
        boolean shouldUpdate = ACTION_UPDATE.equals(action);
        if (intent.hasExtra(PREF_KEY_TOKEN)) {
            String newToken = intent.getStringExtra(PREF_KEY_TOKEN);
            String customId1 = intent.getStringExtra("customId1");
            String customId2 = intent.getStringExtra("customId2");

            // A null or unchanged token does not force an update. Example: init with the same
            // token makes saveCredentials reset lastUpdateTime to 0, APPSTART posts message 2, and
            // shouldUpdate then finds the update overdue and posts message 3.
            if (newToken != null && !newToken.equals(this.token)) {
                shouldUpdate = true;
            }
            this.analytics.configure(newToken, customId1, customId2);
            saveCredentials(newToken, customId1, customId2);
        }

        // Without a handler nothing can be queued, so the service only schedules analytics and
        // stops itself.
        if (handler == null) {
            analytics.scheduleTaskService(this);
            stopSelf();
            return START_NOT_STICKY;
        }

        // send any commands
        if (shouldUpdate) {
            // updateBeaconList sets a beacon's campaign only on first insert. Clearing the map
            // makes later sightings take campaign ids from the new config.
            clearBeacons();
            handler.sendEmptyMessage(3); // update
        }

        if (ACTION_SCAN.equals(action) || ACTION_APPSTART.equals(action)) {
            handler.sendEmptyMessage(2); // start scan
        } else if (ACTION_HIGH_POWER_MODE.equals(action)) {
            handler.sendEmptyMessage(5); // high power
        } else if (ACTION_LOW_POWER_MODE.equals(action)) {
            handler.sendEmptyMessage(6); // low power
        }
        // START_STICKY lets the system restart the service, which then receives the null intent
        // handled above.
        return START_STICKY;
    }

    /**
     * Synchronized so that clearing cannot run while updateBeaconList or finishScan is using the
     * map.
     */
    private synchronized void clearBeacons() {
        beacons.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Deinit is queued behind any pending work, so a running update or scan completes before
        // the looper quits.
        if (handler != null) {
            handler.sendEmptyMessage(4); // deinit
        }

        if (screenReceiver != null) {
            // This calls Context.unregisterReceiver with one argument, not the static two-argument
            // helper of this class.
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        super.onDestroy();
    }

    //================= Private Methods ================//

    private Location getLastLocation() {
        // Uses the passive provider, which returns a cached fix without starting location updates.
        // A SecurityException from revoked permission gives null, so callers treat it as "no
        // location".
        if (locationManager == null) return null;
        try {
            return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Sends the broadcast locally first. setPackage is applied only before the second, system-wide
     * send, so that copy reaches only this app's receivers.
     */
    private void sendCampaignNotification(Campaign campaign, Campaign.Segment.Attributes[] attributes) {
        Intent intent = new Intent("com.cyrevik.NOTIFICATION");
        intent.putExtra("_type", ActionReceiver.REGION_ENTER);
        intent.putExtra("campaignId", campaign.id);

        // Only the first attribute set is copied into the intent; a segment without any adds none.
        if (attributes.length != 0) {
            for (Map.Entry<String, String> attribute : attributes[0].values.entrySet()) {
                intent.putExtra(attribute.getKey(), attribute.getValue());
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Builds the same "com.cyrevik.NOTIFICATION" action as a campaign notification, but with
     * REGION_EXIT as "_type" and no attribute extras.
     */
    private void sendCampaignFinished(Campaign campaign) {

        Intent intent = new Intent("com.cyrevik.NOTIFICATION");
        intent.putExtra("_type", ActionReceiver.REGION_EXIT);
        intent.putExtra("campaignId", campaign.id);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void fetchConfig() {
        // With no token, nothing is fetched. Recording the attempt keeps shouldUpdate from asking
        // again until the one-day window passes.
        if (token == null) {
            markUpdateAttempt();
            return;
        }

        analytics.scheduleTaskService(this);

        String url = "https://api.sdk-config.example/v5/configs/" + token + "?u=" + EventReporter.getAndroidId(this);
        Location location = getLastLocation();

        if (location != null) {
            // Coordinates are rounded to one decimal with a US locale, so a latitude of 52.5163 is
            // sent as "52.5", with a dot even on devices that use commas.
            url += String.format(Locale.US, "&lat=%.1f&lon=%.1f", location.getLatitude(), location.getLongitude());
        }

        // A null result means the fetch gave no data; the current config then stays active.
        byte[] compressed = NetworkUtils.fetchCached(this, url);
        if (compressed != null) {
            // The bytes are stored before they are parsed, so restoreState on the next start reads
            // the same payload.
            saveConfigData(compressed);
            applyConfig(compressed);
        } else {
            // keep current version but still mark update attempt
            markUpdateAttempt();
        }

        // The UPDATE broadcast is sent whether or not the fetch succeeded, but not when the token
        // is missing.
        Intent intent = new Intent("com.cyrevik.UPDATE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Returns whether a config exists, and makes the screen receiver and the repeating alarm
     * follow that: set up when a config appears, torn down when it is gone.
     */
    private boolean updateScanSchedule() {
        if (serverConfig != null) {
            if (screenReceiver == null) {
                registerScreenReceiver();
                setPeriodicScan(true);
            }

            return true;
        }

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
            setPeriodicScan(false);
        }
        return false;
    }

    private void applyConfig(byte[] compressed) {
        // try to process config and see if is ok
        CampaignIndex newConfig = CampaignIndex.fromBytes(compressed);
        // If the bytes cannot be parsed, the previous serverConfig and contextData stay in place.
        if (newConfig == null) {
            return;
        }

        // if it goes through without error, then set the new config
        this.serverConfig = newConfig;

        // onInit gets the config only after serverConfig is set, so anything it calls already sees
        // the new value.
        onInit(newConfig);

        this.contextData = loadContextData();
    }

    private Map<String, ?> loadContextData() {
        SharedPreferences preferences = getSharedPreferences("beaconservice_context_data", MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Encodes the compressed payload as single-line Base64 and stores it under both the token and
     * the token plus "-v4"; restoreState reads only the "-v4" key.
     */
    private void saveConfigData(byte[] compressed) {

        String encodedPayload = Base64.encodeToString(compressed, Base64.NO_WRAP);

        // save the payload and change time
        SharedPreferences.Editor editor = getSharedPreferences(PREF_BEACONSERVICE_DATA, MODE_PRIVATE).edit();
        lastUpdateTime = System.currentTimeMillis();

        editor.putLong(PREF_KEY_LAST_UPDATE, lastUpdateTime);
        editor.putString(token, encodedPayload);

        // also store the payload under the versioned key
        if (encodedPayload != null) {
            editor.putString(token + "-v4", encodedPayload);
        }
        // commit writes synchronously, which is acceptable here because this runs on the
        // background handler thread.
        editor.commit();
    }

    /**
     * Saves only the timestamp, so a failed or skipped fetch still delays the next automatic
     * attempt by a day.
     */
    private void markUpdateAttempt() {
        SharedPreferences.Editor editor = getSharedPreferences(PREF_BEACONSERVICE_DATA, MODE_PRIVATE).edit();
        // set timestamp anyway
        lastUpdateTime = System.currentTimeMillis();
        editor.putLong(PREF_KEY_LAST_UPDATE, lastUpdateTime);
        editor.commit();
    }

    /**
     * Runs on the main thread from onStartCommand. apply writes the preferences asynchronously,
     * and the zero lastUpdateTime makes the next scan request fetch a config.
     */
    private void saveCredentials(String newToken, String customId1, String customId2) {
        token = newToken;
        lastUpdateTime = 0;
        SharedPreferences.Editor editor = getSharedPreferences(PREF_BEACONSERVICE_DATA, MODE_PRIVATE).edit();
        editor.putString(PREF_KEY_TOKEN, newToken);
        editor.putString("customId1", customId1);
        editor.putString("customId2", customId2);
        editor.apply();
    }

    /**
     * Runs on the handler thread through initialize. It configures analytics and loads the cached
     * payload only when a token was saved before.
     */
    private void restoreState() {
        SharedPreferences preferences = getSharedPreferences(PREF_BEACONSERVICE_DATA, MODE_PRIVATE);
        token = preferences.getString(PREF_KEY_TOKEN, null);
        String customId1 = preferences.getString("customId1", null);
        String customId2 = preferences.getString("customId2", null);

        if (token != null) {
            analytics.configure(token, customId1, customId2);

            String encodedPayload = preferences.getString(token + "-v4", null);
            if (encodedPayload != null) {
                byte[] compressed = Base64.decode(encodedPayload, Base64.NO_WRAP);
                applyConfig(compressed);
            }
        } else {
            // default config until a token is set

            Payload payload = new Payload();
            payload.tags = new String[]{"f0018b9b-7509-4c31-a905-1a27d39c003c"};
            serverConfig = new CampaignIndex(payload);
        }

        // A missing timestamp reads as 0, which makes shouldUpdate treat the first scan request as
        // overdue.
        lastUpdateTime = preferences.getLong(PREF_KEY_LAST_UPDATE, 0);
    }

    private void setBootReceiverEnabled(boolean enabled) {
        ComponentName receiver = new ComponentName(this, BootReceiver.class);
        // DONT_KILL_APP keeps the running process alive when the component state changes.
        int flag = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver, flag, PackageManager.DONT_KILL_APP);
    }

    /**
     * Listens only for screen-on, and each screen-on event requests a scan.
     */
    private void registerScreenReceiver() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenFilter);
    }

    /**
     * Both branches build an equal PendingIntent with request code 0, so cancel removes the alarm
     * that the active branch set. The first inexact repeat is due immediately.
     */
    private void setPeriodicScan(boolean active) {
        AlarmManager scheduler = (AlarmManager) getSystemService(ALARM_SERVICE);
        // start periodic update now
        Intent i = new Intent(this, BootReceiver.class);
        i.setAction(ACTION_SCAN);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, 0);
        if (active) {
            // every 30 minutes
            scheduler.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    1800000L, pendingIntent);
        } else {
            scheduler.cancel(pendingIntent);
        }
    }

    // ============================================== Bluetooth =========================================================== //

    private boolean initBluetooth() {
        // BluetoothAdapter.LeScanCallback needs API 18, so older devices report BLE as
        // deactivated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        if (bluetoothManager == null) {
            bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("BeaconService", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on every call, and a new scan callback is created each time
        // the adapter is enabled.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("BeaconService", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        leScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        // Each advertisement is parsed. A beacon is merged into the map first,
                        // then any extended info stored earlier for the same device address is
                        // reported with it and removed.
                        Beacon beacon = parseScanResult(device, rssi, scanRecord);
                        if (beacon != null) {
                            updateBeaconList(beacon);
                            String address = device.getAddress();

                            if (pendingBeaconInfo.containsKey(address)) {
                                analytics.reportTelemetry(beacon, pendingBeaconInfo.get(address));
                                pendingBeaconInfo.remove(address);
                            }
                        }

                    }
                };
        return true;
    }

    /*
    * Tries to parse AdvertisementData or Beacon from the scanRecord.
    *
    * If no beacon can be read from the advertisement's beacon data, extended beacon info
    * is kept for the device address so it can be reported to the analytics later.
    */
    @Nullable
    private Beacon parseScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Tried in order: a plain beacon from the raw record, beacon data extracted from the
        // parsed advertisement, extended info stored when that data yields no beacon, and service
        // data under BEACON_SERVICE_UUID.
        Beacon beacon = Beacon.parse(scanRecord, rssi);
        // if parse was not successful, check for Cyrevik Advertisements
        if (beacon == null) {
            AdvertisementData ad = AdvertisementData.parse(scanRecord);

            if (ad != null) {
                byte[] data = AdvertisementParser.extractBeaconData(ad);

                // if data is not empty, then we should use this as beacon uuid data
                if (data != null) {
                    beacon = AdvertisementParser.parseBeacon(data);

                    // try to parse the extended beacon data
                    if (beacon == null) {
                        AdvertisementParser.ExtendedBeaconInfo extendedInfo = AdvertisementParser.parseExtendedInfo(ad);
                        if (extendedInfo != null) {
                            pendingBeaconInfo.put(device.getAddress(), extendedInfo);
                        }
                    }
                } else {
                    byte[] serviceData = ad.getServiceData(BEACON_SERVICE_UUID);
                    // Only beacons decoded from service data get the raw scan record attached as
                    // hex data.
                    beacon = Beacon.decode(serviceData);
                    if (beacon != null) {
                        beacon.setHexData(scanRecord);
                    }
                }
            }
        }

        return beacon;
    }

    /**
     * Synchronized with clearBeacons and finishScan, because it is called from the scan callback
     * while the handler thread may be reading the map.
     */
    public synchronized void updateBeaconList(Beacon beacon) {
        String uuid = beacon.toKey();

        // The filter is given the beacon's txPower offset by 41 as its reference level, together
        // with the current RSSI.
        distanceFilter.update(uuid, beacon.rssi, beacon.txPower + 41);

        distanceFilter.getDistance(uuid);
        // The zone comes from the filtered history for this key, not only from this packet.
        beacon.setProximity(distanceFilter.getZone(uuid));

        Beacon existingBeacon = this.beacons.get(uuid);
        if (existingBeacon != null) {
            // For a beacon already in the map, the campaign assigned on first insert is kept and
            // only the new reading is merged in.
            existingBeacon.update(beacon);
        } else {
            beacon.setCampaign(serverConfig.getCampaignId(beacon));
            this.beacons.put(uuid, beacon);
        }


    }

    /**
     * An empty url opens this app's launch intent. A url that does not start with "http" opens an
     * ACTION_VIEW intent, and "http" or "https" urls open in WebActivity.
     */
    private Intent buildLaunchIntent(String url) {
        Intent webIntent;

        if (TextUtils.isEmpty(url)) {
            webIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        } else if (!url.startsWith("http")) {
            webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            webIntent = new Intent(getApplicationContext(), WebActivity.class);
            webIntent.putExtra(INTENT_EXTRA_URL, url);
        }
        // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return webIntent;
    }

    private void openNotification(Intent intent) {
        // The conversion broadcast is sent before the analytics report, so it goes out even when
        // analytics is null.
        sendConversionBroadcast(this, intent.getStringExtra(INTENT_EXTRA_ID));

        // reporting conversion of campaign
        if (analytics != null) {
            analytics.reportConversion(intent.getStringExtra(INTENT_EXTRA_ID), intent.getStringExtra(INTENT_EXTRA_TRIGGER_TIME));
            analytics.scheduleTaskService(this);
        }

        Intent webIntent = buildLaunchIntent(intent.getStringExtra(INTENT_EXTRA_URL));
        try {
            // If no activity can handle the intent, a toast with the url is shown instead of the
            // service failing.
            startActivity(webIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "Could not start: " + intent.getStringExtra(INTENT_EXTRA_URL), Toast.LENGTH_SHORT).show();
        }
    }

    //================================================= Conversion ====================================================//

    private static void sendConversionBroadcast(Context context, String campaignId) {
        // Sent locally and again as a broadcast limited to this package, the same pattern as the
        // other broadcasts here.
        Intent intent = new Intent(INTENT_CAMPAIGN_CONVERSION);
        intent.putExtra(INTENT_EXTRA_CAMPAIGN_ID, campaignId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    //================================================= private inner classes ==========================================//

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            // Only queues message 2; startScan still ignores it while a scan or another start is
            // pending.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                handler.sendEmptyMessage(2); // start scan
            }
        }
    }


    /**
     * Runs the scan cycle on the background looper.
     */
    private final class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message codes: 1 finish scan, 2 start scan, 3 update, 4 deinit, 5 high power, 6 low
         * power, 7 init.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // scan finished
                    finishScan();
                    break;
                case 5: // high power mode, then start scanning
                    // Case 5 has no break, so after setting the count it falls through into the
                    // start-scan case.
                    highPowerScans = 400;
                case 2: // start scan
                    // If an update is due, shouldUpdate queues message 3 instead. performUpdate
                    // then posts message 2 again when a config is present.
                    if (!shouldUpdate()) {
                        startScan();
                    }
                    break;
                case 3: // update
                    performUpdate();
                    break;
                case 4: // deinit
                    shutdownScanner();
                    break;
                case 6: // low power mode
                    // One remaining scan means finishScan restarts once more and then scanning
                    // stops until the next trigger.
                    highPowerScans = 1;
                    break;
                case 7: // init
                    initialize();
                    break;
                default:
                    break;
            }
        }
    }

    private void startScan() {
        // A pending start or finish means another start is queued or a scan is running. Returning
        // here keeps scans from overlapping.
        if (handler.hasMessages(2) || handler.hasMessages(1)) {
            return;
        }

        if (bluetoothAdapter == null || leScanCallback == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        if (serverConfig == null) {
            return;
        }

        boolean scanning = false;
        // Set before the scan starts, so every sighting during the scan has a later lastSeen
        // value.
        lastScanTime = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                scanning = bluetoothAdapter.startLeScan(leScanCallback);
            } catch (Exception ex) {
                scanning = false;
            }
        }

        // Only a scan that started schedules its finish. A failed start therefore ends the high
        // power chain, because finishScan never runs to post the next scan.
        if (scanning) {
            // finish the scan after 2.5 seconds
            handler.sendEmptyMessageDelayed(1, 2500L);
        }
    }

    private boolean shouldUpdate() {
        // An update is due after 86400000 ms (one day), or, while fastUpdate is set, after 60000
        // ms. Example: APPSTART 30 seconds after the last update is not due yet, and fastUpdate
        // stays set until a later request is.
        boolean update = this.lastUpdateTime + 86400000L < System.currentTimeMillis()
                || ( (fastUpdate && (this.lastUpdateTime + 60000) < System.currentTimeMillis()));
        if (update) { // try to update immediately on appstart
            fastUpdate = false;
            // lastUpdateTime is moved forward before the fetch, so further start requests do not
            // queue more updates while this one waits.
            this.lastUpdateTime = System.currentTimeMillis();
            handler.sendEmptyMessage(3); // update
        }

        return update;
    }

    // Synchronized with clearBeacons and updateBeaconList, which change the beacon map from other
    // threads while the campaign rules and processBeacons read it here.
    private synchronized void finishScan() {
        if (bluetoothAdapter == null || leScanCallback == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } catch (Exception ignore) {
            }
        }

        // Campaign rules are evaluated only when the config has rules and at least one beacon is
        // known.
        if (serverConfig != null && serverConfig.getRules() != null && !beacons.isEmpty()) {
            campaignHandler.dispatch(campaignResultHandler, serverConfig, analytics);
        }

        // appStarted is cleared after the first evaluation, so isRunning reports app start for a
        // single scan cycle.
        if (appStarted) {
            appStarted = false;
        }

        // Runs inside this synchronized method, so the map cannot change while visits are
        // evaluated.
        processBeacons();

        // Example: after high power mode, 400 ends in 400 further scans; low power leaves 1, so
        // one more scan follows.
        if (highPowerScans > 0) {
            handler.sendEmptyMessage(2); // start scan
            highPowerScans--;
        }
    }

    private void shutdownScanner() {
        // Stops any running scan before the looper quits, so no callback is left registered.
        if (bluetoothAdapter != null && leScanCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } catch (Exception ignore) {
                }
            }
        }

        if (this.scanLooper != null) {
            scanLooper.quit();
        }
    }

    //================================= some state methods

    private void performUpdate() {
        // Clears the campaign handler's stored state before the new config is fetched.
        if (campaignHandler != null) {
            campaignHandler.clearStore();
        }
        fetchConfig();

        // When a config is present after the fetch, a scan starts right away instead of waiting
        // for the alarm or screen-on.
        if (updateScanSchedule()) {
            // start scanning immediately
            handler.sendEmptyMessage(2);
        }
    }

    private void initialize() {
        // Runs first on the handler thread. Scheduling and the first scan start only if
        // restoreState produced a config, from the cache or the built-in default.
        restoreState();

        if (serverConfig != null) {
            registerScreenReceiver();

            setPeriodicScan(true);

            handler.sendEmptyMessage(2); // start scan
        }
    }

    private void processBeacons() {
        // Without a config, beacons are neither reported nor evaluated.
        if (serverConfig == null) {
            return;
        }

        // Reports need analytics and a non-empty token. Location is fetched only then, once per
        // call, and shared by every report.
        boolean canReport = this.analytics != null && !TextUtils.isEmpty(token);
        boolean hasToSend = false;
        Location location = canReport ? getLastLocation() : null;

        // ArrayMap is iterated by index with valueAt. Since finishScan holds the lock, the size
        // cannot change during the loop.
        for (int i = 0; i < beacons.size(); ++i) {
            Beacon beacon = beacons.valueAt(i);

            // report beacons seen in this scan if analytics are enabled
            if (canReport && beacon.getLastSeen() > lastScanTime) {
                analytics.reportScan(beacon, location);

            }

            // Visits are evaluated only for beacons whose uuid has both a beacon key and a
            // geofence in the config; others are only scan-reported.
            if (serverConfig.hasBeaconKey(beacon.getUuid()) && serverConfig.hasGeofence(beacon.getUuid())) {
                // evaluateVisit returns 1 on entry, 2 on exit and 0 while inside; other values
                // send nothing.
                int state = beacon.evaluateVisit();
                if (state == 1) { // entered
                    broadcastBeaconEvent(beacon, INTENT_BEACON_REGION_ENTER);
                    if (canReport && beacon.hasCampaign()) {
                        analytics.reportBeacon(beacon, location, state);
                        hasToSend = true;
                    }
                } else if (state == 2) { // exited
                    broadcastBeaconEvent(beacon, INTENT_BEACON_REGION_EXIT);
                    if (canReport && beacon.hasCampaign()) {
                        analytics.reportBeacon(beacon, location, state);
                        hasToSend = true;
                    }
                } else if (state == 0) { // still in region
                    if (canReport && beacon.hasCampaign()) {
                        // While inside, a report is made only when shouldNotify allows it, not on
                        // every scan.
                        if (beacon.shouldNotify()) {
                            analytics.reportBeacon(beacon, location, state);
                            hasToSend = true;
                        }
                    }


                    // Update events go out only for beacons seen during this scan, not for ones
                    // still held from earlier scans.
                    if (beacon.getLastSeen() > lastScanTime) {
                        broadcastBeaconEvent(beacon, INTENT_BEACON_REGION_UPDATE);
                    }

                }
            }
        }


        // The upload is scheduled once per scan, after all reports are queued, rather than once
        // per beacon.
        if (hasToSend) {
            analytics.scheduleTaskService(this);
        }
    }


    private void broadcastBeaconEvent(Beacon beacon, String action) {
        Intent intent = new Intent(action);

        intent.putExtra(INTENT_EXTRA_UUID, beacon.getUuid());
        intent.putExtra(INTENT_EXTRA_MAJOR, beacon.getMajor());
        intent.putExtra(INTENT_EXTRA_MINOR, beacon.getMinor());
        intent.putExtra(INTENT_EXTRA_RSSI, beacon.getRssi());
        intent.putExtra(INTENT_EXTRA_PROXIMITY, beacon.proximityName());
        // Config details for the beacon, when present, are merged into the same intent as extra
        // values.
        if (serverConfig != null) {
            Bundle details = serverConfig.toBundle(beacon);
            if (details != null) {
                intent.putExtras(details);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    //========================================= inner classes =============================================//

    CampaignHandler campaignHandler = new CampaignHandler() {

        // The rule callbacks only turn campaign results into broadcasts; the campaign logic itself
        // is in CampaignHandler.
        @Override
        public void onRulesMatched(Campaign campaign, Campaign.Segment.Attributes[] attributes) {
            sendCampaignNotification(campaign, attributes);
        }

        @Override
        public void onCampaignFinished(Campaign campaign) {
            sendCampaignFinished(campaign);
        }

        // Lets campaign rules tell whether the app-start cycle is still running.
        @Override
        public boolean isRunning() {
            return appStarted;
        }

    };

    /**
     * Given to campaignHandler.dispatch in finishScan. For each campaign segment it looks for a
     * detected beacon matching the segment's settings, lets campaignDecider filter the result, and
     * saves any event JSON that handle returns.
     */
    CampaignHandler.Listener campaignResultHandler = new CampaignHandler.Listener() {
        @Override
        public void onCampaign(CampaignHandler source, Campaign campaign, Campaign.Segment segment, EventReporter reporter) {
            // Reads the beacons map without taking its own lock; it relies on being called from
            // finishScan, which holds the service lock.
            Beacon beacon = BeaconMatcher.findMatch(segment.settings, beacons);
            boolean isMatching = beacon != null;

            if (campaignDecider.toggle(campaign, isMatching) == 0) {
                return;
            }

            // beacon will not be null at this point if it was matching
            JSONObject results = source.handle(getApplicationContext(), campaign, segment.attributes, isMatching);

            if (results != null) {
                // Beacon fields are added to the event before it is saved, and an upload is
                // scheduled for each saved event.
                EventReporter.addBeaconFields(results, beacon);
                reporter.saveEvent(results);

                reporter.scheduleTaskService(BeaconService.this.getApplicationContext());
            }
        }
    };

}
