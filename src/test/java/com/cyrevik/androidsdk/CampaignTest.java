package com.cyrevik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.androidsdk.utils.ActionReceiver;
import com.cyrevik.example.AndroidHost;
import com.cyrevik.wire.Messages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each test serves one beacon config with campaigns, passes one scan cycle to apply it, then
 * reports a beacon sighting.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest extends SdkTestBase {

    /** An app that hands its context data to the SDK. */
    public static class TargetingApp extends Application implements BeaconServiceCallback {
        @Override
        public Map<String, ?> onHandleContextData() {
            Map<String, Object> data = new HashMap<>();
            data.put("age", 25);
            data.put("vip", true);
            return data;
        }
    }

    /** A campaign shown when the "entrance" beacon is in range. */
    private static Messages.Campaign beaconCampaign(String id, String url) {
        Messages.Campaign.Segment segment = segment("Hello from " + id, url);
        Messages.Campaign.Segment.Settings settings = new Messages.Campaign.Segment.Settings();
        settings.labels = new String[]{"entrance"};
        segment.settings = new Messages.Campaign.Segment.Settings[]{settings};
        return campaign(id, 60, segment);
    }

    private void start(Messages.Campaign... campaigns) {
        Messages.Payload payload = beaconConfig();
        payload.campaigns = campaigns;
        serve("campaign-token", payload);
        Cyrevik.init(host.app, "campaign-token");
        host.passScanCycles(1);
    }

    private void beaconSeen() {
        // Major 1 and minor 2 are the values the notification event must echo back.
        scan(iBeacon(UUID, 1, 2, -59), -60);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Notifications are tagged with the campaign ID, so the tags name the campaigns shown.
     */
    private Set<String> shownCampaigns() {
        Set<String> tags = new HashSet<>();
        for (android.service.notification.StatusBarNotification shown : notifications().getActiveNotifications()) {
            tags.add(shown.getTag());
        }
        return tags;
    }

    @Test
    public void matchingBeaconShowsCampaignUntilItIsGone() throws Exception {
        final List<Bundle> campaignNotifications = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                campaignNotifications.add(intent.getExtras());
            }
        }, new IntentFilter(BeaconService.INTENT_CAMPAIGN_NOTIFICATION));
        // Action type 1 marks a campaign match and 2 the beacon being gone, as the assertions
        // below use them.
        final List<Bundle> actions = new ArrayList<>();
        BeaconService.registerReceiver(host.app, new ActionReceiver() {
            @Override
            public void onAction(String action, int type, Bundle bundle) {
                if (INTENT_ACTION_NOTIFICATION.equals(action)) {
                    actions.add(bundle);
                }
            }
        });
        start(beaconCampaign("welcome", "https://shop.example/welcome"));

        beaconSeen();

        assertEquals(1, notifications().size());
        Notification notification = notifications().getNotification("welcome", 0);
        assertEquals(host.app.getPackageManager().getApplicationLabel(host.app.getApplicationInfo()).toString(),
                shadowOf(notification).getContentTitle().toString());
        assertEquals("Hello from welcome", shadowOf(notification).getContentText().toString());
        assertEquals("welcome", campaignNotifications.get(0).getString("CampaignID"));
        assertEquals("https://shop.example/welcome", campaignNotifications.get(0).getString("target_url"));
        assertEquals(1, actions.get(0).getInt("_type"));
        assertEquals("welcome", actions.get(0).getString("campaignId"));
        JSONObject event = events("notification").get(0);
        assertEquals("welcome", event.getString("cid"));
        assertEquals("entrance", event.getString("id"));
        assertEquals(UUID, event.getString("uuid"));
        assertEquals(1, event.getInt("major"));
        assertEquals(2, event.getInt("minor"));

        // gone: unseen for over 10 s, its visit state runs out after a few passes
        ageBeacons(11000);
        host.passScanCycles(5);
        assertEquals(2, actions.get(actions.size() - 1).getInt("_type"));

        ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // back in range: matched again on the pass after its visit state is renewed
        beaconSeen();
        host.passScanCycles(1);
        assertEquals(1, actions.get(actions.size() - 1).getInt("_type"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void aCampaignWithoutAttributesIsBroadcastWithoutNotification() {
        final List<Bundle> actions = new ArrayList<>();
        BeaconService.registerReceiver(host.app, new ActionReceiver() {
            @Override
            public void onAction(String action, int type, Bundle bundle) {
                actions.add(bundle);
            }
        });
        Messages.Campaign silent = beaconCampaign("silent", "");
        // With no attributes no notification is posted, but the match still reaches the action
        // receivers.
        silent.segments[0].attributes = new Messages.Campaign.Segment.Attributes[0];
        start(silent);

        beaconSeen();

        assertEquals("silent", actions.get(actions.size() - 1).getString("campaignId"));
        assertEquals(0, notifications().size());
    }

    private static Messages.Campaign targeted(String id, String expression) {
        Messages.Campaign campaign = beaconCampaign(id, "https://shop.example/" + id);
        campaign.record.audience = expression;
        return campaign;
    }

    @Test
    @Config(application = TargetingApp.class)
    public void contextDataAndScheduleDecideWhichCampaignsShow() {
        Messages.Campaign notToday = beaconCampaign("not-today", "");
        // DAY_OF_WEEK runs from 1 (Sunday) to 7; adding 5 mod 7 puts Monday at 0 and Sunday at 6,
        // e.g. (2 + 5) % 7 = 0.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        notToday.record.metrics.weekdays[today] = false;
        Messages.Campaign later = beaconCampaign("later", "");
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, 0 to 1439.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The window opens one to two hours from now, wrapped at 1440; at 23:30 (1410) it runs
        // from 30 to 90.
        later.record.metrics.startMinute = (minute + 60) % 1440;
        later.record.metrics.endMinute = (minute + 120) % 1440;
        // Only "adults" should show: "seniors" fails on age 25, "unknown" names a key the context
        // data lacks, and the other two are off today or not yet open.
        start(targeted("adults", "age > 20 and vip = true"), targeted("seniors", "age > 60 and vip = true"),
                targeted("unknown", "height > 100"), notToday, later);

        beaconSeen();

        assertEquals(Set.of("adults"), shownCampaigns());
    }

    @Test
    public void anExpressionWithoutCallbackHoldsTheCampaignBack() {
        // Without TargetingApp no context data is supplied, so the targeted campaign is held back
        // and only "everyone" shows.
        start(targeted("targeted", "age > 20"), beaconCampaign("everyone", ""));

        beaconSeen();

        assertEquals(Set.of("everyone"), shownCampaigns());
    }

    @Test
    public void tapConvertsAndOpensTheCampaignsUrl() throws Exception {
        final List<Intent> conversions = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                conversions.add(intent);
            }
        }, new IntentFilter(BeaconService.INTENT_CAMPAIGN_CONVERSION));
        start(beaconCampaign("web", "https://shop.example/offer"), beaconCampaign("call", "tel:0123"),
                beaconCampaign("app", ""));
        beaconSeen();
        // The notification's "at" time is what the conversion must report as "trg".
        String shownAt = events("notification").get(0).getString("at");

        Intent web = tap("web");
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://shop.example/offer", web.getStringExtra("url"));
        assertEquals("web", conversions.get(0).getStringExtra("CampaignID"));
        JSONObject conversion = events("conversion").get(0);
        assertEquals("web", conversion.getString("cid"));
        assertEquals(shownAt, conversion.getString("trg"));

        Intent call = tap("call");
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:0123"), call.getData());

        // An empty URL opens the app's launcher activity instead.
        assertEquals(AndroidHost.LAUNCHER, tap("app").getComponent());
    }

    /**
     * Sends the notification's content intent, runs the queued work, then returns the activity it
     * started.
     */
    private Intent tap(String campaign) throws Exception {
        notifications().getNotification(campaign, 0).contentIntent.send();
        host.run();
        return shadowOf(host.app).getNextStartedActivity();
    }
}
