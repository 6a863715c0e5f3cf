/*
 * Runs in the background to scan for BLE beacons, match them to campaigns from a downloaded
 * config, show notifications and record events through BeaconReporter. Static helpers send service
 * intents, and onStartCommand maps their actions to numbered messages for a ScanHandler on its own
 * looper thread. State lives in one SharedPreferences file: the token, the config text stored
 * under the token's value, the last update time, and each campaign's last-shown time. onCreate
 * must load that state before scanning, and a five-minute alarm sends ACTION_SCAN through
 * BootReceiver. updateBeaconList fills the beacon map that scan reporting and campaign selection
 * read.
 */
package com.cyrevik.androidsdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyrevik.androidsdk.utils.ActionReceiver;
import com.cyrevik.androidsdk.utils.LocalBroadcaster;
import com.cyrevik.androidsdk.utils.NetworkUtils;
import com.cyrevik.androidsdk.utils.ScheduleChecker;

import java.util.HashMap;

public class BeaconService extends BaseService {

    /**
     * Name of the preferences file; campaign ids and the token value are also used as keys in it,
     * next to "token" and "date".
     */
    public static final String PREF_BEACONSERVICE_DATA = "beaconservice_data";
    public static final String PREF_KEY_TOKEN = "token";
    public static final String PREF_KEY_LAST_UPDATE = "date";

    /**
     * ACTION_SCAN is also the action of the repeating alarm intent sent to BootReceiver.
     */
    public static final String ACTION_SCAN = "com.cyrevik.androidsdk.SCAN";
    public static final String ACTION_HIGH_POWER_MODE = "com.cyrevik.androidsdk.HIGH_POWER_MODE";
    public static final String ACTION_LOW_POWER_MODE = "com.cyrevik.androidsdk.LOW_POWER_MODE";
    public static final String ACTION_UPDATE = "com.cyrevik.androidsdk.UPDATE";
    public static final String ACTION_START_RANGING = "com.cyrevik.androidsdk.START_RANGING";
    public static final String ACTION_APPSTART = "com.cyrevik.androidsdk.APPSTART";

    /**
     * Looper of the "BeaconScanning" thread; it stays null when onCreate returns before creating
     * the thread.
     */
    Looper scanLooper;
    /**
     * Null until a config is parsed; scanning, ranging resets and scan receiver setup all return
     * early while it is null.
     */
    BeaconConfig config;

    long lastScanTime;
    /**
     * Set when a config download succeeds or fails, reset to 0 in memory by saveToken, and loaded
     * from "date" in loadState.
     */
    long lastUpdateTime;

    LeScanCallback leScanCallback;
    BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    /**
     * Stays null whenever onCreate returned early; onStartCommand then only syncs and stops.
     */
    ScanHandler scanHandler;
    private BroadcastReceiver screenReceiver;

    /**
     * One of the BLE_STATE_* values, computed once in onCreate and sent as "ble" in the appstart
     * event.
     */
    private int bleState;
    private String token;

    /**
     * Starts the service with ACTION_APPSTART and the token extra; the application context keeps
     * the intent independent of the calling activity.
     */
    public static void init(Context context, String token) {
        Intent service = new Intent(context.getApplicationContext(), BeaconService.class);
        service.setAction(ACTION_APPSTART);
        service.putExtra(PREF_KEY_TOKEN, token);
        context.getApplicationContext().startService(service);
    }

    public static void update(Context context) {
        Intent service = new Intent(context.getApplicationContext(), BeaconService.class);
        service.setAction(ACTION_UPDATE);
        context.getApplicationContext().startService(service);
    }

    /**
     * Registers for both the notification and update local broadcasts, then switches the service
     * to high power mode; unregisterReceiver switches back to low power. Each call sends its mode
     * intent no matter how many receivers are registered.
     */
    public static void registerReceiver(Context context, ActionReceiver receiver) {
        IntentFilter filter = new IntentFilter("com.cyrevik.NOTIFICATION");
        filter.addAction("com.cyrevik.UPDATE");
        LocalBroadcaster.getInstance(context.getApplicationContext()).register(receiver, filter);

        startHighPowerMode(context.getApplicationContext());
    }

