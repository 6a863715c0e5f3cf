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
        void onCampaign(CampaignHandler ch, Messages.Bundle2 bundle, Messages.Bundle2.Segment segment, EventReporter reporter);
    }

    private BeaconServiceCallback callback;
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

        for (Messages.Bundle2 bundle : index.getRules()) {
            if (!(ScheduleUtils.passesFilter(bundle, callback))) {
                continue;
            }

            if (bundle.segments.length == 0) {
                continue;
            }

            for (Messages.Bundle2.Segment segment : bundle.segments) {
                listener.onCampaign(this, bundle, segment, reporter);
            }
        }

        return true;
    }

    protected JSONObject handle(Context context, Messages.Bundle2 bundle, Messages.Bundle2.Segment.Attributes[] attributes, boolean isPeriod) {
        boolean handleRule = false;
        JSONObject notification = null;

        // Toggling runs before the refresh check, so state advances even when no notification is
        // shown.
        final int state = store.toggle(bundle, isPeriod);

        if (attributes != null && ScheduleUtils.isRefreshDue(context, bundle)) {
            // stop at the first attributes that produced a notification
            for (Messages.Bundle2.Segment.Attributes anAttributes : attributes) {
                notification = handleSingle(context, bundle, anAttributes);
                if (notification != null) {
                    break;
                }
            }
        }

        // States 2, 3 and 1 mean match, finish and still running; any other value skips
        // onRulesMatched.
        if (2 == state) {
            handleRule = true;
        } else if (3 == state) {
            onCampaignFinished(bundle);
            return notification;
        } else if (1 == state) {
            handleRule = isRunning();
        }

        if (handleRule) {
            onRulesMatched(bundle, attributes);
        }

        return notification;
    }

    protected JSONObject handleSingle(Context context, Messages.Bundle2 bundle, Messages.Bundle2.Segment.Attributes attributes) {
        return process(context, bundle, attributes);
    }

    public abstract boolean isRunning();

    private JSONObject process(Context context, Messages.Bundle2 bundle, Messages.Bundle2.Segment.Attributes attributes) {
        // The run is recorded before notifying, so a failure further on still counts toward the
        // refresh schedule.
        ScheduleUtils.recordRun(context, bundle);
        broadcast(context, bundle.title, attributes.values);
        final String timestamp = NotificationHelper.notifyCampaign(context, bundle, attributes);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean interactive = pm.isScreenOn();

        return EventReporter.buildNotification(bundle.title, interactive, timestamp);
    }

    /**
     * Called when the rules of a campaign matched.
     */
    public abstract void onRulesMatched(Messages.Bundle2 bundle, Messages.Bundle2.Segment.Attributes[] attributes);

    public abstract void onCampaignFinished(Messages.Bundle2 bundle);

    private static void broadcast(Context ctx, String title, Map<String, String> params) {
        Intent intent = new Intent("CampaignNotification");
        intent.putExtra("CampaignID", title);

        for (Map.Entry<String, String> param : params.entrySet()) {
            // Empty values are left out of the broadcast extras.
            if (!TextUtils.isEmpty(param.getValue())) {
                intent.putExtra(param.getKey(), param.getValue());
            }
        }

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
}
