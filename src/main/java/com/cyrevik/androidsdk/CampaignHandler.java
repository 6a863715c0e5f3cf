/*
 * Base for campaign handlers. dispatch walks the campaigns of a CampaignIndex, drops those that
 * ScheduleUtils.passesFilter rejects for the callback given to setCallback, and passes every
 * segment to a Listener. handle first toggles the campaign's entry in an ActionCounter. It then
 * may post a notification through process, and calls onRulesMatched or onCampaignFinished
 * depending on the toggled state. process records the run, broadcasts the attribute values
 * locally, shows the notification and builds the event JSON for it.
 */
package com.cyrevik.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.cyrevik.androidsdk.utils.ActionCounter;
import com.cyrevik.androidsdk.utils.ScheduleUtils;
import com.cyrevik.wire.Messages;

import java.util.Map;

import org.json.JSONObject;

/**
 * Campaign handlers subclass this.
 */
public abstract class CampaignHandler {

    public interface Listener {
        void onCampaign(CampaignHandler ch, Messages.Campaign campaign, Messages.Campaign.Segment segment, EventReporter reporter);
    }

    /**
     * Null until setCallback runs; dispatch passes it to passesFilter as it is.
     */
    private BeaconServiceCallback callback;
    /**
     * Keeps per-campaign state across handle calls; clearStore resets it.
     */
    private ActionCounter store = new ActionCounter();

    public void setCallback(BeaconServiceCallback callback) {
        this.callback = callback;
    }

    public void clearStore() {
        store.clear();
    }

    /**
     * Dispatch rules from a campaign payload against the {@code listener}.
     *
     * @return false if the index or its rules are missing, true otherwise
     */
    public boolean dispatch(Listener listener, CampaignIndex index, EventReporter reporter) {
        if (index == null || index.getRules() == null) {
            return false;
        }

        for (Messages.Campaign campaign : index.getRules()) {
            if (!(ScheduleUtils.passesFilter(campaign, callback))) {
                continue;
            }

            if (campaign.segments.length == 0) {
                continue;
            }

            for (Messages.Campaign.Segment segment : campaign.segments) {
                // The listener is called once for each segment, all with the same reporter.
                listener.onCampaign(this, campaign, segment, reporter);
            }
        }

        return true;
    }

    protected JSONObject handle(Context context, Messages.Campaign campaign, Messages.Campaign.Segment.Attributes[] attributes, boolean isNear) {
        boolean handleRule = false;
        JSONObject notification = null;

        // The toggle runs on every call, before and whether or not any notification is shown.
        final int state = store.toggle(campaign, isNear);

        // Attributes are tried in order, and every one tried runs process in full: it records a
        // run, broadcasts and notifies.
        if (attributes != null && ScheduleUtils.isRefreshDue(context, campaign)) {
            // stop at the first attributes that produced a notification
            for (Messages.Campaign.Segment.Attributes anAttributes : attributes) {
                notification = handleSingle(context, campaign, anAttributes);
                if (notification != null) {
                    break;
                }
            }
        }

        // State 2 always fires onRulesMatched and 1 only while isRunning(). State 3 ends the
        // campaign and returns without it; any other value fires nothing.
        if (2 == state) {
            handleRule = true;
        } else if (3 == state) {
            onCampaignFinished(campaign);
            return notification;
        } else if (1 == state) {
            handleRule = isRunning();
        }

        if (handleRule) {
            onRulesMatched(campaign, attributes);
        }

        return notification;
    }

    protected JSONObject handleSingle(Context context, Messages.Campaign campaign, Messages.Campaign.Segment.Attributes attributes) {
        return process(context, campaign, attributes);
    }

    public abstract boolean isRunning();

    private JSONObject process(Context context, Messages.Campaign campaign, Messages.Campaign.Segment.Attributes attributes) {
        ScheduleUtils.recordRun(context, campaign);
        // The local broadcast is sent before the notification is posted.
        broadcast(context, campaign.id, attributes.values);
        final String timestamp = NotificationHelper.notifyCampaign(context, campaign, attributes);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The screen state is reported as "interactive" in the event built for this notification.
        boolean interactive = pm.isScreenOn();

        return EventReporter.buildNotification(campaign.id, interactive, timestamp);
    }

    /**
     * Called when the rules of a campaign matched.
     */
    public abstract void onRulesMatched(Messages.Campaign campaign, Messages.Campaign.Segment.Attributes[] attributes);

    public abstract void onCampaignFinished(Messages.Campaign campaign);

    private static void broadcast(Context ctx, String title, Map<String, String> params) {
        // The intent carries CampaignID plus every parameter whose value is non-empty; empty or
        // null values are left out. LocalBroadcastManager delivers only within this app.
        Intent intent = new Intent("CampaignNotification");
        intent.putExtra("CampaignID", title);

        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!TextUtils.isEmpty(param.getValue())) {
                intent.putExtra(param.getKey(), param.getValue());
            }
        }

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
}
