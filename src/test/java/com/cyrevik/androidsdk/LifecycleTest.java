package com.cyrevik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyrevik.androidsdk.activity.ActivityStorage;
import com.cyrevik.androidsdk.activity.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Covers the three scan triggers (the alarm, boot completion and screen-on) and the teardown that
 * removes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends SdkTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    private int bootReceiverState() {
        return host.app.getPackageManager().getComponentEnabledSetting(new ComponentName(host.app, BootReceiver.class));
    }

    private void startWithConfig() {
        // Config must be served before init; a token without one leaves the service idle, as
        // ScanTest shows.
        serve("lifecycle-token", payload("tag"));
        Cyrevik.init(host.app, "lifecycle-token");
        host.passScanCycles(1);
    }

    @Test
    public void alarmBootAndScreenOnStartScans() {
        startWithConfig();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // 1800000 ms is 30 minutes between alarm-driven scans.
        assertEquals(1800000L, alarm.interval);
        assertEquals(BeaconService.ACTION_SCAN, shadowOf(alarm.operation).getSavedIntent().getAction());
        // The alarm's intent is addressed to BootReceiver, which must exist and be enabled for the
        // alarm to work.
        assertEquals(BootReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Without a trigger, a scan stops once its cycle has passed.
        host.passScanCycles(1);
        assertFalse(scanning());

        alarms().fireAlarm(alarm);
        host.runScanThread(Duration.ZERO);
        assertTrue(scanning());
        host.passScanCycles(1);
        assertFalse(scanning());

        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.runScanThread(Duration.ZERO);
        assertTrue(scanning());
        host.passScanCycles(1);

        // The broadcast is limited to this app's package.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        host.runScanThread(Duration.ZERO);
        assertTrue(scanning());
    }

    @Test
    public void terminateStopsEverything() {
        startWithConfig();
        BeaconService.terminate(host.app);
        // Lets the terminate request be handled before its effects are checked.
        host.run();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(host.service(BeaconService.class));
    }

    @Test
    public void activityTrackerStateOutlivesTheService() {
        startWithConfig();
        Robolectric.buildActivity(Activity.class).setup();
        long resumed = tracker().getState();
        assertTrue(resumed > 0);

        // The tracker's state is written through ActivityStorage, so a new service instance starts
        // from it.
        host.destroy(BeaconService.class);
        assertEquals(resumed, new ActivityStorage(host.app).load());
        BeaconService.update(host.app);
        host.run();
        assertEquals(resumed, tracker().getState());
    }

    private ActivityTracker tracker() {
        // Reads a private field by name, so renaming activityTracker breaks this test.
        return ReflectionHelpers.getField(host.service(BeaconService.class), "activityTracker");
    }
}