    public static void unregisterReceiver(Context context, ActionReceiver receiver) {
        LocalBroadcaster.getInstance(context.getApplicationContext()).unregister(receiver);

        startLowPowerMode(context.getApplicationContext());
    }

    /**
     * Mapped by onStartCommand to handler message 5; startLowPowerMode maps to message 6.
     */
    private static void startHighPowerMode(Context applicationContext) {
        Intent service = new Intent(applicationContext, BeaconService.class);
        service.setAction(ACTION_HIGH_POWER_MODE);
        applicationContext.startService(service);
    }

    private static void startLowPowerMode(Context applicationContext) {
        Intent service = new Intent(applicationContext, BeaconService.class);
        service.setAction(ACTION_LOW_POWER_MODE);
        applicationContext.startService(service);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The reporter is created before the BLE check so onStartCommand can still report the app
        // start and sync even when scanning is never set up.
        reporter = new BeaconReporter(this);

        bleState = getBleState();
        // Without the BLE system feature, the service stops and the boot receiver is left as it
        // was.
        if (bleState == BLE_STATE_UNAVAILABLE) {
            stopSelf();
            return;
        }

        // Enabled whenever BLE hardware exists, including when Bluetooth is switched off.
        setBootReceiverEnabled(true);

        // With Bluetooth off, no state is loaded and no handler is made, so scanHandler stays
        // null.
        if (bleState == BLE_STATE_DEACTIVATED)
            return;

        // This must run before the config check below, because it may parse the saved config text.
        loadState();

        HandlerThread scanThread = new HandlerThread("BeaconScanning",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        scanThread.start();

        scanLooper = scanThread.getLooper();
        scanHandler = new ScanHandler(this, scanLooper);

        // With a saved config, the screen-on receiver and alarm start right away; otherwise
        // syncScanReceiver starts them once a config arrives.
        if (config != null) {
            registerScreenReceiver();
            scheduleScan(true);
        }

        // Without fine location permission, locationManager stays null, getLastLocation returns
        // null, and scan events carry no "g" object.
        if (hasLocationPermission()) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private boolean hasLocationPermission() {
        return checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * initBluetooth returns false when there is no BluetoothManager, no adapter, or the adapter is
     * disabled, and all three give BLE_STATE_DEACTIVATED.
     */
    private int getBleState() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return BLE_STATE_UNAVAILABLE;

        if (!initBluetooth())
            return BLE_STATE_DEACTIVATED;

        return BLE_STATE_ACTIVE;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart of the sticky service; returning not sticky
        // stops further restarts with a null intent.
        if (intent == null)
            return START_NOT_STICKY;

        String action = intent.getAction();

        boolean tokenChanged = false;

        // A token extra that differs from the in-memory token is saved at once, and the change
        // later triggers message 3, the same message as ACTION_UPDATE.
        if (intent.hasExtra(PREF_KEY_TOKEN)) {
            String newToken = intent.getStringExtra(PREF_KEY_TOKEN);
            if (!newToken.equals(token)) {
                saveToken(newToken);
                tokenChanged = true;
            }
        }

        // The app start is recorded before the handler check, so it is stored even when BLE
        // scanning is not running.
        if (action != null && action.equals(ACTION_APPSTART)) {
            reporter.reportAppStart(bleState, 0);
            appStarted = true;
        }

        // With no handler, only the pending events are uploaded and the service stops.
        if (scanHandler == null) {
            reporter.sync(this, token);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (tokenChanged) {
            scanHandler.sendEmptyMessage(3);
        }

        // ACTION_APPSTART and unknown actions send no message. ACTION_START_RANGING is handled on
        // the calling thread. An update intent that also changes the token sends message 3 twice.
        if (action != null) {
            switch (action) {
                case ACTION_SCAN:
                    scanHandler.sendEmptyMessage(2);
                    break;
                case ACTION_UPDATE:
                    scanHandler.sendEmptyMessage(3);
                    break;
                case ACTION_START_RANGING:
                    resetRanging();
                    break;
                case ACTION_HIGH_POWER_MODE:
                    scanHandler.sendEmptyMessage(5);
                    break;
                case ACTION_LOW_POWER_MODE:
                    scanHandler.sendEmptyMessage(6);
                    break;
            }
        }
        return START_STICKY;
    }

    /**
     * Clears the last beacon of the first trigger's region for each service, so the next selection
     * starts without one; does nothing without a config.
     */
    private void resetRanging() {
        if (config == null) {
            return;
        }
        for (ServiceEntry e : config.getServices()) {
            if (e.getTriggers().length != 0) {
                e.getTriggers()[0].getRegion().setLastBeacon(null);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (scanHandler != null) {
            // Message 4 is posted before the screen receiver is removed; the handler thread
            // handles it after this method returns.
            scanHandler.sendEmptyMessage(4);
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * Reports scans first, then processes each service that is inside its schedule, then clears
     * appStarted. Because of that, the state-1 broadcast in processCampaign can happen only in the
     * first pass after an app start.
     */
    final void scanCampaigns() {
        if (config == null) {
            return;
        }
        reportBeacons();

        for (ServiceEntry e : config.getServices()) {
            if (!ScheduleChecker.isWithinSchedule(e))
                continue;
            processCampaign(e);
        }
        if (appStarted) {
            appStarted = false;
        }
    }

    private void reportBeacons() {
        if (reporter == null) return;
        // One location is read per pass and shared by every scan event in that pass.
        Location location = getLastLocation();
        for (Beacon beacon : beacons.values()) {
            // Only beacons seen since lastScanTime are reported; lastScanTime is never changed in
            // this class.
            if (beacon.getLastSeen() > lastScanTime) {
                reporter.reportScan(beacon, location);
            }
        }
    }

    private Location getLastLocation() {
        if (locationManager == null) return null;
        // The passive provider returns the last fix that any source produced, without asking for a
        // new one.
        return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

    /**
     * Only the first trigger of a service is used. The region's state for the chosen beacon
     * decides the outcome. With state 2, a notification is shown, reported with the screen-on flag
     * and synced at once only if the campaign has expired. With state 3, an exit broadcast is
     * sent. With state 1, an enter broadcast is sent only during the first pass after an app
     * start.
     */
    private void processCampaign(ServiceEntry e) {
        if (e.getTriggers().length == 0) {
            return;
        }
        Trigger trigger = e.getTriggers()[0];
        BeaconRegion region = trigger.getRegion();

        boolean beaconPassed = false;
        Beacon selectedBeacon = BeaconSelector.selectBest(region, beacons);
        int state = region.updateState(selectedBeacon);
        if (2 == state) {
            if (e.isExpired()) {
                beaconPassed = shouldShowCampaign(e, trigger);
                if (beaconPassed) {
                    if (reporter != null) {
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        boolean screenOn = powerManager.isScreenOn();
                        reporter.reportNotification(e.getId(), selectedBeacon, screenOn);
                        reporter.sync(this, token);
                    }
                }
            }
            // This is set for every state 2, so the enter broadcast is sent even when the campaign
            // has not expired and no notification was shown.
            beaconPassed = true;
        } else if (3 == state) {
            broadcastEvent(e);
        } else if (1 == state && appStarted) {
            beaconPassed = true;
        }

        if (beaconPassed) {
            broadcastNotification(e, trigger);
        }
    }

    /**
     * The campaign is marked shown before the actions are checked, so a trigger with no actions
     * still restarts its expiry window and returns false, and nothing is reported.
     */
    private boolean shouldShowCampaign(ServiceEntry e, Trigger t) {
        markCampaignShown(e);
        NotificationPayload[] payloads = t.getActions();
        if (payloads.length != 0) {
            showNotification(payloads[0]);
            return true;
        }
        return false;
    }

    private void broadcastEvent(ServiceEntry e) {
        Intent intent = new Intent("com.cyrevik.NOTIFICATION");
        // The exit broadcast carries only the type and the campaign id, with no action data.
        intent.putExtra("_type", ActionReceiver.REGION_EXIT);
        intent.putExtra("campaignId", e.getId());
        LocalBroadcaster.getInstance(this).send(intent);
    }

    private void broadcastNotification(ServiceEntry e, Trigger t) {
        NotificationPayload[] payloads = t.getActions();
        Intent intent = new Intent("com.cyrevik.NOTIFICATION");
        intent.putExtra("_type", ActionReceiver.REGION_ENTER);
        intent.putExtra("campaignId", e.getId());
        // Only the first action's data is added; a trigger with an empty action list adds none.
        if (payloads.length != 0) {
            // These extras are added after the fixed ones, so a data key named "_type" or
            // "campaignId" replaces them.
            intent.putExtras(payloads[0].data);
        }
        LocalBroadcaster.getInstance(this).send(intent);
    }

    private void showNotification(NotificationPayload p) {
        // The title is the app label; missing "text" or "target_url" keys read as null, and a null
        // URL leads to the app's launch intent.
        postNotification(getAppName(), p.data.getString("text"), p.data.getString("target_url"));
    }

    private String getAppName() {
        PackageManager pm = this.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(getApplicationContext().getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // Falls back to "???" when the app's own package info cannot be read.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "???");
    }

    /**
     * Queues an upload of pending events and then downloads the config for the current token. On
     * success the raw text is saved before parsing, so text that fails to parse still replaces the
     * stored copy while the old in-memory config stays. On failure only the update time is
     * recorded. The update broadcast is sent in both cases.
     */
    final void fetchConfig() {
        reporter.sync(this, token);
        String configText = NetworkUtils.download(this, "https://api.cyrevik.com/v2/configs/" + token);
        if (configText != null) {
            saveConfig(configText);
            loadConfig(configText);
        } else {
            saveUpdateTime();
        }
        Intent intent = new Intent("com.cyrevik.UPDATE");
        LocalBroadcaster.getInstance(this).send(intent);
    }

    /**
     * Brings the screen receiver and alarm in line with whether a config exists, and returns that
     * answer. A non-null screenReceiver marks the alarm as set, which prevents a second
     * registration.
     */
    final boolean syncScanReceiver() {
        if (config != null) {
            if (screenReceiver == null) {
                registerScreenReceiver();
                scheduleScan(true);
            }
            return true;
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
            scheduleScan(false);
        }
        return false;
    }

    private void loadConfig(String text) {
        // When parsing returns null, the current config stays in place.
        BeaconConfig newConfig = BeaconConfig.parse(text);
        if (newConfig == null)
            return;
        SharedPreferences sp = getSharedPreferences(PREF_BEACONSERVICE_DATA, Context.MODE_PRIVATE);
        // Expiry is recomputed from each campaign's stored last-shown time, which is 0 for a
        // campaign never shown. The new objects replace the old ones entirely, so region state
        // held in the old config is dropped.
        for (ServiceEntry se : newConfig.getServices()) {
            long lastTime = sp.getLong(se.getId(), 0);
            se.computeExpiry(lastTime);
        }
        config = newConfig;
    }

    /**
     * The expiry is restarted from now, and the same time is committed under the campaign id so
     * that loadConfig can restore it after a restart.
     */
    private void markCampaignShown(ServiceEntry entry) {
        long currentTime = System.currentTimeMillis();
        entry.computeExpiry(currentTime);
        SharedPreferences sp = getSharedPreferences(PREF_BEACONSERVICE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putLong(entry.getId(), currentTime);
        e.commit();
    }

    private void saveConfig(String text) {
        SharedPreferences sp = getSharedPreferences(PREF_BEACONSERVICE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        lastUpdateTime = System.currentTimeMillis();
        e.putLong(PREF_KEY_LAST_UPDATE, lastUpdateTime);
        // The config text is keyed by the token value itself, so each token keeps its own text,
        // and loadState looks it up the same way.
        e.putString(token, text);
        e.commit();
    }

    private void saveUpdateTime() {
        SharedPreferences sp = getSharedPreferences(PREF_BEACONSERVICE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        lastUpdateTime = System.currentTimeMillis();
        e.putLong(PREF_KEY_LAST_UPDATE, lastUpdateTime);
        e.commit();
    }

    private void saveToken(String t) {
        token = t;
        // Only the in-memory time is reset; the stored "date" value is left unchanged.
        lastUpdateTime = 0;
        SharedPreferences sp = getSharedPreferences(PREF_BEACONSERVICE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(PREF_KEY_TOKEN, token);
        e.commit();
    }

    private void loadState() {
        SharedPreferences sp = getSharedPreferences(PREF_BEACONSERVICE_DATA, Context.MODE_PRIVATE);
        token = sp.getString(PREF_KEY_TOKEN, null);
        if (token != null) {
            String text = sp.getString(token, null);
            if (text != null) {
                loadConfig(text);
            }
        }
        // The update time is read even when no token or config was found.
        lastUpdateTime = sp.getLong(PREF_KEY_LAST_UPDATE, 0);
    }

    private void setBootReceiverEnabled(boolean enabled) {
        ComponentName receiver = new ComponentName(this, BootReceiver.class);
        int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = getPackageManager();
        // DONT_KILL_APP keeps the app process running while the component state changes.
        pm.setComponentEnabledSetting(receiver, newState, PackageManager.DONT_KILL_APP);
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenOnReceiver(this);
        // Registered for screen-on only; it is removed in onDestroy or by syncScanReceiver.
        registerReceiver(screenReceiver, filter);
    }

    /**
     * The PendingIntent is built the same way on each call, with request code 0 and the same
     * intent, so cancel matches the alarm set earlier and setting it again replaces it. The first
     * alarm is due at the current time, and the inexact schedule lets the system batch it.
     */
    private void scheduleScan(boolean enabled) {
        AlarmManager am = ((AlarmManager) getSystemService(ALARM_SERVICE));
        Intent intent = new Intent(this, BootReceiver.class);
        intent.setAction(ACTION_SCAN);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        if (enabled) {
            // Schedule repeating alarm that triggers every 5 minutes.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    1000 * 60 * 5, alarmIntent);
        } else {
            am.cancel(alarmIntent);
        }
    }

    /**
     * The manager is cached after the first success, but the adapter and its enabled state are
     * checked again on every call.
     */
    private boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("BeaconService", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("BeaconService", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }

        // The callback is created only when the adapter is enabled, so leScanCallback is null when
        // BLE is off.
        leScanCallback = new BeaconScanCallback(this);
        return true;
    }

    /**
     * A beacon with a known key updates the stored instance in place, so the map keeps its first
     * object; an unknown key adds the new beacon.
     */
    public void updateBeaconList(Beacon beacon) {
        String key = beacon.toKey();
        Beacon existing = beacons.get(beacon.toKey());

        if (existing != null) {
            existing.update(beacon);
        } else {
            beacons.put(key, beacon);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void postNotification(String appName, String text, String targetUrl) {
        Notification.Builder builder =
                new Notification.Builder(this)
                        .setContentTitle(appName)
                        .setSmallIcon(getNotificationIcon())
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentText(text)
                        .setAutoCancel(true);

        // Creates an expandable style showing the full text
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.bigText(text);
        builder.setStyle(bigTextStyle);

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0,
                createTargetIntent(targetUrl),
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(0, builder.build());
    }

    /**
     * Uses the app's own icon, and falls back to the SDK drawable only when the package lookup
     * throws.
     */
    private int getNotificationIcon() {
        int iconId;
        final PackageManager pm = getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            iconId = ai.icon;
        } catch (final PackageManager.NameNotFoundException e) {
            iconId = R.drawable.ic_stat_message;
        }
        return iconId;
    }

    /**
     * A null or empty target opens the app's launch activity. A value not starting with "http",
     * such as "tel:123", becomes an ACTION_VIEW intent. Anything starting with "http", including
     * https, opens WebActivity with a "url" extra.
     */
    private Intent createTargetIntent(String targetUrl) {
        if (TextUtils.isEmpty(targetUrl)) {
            return getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        }
        Intent intent;
        if (!targetUrl.startsWith("http")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
        } else {
            // target is a web page. Open WebActivity inside the app.
            intent = new Intent(getApplicationContext(), WebActivity.class);
            intent.putExtra("url", targetUrl);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The BLE state codes are compared in onCreate and sent in the appstart event's "ble" field.
     */
    public static final int BLE_STATE_UNAVAILABLE = 0;
    public static final int BLE_STATE_DEACTIVATED = 1;
    public static final int BLE_STATE_ACTIVE = 2;

    private BeaconReporter reporter;
    private LocationManager locationManager;

    /**
     * Keyed by Beacon.toKey(); entries are added or updated in place, and this class removes none
     * of them.
     */
    private HashMap<String, Beacon> beacons = new HashMap<>();

    /**
     * Set by an APPSTART intent and cleared at the end of the next scanCampaigns.
     */
    private boolean appStarted;
}
