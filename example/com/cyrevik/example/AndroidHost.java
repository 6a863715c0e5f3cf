package com.cyrevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays Android's part in Robolectric: creates and starts the services that the app asks for,
 * destroys the ones that stop, delivers what the main looper holds and runs the scan thread of
 * the beacon service.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The launcher activity that an app has (the SDK opens it). */
    public static final ComponentName LAUNCHER = new ComponentName("com.cyrevik.androidsdk", "com.cyrevik.app.MainActivity");
    /**
     * One controller per service class name, so a second start of a running service reuses the
     * same instance instead of creating another one.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start ids count up across all services, so the first delivered start gets 1 and each later
     * one gets the next number.
     */
    private int startId;

    /** Android's part for a device: BLE on, location granted, a device id and the app's launcher activity. */
    public void setUpDevice() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, filter);
    }

    /** Runs the main looper and every service start asked for, until nothing more is asked. */
    public void run() {
        ShadowApplication shadowApp = shadowOf(app);
        // The loop repeats because delivering a start or a destroy can post work that asks for
        // more starts. It ends only when nothing is waiting after the last idle.
        do {
            // Idling before draining lets posted work that calls startService run, so its intents
            // are in the queue below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                start(intent);
            }
            // The explicit iterator allows removing stopped services while walking the map.
            for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                }
            }
            // A second idle delivers what onStartCommand or onDestroy posted before the loop
            // condition checks for new starts.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowApp.peekNextStartedService() != null);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // The service class is loaded by the component's class name. A name that does not
                // resolve ends the run with IllegalStateException.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
            // what onCreate handed to the scan thread is done before the start is delivered
            idleScanThread(Duration.ZERO);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Stops a service as Android does when it ends it, so the next start creates a new one. */
    public void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
        // Running the scan thread after destroy lets its looper see the shutdown and the main
        // looper deliver the result.
        runScanThread(Duration.ZERO);
    }

    /** Lets the beacon service's scan thread run for the given time, then delivers what it sent. */
    public void runScanThread(Duration time) {
        run();
        idleScanThread(time);
        run();
    }

    private void idleScanThread(Duration time) {
        // The clock moves first, so idle runs every delayed message that falls due within the
        // given time.
        ShadowSystemClock.advanceBy(time);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only live threads named BeaconScanning are idled. A thread that has ended is
            // skipped.
            if (looper.getThread().getName().equals("BeaconScanning") && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // the looper of a destroyed service quit meanwhile
                }
            }
        }
    }

    /** Runs the scan thread with the clock moving in steps, so each delayed message runs in turn. */
    public void passScanCycles(int cycles) {
        for (int i = 0; i < cycles; i++) {
            // Each cycle advances 2500 ms, so passScanCycles(4) moves the clock 10 s in four
            // steps.
            runScanThread(Duration.ofMillis(2500));
        }
    }
}
